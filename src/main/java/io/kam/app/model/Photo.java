/*
 * Stores a photo's remote identifiers, URLs, author data, locale and status flags as one
 * ActiveAndroid row. It has no methods and, extending Model directly, takes no part in the version
 * tracking used by the channel models.
 */
package io.kam.app.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

@Table(name = "Photo")
public class Photo extends Model implements Serializable {

	private static final long serialVersionUID = -8531962626018302839L;

	@Column(name="objectId") public String objectId;
	@Column(name="timestamp") public String timestamp; 
	/**
	 * Kept as a plain int rather than a Template reference, so no join or getMany ties a photo to
	 * a stored template.
	 */
	@Column(name="template_id") public int template_id;
	@Column(name="used_assets_list") public String used_assets_list;
	@Column(name="message") public String message;
	@Column(name="photo_id") public String photo_id;
	@Column(name="author") public String author;
	@Column(name="device_id") public String device_id;
	@Column(name="author_facebook_id") public String author_facebook_id;
	@Column(name="flags") public int flags;
	@Column(name="submit_contest") public int submit_contest;
	@Column(name="photo_url") public String photo_url;
	@Column(name="short_url") public String short_url;
	@Column(name="thumb_url_base") public String thumb_url_base;
	@Column(name="local_photo_path") public String local_photo_path;
	@Column(name="is_public") public boolean is_public;
	@Column(name="country") public String country;
	@Column(name="language") public String language;
	@Column(name="display_name") public String display_name;
	@Column(name="banned") public boolean banned; 
	
}
