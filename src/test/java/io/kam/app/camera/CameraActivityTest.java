/*
 * Tests CameraActivity under Robolectric with a shadowed camera whose takePicture hands back a 640
 * by 480 JPEG that is red on the left and blue on the right, and a content provider that serves
 * one gallery image marked with orientation 90. Each test opens the activity through start, which
 * also triggers surface creation so the preview can begin, and then drives the buttons. shoot
 * checks that capture stops the preview, and assertTurnedPhoto checks the photo left in
 * CameraActivity's static state together with the visibility of the result controls. The camera
 * list is registered statically through ShadowCamera, with one back camera added before each test.
 */
package io.kam.app.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.hardware.Camera;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.FrameLayout;
import com.amctv.gameofarms.armyourself.R;
import io.kam.app.editor.EditorActivity;
import io.kam.app.model.*;
import java.io.*;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest {

	/** The device's camera: hands the test's JPEG to the jpeg callback. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The shutter and raw callbacks are ignored; only the JPEG callback gets bytes, with a
			// null Camera.
			jpeg.onPictureTaken(image(640, 480, Bitmap.CompressFormat.JPEG), null);
		}
	}

	/** The device gallery: one image, stored at orientation 90. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static so the test can set the image before Robolectric creates the provider; openFile
		 * serves this file for every URI.
		 */
		static File file;
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Every query, whatever its arguments, returns a single row whose orientation column
			// is 90, which makes the activity turn the picked image.
			MatrixCursor c = new MatrixCursor(new String[] {"orientation"});
			c.addRow(new Object[] {90});
			return c;
		}
		public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		public String getType(Uri u) { return "image/jpeg"; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	ActivityController<CameraActivity> controller;
	CameraActivity a;
	CameraPreview preview;

	/** Left half red, right half blue. */
	static byte[] image(int w, int h, Bitmap.CompressFormat format) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// Filling with blue first and then painting red over x from 0 to w/2 gives, for 640 by
		// 480, red where x is below 320.
		c.drawColor(Color.BLUE);
		Paint p = new Paint();
		p.setColor(Color.RED);
		c.drawRect(0, 0, w / 2, h, p);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(format, 90, out);
		return out.toByteArray();
	}

	void camera(int index, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		// Registers the camera at this index; with the @Before method this gives camera 0 facing
		// back in every test unless it is cleared.
		ShadowCamera.addCameraInfo(index, info);
	}

	@Before
	public void backCamera() {
		camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	CameraPreview start(int channelId, String badge) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("channel_id", channelId);
		if (badge != null)
			i.putExtra("badge", badge).putExtra("is_private", true).putExtra("from_game", true);
		controller = Robolectric.buildActivity(CameraActivity.class, i).setup();
		a = controller.get();
		// The preview is read as the first child of the camera_preview frame.
		preview = (CameraPreview) ((FrameLayout) a.findViewById(R.id.camera_preview)).getChildAt(0);
		// The window makes the surface.
		SurfaceHolder h = preview.getHolder();
		// Each callback registered on the holder gets surfaceCreated, as the window would call it.
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(h);
		return preview;
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/** Shows the top red and the bottom blue: the landscape source turned by 90 degrees. */
	void assertTurnedPhoto() {
		Bitmap photo = CameraActivity.getPhotoTaken();
		// The 640 by 480 source becomes 480 by 640, so the red left half is now on top: (240, 100)
		// lies in the red part and (240, 540) in the blue part, and a limit of 200 allows for JPEG
		// loss.
		assertEquals(480, photo.getWidth());
		assertEquals(640, photo.getHeight());
		assertTrue(Color.red(photo.getPixel(240, 100)) > 200 && Color.blue(photo.getPixel(240, 540)) > 200);
		assertEquals(View.VISIBLE, a.previewImage.getVisibility());
		assertEquals(View.VISIBLE, a.selectButton.getVisibility());
		assertEquals(View.INVISIBLE, a.captureLayout.getVisibility());
	}

	void shoot(CameraPreview preview) {
		Camera camera = preview.mCamera;
		assertTrue(shadowOf(camera).isPreviewing());
		a.captureButton.performClick();
		idle();
		assertFalse(shadowOf(camera).isPreviewing());
	}

	@Test
	public void captureShowsThePhotoUnderTheStoredOutline() throws Exception {
		// Channel 7 and its template are saved with a 90 by 120 outline file, so a guide width of
		// 90 shows that this stored outline was used.
		Channel channel = new Channel();
		channel.id = 7;
		channel.name = "Stored";
		channel.save();
		Template template = new Template();
		template.channel = channel;
		template.local_outline = "outline.png";
		template.save();
		OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("outline.png", 0);
		out.write(image(90, 120, Bitmap.CompressFormat.PNG));
		out.close();

		shoot(start(7, null));
		assertEquals(90, ((android.graphics.drawable.BitmapDrawable) a.guide.getDrawable()).getBitmap().getWidth());
		assertTurnedPhoto();
		assertEquals(View.VISIBLE, a.retakeButton.getVisibility());
		assertEquals(View.GONE, a.flashButton.getVisibility());
	}

	@Test
	public void flashCyclesTheSupportedModesUnderTheBundledOutline() {
		// Channel 1000 is not saved in this test, yet the guide must still have a drawable.
		Camera camera = start(1000, null).mCamera;
		assertNotNull(a.guide.getDrawable());
		int[] icons = {R.drawable.actionbar_flashon_button_icon, R.drawable.actionbar_noflash_button_icon, R.drawable.actionbar_automaticflash_button_icon};
		String[] modes = {"on", "off", "auto"};
		// Three clicks must step the flash through on, off and auto in that order, with each mode
		// matched by its own icon.
		for (int i = 0; i < 3; i++) {
			a.flashButton.performClick();
			assertEquals(modes[i], camera.getParameters().getFlashMode());
			assertEquals(icons[i], shadowOf(a.flashButton.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void switchGoesToTheFrontCameraWithAMirroredGuideAndBack() {
		camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		start(1000, null);
		assertEquals(View.VISIBLE, a.switchCameraButton.getVisibility());
		float[] m = new float[9];
		// The first click opens camera 1, which faces front and mirrors the guide with a negative
		// x scale; the second returns to camera 0 with a positive scale.
		for (int id : new int[] {1, 0}) {
			a.switchCameraButton.performClick();
			assertEquals(id, ShadowCamera.getLastOpenedCameraId());
			assertTrue(shadowOf(preview.mCamera).isPreviewing());
			a.guide.getImageMatrix().getValues(m);
			assertEquals(id == 1, m[Matrix.MSCALE_X] < 0);
		}
	}

	@Test
	public void photoRollImageIsDownsampledScaledAndTurned() throws Exception {
		// A 2600 by 1950 JPEG is written to a temp file and served by the provider under the
		// authority roll, so it must be shrunk and turned to end up 480 by 640.
		Gallery.file = File.createTempFile("roll", ".jpg");
		FileOutputStream out = new FileOutputStream(Gallery.file);
		out.write(image(2600, 1950, Bitmap.CompressFormat.JPEG));
		out.close();
		Robolectric.setupContentProvider(Gallery.class, "roll");
		start(1000, null);
		a.pickButton.performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Pausing, delivering the result and resuming repeat the lifecycle of coming back from the
		// picker.
		controller.pause();
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://roll/1")));
		controller.resume();
		// Loading finishes asynchronously, so this polls for up to 500 rounds until the preview
		// image is shown.
		for (int i = 0; i < 500 && a.previewImage.getVisibility() != View.VISIBLE; i++) {
			idle();
			Thread.sleep(10);
		}
		assertTurnedPhoto();
	}

	@Test
	public void withoutACameraOrAKnownChannelPickAndRetakeStillWork() {
		// Clears camera 0 from the @Before method, leaving no camera, and 999 is an unsaved
		// channel; capture must not crash, while picking and retaking must still work.
		ShadowCamera.clearCameraInfo();
		start(999, null);
		a.captureButton.performClick();
		a.pickButton.performClick();
		assertEquals(Intent.ACTION_PICK, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
		a.retakeButton.performClick();
		assertEquals(View.VISIBLE, a.captureLayout.getVisibility());
	}

	Intent useShot() {
		// A badge turns on the private and game extras in start, so the editor intent has to carry
		// all three.
		shoot(start(1000, "badge.png"));
		a.selectButton.performClick();
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	@Test
	public void selectCropsDetectsAndStartsTheEditorWithTheExtras() {
		Intent editor = useShot();
		// The shown photo covers the view; the crop is what the view shows.
		assertEquals(a.previewImage.getWidth(), 480 * a.previewImage.getRealScale(), 1);
		assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
		Bundle x = editor.getExtras();
		assertEquals(1000, x.getInt("channel_id"));
		assertEquals("badge.png", x.getString("badge"));
		assertTrue(x.getBoolean("is_private") && x.getBoolean("from_game"));
		// Without a friend picked, the editor intent has no friend_id extra.
		assertFalse(x.containsKey("friend_id"));
		assertTurnedPhoto();
		assertEquals(1, CameraActivity.faceCount());
		assertNotNull(CameraActivity.photoId());
	}

	@Test
	public void retakeAfterACancelledEditorThenBackCancels() {
		Intent editor = useShot();
		// Stopping before the result and restarting after it repeats the return from the editor; a
		// cancelled editor puts the activity back in capture mode with the preview running.
		controller.pause().stop();
		shadowOf(a).receiveResult(editor, Activity.RESULT_CANCELED, null);
		controller.restart().resume();
		assertEquals(View.GONE, a.previewImage.getVisibility());
		assertEquals(View.VISIBLE, a.captureLayout.getVisibility());
		assertEquals(View.INVISIBLE, a.selectButton.getVisibility());
		assertTrue(shadowOf(preview.mCamera).isPreviewing());
		// Back from capture mode finishes the activity with RESULT_CANCELED.
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}
}
