package io.kam.app.model;

import com.activeandroid.Model;

import java.io.Serializable;

/**
 * A stored object whose files are cached by version: the cache is replaced when the remote
 * version rises above the local one.
 */
public abstract class VersionedModel extends Model implements Serializable {

	private static final long serialVersionUID = 3265013410523934417L;
	/**
	 * If true, the object is bundled with the app (see Configuration) and never stored.
	 */
	public boolean is_hardcoded = false;

	public abstract boolean isDirty();

	public abstract void upgradeVersion();

	public abstract boolean isSimilarTo(VersionedModel other);

	public abstract boolean isReadyToUpgrade();
}
