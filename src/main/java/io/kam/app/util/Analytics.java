package io.kam.app.util;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics service, which is not rebuilt: events are only logged.
 */
public class Analytics {

	private static final String TAG = "ANALYTICS";

	public static void track(String event) {
		track(event, null);
	}

	public static void track(String event, Map<String, String> params) {
		Log.i(TAG, event + (params != null ? " " + params : ""));
	}

	public static void start(Context context, boolean fromBackground) {
		Log.i(TAG, "start " + context.getClass().getSimpleName());
	}

	public static void stop(Context context) {
		Log.i(TAG, "stop " + context.getClass().getSimpleName());
	}
}
