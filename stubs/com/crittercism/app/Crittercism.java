// Stand-in for the Crittercism crash-report service, which no registry serves: init only logs.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {

	public static void init(Context context, String appId) {
		Log.i("Crittercism", "init " + appId);
	}
}
