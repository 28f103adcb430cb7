package io.kam.app.facebook;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;

/**
 * Picks a photo of a friend.
 */
public class FriendsPickerActivity extends FragmentActivity {

	public static final Uri FRIEND_PICKER = Uri.parse("picker://friend");
}
