package io.kam.app.model;

import java.io.Serializable;
import java.util.List;

/**
 * Remote description of a channel.
 * Does not contain the asset groups and templates.
 */
public class RemoteChannel implements Serializable {

	private static final long serialVersionUID = 1085135975919048093L;
	public int id;
	public String name;
	public String description;
	public String title;
	public String hashtag;
	public String thumbnail_hd;
	public String cover_hd;
	public int count;
	public int version;
	public String watermark;
	/**
	 * Contests and full covers exist only here. Channel.fromRemoteChannel does not copy them.
	 */
	public List<Contest> contests;
	public String full_cover;
	public String full_cover_hd;
	
	/**
	 * If true, this Channel is a hardcoded version
	 */
	public boolean is_hardcoded = false;
	public int harcoded_thumbnail_hd; // resource id
	public int harcoded_cover_hd; // resource id
	public int hardcoded_full_cover_hd; // resource id
}
