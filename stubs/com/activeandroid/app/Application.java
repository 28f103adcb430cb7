// Stand-in for the ActiveAndroid ORM, which no registry serves: the application class that opens
// the database (named by the manifest's AA_DB_NAME meta-data) before any activity runs.
package com.activeandroid.app;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.activeandroid.Database;

public class Application extends android.app.Application {

	@Override
	public void onCreate() {
		super.onCreate();
		String name = "Application.db";
		try {
			Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (meta != null && meta.getString("AA_DB_NAME") != null) name = meta.getString("AA_DB_NAME");
		} catch (PackageManager.NameNotFoundException e) {
		}
		Database.open(this, name);
	}
}
