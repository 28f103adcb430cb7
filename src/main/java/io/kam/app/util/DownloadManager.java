package io.kam.app.util;

import android.app.IntentService;
import android.content.Intent;

/**
 * Downloads a channel's structure and files; started with the extra channel_id.
 */
public class DownloadManager extends IntentService {

	public DownloadManager() {
		super("DownloadManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
