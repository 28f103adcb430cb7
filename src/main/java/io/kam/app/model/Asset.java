/*
 * Describes one downloadable asset of a Template as an ActiveAndroid row and tracks whether its
 * local files match the server version. The path methods build cache file names from the owning
 * channel id, template id, objectId and version, so a version bump yields new names. local_version
 * starts at -1, and isDirty compares it with version. isReadyToUpgrade checks three in-memory
 * download flags, and upgradeVersion records the version as local. similarTo finds the stored copy
 * of an incoming asset.
 */
package io.kam.app.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "Asset")
public class Asset extends VersionedModel implements Comparable<Asset>{

	private static final long serialVersionUID = 5527891100272892032L;
	@Column(name="objectId") public String objectId;
	@Column(name="name") public String name;
	@Column(name="version") public int version;
	@Column(name="sort_order") public int sort_order;
	@Column(name="template") public Template template; // object in the database
	@Column(name="image_url") public String image_url;
	@Column(name="layer_url") public String layer_url;
	@Column(name="thumbnail") public String thumbnail;
	@Column(name="show_in_splash") public boolean show_in_splash;
	@Column(name="activation_code") public String activation_code;
	@Column(name="is_active") public boolean is_active;
	@Column(name="feature_type") public String feature_type;
	@Column(name="theme") public String theme; 
	@Column(name="uses_face_detection") public boolean uses_face_detection;
	@Column(name="filename") public String filename;
	@Column(name="is_movable") public boolean is_movable;
	@Column(name="is_fullscreen") public boolean is_fullscreen;
	@Column(name="is_unfiltered") public boolean is_unfiltered;
	@Column(name="settings_id") public int settings_id;
	@Column(name="offsetx") public float offsetx = 0f;
	@Column(name="offsety") public float offsety = 0f;
	@Column(name="scale") public float scale = 1f;
	@Column(name="rotation") public float rotation = 0f;
	@Column(name="layer_blend_mode") public String layer_blend_mode;
	@Column(name="image_blend_mode") public String image_blend_mode;
	@Column(name="local_layer") public String local_layer;
	@Column(name="local_image") public String local_image;
	@Column(name="local_thumbnail") public String local_thumbnail;
	@Column(name="image_brightness") public float image_brightness = 1f;
	@Column(name="image_contrast") public float image_contrast = 1f;
	@Column(name="image_saturation") public float image_saturation = 1f;
	@Column(name="image_opacity") public float image_opacity = 1f;
	@Column(name="layer_brightness") public float layer_brightness = 1f;
	@Column(name="layer_contrast") public float layer_contrast = 1f;
	@Column(name="layer_saturation") public float layer_saturation = 1f;
	@Column(name="layer_opacity") public float layer_opacity = 1f;
	@Column(name="local_version") public int local_version = -1;
	public boolean thumbnail_downloaded;
	public boolean layer_downloaded;
	public boolean image_downloaded;
	public int hardcoded_thumbnail; // resource id
	public int hardcoded_layer_url; // resource id
	public int hardcoded_image_url; // resource id
	
	public Asset(){
		
	}
	
	public String local_image_path(){
		// Needs template and template.channel set, or this throws NullPointerException; e.g.
		// channel id 3, template id 7, objectId "a" and version 2 give "asset_3_7_a_image_v2".
		return "asset_" + this.template.channel.id + "_" + this.template.id + "_" + this.objectId + "_image_v" + this.version;
	}
	
	public String local_layer_path(){
		return "asset_" + this.template.channel.id + "_" + this.template.id + "_" + this.objectId + "_layer_v" + this.version;
	}
	
	public String local_thumbnail_path(){
		return "asset_" + this.template.channel.id + "_" + this.template.id + "_" + this.objectId + "_thumbnail_v" + this.version;
	}
	
	public static Asset similarTo(Asset original){
		// Joins to Template so the channel can be matched as well as objectId and template;
		// executeSingle yields the first matching row, or null if the asset has not been stored
		// yet.
		return new Select().from(Asset.class).as("a").join(Template.class).as("t").on("a.template = t.Id")
			.where("a.objectId = ? AND a.template = ? AND t.channel = ?", original.objectId,original.template, original.template.channel)
			.executeSingle();
	}
	
    @Override
    public boolean isDirty() {
        // A new record has local_version -1, so any version of 0 or more counts as dirty until
        // upgradeVersion runs.
        return local_version < version;
    }

    @Override
    public void upgradeVersion() {
        local_version = version;
    }

	@Override
	public boolean isSimilarTo(VersionedModel other) {
		if(other != null && other instanceof Asset){
			Asset otherAsset = (Asset)other;
			// When either objectId is null the assets are never similar, even when both are null.
			if(this.objectId != null && otherAsset.objectId != null){
				return this.objectId.equals(otherAsset.objectId);
			}
		}
		return false;
	}

	@Override
	public int compareTo(Asset another) {
		// Orders by ascending sort_order; e.g. 2 against 5 gives -3, so the first sorts earlier.
		return this.sort_order - another.sort_order;
	}

	@Override
	public boolean isReadyToUpgrade() {
		return this.image_downloaded && this.layer_downloaded && this.thumbnail_downloaded;
	}
}
