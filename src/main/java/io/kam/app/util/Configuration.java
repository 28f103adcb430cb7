/*
 * Holds the app's hosts and storage keys, and builds the one bundled channel in code. rewriteUrl
 * lets a system property redirect requests made through the shared queue and DownloadManager.
 * kLocalizedBanners names the banner key. getRemoteChannels puts the bundled channel ahead of the
 * stored remote list for the channel pickers.
 */
package io.kam.app.util;

import android.content.Context;

import com.amctv.gameofarms.armyourself.R;

import io.kam.app.model.Asset;
import io.kam.app.model.AssetCategory;
import io.kam.app.model.Channel;
import io.kam.app.model.Filter;
import io.kam.app.model.RemoteChannel;
import io.kam.app.model.Template;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings and its bundled (hardcoded) channel.
 */
public class Configuration {

	/**
	 * getHardcodedChannelFromId answers only for this id, and getRemoteChannels gives the same id
	 * to the bundled channel's remote form.
	 */
	public static final int HARDCODED_CHANNEL_ID = 1000;

	/** The production hosts the added requests name: content API, and sign-in, friends and photos. */
	public static final String CHANNELS_HOST = "https://channels-service.example";
	public static final String GRAPH_HOST = "https://graph.facebook.com";

	/**
	 * The url with its scheme and host replaced by the system property io.kam.server when that is
	 * set; unchanged when it is not.
	 */
	public static String rewriteUrl(String url) {
		String server = System.getProperty("io.kam.server");
		if (server == null)
			return url;
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return server + (path < 0 ? "" : url.substring(path));
	}

	public static String kLocalizedBanners(String country, String language) {
		// Country US and language en give banners_US_en, the key MainActivity saves banners under.
		return "banners_" + country + "_" + language;
	}

	/**
	 * Builds the bundled channel afresh on each call, since callers add to its lists. Returns null
	 * for any other id.
	 */
	public static Channel getHardcodedChannelFromId(int channel_id) {
		if (channel_id != HARDCODED_CHANNEL_ID)
			return null;
		Channel channel = new Channel();
		channel.is_hardcoded = true;
		channel.id = HARDCODED_CHANNEL_ID;
		channel.name = "Arm Yourself";
		channel.title = "Arm Yourself";
		channel.description = "Arm yourself for the fight.";
		// Both versions are 1, and the remote form copies version 1, so OnKamClicked compares 1
		// with 1 and opens the camera directly.
		channel.version = channel.local_version = 1;
		channel.harcoded_cover_hd = R.drawable.hardcoded_channel_cover;

		Template template = new Template();
		template.is_hardcoded = true;
		template.channel = channel;
		template.id = 1;
		template.version = template.local_version = 1;
		template.hardcoded_outline = R.drawable.hardcoded_outline;

		AssetCategory category = new AssetCategory();
		category.is_hardcoded = true;
		category.template = template;
		category.name = "Arms";
		category.feature_type = "arm";
		category.base_type = "arm";
		category.version = category.local_version = 1;
		category.hardcoded_icon_hd = R.drawable.hardcoded_category_icon;

		Asset asset = new Asset();
		asset.is_hardcoded = true;
		asset.template = template;
		asset.objectId = "hardcoded_arm_0";
		asset.name = "Arm";
		asset.feature_type = "arm";
		asset.is_active = true;
		asset.uses_face_detection = true;
		asset.offsety = 1.5f;
		asset.image_blend_mode = "kFATexture2DBlendNormal";
		asset.layer_blend_mode = "kFATexture2DBlendMultiply";
		asset.version = asset.local_version = 1;
		asset.hardcoded_image_url = R.drawable.hardcoded_asset_image;
		asset.hardcoded_layer_url = R.drawable.hardcoded_asset_layer;
		asset.hardcoded_thumbnail = R.drawable.hardcoded_asset_thumbnail;

		// The category and asset already point to the template, and here the template lists them
		// too, so the links go both ways.
		template.asset_categories = new ArrayList<AssetCategory>();
		template.asset_categories.add(category);
		template.assets = new ArrayList<Asset>();
		template.assets.add(asset);
		channel.templates = new ArrayList<Template>();
		channel.templates.add(template);
		channel.filters = new ArrayList<Filter>();
		return channel;
	}

	/**
	 * The bundled channel first, then the channels stored under "channels".
	 */
	public static ArrayList<RemoteChannel> getRemoteChannels(Context context) {
		Channel hardcoded = getHardcodedChannelFromId(HARDCODED_CHANNEL_ID);
		// The remote form copies the bundled channel's fields and is marked is_hardcoded, so
		// channelFor maps it back through getHardcodedChannelFromId.
		RemoteChannel remote = new RemoteChannel();
		remote.is_hardcoded = true;
		remote.id = hardcoded.id;
		remote.name = hardcoded.name;
		remote.title = hardcoded.title;
		remote.description = hardcoded.description;
		remote.version = hardcoded.version;
		remote.harcoded_cover_hd = hardcoded.harcoded_cover_hd;

		ArrayList<RemoteChannel> channels = new ArrayList<RemoteChannel>();
		channels.add(remote);
		List<RemoteChannel> stored = (List<RemoteChannel>) UserDefaults.getSharedUserDefaults()
				.load(context, "channels");
		// When load returns null, only the bundled channel is listed.
		if (stored != null)
			channels.addAll(stored);
		return channels;
	}
}
