/*
 * Plays the shaker game from the menu with a shadow accelerometer. The countdown shows 3, 2, 1 and
 * "Shake!" at one-second steps and registers no sensor listener until it ends. Readings along z
 * are then fed in and the count shown is checked. Five seconds later the game shows the total,
 * drops its listener and starts the camera with a badge file. Native graphics mode makes the
 * decoded badge have real pixels that can be read.
 */
package io.kam.games.shaker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.amctv.gameofarms.armyourself.R;

import io.kam.app.camera.CameraActivity;
import io.kam.app.ui.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShakerTest {

	/**
	 * The test sets both fields, and accelerate() uses them to send readings.
	 */
	private SensorManager sensors;
	private Sensor accelerometer;

	private void accelerate(float z) {
		// Only the z value varies, and every reading has timestamp 1.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder
				.newBuilder(accelerometer, new float[] {0, 0, z}).setTimestamp(1).build());
	}

	@Test
	public void shakesMakeABadgeAndOpenTheCamera() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added before the game is opened.
		shadowOf(sensors).addSensor(accelerometer);

		shadowOf(activity).clickMenuItem(R.id.game_item);
		shadowOf(getMainLooper()).idle();
		activity.findViewById(R.id.start_button).performClick();
		shadowOf(getMainLooper()).idle();
		TextView text = (TextView) activity.findViewById(R.id.countdown_text);
		assertEquals("3", text.getText().toString());
		// Steps of a second; idle() above may have moved the clock by a little.
		for (String shown : new String[] {"2", "1", "Shake!"}) {
			// No listener is registered while the countdown is running.
			assertTrue(shadowOf(sensors).getListeners().isEmpty());
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(shown, text.getText().toString());
		}

		// Three peaks; the second stays high over two readings and counts once.
		accelerate(25);
		accelerate(9.8f);
		accelerate(30);
		accelerate(30);
		accelerate(0);
		accelerate(-20);
		// The count is shown at once, and the camera has not started yet.
		assertEquals("3", text.getText().toString());
		assertTrue(shadowOf(activity).getNextStartedActivity() == null);

		// After five more seconds the game shows its result and its fragment no longer listens.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("3 shakes", text.getText().toString());
		assertFalse(shadowOf(sensors).hasListener((ShakerCountdownFragment) activity
				.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1000, intent.getIntExtra("channel_id", 0));
		// The camera intent asks for a shot that is not private and comes from the game.
		assertFalse(intent.getBooleanExtra("is_private", true));
		assertTrue(intent.getBooleanExtra("from_game", false));
		// The badge is read from the app's private files by the name in the "badge" extra, and one
		// pixel of it is compared.
		Bitmap badge = BitmapFactory.decodeStream(activity.openFileInput(intent.getStringExtra("badge")));
		assertNotNull(badge);
		assertEquals(0xFFE53935, badge.getPixel(10, 64));
	}
}
