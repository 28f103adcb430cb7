/*
 * Hosts one content_frame whose screens are swapped by replace transactions kept on the back
 * stack, plus a camera tab bar and an options menu. The tab bar buttons forward to whichever
 * fragment in content_frame implements CameraTabBarFragmentInterface. onCreate builds the shared
 * Volley queue and image loader first, because fragments reach them through static getters. On a
 * fresh start it adds the channel covers and fetches localized banners into UserDefaults.
 */
package io.kam.app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.LruCache;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.amctv.gameofarms.armyourself.R;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.kam.app.model.Banner;
import io.kam.app.util.Configuration;
import io.kam.app.util.UserDefaults;
import io.kam.games.shaker.ShakerStartFragment;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Hosts the screens in content_frame, starting with the channel covers, under a camera tab bar
 * whose buttons go to the screen shown.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * Static so fragments and helpers reach the queue through getRequestQueue without holding this
	 * activity. It is null until createRequestQueue runs.
	 */
	private static RequestQueue requestQueue;
	private static ImageLoader imageLoader;
	/**
	 * The context the queue was built with, compared by reference to decide whether to rebuild.
	 */
	private static Context queueContext;
	private PullToRefreshAttacher pullToRefreshHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The queue is built before setContentView and the first fragment, so their requests find
		// a queue. The application context is passed, so the queue outlives this activity and is
		// rebuilt only when another context comes in.
		createRequestQueue(getApplicationContext());
		pullToRefreshHelper = PullToRefreshAttacher.get(this);
		setContentView(R.layout.kamio_main_layout);

		findViewById(R.id.tab_camera_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A screen that does not implement the interface gives null, and the button then
				// does nothing.
				CameraTabBarFragmentInterface fragment = currentScreen();
				if (fragment != null)
					fragment.takePictureButtonClicked();
			}
		});
		findViewById(R.id.tab_gallery_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CameraTabBarFragmentInterface fragment = currentScreen();
				if (fragment != null)
					fragment.galleryButtonClicked();
				// CategoryStreamFragment is shown only when it is not already shown, so repeated
				// taps do not stack copies on the back stack.
				if (!(fragment instanceof CategoryStreamFragment))
					showFragment(new CategoryStreamFragment());
			}
		});

		// This runs only on a fresh start. After recreation the fragment manager restores
		// content_frame's fragment itself, so adding again would put a second one on top.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content_frame, new ChannelCoverPagerFragment()).commit();
			loadBanners();
		}
	}

	/**
	 * Saves the banners of the device's locale under kLocalizedBanners, where the covers screen
	 * reads them when it is next shown.
	 */
	private void loadBanners() {
		// The locale is captured once, so the key written on response matches the url even if the
		// locale changes in between.
		final Locale current = Locale.getDefault();
		// A device in locale en_US asks for country=US&language=en, and the result is stored under
		// banners_US_en.
		String url = Configuration.CHANNELS_HOST + "/api/banners.json?country=" + current.getCountry()
				+ "&language=" + current.getLanguage();
		// No error listener is passed, so a failed request saves nothing.
		requestQueue.add(new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							ArrayList<Banner> banners = new Gson().fromJson(
									response.getJSONArray("banners").toString(),
									new TypeToken<ArrayList<Banner>>() {}.getType());
							UserDefaults.getSharedUserDefaults().save(getApplicationContext(), banners,
									Configuration.kLocalizedBanners(current.getCountry(), current.getLanguage()));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, null));
	}

	/**
	 * One queue and image loader for the application, made again when the application changes.
	 */
	public static void createRequestQueue(Context context) {
		// The queue is rebuilt only when there is none or the context differs by reference. The
		// old queue is stopped first so its dispatchers end.
		if (requestQueue == null || queueContext != context) {
			if (requestQueue != null)
				requestQueue.stop();
			queueContext = context;
			// Responses are cached on disk in the context's cache directory. Every url passes
			// through Configuration.rewriteUrl before it is opened.
			requestQueue = new RequestQueue(new DiskBasedCache(context.getCacheDir()),
					new BasicNetwork(new HurlStack(new HurlStack.UrlRewriter() {
						@Override
						public String rewriteUrl(String url) {
							return Configuration.rewriteUrl(url);
						}
					})));
			requestQueue.start();
			// LruCache's default sizeOf counts entries, so this keeps up to 32 bitmaps whatever
			// their size.
			final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(32);
			// The loader is rebuilt together with the queue, so it always uses the current queue
			// and a fresh bitmap cache.
			imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
				@Override
				public Bitmap getBitmap(String url) {
					return cache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					cache.put(url, bitmap);
				}
			});
		}
	}

	private CameraTabBarFragmentInterface currentScreen() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		return fragment instanceof CameraTabBarFragmentInterface
				? (CameraTabBarFragmentInterface) fragment : null;
	}

	private void showFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack(null);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// replace combined with addToBackStack lets Back restore the previous screen.
		transaction.replace(R.id.content_frame, fragment);
		transaction.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.kamio_main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.game_item) {
			// The game start screen replaces the current one like any other screen.
			showFragment(new ShakerStartFragment());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static RequestQueue getRequestQueue() {
		return requestQueue;
	}

	public static ImageLoader getImageLoader() {
		return imageLoader;
	}

	public PullToRefreshAttacher getPullToRefreshHelper() {
		return pullToRefreshHelper;
	}

	public void setActionBarTitle(String title) {
		setTitle(title);
	}
}
