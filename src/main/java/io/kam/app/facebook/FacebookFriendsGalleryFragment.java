package io.kam.app.facebook;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

/**
 * A friend's photos; the picked one is kept for the camera.
 */
public class FacebookFriendsGalleryFragment extends Fragment {

	private static Bitmap pickedBitmap;

	public static Bitmap getPickedBitmap() {
		return pickedBitmap;
	}
}
