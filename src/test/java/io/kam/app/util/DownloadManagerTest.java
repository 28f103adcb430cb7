/*
 * Runs the channel download end to end: each test builds the activity against a fresh
 * StandInServer and opens ChannelHomeFragment for a channel id. The service intent that the
 * fragment started is then run by hand through Robolectric. Afterwards the tests check the
 * progress bar's color and width, the thumbnail views, the upgraded database rows, the files
 * written and the camera launch.
 */
package io.kam.app.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Select;
import com.amctv.gameofarms.armyourself.R;

import io.kam.app.model.Asset;
import io.kam.app.model.Channel;
import io.kam.app.model.Template;
import io.kam.app.ui.ChannelHomeFragment;
import io.kam.app.ui.MainActivity;
import io.kam.stubs.StandInServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	StandInServer server;
	MainActivity main;
	/**
	 * open() sets this to the root view of the fragment it showed, and bar() reads from it.
	 */
	View home;

	@Before
	public void start() throws Exception {
		server = new StandInServer(0);
		System.setProperty("io.kam.server", server.baseUrl());
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Tries up to 1000 rounds of 10 ms on the looper plus a 10 ms sleep, then asserts once, so a
	 * timeout fails only after the last round.
	 */
	void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Opens the channel screen as the covers do and runs the download it starts. */
	Intent open(int id) throws Exception {
		ChannelHomeFragment fragment = new ChannelHomeFragment();
		// Only the id is set, and the download has to find everything else.
		fragment.channel = new Channel();
		fragment.channel.id = id;
		main.getSupportFragmentManager().beginTransaction().addToBackStack(null)
				.replace(R.id.content_frame, fragment).commit();
		// commit() is asynchronous, so the code waits for the fragment to resume before reading
		// its view.
		until(fragment::isResumed);
		home = fragment.getView();
		return run();
	}

	Intent run() {
		// This takes the intent the fragment started; the service is created and startCommand is
		// called with flags 0 and start id 1.
		Intent intent = shadowOf(main.getApplication()).getNextStartedService();
		Robolectric.buildService(DownloadManager.class, intent).create().startCommand(0, 1);
		return intent;
	}

	int bar() {
		return ((ColorDrawable) home.findViewById(R.id.progress_bar_progress).getBackground()).getColor();
	}

	int color(int id) {
		return main.getResources().getColor(id);
	}

	@Test
	public void downloadsTheChannelAndOpensTheCamera() throws Exception {
		// Version 0 of channel 1 is stored with its outline; the server has version 1.
		Channel old = new Channel();
		old.id = 1;
		old.version = old.local_version = 0;
		old.save();
		Template template = new Template();
		template.channel = old;
		template.id = 1;
		template.local_outline = "template_1_1_outline_v0";
		template.version = template.local_version = 0;
		template.save();
		// openFileOutput followed by close leaves an empty file under the old outline name.
		main.openFileOutput(template.local_outline, 0).close();

		Intent download = open(1);
		until(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("channel_id", 0));
		assertEquals(color(R.color.progress_bar_blue), bar());
		// A finished download fills the bar to the full screen width.
		assertEquals(main.getResources().getDisplayMetrics().widthPixels,
				home.findViewById(R.id.progress_bar_progress).getLayoutParams().width);
		assertEquals(3, ((ViewGroup) home.findViewById(R.id.thumbnail_container)).getChildCount());

		// After the run the stored template is at version 1 and its outline file is renamed and
		// non-empty, and the v0 file is gone.
		template = new Select().from(Template.class).executeSingle();
		assertEquals(1, template.local_version);
		assertEquals("template_1_1_outline_v1", template.local_outline);
		assertTrue(main.getFileStreamPath(template.local_outline).length() > 0);
		assertFalse(main.getFileStreamPath("template_1_1_outline_v0").exists());
		for (Asset asset : template.assets()) {
			assertEquals(1, asset.local_version);
			assertTrue(main.getFileStreamPath(asset.local_layer_path()).exists());
		}
		assertEquals(1, Channel.similarTo(old).filters().get(0).local_version);

		// Running the same intent again on a fresh service sends no broadcast at all.
		shadowOf(main.getApplication()).clearBroadcastIntents();
		Robolectric.buildService(DownloadManager.class).create().get().onHandleIntent(download);
		assertTrue(shadowOf(main.getApplication()).getBroadcastIntents().isEmpty());
	}

	@Test
	public void failuresTurnTheBarRedAndATapRetries() throws Exception {
		// With the server stopped, the first download fails with a red bar and the at919 message.
		server.stop();
		open(3);
		until(() -> bar() == color(R.color.progress_bar_red));
		assertEquals(main.getString(R.string.at919),
				((android.widget.TextView) home.findViewById(R.id.progress_bar_message)).getText().toString());

		// A tap on the screen retries against a new server: the bar turns green at once, and run()
		// takes the new service intent.
		server = new StandInServer(0);
		System.setProperty("io.kam.server", server.baseUrl());
		home.performClick();
		assertEquals(color(R.color.progress_bar_green), bar());
		run();
		// The third asset's layer is missing on the server.
		until(() -> bar() == color(R.color.progress_bar_red));
		assertNull(shadowOf(main).peekNextStartedActivity());
		// Only assets whose objectId ends in "2" stay dirty.
		for (Asset asset : new Select().from(Asset.class).<Asset>execute())
			assertEquals(asset.objectId.endsWith("2"), asset.isDirty());

		// Small thumbnails stop at twelve.
		ViewGroup thumbnails = home.findViewById(R.id.thumbnail_container);
		String path = new Select().from(Asset.class).<Asset>executeSingle().local_thumbnail;
		// Thirteen updates go to channel 3, one more than the limit; cells whose thumbnail_image
		// is a FadeInNetworkImageView are not counted.
		for (int i = 0; i < 13; i++)
			main.sendBroadcast(new Intent("io.kam.app.intent.CHANNEL_THUMBNAIL_UPDATE").addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra("channel_id", 3).putExtra("path", path));
		shadowOf(Looper.getMainLooper()).idle();
		int small = 0;
		for (int i = 0; i < thumbnails.getChildCount(); i++)
			if (!(thumbnails.getChildAt(i).findViewById(R.id.thumbnail_image) instanceof FadeInNetworkImageView))
				small++;
		assertEquals(12, small);
	}
}
