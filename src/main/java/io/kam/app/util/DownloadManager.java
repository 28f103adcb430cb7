package io.kam.app.util;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import io.kam.app.model.Asset;
import io.kam.app.model.AssetCategory;
import io.kam.app.model.Channel;
import io.kam.app.model.Filter;
import io.kam.app.model.Template;
import io.kam.app.model.VersionedModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads a channel's structure and files; started with the extra channel_id.
 * CHANNEL_DOWNLOAD_UPDATE broadcasts tell the progress (failed when the structure can't be had),
 * CHANNEL_THUMBNAIL_UPDATE broadcasts the path of each asset thumbnail written.
 */
public class DownloadManager extends IntentService {

	private static final String TAG = "DOWNLOAD MANAGER";
	int channel_id;
	int objects_to_download;
	int objects_succeded;
	int objects_failed;
	/** While false, fetch only counts the files to download. */
	private boolean fetching = true;

	public DownloadManager() {
		super("DownloadManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		channel_id = intent.getIntExtra("channel_id", 0);
		objects_to_download = objects_succeded = objects_failed = 0;
		Channel remote = null;
		try {
			InputStream in = open(Configuration.CHANNELS_HOST + "/api/channels/" + channel_id + ".json");
			if (in != null)
				remote = new Gson().fromJson(new InputStreamReader(in, "UTF-8"), Channel.class);
		} catch (IOException e) {
			Log.e(TAG, "CHANNEL " + channel_id + ": " + e);
		} catch (JsonParseException e) {
			Log.e(TAG, "CHANNEL " + channel_id + ": " + e);
		}
		if (remote == null) {
			sendBroadcast(update("io.kam.app.intent.CHANNEL_DOWNLOAD_UPDATE").putExtra("failed", true));
			return;
		}

		// The stored rows are matched, updated and linked first, so the number of files is known
		// before the first broadcast.
		List<VersionedModel> dirty = new ArrayList<VersionedModel>();
		Channel channel = Channel.similarTo(remote);
		if (channel == null) channel = new Channel();
		store(remote, channel, dirty);
		for (Template remoteTemplate : remote.templates) {
			Template template = channel.similarTo(remoteTemplate);
			if (template == null) template = new Template();
			template.channel = channel;
			store(remoteTemplate, template, dirty);
			for (AssetCategory remoteCategory : remoteTemplate.asset_categories) {
				AssetCategory category = template.similarTo(remoteCategory);
				if (category == null) category = new AssetCategory();
				category.template = template;
				store(remoteCategory, category, dirty);
			}
			for (Asset remoteAsset : remoteTemplate.assets) {
				Asset asset = template.similarTo(remoteAsset);
				if (asset == null) asset = new Asset();
				asset.template = template;
				store(remoteAsset, asset, dirty);
			}
		}
		for (Filter remoteFilter : remote.filters) {
			Filter filter = channel.similarTo(remoteFilter);
			if (filter == null) filter = new Filter();
			filter.channel = channel;
			store(remoteFilter, filter, dirty);
		}

		// Progress goes out once an object is saved, so the last broadcast finds every row stored.
		for (VersionedModel object : dirty) {
			fetchFiles(object);
			if (object.isReadyToUpgrade())
				object.upgradeVersion();
			object.save();
			sendBroadcast(update("io.kam.app.intent.CHANNEL_DOWNLOAD_UPDATE")
					.putExtra("objects_to_download", objects_to_download)
					.putExtra("objects_succeded", objects_succeded)
					.putExtra("objects_failed", objects_failed));
		}
	}

	/**
	 * Copies the remote values of the columns onto the stored object, keeping its local_ columns
	 * and its parent, saves it, and lists it with its files when they are out of date.
	 */
	private void store(VersionedModel remote, VersionedModel stored, List<VersionedModel> dirty) {
		try {
			for (Field f : remote.getClass().getFields())
				if (f.isAnnotationPresent(Column.class) && !f.getName().startsWith("local_")
						&& !Model.class.isAssignableFrom(f.getType()))
					f.set(stored, f.get(remote));
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		stored.save();
		if (stored.isDirty()) {
			dirty.add(stored);
			fetching = false;
			fetchFiles(stored);
			fetching = true;
		}
	}

	private void fetchFiles(VersionedModel object) {
		if (object instanceof Channel) {
			Channel c = (Channel) object;
			c.local_cover = fetch(c.cover_hd, c.local_cover_path(), c.local_cover);
			c.local_thumbnail = fetch(c.thumbnail_hd, c.local_thumbnail_path(), c.local_thumbnail);
			c.local_watermark = fetch(c.watermark, c.local_watermark_path(), c.local_watermark);
			c.watermark_downloaded = done(c.watermark, c.local_watermark, c.local_watermark_path());
		} else if (object instanceof Template) {
			Template t = (Template) object;
			t.local_outline = fetch(t.outline, t.local_outline_path(), t.local_outline);
			t.outline_downloaded = done(t.outline, t.local_outline, t.local_outline_path());
		} else if (object instanceof AssetCategory) {
			AssetCategory c = (AssetCategory) object;
			c.local_icon = fetch(c.icon_hd, c.local_icon_path(), c.local_icon);
			c.local_icon_inactive = fetch(c.icon_inactive_hd, c.local_icon_inactive_path(), c.local_icon_inactive);
			c.icon_on_downloaded = done(c.icon_hd, c.local_icon, c.local_icon_path());
			c.icon_off_downloaded = done(c.icon_inactive_hd, c.local_icon_inactive, c.local_icon_inactive_path());
		} else if (object instanceof Asset) {
			Asset a = (Asset) object;
			a.local_image = fetch(a.image_url, a.local_image_path(), a.local_image);
			a.local_layer = fetch(a.layer_url, a.local_layer_path(), a.local_layer);
			a.local_thumbnail = fetch(a.thumbnail, a.local_thumbnail_path(), a.local_thumbnail);
			a.image_downloaded = done(a.image_url, a.local_image, a.local_image_path());
			a.layer_downloaded = done(a.layer_url, a.local_layer, a.local_layer_path());
			a.thumbnail_downloaded = done(a.thumbnail, a.local_thumbnail, a.local_thumbnail_path());
			if (fetching && a.thumbnail_downloaded && a.local_thumbnail != null)
				sendBroadcast(update("io.kam.app.intent.CHANNEL_THUMBNAIL_UPDATE").putExtra("path", a.local_thumbnail));
		} else if (object instanceof Filter) {
			Filter f = (Filter) object;
			f.local_thumbnail = fetch(f.thumbnail, f.local_thumbnail_path(), f.local_thumbnail);
			f.thumbnail_downloaded = done(f.thumbnail, f.local_thumbnail, f.local_thumbnail_path());
		}
	}

	/**
	 * Writes the file at url into the private file name, deletes the file old it replaces and
	 * returns name. Returns old when the download fails, and null when there is no url.
	 */
	private String fetch(String url, String name, String old) {
		if (url == null || url.length() == 0)
			return null;
		if (!fetching) {
			objects_to_download++;
			return old;
		}
		try {
			InputStream in = open(url);
			if (in != null) {
				OutputStream out = openFileOutput(name, MODE_PRIVATE);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
				out.close();
				in.close();
				if (old != null && !old.equals(name))
					deleteFile(old);
				objects_succeded++;
				return name;
			}
		} catch (IOException e) {
			Log.e(TAG, url + ": " + e);
		}
		objects_failed++;
		return old;
	}

	/**
	 * An empty url counts as done.
	 */
	private static boolean done(String url, String local, String name) {
		return url == null || url.length() == 0 || name.equals(local);
	}

	/**
	 * The body at url, or null when the server does not answer it.
	 */
	private static InputStream open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(Configuration.rewriteUrl(url)).openConnection();
		return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? connection.getInputStream() : null;
	}

	private Intent update(String action) {
		Intent intent = new Intent(action);
		// The channel screen's receivers filter on this category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("channel_id", channel_id);
		return intent;
	}
}
