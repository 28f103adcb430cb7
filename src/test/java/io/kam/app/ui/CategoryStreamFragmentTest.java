/*
 * Drives the category tab against a StandInServer whose base URL goes to the app through a system
 * property. The static helpers run the paused main looper until a condition holds, find the
 * current screen and pager page, and simulate a pull to refresh; other tests in this package
 * import them statically. Because the server is static, each class's @After stops whichever server
 * start() created last. The tests check that the list fills and is cached, that a pull sends a
 * single request, that a server error keeps the rows and ends the refresh, and that a load
 * interrupted by leaving is not stored.
 */
package io.kam.app.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amctv.gameofarms.armyourself.R;
import com.android.volley.RequestQueue.RequestEvent;

import io.kam.stubs.StandInServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoryStreamFragmentTest {
	/**
	 * Each call to start() replaces this, so at most one server per test is reachable for
	 * stopping.
	 */
	static StandInServer server;

	/** Starts the server and the app; the helpers here serve this package's other tests too. */
	static MainActivity start() throws Exception {
		server = new StandInServer(0);
		// This is set before the activity is built, so requests made during setup already go to
		// this server.
		System.setProperty("io.kam.server", server.baseUrl());
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void until(BooleanSupplier done) throws Exception {
		// Polls for up to ten seconds of wall time and fails when they run out. Each round moves
		// the paused main looper on by 10 ms so posted work and callbacks run, then sleeps 10 ms
		// so work on other threads can progress.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	static Fragment screen(MainActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static View page(ViewPager pager) {
		// This is null until the adapter has a current page, which is why callers poll on it.
		Fragment f = ((FragmentStatePagerWithCurrentAdapter) pager.getAdapter()).getCurrentItem();
		return f == null ? null : f.getView();
	}

	static ListView categories(MainActivity a) throws Exception {
		a.findViewById(R.id.tab_gallery_button).performClick();
		until(() -> screen(a) instanceof CategoryStreamFragment);
		ListView list = a.findViewById(R.id.categories_list);
		// The list must have its two rows and the refresh must have ended before the tests use the
		// list.
		until(() -> list.getChildCount() == 2 && !a.getPullToRefreshHelper().isRefreshing());
		return list;
	}

	/** Shows the fragment and removes it at once, then waits until its request, sent to url, ends. */
	static void leaveWhileLoading(MainActivity a, Fragment f, String url) throws Exception {
		// A one-element array lets the listener lambda set a flag that the until condition reads.
		boolean[] finished = {false};
		MainActivity.getRequestQueue().addRequestEventListener((request, event) -> {
			if (event == RequestEvent.REQUEST_FINISHED && request.getUrl().contains(url))
				finished[0] = true;
		});
		// Both transactions use commitNow so the fragment is added and removed at once, before its
		// request can finish.
		a.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f).commitNow();
		a.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
		until(() -> finished[0]);
	}

	static void pull(View v) {
		// The finger goes down at y 9 and up at y 99, a 90-pixel downward drag with no move
		// events, which the tests use as a pull to refresh.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 9, 9, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 9, 99, 0));
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void categoriesFillAreCachedRefreshAndOpenTheGallery() throws Exception {
		MainActivity a = start();
		ListView list = categories(a);
		// Mode 0 is the private mode, and the cached categories text has to include a name from
		// the response.
		assertTrue(a.getSharedPreferences("kPreferences", 0).getString("categories", "").contains("Bows"));
		// The strip is the first child of the first child of the first row's channels_list, and
		// its second cell holds the channel checked below.
		ViewGroup strip = (ViewGroup) ((ViewGroup) ((ViewGroup) list.getChildAt(0)
				.findViewById(R.id.channels_list)).getChildAt(0)).getChildAt(0);
		View cell = strip.getChildAt(1);
		assertEquals("Blades", ((TextView) cell.findViewById(R.id.channel_name)).getText().toString());
		assertEquals("1 photo", ((TextView) cell.findViewById(R.id.channel_photo_count)).getText().toString());

		// The counter is registered after the first load, so it counts only requests queued by the
		// pull.
		int[] sent = {0};
		MainActivity.getRequestQueue().addRequestEventListener((request, event) -> {
			if (event == RequestEvent.REQUEST_QUEUED && request.getUrl().contains("categories"))
				sent[0]++;
		});
		pull(list);
		until(() -> !a.getPullToRefreshHelper().isRefreshing());
		assertEquals(1, sent[0]);

		cell.performClick();
		until(() -> screen(a) instanceof GalleryStreamPagerFragment);
		assertEquals(GalleryStreamPagerFragment.otherGalleries() + 1,
				((ViewPager) a.findViewById(R.id.galleryViewPager)).getCurrentItem());
	}

	@Test
	public void leavingWhileTheCategoriesLoadDropsThem() throws Exception {
		MainActivity a = start();
		leaveWhileLoading(a, new CategoryStreamFragment(), "categories.json");
		assertEquals("", a.getSharedPreferences("kPreferences", 0).getString("categories", ""));
	}

	@Test
	public void serverErrorKeepsTheListsAndEndsTheRefresh() throws Exception {
		MainActivity a = start();
		ListView list = categories(a);
		// With the server gone, the pull's request fails, and the list still shows its two rows
		// afterwards.
		server.stop();
		pull(list);
		until(() -> !a.getPullToRefreshHelper().isRefreshing());
		assertEquals(2, list.getAdapter().getCount());

		// Going back shows the cover screen, which is refreshing at once and still shows four
		// covers after the refresh ends.
		a.onBackPressed();
		assertTrue(a.getPullToRefreshHelper().isRefreshing());
		until(() -> !a.getPullToRefreshHelper().isRefreshing());
		assertEquals(4, ((ViewPager) a.findViewById(R.id.channelCoverViewPager)).getAdapter().getCount());
	}
}
