package io.kam.app.util;

import android.content.Context;

import io.kam.app.model.Channel;
import io.kam.app.model.RemoteChannel;

import java.util.ArrayList;

/**
 * The app's settings and its bundled (hardcoded) channel.
 */
public class Configuration {

	/**
	 * The server's base URL: the system property io.kam.server, else the production address.
	 */
	public static String serverUrl() {
		return System.getProperty("io.kam.server", "https://channels-service.example");
	}

	public static Channel getHardcodedChannelFromId(int channel_id) {
		return null;
	}

	public static ArrayList<RemoteChannel> getRemoteChannels(Context context) {
		return new ArrayList<RemoteChannel>();
	}

	public static String kLocalizedBanners(String country, String language) {
		return "banners_" + country + "_" + language;
	}
}
