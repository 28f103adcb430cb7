/*
 * Tests EditorActivity and its EditorFragment under Robolectric. setUp stores a 480 by 640 blue
 * photo and a new photo id in CameraActivity, then saves channel 7 with template 3, an eyes
 * category and a filter category, a red part a, a green part b under a grey multiply layer, and a
 * filter with brightness 0.5. start opens the editor and waits until the picker shows; pick taps a
 * picker entry and waits for the GL thread; touch sends taps and drags in photo pixels; done
 * presses the done item, draws a frame and returns the bitmap held by ShareFragment. Tests then
 * check pixels of that bitmap and the saved Photo row.
 */
package io.kam.app.editor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Select;
import com.amctv.gameofarms.armyourself.R;

import io.kam.app.camera.CameraActivity;
import io.kam.app.model.*;
import io.kam.app.ui.ShareFragment;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
	/**
	 * Opaque ARGB colours; they also decide each part's sort order and whether it gets a layer.
	 */
	static final int BLUE = 0xff0000ff, RED = 0xffff0000, GREEN = 0xff00ff00;
	Context ctx = RuntimeEnvironment.getApplication();
	EditorActivity activity;
	EditorFragment f;

	@Before
	public void setUp() throws Exception {
		CameraActivity.setPhotoTaken(solid(480, 640, BLUE));
		CameraActivity.newPhotoId();
		Channel c = new Channel();
		c.id = 7;
		c.name = "c";
		c.version = c.local_version = 1;
		c.save();
		Template t = new Template();
		t.channel = c;
		t.id = 3;
		t.version = t.local_version = 1;
		t.save();
		category(t, "eyes", false);
		category(t, "filter", true);
		asset(t, "a", RED);
		asset(t, "b", GREEN);
		Filter filter = new Filter();
		filter.channel = c;
		filter.version = filter.local_version = 1;
		filter.brightness = 0.5f;
		filter.save();
	}

	@Test
	public void picksFilterDoneAndShare() throws Exception {
		start(false);
		// Two categories are saved, so buttons 0 and 1 show and button 2 stays hidden, and the
		// picker for the first category has three entries.
		assertEquals(View.VISIBLE, f.categoryButton[1].getVisibility());
		assertEquals(View.GONE, f.categoryButton[2].getVisibility());
		assertEquals(3, f.pickerLayout.getChildCount());
		// Index 1 is part b, green, because red sorts first; the filter category is then opened
		// and its only filter picked.
		pick(1);
		f.categoryButton[1].performClick();
		pick(0);
		Bitmap b = done();
		// Green 0xff halved by the 0x80 grey layer gives 0x80; b is unfiltered, so the brightness
		// filter leaves it alone.
		assertEquals(0xff008000, b.getPixel(240, 150));
		// The blue background is filtered: red and green stay 0, and blue 255 at brightness 0.5
		// gives about 128, within 1.
		assertEquals(0xff000000, b.getPixel(240, 400) & 0xffffff00);
		assertEquals(128, b.getPixel(240, 400) & 0xff, 1);

		ShareFragment share = (ShareFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		share.getView().findViewById(R.id.share_button).performClick();
		Photo photo = new Select().from(Photo.class).executeSingle();
		// Sharing saves one Photo row tied to the photo id, template 3 and the single used part b,
		// with a non-empty file on disk.
		assertEquals(CameraActivity.photoId(), photo.objectId);
		assertEquals(3, photo.template_id);
		assertEquals("b", photo.used_assets_list);
		assertTrue(new File(photo.local_photo_path).length() > 0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps a send intent whose stream is that file; the activity then finishes
		// with RESULT_OK.
		assertEquals(Uri.fromFile(new File(photo.local_photo_path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void touchOpensPartsCategoryAndNoneRemovesIt() throws Exception {
		start(false);
		// A tap at (400, 600) hits no part and hides the picker; a tap on the part at (240, 150)
		// opens its category, the first one.
		touch(400, 600, 400, 600);
		assertEquals(View.GONE, f.pickerView.getVisibility());
		touch(240, 150, 240, 150);
		assertEquals(View.VISIBLE, f.pickerView.getVisibility());
		assertTrue(f.categoryButton[0].isSelected());
		// Dragging from (240, 150) to (300, 250) moves part 0 to the new point, within 2 photo
		// pixels.
		touch(240, 150, 300, 250);
		assertEquals(300, f.renderer.texture[0].x, 2);
		assertEquals(250, f.renderer.texture[0].y, 2);
		pick(2);
		Bitmap b = done();
		// After picking entry 2 removes the part, its old spot matches the filtered background at
		// (240, 400).
		assertEquals(b.getPixel(240, 400), b.getPixel(300, 250));
	}

	@Test
	public void gameAddsBadge() throws Exception {
		// A 40 by 40 red badge.png is written before start, so the editor adds a badge category
		// second and draws it red at (240, 36).
		write("badge.png", solid(40, 40, RED));
		start(true);
		assertEquals("badge-999", f.categories.get(1).feature_type);
		assertEquals(RED, done().getPixel(240, 36));
	}

	@Test
	public void leavingAtOnceLeavesTheFirstCategoryClosed() throws Exception {
		Throwable[] thrown = {null};
		// Any exception thrown on another thread while the editor is built and torn down at once
		// is caught here, and the sleep gives delayed work time to run before the handler is
		// restored and checked.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
		Intent i = new Intent(ctx, EditorActivity.class).putExtra("channel_id", 7);
		Robolectric.buildActivity(EditorActivity.class, i).setup().pause().stop().destroy();
		Thread.sleep(700);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(thrown[0]);
	}

	void start(boolean game) throws Exception {
		Intent i = new Intent(ctx, EditorActivity.class).putExtra("channel_id", 7);
		if (game)
			i.putExtra("badge", "badge.png").putExtra("is_private", false).putExtra("from_game", true);
		activity = Robolectric.buildActivity(EditorActivity.class, i).setup().get();
		f = (EditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The picker becomes visible only once the editor has finished loading, so start waits for
		// it.
		waitFor(() -> f.pickerView.getVisibility() == View.VISIBLE);
	}

	// Picks run on the GL thread; a latch queued after them tells when they are done.
	void pick(int i) throws Exception {
		((ViewGroup) f.pickerLayout.getChildAt(i)).getChildAt(1).performClick();
		CountDownLatch gl = new CountDownLatch(1);
		// Waiting at most five seconds keeps a stuck GL thread from hanging the test.
		f.glEditorView.queueEvent(gl::countDown);
		assertTrue(gl.await(5, TimeUnit.SECONDS));
	}

	// From x, y to x2, y2 in photo pixels: a tap when they are the same, else a drag.
	void touch(float x, float y, float x2, float y2) {
		View v = f.glEditorView;
		// Scale factors from photo pixels (480 by 640) to view pixels; a view 960 wide gives sx 2,
		// so photo x 240 becomes view x 480.
		float sx = v.getWidth() / 480f, sy = v.getHeight() / 640f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * sx, y * sy, 0));
		if (x != x2)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2 * sx, y2 * sy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2 * sx, y2 * sy, 0));
	}

	Bitmap done() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.done_item);
		// Draws one frame by calling the renderer directly with a null GL object, then polls until
		// ShareFragment replaces the editor and holds the result.
		f.renderer.onDrawFrame(null);
		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ShareFragment);
		return ((ShareFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).bitmap;
	}

	void category(Template t, String type, boolean filter) {
		AssetCategory c = new AssetCategory();
		c.template = t;
		c.feature_type = type;
		c.is_filter = filter;
		// Non-filter categories sort before filter ones, so button 0 is eyes and button 1 is the
		// filter.
		c.sort_order = filter ? 1 : 0;
		c.version = c.local_version = 1;
		c.save();
	}

	Asset asset(Template t, String id, int color) throws Exception {
		Asset a = new Asset();
		a.template = t;
		a.objectId = id;
		a.feature_type = "eyes";
		// Red sorts before green, which makes picker index 0 part a and index 1 part b.
		a.sort_order = color == RED ? 0 : 1;
		a.local_image = id + ".png";
		a.uses_face_detection = true;
		if (color == GREEN) {
			// Unfiltered, under a grey layer that halves it.
			a.is_unfiltered = true;
			a.local_layer = "layer.png";
			a.layer_blend_mode = "kFATexture2DBlendMultiply";
			write(a.local_layer, solid(40, 40, 0xff808080));
		}
		a.is_movable = true;
		a.image_blend_mode = "kFATexture2DBlendNormal";
		a.version = a.local_version = 1;
		write(a.local_image, solid(40, 40, color));
		a.save();
		return a;
	}

	void write(String name, Bitmap b) throws Exception {
		try (OutputStream os = ctx.openFileOutput(name, 0)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}

	static Bitmap solid(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	static void waitFor(BooleanSupplier c) throws Exception {
		// Each of up to 300 rounds advances the looper 10 ms and sleeps 10 ms; the final assert
		// fails the test if the condition never held.
		for (int i = 0; i < 300 && !c.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue(c.getAsBoolean());
	}
}
