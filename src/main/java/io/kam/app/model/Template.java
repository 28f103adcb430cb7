/*
 * Persists a channel's template and gives access to its assets and categories, queried by their
 * template column or, for hardcoded templates, taken from in-memory lists. It is identified by
 * remote id within its channel, follows the same versioning scheme as the other models, and is
 * ready to upgrade once its outline has downloaded.
 */
package io.kam.app.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * Local representation of the dynamic template, can be used as an ActiveAndroid entity
 */
@Table(name = "Template")
public class Template  extends VersionedModel {

	private static final long serialVersionUID = -7248970830690684163L;
	
	public List<AssetCategory> asset_categories;
	public List<Asset> assets;
	@Column(name="channel") public Channel channel;
	@Column(name="remote_id") public int id;
	@Column(name="version") public int version; 
	@Column(name="local_version") public int local_version = -1;
	@Column(name="asset_count") public String asset_count;
	@Column(name="outline") public String outline;
	@Column(name="local_outline") public String local_outline;
	@Column(name="plugin") public String plugin;
	public boolean outline_downloaded;
	public int hardcoded_outline; // resource id
	
	public List<AssetCategory> categories() {
		// Returns null for an unsaved, non-hardcoded template, since there is no row id to query
		// by.
		return (is_hardcoded ? asset_categories :
			getId() == null ? null : getMany(AssetCategory.class, "template"));
	}
	
	public List<Asset> assets() {
		return (is_hardcoded ? assets :
			getId() == null ? null : getMany(Asset.class, "template"));
	}
	
	public String local_outline_path(){
		// E.g. channel 3, template 7 and version 2 give "template_3_7_outline_v2"; channel must be
		// set.
		return "template_" + this.channel.id + "_" + this.id + "_outline_v" + this.version;
	}
	
	public static Template similarTo(Template original){
		// Same remote id under the same channel; first match or null.
		return new Select().from(Template.class)
			.where("remote_id = ? AND channel = ?", original.id,original.channel)
			.executeSingle();
	}
	
	public Asset similarTo(Asset remote){
		List<Asset> as = assets();
		if(as != null){
			for(Asset a : as){
				// Returns the first stored asset whose objectId equals the remote one, or null.
				if(a.objectId.equals(remote.objectId)){
					return a;
				}
			}
		}
		return null;
	}
	
	public AssetCategory similarTo(AssetCategory remote){
		List<AssetCategory> as = categories();
		if(as != null){
			for(AssetCategory a : as){
				// Categories are matched by feature_type, the same key AssetCategory.similarTo
				// uses.
				if(a.feature_type.equals(remote.feature_type)){
					return a;
				}
			}
		}
		return null;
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
		return other != null && other instanceof Template && this.id == ((Template)other).id;
	}

	@Override
	public boolean isReadyToUpgrade() {
		return this.outline_downloaded;
	}
}
