/*
 * Runs a timed shaking game. Once the view is made it counts down 3, 2, 1 at one-second steps on a
 * main-thread Handler, then listens to the accelerometer for five seconds, counting each rise of
 * acceleration above the threshold as one shake. When time runs out it stops listening, shows the
 * total, draws it onto a PNG badge in private storage and opens CameraActivity with that file name
 * and the game extras. The Handler's pending callbacks and the sensor registration are the shared
 * state that onDestroy tears down.
 */
package io.kam.games.shaker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amctv.gameofarms.armyourself.R;

import io.kam.app.camera.CameraActivity;
import io.kam.app.util.Configuration;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Counts down, then counts the player's shakes.
 */
public class ShakerCountdownFragment extends Fragment implements SensorEventListener {

	private static final String TAG = "ShakerCountdownFragment";
	private static final String BADGE_FILE = "local_badge_0";
	/**
	 * Length of the shaking phase in milliseconds; endGame is posted this long after the listener
	 * is registered.
	 */
	private static final long SHAKE_PERIOD = 5000;
	/** Acceleration beyond gravity, in m/s^2, that makes a shake. */
	private static final float SHAKE_THRESHOLD = 8.0f;

	private final Handler handler = new Handler();
	private SensorManager sensorManager;
	private TextView countdownText;
	private Typeface tf;
	private int shakes = 0;
	// True while the acceleration stays above the threshold, so one peak counts once.
	private boolean shaking = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View returnView = inflater.inflate(R.layout.goa_game_countdown, container, false);

		tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AachenStd-Bold.otf");
		countdownText = (TextView) returnView.findViewById(R.id.countdown_text);
		countdownText.setTypeface(tf);

		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		// With 3 the player sees 3, 2 and 1 for a second each, so shaking begins about three
		// seconds after the view is created.
		countdown(3);

		return returnView;
	}

	private void countdown(final int seconds) {
		// Each step posts the next one with one less second, so the recursion ends here and hands
		// over to the shaking phase.
		if (seconds == 0) {
			startShaking();
			return;
		}
		countdownText.setText(String.valueOf(seconds));
		handler.postDelayed(new Runnable() {
			public void run() {
				countdown(seconds - 1);
			}
		}, 1000);
	}

	private void startShaking() {
		countdownText.setText(R.string.game_shake);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
		handler.postDelayed(new Runnable() {
			public void run() {
				endGame();
			}
		}, SHAKE_PERIOD);
	}

	private void endGame() {
		sensorManager.unregisterListener(this);
		countdownText.setText(getString(R.string.game_shakes, shakes));
		// Saving comes before the camera is opened, so the file named by the badge extra is
		// already written when CameraActivity starts.
		saveBadge();

		Intent intent = new Intent(getActivity(), CameraActivity.class);
		intent.putExtra("channel_id", Configuration.HARDCODED_CHANNEL_ID);
		intent.putExtra("badge", BADGE_FILE);
		intent.putExtra("is_private", false);
		intent.putExtra("from_game", true);
		// Same request code as the other screens that open the camera.
		startActivityForResult(intent, 16384);
	}

	/**
	 * Draws the count on a coloured circle and saves it as a PNG in the app's private files.
	 */
	private void saveBadge() {
		Bitmap badge = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(badge);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
		canvas.drawCircle(64, 64, 64, paint);
		paint.setColor(Color.WHITE);
		paint.setTypeface(tf);
		paint.setTextSize(56);
		paint.setTextAlign(Paint.Align.CENTER);
		// Shifting the baseline by half of ascent plus descent centres the digits on y 64; if
		// ascent were -52 and descent 14, the baseline would be 64 + 19 = 83.
		canvas.drawText(String.valueOf(shakes), 64, 64 - (paint.ascent() + paint.descent()) / 2, paint);

		try {
			FileOutputStream out = getActivity().openFileOutput(BADGE_FILE, Context.MODE_PRIVATE);
			badge.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "Could not save the badge", e);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Subtracting gravity makes a phone at rest read near 0; a reading of (0, 0, 19) gives
		// about 9.2, above the threshold, while (0, 0, 17) gives about 7.2 and counts nothing.
		double acceleration = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
		if (acceleration > SHAKE_THRESHOLD) {
			if (!shaking) {
				shaking = true;
				shakes++;
				countdownText.setText(String.valueOf(shakes));
			}
		} else {
			// Dropping to or below the threshold re-arms counting, so one shake counts once
			// however many readings stay above it.
			shaking = false;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onDestroy() {
		// Removing every pending callback keeps a queued countdown step or endGame from running
		// after the fragment is destroyed.
		handler.removeCallbacksAndMessages(null);
		sensorManager.unregisterListener(this);
		super.onDestroy();
	}

}
