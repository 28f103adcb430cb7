package io.kam.app.ui;

import android.support.v4.app.Fragment;

import io.kam.app.model.RemoteChannel;

import java.util.ArrayList;

/**
 * Pages through the galleries: otherGalleries() leading pages, then one page a channel.
 */
public class GalleryStreamPagerFragment extends Fragment {

	public ArrayList<RemoteChannel> channels;
	public int initialPosition;

	public static int otherGalleries() {
		return 1;
	}
}
