package io.kam.app.util;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps Serializable objects by key, each in a private file of that name.
 */
public class UserDefaults {

	private static UserDefaults sharedUserDefaults;

	public static UserDefaults getSharedUserDefaults() {
		if (sharedUserDefaults == null)
			sharedUserDefaults = new UserDefaults();
		return sharedUserDefaults;
	}

	public void save(Context context, Serializable object, String key) {
		try (ObjectOutputStream out = new ObjectOutputStream(
				context.openFileOutput(key, Context.MODE_PRIVATE))) {
			out.writeObject(object);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when nothing was saved under key or it can't be read.
	 */
	public Object load(Context context, String key) {
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(key))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			return null;
		}
	}
}
