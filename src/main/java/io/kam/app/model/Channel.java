/*
 * Persists a channel and links it to its stored templates and filters, which are looked up by
 * their channel column rather than held in memory. Hardcoded channels instead return the in-memory
 * lists from templates() and filters(). Records are built from a RemoteChannel by
 * fromRemoteChannel and follow the shared versioning scheme, where readiness depends only on the
 * watermark download. Cache file names join the remote id and version.
 */
package io.kam.app.model;

import android.util.Log;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * Local representation of a channel, can be used as an ActiveAndroid entity
 */
@Table(name = "Channel")
public class Channel extends VersionedModel {

	private static final long serialVersionUID = -4580511676476341262L;
	public List<Template> templates;
	public List<Filter> filters;
	/**
	 * Remote identifier stored in the remote_id column; distinct from the database row id returned
	 * by getId().
	 */
	@Column(name="remote_id") public int id;
	@Column(name="name") public String name;
	@Column(name="description") public String description;
	@Column(name="title") public String title;
	@Column(name="hashtag") public String hashtag;
	@Column(name="thumbnail_hd") public String thumbnail_hd;
	@Column(name="watermark") public String watermark;
	@Column(name="cover_hd") public String cover_hd;
	@Column(name="count") public int count;
	@Column(name="version") public int version;
	@Column(name="local_version") public int local_version = -1;
	@Column(name="local_cover") public String local_cover;
	@Column(name="local_thumbnail") public String local_thumbnail;
	@Column(name="local_watermark") public String local_watermark;
	public boolean watermark_downloaded;
	public int harcoded_thumbnail_hd; // resource id
	public int harcoded_cover_hd; // resource id
	
	/**
	 * An unsaved, non-hardcoded channel has no row id, so it returns null rather than querying;
	 * callers must handle null.
	 */
	public List<Template> templates() {
		return (is_hardcoded ? templates :
			getId() == null ? null : getMany(Template.class, "channel"));
	}
	
	public List<Filter> filters(){
		return (is_hardcoded ? filters :
			getId() == null ? null : getMany(Filter.class, "channel"));
	}
	
	public String local_cover_path(){
		return "channel_" + this.id + "_cover_v" + this.version;
	}
	
	public String local_thumbnail_path(){
		return "channel_" + this.id + "_thumbnail_v" + this.version;
	}
	
	public String local_watermark_path(){
		return "channel_" + this.id + "_watermark_v" + this.version;
	}
	
	@Override
	public String toString(){
		return this.id + " " + this.name;
	}
	
	public static Channel similarTo(Channel original){
		// Looks up by remote id alone, returning the first stored channel or null.
		return new Select().from(Channel.class).where("remote_id = ?", original.id).executeSingle();
	}
	
	public Template similarTo(Template remote){
		List<Template> ts = templates();
		if(ts != null){
			for(Template t : ts){
				// Matches on remote id; returns null when the list is null or no template matches.
				if(t.id == remote.id){
					return t;
				}
			}
		}
		return null;
	}
	
	public Filter similarTo(Filter remote){
		List<Filter> fs = filters();
		if(fs != null){
			for(Filter f : fs){
				if(f.id == remote.id){
					return f;
				}
			}
		}
		return null;
	}
	
	public void print(String TAG){
	    Log.i(TAG,"CHANNEL: " + this.name);
	    // Logs only the in-memory templates and filters fields, not the rows that templates() and
	    // filters() would query.
	    if(this.templates != null){
	    	for(Template t : this.templates){
	    		Log.i(TAG,"Template: " + t.id);
	    		for(Asset a : t.assets){
	    			Log.i(TAG,"Asset: " + a.objectId);
	    		}
	    		for(AssetCategory c : t.asset_categories){
	    			Log.i(TAG,"Category: " + c.feature_type);
	    		}
	    	}
	    }
	    if(this.filters != null){
	    	for(Filter f : this.filters){
	    		Log.i(TAG,"Filter: " + f.id);
	    	}
	    }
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
		// Compares remote ids only, ignoring version and content.
		return other != null && other instanceof Channel && this.id == ((Channel)other).id;
	}
	
	public static Channel fromRemoteChannel(RemoteChannel remoteChannel){
		Channel channel = new Channel();
		channel.id = remoteChannel.id;
		channel.name = remoteChannel.name;
		channel.description = remoteChannel.description;
		channel.title = remoteChannel.title;
		channel.hashtag = remoteChannel.hashtag;
		channel.thumbnail_hd = remoteChannel.thumbnail_hd;
		channel.watermark = remoteChannel.watermark;
		channel.cover_hd = remoteChannel.cover_hd;
		channel.count = remoteChannel.count;
		// local_version keeps its default of -1, so a channel built here is dirty whenever version
		// is 0 or more; contests, full covers and hardcoded resource ids are not copied.
		channel.version = remoteChannel.version;
		return channel;
	}

	@Override
	public boolean isReadyToUpgrade() {
		return this.watermark_downloaded;
	}
	
}
