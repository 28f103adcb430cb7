/*
 * Without a server, checks that the app opens on the cover screen, that the camera tab starts the
 * camera for channel 1000, and that the gallery tab, the game menu item and a back press switch
 * the content screen. Each idle() runs the looper tasks already queued before the next check.
 */
package io.kam.app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.amctv.gameofarms.armyourself.R;

import io.kam.app.camera.CameraActivity;
import io.kam.games.shaker.ShakerStartFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsOnCoversAndTheTabsAndMenuReachTheScreens() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen(activity) instanceof ChannelCoverPagerFragment);

		// The bundled channel's cover is the current page and it is up to date: straight to the camera.
		activity.findViewById(R.id.tab_camera_button).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1000, intent.getIntExtra("channel_id", 0));

		activity.findViewById(R.id.tab_gallery_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen(activity) instanceof CategoryStreamFragment);

		// The game opens over the gallery, so a back press returns to the category screen.
		shadowOf(activity).clickMenuItem(R.id.game_item);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen(activity) instanceof ShakerStartFragment);

		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen(activity) instanceof CategoryStreamFragment);
	}

	private static Fragment screen(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}
}
