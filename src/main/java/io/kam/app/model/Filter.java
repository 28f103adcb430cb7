/*
 * Stores one channel filter as a database row: colour values for the editor, plus a thumbnail
 * tracked through the versioning hooks. A filter needs upgrading while its local version is behind
 * the server's, counts as the same filter as another with the same remote id, may upgrade only
 * once its thumbnail is downloaded, and sorts by sort_order.
 */
package io.kam.app.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A colour filter of a channel, applied by the editor to the photo. Versioned like Template.
 */
@Table(name = "Filter")
public class Filter extends VersionedModel implements Comparable<Filter> {

	private static final long serialVersionUID = -1683510335917562011L;
	@Column(name="channel") public Channel channel;
	@Column(name="remote_id") public int id;
	@Column(name="version") public int version;
	/**
	 * Starts at -1 so a new filter is dirty against any server version of 0 or more.
	 */
	@Column(name="local_version") public int local_version = -1;
	@Column(name="sort_order") public int sort_order;
	@Column(name="thumbnail") public String thumbnail;
	@Column(name="local_thumbnail") public String local_thumbnail;
	/**
	 * Colour values the renderer applies to the photo; 1 leaves it unchanged.
	 */
	@Column(name="brightness") public float brightness = 1f;
	@Column(name="contrast") public float contrast = 1f;
	@Column(name="saturation") public float saturation = 1f;
	/**
	 * Without a Column annotation these two fields are not saved with the row.
	 */
	public boolean thumbnail_downloaded;
	public int harcoded_thumbnail_url; // resource id

	public String local_thumbnail_path(){
		// The version is part of the name, so each new version gets its own file: channel 3,
		// filter 7, version 2 gives "filter_3_7_thumbnail_v2". The channel must be set.
		return "filter_" + this.channel.id + "_" + this.id + "_thumbnail_v" + this.version;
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
		return other != null && other instanceof Filter && this.id == ((Filter)other).id;
	}

	@Override
	public boolean isReadyToUpgrade() {
		return this.thumbnail_downloaded;
	}

	@Override
	public int compareTo(Filter another) {
		// Ascending sort_order: 2 against 5 gives -3, so the filter with 2 comes first.
		return this.sort_order - another.sort_order;
	}
}
