/*
 * Tests the path from CameraActivity's gallery button through FriendsPickerActivity and back to
 * the camera. Each test starts a StandInServer, points the app at server.baseUrl() through a
 * system property and clears the static Facebook user id; the server is stopped after each test.
 * pick builds the camera, follows the intent it starts into the picker, waits for the friend list
 * and then the photo grid, taps the chosen friend and photo, and hands the picker's result back to
 * the camera. The tests then check what the camera shows and what it passes to the editor.
 */
package io.kam.app.facebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.amctv.gameofarms.armyourself.R;

import io.kam.app.camera.CameraActivity;
import io.kam.app.util.AuthenticationTask;
import io.kam.stubs.StandInServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendsPickerActivityTest {

	StandInServer server;

	@Before
	public void start() throws Exception {
		server = new StandInServer(0);
		System.setProperty("io.kam.server", server.baseUrl());
		// Static state, so it is cleared to keep a value from one test out of the next.
		AuthenticationTask.facebookUserId = null;
	}

	@After
	public void stop() {
		server.stop();
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 500 rounds of 10 ms looper time plus a 10 ms sleep, so replies from the server
		// thread can arrive.
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	/** From the camera's "pick from Facebook" through the picker back to the camera. */
	CameraActivity pick(int friend) throws Exception {
		// A camera must be registered before CameraActivity is built, since no @Before adds one
		// here.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
				new Intent().putExtra("channel_id", 1000)).setup().get();
		camera.findViewById(R.id.button_gallery).performClick();
		Intent intent = shadowOf(camera).getNextStartedActivityForResult().intent;
		Activity picker = Robolectric.buildActivity(FriendsPickerActivity.class, intent).setup().get();
		AdapterView<?> friends = picker.findViewById(R.id.friends_list);
		// The server's friend list has two entries; the index passed in picks one of them.
		waitFor(() -> friends.getCount() == 2);
		friends.performItemClick(null, friend, 0);
		waitFor(() -> picker.findViewById(R.id.photos_grid) != null
				&& ((AdapterView<?>) picker.findViewById(R.id.photos_grid)).getCount() == 1);
		((AdapterView<?>) picker.findViewById(R.id.photos_grid)).performItemClick(null, 0, 0);
		waitFor(picker::isFinishing);
		// The picker's result code and intent go back to the camera as the answer to the intent it
		// started.
		shadowOf(camera).receiveResult(intent, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		return camera;
	}

	@Test
	public void friendsPhotoGoesFromCameraToEditor() throws Exception {
		CameraActivity camera = pick(0);
		View preview = camera.findViewById(R.id.preview_image);
		assertEquals(View.VISIBLE, preview.getVisibility());
		// The preview shows the very bitmap object the gallery fragment kept, which is 48 pixels
		// wide.
		assertSame(FacebookFriendsGalleryFragment.getPickedBitmap(),
				((BitmapDrawable) ((ImageView) preview).getDrawable()).getBitmap());
		assertEquals(48, FacebookFriendsGalleryFragment.getPickedBitmap().getWidth());
		camera.findViewById(R.id.button_select).performClick();
		Intent editor = shadowOf(camera).getNextStartedActivityForResult().intent;
		// The selected friend's id and name travel on the editor intent as string extras.
		assertEquals("1001", editor.getStringExtra("friend_id"));
		assertEquals("Ann Lee", editor.getStringExtra("friend_name"));
	}

	@Test
	public void photoThatCannotLoadGivesMessage() throws Exception {
		CameraActivity camera = pick(1);
		// For the second friend the photo cannot be loaded: the camera shows the at145 toast and
		// the preview image stays hidden.
		assertEquals(camera.getString(R.string.at145), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, camera.findViewById(R.id.preview_image).getVisibility());
	}
}
