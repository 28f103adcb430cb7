package io.kam.app.util;

import android.content.Context;

import java.io.Serializable;

/**
 * Keeps Serializable objects by key in the app's private storage.
 */
public class UserDefaults {

	private static UserDefaults sharedUserDefaults;

	public static UserDefaults getSharedUserDefaults() {
		if (sharedUserDefaults == null)
			sharedUserDefaults = new UserDefaults();
		return sharedUserDefaults;
	}

	public void save(Context context, Serializable object, String key) {
	}

	public Object load(Context context, String key) {
		return null;
	}
}
