/*
 * Opens a channel's photo stream from its cover and checks the gallery pager's page, its photo
 * grid and the camera tab. One Photo row is saved before the app starts, and after coming back the
 * grid on page 0 holds a single cell.
 */
package io.kam.app.ui;

import static io.kam.app.ui.CategoryStreamFragmentTest.*;
import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amctv.gameofarms.armyourself.R;

import io.kam.app.model.Photo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryStreamPagerFragmentTest {

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void coverTapOpensTheChannelsPhotosAndItsCameraTabItsChannel() throws Exception {
		new Photo().save();
		MainActivity a = start();
		ViewPager covers = a.findViewById(R.id.channelCoverViewPager);
		until(() -> covers.getAdapter().getCount() == 4);
		// Cover 2 is Shields; its tap opens the gallery at page 3.
		covers.setCurrentItem(2);
		until(() -> page(covers) != null
				&& "Shields".equals(((TextView) page(covers).findViewById(R.id.channel_name)).getText()));
		page(covers).findViewById(R.id.channel_cover).performClick();
		until(() -> screen(a) instanceof GalleryStreamPagerFragment);
		ViewPager pager = a.findViewById(R.id.galleryViewPager);
		assertEquals(3, pager.getCurrentItem());
		// The grid must show two cells and the first image must be loaded before the item is read.
		until(() -> page(pager) != null && ((GridView) page(pager)).getChildCount() == 2
				&& ((ImageView) ((GridView) page(pager)).getChildAt(0)).getDrawable() != null);
		assertEquals("s1", ((Photo) ((GridView) page(pager)).getItemAtPosition(0)).objectId);

		a.findViewById(R.id.tab_camera_button).performClick();
		until(() -> screen(a) instanceof ChannelHomeFragment);
		assertEquals(2, ((ChannelHomeFragment) screen(a)).channel.id);
		a.onBackPressed();
		// Going back rebuilds the screen, so the pager has to be looked up again.
		ViewPager again = a.findViewById(R.id.galleryViewPager);
		again.setCurrentItem(0);
		until(() -> page(again) != null && ((GridView) page(again)).getChildCount() == 1);
	}
}
