/*
 * Stores channel 1 with version equal to local_version, then picks from the camera tab's channel
 * dialog. Picking channel 2, which is not stored, opens its channel screen, while picking the
 * stored channel 1 starts the camera with its id.
 */
package io.kam.app.ui;

import static io.kam.app.ui.CategoryStreamFragmentTest.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;

import com.amctv.gameofarms.armyourself.R;

import io.kam.app.camera.CameraActivity;
import io.kam.app.model.Channel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class KamListDialogFragmentTest {

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void channelPickerDownloadsANewChannelAndShootsWithAStoredOne() throws Exception {
		Channel stored = new Channel();
		// The chained assignment sets id, version and local_version all to 1.
		stored.id = stored.version = stored.local_version = 1;
		stored.save();
		MainActivity a = start();
		until(() -> ((ViewPager) a.findViewById(R.id.channelCoverViewPager)).getAdapter().getCount() == 4);
		// This is called only to wait until the categories have loaded.
		categories(a);
		pick(a, 2);
		until(() -> screen(a) instanceof ChannelHomeFragment);
		assertEquals(2, ((ChannelHomeFragment) screen(a)).channel.id);
		a.onBackPressed();
		pick(a, 1);
		Intent intent = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("channel_id", 0));
	}

	/**
	 * The camera tab opens a dialog tagged "CHANNEL_STREAM"; the item is clicked by its position,
	 * with no view and an id of 0.
	 */
	static void pick(MainActivity a, int item) throws Exception {
		a.findViewById(R.id.tab_camera_button).performClick();
		until(() -> a.getSupportFragmentManager().findFragmentByTag("CHANNEL_STREAM") != null);
		DialogFragment picker = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("CHANNEL_STREAM");
		((AlertDialog) picker.getDialog()).getListView().performItemClick(null, item, 0);
	}
}
