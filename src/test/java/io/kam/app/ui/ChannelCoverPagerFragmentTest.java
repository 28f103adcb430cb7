/*
 * Checks the cover screen through the helpers shared with CategoryStreamFragmentTest: channels
 * fill the pager and are stored under "channels" through UserDefaults, and the arrows hide at each
 * end. A second activity, built after the localized banners and channels are stored, loads the
 * splash images and shows the promo dialog, and tapping the promo opens that channel. The last
 * test removes the stored channels and leaves the screen mid-load to show nothing is stored.
 */
package io.kam.app.ui;

import static io.kam.app.ui.CategoryStreamFragmentTest.*;
import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amctv.gameofarms.armyourself.R;
import com.android.volley.toolbox.NetworkImageView;

import io.kam.app.model.RemoteChannel;
import io.kam.app.util.Configuration;
import io.kam.app.util.UserDefaults;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelCoverPagerFragmentTest {
	/**
	 * This is the shared instance, read by key in each test.
	 */
	UserDefaults defaults = UserDefaults.getSharedUserDefaults();

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void coversFillAreStoredAndArrowsHideAtTheEnds() throws Exception {
		MainActivity a = start();
		ViewPager pager = a.findViewById(R.id.channelCoverViewPager);
		until(() -> pager.getAdapter().getCount() == 4);
		// The stored value is read back as a list of RemoteChannel, through an unchecked cast.
		assertEquals("Shields", ((List<RemoteChannel>) defaults.load(a, "channels")).get(1).name);
		View back = a.findViewById(R.id.arrow_back), forward = a.findViewById(R.id.arrow_forward);
		assertEquals(View.GONE, back.getVisibility());
		// Three forward taps go from page 0 to page 3, the last of the four covers.
		for (int i = 0; i < 3; i++)
			forward.performClick();
		assertEquals(View.GONE, forward.getVisibility());
		assertEquals(View.VISIBLE, back.getVisibility());
		until(() -> page(pager) != null && ((ImageView) page(pager).findViewById(R.id.channel_cover)).getDrawable() != null);
		assertEquals("Bows", ((TextView) page(pager).findViewById(R.id.channel_name)).getText());
	}

	@Test
	public void bannersFillAndThePromoShowsOnceAndOpensItsChannel() throws Exception {
		MainActivity first = start();
		until(() -> defaults.load(first, Configuration.kLocalizedBanners("US", "en")) != null
				&& defaults.load(first, "channels") != null);
		// This second activity is built only once banners and channels are stored, so those stored
		// values are there when it starts.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		NetworkImageView logo = a.findViewById(R.id.splash_logo), tuneIn = a.findViewById(R.id.tune_in_message);
		until(() -> logo.getDrawable() != null && tuneIn.getDrawable() != null);
		assertEquals(97, logo.getDrawable().getIntrinsicWidth());
		assertEquals(243, tuneIn.getDrawable().getIntrinsicWidth());

		PromoDialogFragment promo = (PromoDialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
		ImageView picture = promo.getView().findViewById(R.id.promo_image);
		until(() -> picture.getDrawable() != null);
		assertEquals(60, picture.getDrawable().getIntrinsicWidth());
		picture.performClick();
		until(() -> screen(a) instanceof ChannelHomeFragment);
		assertEquals(2, ((ChannelHomeFragment) screen(a)).channel.id);
		a.onBackPressed();
		// The new view's arrows are set before the channels come again: page 0 has no back arrow.
		assertEquals(View.GONE, a.findViewById(R.id.arrow_back).getVisibility());
		until(() -> screen(a) instanceof ChannelCoverPagerFragment);
		// After coming back, the promo dialog is no longer shown.
		assertNull(a.getSupportFragmentManager().findFragmentByTag("dialog"));
	}

	@Test
	public void leavingWhileTheChannelsLoadDropsThem() throws Exception {
		MainActivity a = start();
		until(() -> defaults.load(a, "channels") != null);
		// With the stored channels deleted, the null at the end shows the interrupted load stored
		// nothing.
		a.deleteFile("channels");
		leaveWhileLoading(a, new ChannelCoverPagerFragment(), "channels.json");
		assertNull(defaults.load(a, "channels"));
	}
}
