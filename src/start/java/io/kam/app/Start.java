/*
 * Runs the whole app inside a Robolectric test. The server's base URL is passed through a system
 * property before MainActivity is built, and five seconds of alternating looper idling and real
 * sleeps then let background replies post back to the main thread. The decor view is next laid out
 * at a fixed size, walked recursively to print each visible view with its id name and text, and
 * drawn into a bitmap of that same size.
 */
package io.kam.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.kam.app.ui.MainActivity;
import io.kam.stubs.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: Robolectric is the host. It starts the stand-in server, points the app at
 * it, launches MainActivity, prints what the first screen shows and saves it as target/start.png.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		StandInServer server = new StandInServer(0);
		System.setProperty("io.kam.server", server.baseUrl());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling the looper alone would not wait for work running on other threads, so each 10 ms
		// step also sleeps in real time.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		// The covers' pages are made when the pager is laid out, so lay it out before printing.
		View root = activity.getWindow().getDecorView();
		// The size matches the bitmap made below, so the drawing covers the whole image.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		// Runs any work that the layout pass posted to the main thread before the tree is printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("First screen of " + activity.getClass().getSimpleName() + ", title \""
				+ activity.getTitle() + "\":");
		print(root, "  ");
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
		server.stop();
	}

	private static void print(View view, String indent) {
		// An invisible or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// A view with no id (View.NO_ID is -1) gets no id shown.
		String id = view.getId() > 0 ? " #" + idName(view) : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}

	private static String idName(View view) {
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return String.valueOf(view.getId());
		}
	}
}
