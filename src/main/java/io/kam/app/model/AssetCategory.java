/*
 * Persists one asset category of a Template, keyed by feature_type within that template, with the
 * same versioning scheme as Asset: local_version starts at -1, and isDirty is true while it lags
 * version. isReadyToUpgrade needs both icon download flags, and upgradeVersion marks the category
 * current. Icon cache names combine channel id, template id, feature_type and version.
 */
package io.kam.app.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "AssetCategory")
public class AssetCategory extends VersionedModel implements Comparable<AssetCategory> {

	private static final long serialVersionUID = 1499794464631519778L;
	@Column(name="name") public String name;
	@Column(name="version") public int version;
	@Column(name="sort_order") public int sort_order;
	@Column(name="template") public Template template; // object in the database
	@Column(name="icon_hd") public String icon_hd;
	@Column(name="icon_inactive_hd") public String icon_inactive_hd;
	@Column(name="is_filter") public boolean is_filter;
	@Column(name="base_type") public String base_type;
	@Column(name="hide_after_game") public boolean hide_after_game;
	@Column(name="feature_type") public String feature_type; // which function this category performs
	@Column(name="local_version") public int local_version = -1;
	@Column(name="local_icon") public String local_icon;
	@Column(name="local_icon_inactive") public String local_icon_inactive;
	/**
	 * These are not columns, so the flags and resource ids are not saved and are false or zero
	 * after loading.
	 */
	public boolean icon_on_downloaded;
	public boolean icon_off_downloaded;
	public int hardcoded_icon_hd; // resource id
	public int hardcoded_iconinactive_hd; // resource id
	
	public AssetCategory(){
		
	}
	
	public String local_icon_path(){
		// E.g. channel 3, template 7, feature_type "f" and version 2 give
		// "category_3_7_f_icon_v2"; needs template and its channel set.
		return "category_" + this.template.channel.id + "_" + this.template.id + "_" + this.feature_type + "_icon_v" + this.version;
	}
	
	public String local_icon_inactive_path(){
		return "category_" + this.template.channel.id + "_" + this.template.id + "_" + this.feature_type + "_iconinactive_v" + this.version;
	}
	
	public static AssetCategory similarTo(AssetCategory original){
		// Finds the stored category with the same feature_type in the same template and channel,
		// or null when none exists.
		return new Select().from(AssetCategory.class).as("ac").join(Template.class).as("t").on("ac.template = t.Id")
			.where("ac.feature_type = ? AND ac.template = ? AND t.channel = ?", original.feature_type,original.template, original.template.channel)
			.executeSingle();
	}
	
    @Override
    public boolean isDirty() {
        return local_version < version;
    }

    @Override
    public void upgradeVersion() {
        local_version = version;
    }

	@Override
	public boolean isSimilarTo(VersionedModel other) {
		if(other != null && other instanceof AssetCategory){
			AssetCategory otherCategory = (AssetCategory)other;
			// A null feature_type on either side means no match.
			if(this.feature_type != null && otherCategory.feature_type != null){
				return this.feature_type.equals(otherCategory.feature_type);
			}
		}
		return false;
	}

	@Override
	public int compareTo(AssetCategory another) {
		// Ascending sort_order, by plain subtraction.
		return this.sort_order - another.sort_order;
	}

	@Override
	public boolean isReadyToUpgrade() {
		return this.icon_on_downloaded && this.icon_off_downloaded;
	}
}
