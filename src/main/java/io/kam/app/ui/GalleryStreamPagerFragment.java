/*
 * Shows a ViewPager of photo grids: the first page holds the user's own stored Photo rows, and
 * each later page holds one channel's photos fetched from the server. Page p maps to channels
 * index p minus otherGalleries(). channels and initialPosition are public and are restored from
 * the saved state when one exists. The tab bar's camera button opens the camera for the page's
 * channel, or on the own-photos page asks for a channel through KamListDialogFragment.
 * OnKamClicked then chooses between the camera and the channel screen.
 */
package io.kam.app.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.activeandroid.query.Select;
import com.amctv.gameofarms.armyourself.R;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.kam.app.camera.CameraActivity;
import io.kam.app.model.Channel;
import io.kam.app.model.Photo;
import io.kam.app.model.RemoteChannel;
import io.kam.app.util.Analytics;
import io.kam.app.util.Configuration;
import io.kam.app.util.FadeInNetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages through the galleries: otherGalleries() leading pages, then one page a channel.
 */
public class GalleryStreamPagerFragment extends Fragment
		implements
			CameraTabBarFragmentInterface,
			KamListDialogFragment.OnKamClickedListener {

	/**
	 * Channels in page order, after the leading pages. getCount calls size() on it, so it must be
	 * non-null before the pager asks the adapter for pages.
	 */
	public ArrayList<RemoteChannel> channels;
	/**
	 * The page the pager opens on in onCreateView; nothing here updates it as the user swipes.
	 */
	public int initialPosition;
	ViewPager viewPager;
	GalleryStreamPagerAdapter adapter;

	/**
	 * The leading pages before the channels: the user's own photos.
	 */
	public static int otherGalleries() {
		return 1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			channels = (ArrayList<RemoteChannel>) savedInstanceState.getSerializable("channels");
			initialPosition = savedInstanceState.getInt("initialPosition");
		}
		// The child fragment manager is used because the pages are nested inside this fragment.
		adapter = new GalleryStreamPagerAdapter(getChildFragmentManager());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.kamio_gallery_pager_layout, container, false);
		viewPager = (ViewPager) v.findViewById(R.id.galleryViewPager);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(adapter);
		// This is called after setAdapter, so the pager already knows how many pages there are.
		viewPager.setCurrentItem(initialPosition);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("channels", channels);
		outState.putInt("initialPosition", initialPosition);
	}

	/**
	 * Shoots with the channel of the page shown; on the user's own photos the channel is picked
	 * from the list.
	 */
	@Override
	public void takePictureButtonClicked() {
		// With one leading page, page 0 gives -1 (own photos) and page 3 gives channel index 2.
		int position = viewPager.getCurrentItem() - otherGalleries();
		if (position >= 0) {
			// channelFor turns the RemoteChannel into a Channel, bundled or built, and the flow
			// goes on as if it had been picked from the list.
			OnKamClicked(KamListDialogFragment.channelFor(channels.get(position)));
		} else {
			KamListDialogFragment dialog = new KamListDialogFragment();
			dialog.setOnKamClickedListener(this);
			dialog.show(getFragmentManager(), "CHANNEL_STREAM");
		}
	}

	@Override
	public void galleryButtonClicked() {
	}

	/**
	 * An up-to-date local channel opens the camera, any other the channel screen that downloads
	 * it.
	 */
	@Override
	public void OnKamClicked(Channel channel) {
		// A bundled channel is used as it is, because it is never stored. Otherwise the stored row
		// with the same remote_id is looked up, and null means no local copy exists.
		Channel ch = channel.is_hardcoded ? channel : new Select().from(Channel.class)
				.where("remote_id = ?", channel.id).<Channel>executeSingle();
		// Example: a stored local_version of 1 against channel.version 2 takes this branch, while
		// 2 against 2 goes to the camera.
		if (ch == null || ch.local_version < channel.version) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			// Back returns to this pager.
			transaction.addToBackStack(null);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ChannelHomeFragment fragment = new ChannelHomeFragment();
			fragment.channel = channel;
			fragment.title = channel.name;
			transaction.replace(R.id.content_frame, fragment);
			transaction.commit();
		} else {
			Intent intent = new Intent(getActivity(), CameraActivity.class);
			intent.putExtra("channel_id", channel.id);
			// The camera gets only the remote id and is started for a result with request code
			// 16384.
			startActivityForResult(intent, 16384);

			Map<String, String> params = new HashMap<String, String>();
			params.put("source", "gallery");
			params.put("channel", channel.name);
			Analytics.track("Show Camera", params);
		}
	}

	private class GalleryStreamPagerAdapter extends FragmentStatePagerWithCurrentAdapter {

		public GalleryStreamPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItemAtIndex(int position) {
			// Each call builds a new GalleryFragment. Pages below otherGalleries() keep a null
			// channel, which makes them list the stored photos.
			GalleryFragment fragment = new GalleryFragment();
			if (position >= otherGalleries())
				fragment.channel = channels.get(position - otherGalleries());
			return fragment;
		}

		@Override
		public int getCount() {
			// One own-photos page plus one page per channel, so three channels give four pages.
			return otherGalleries() + channels.size();
		}
	}

	/**
	 * One page: a grid of a channel's photos from the server, or of the user's own stored photos
	 * when channel is null.
	 */
	public static class GalleryFragment extends Fragment {
		/**
		 * Null for the own-photos page. onCreate restores it from the saved state, so a rebuilt
		 * page keeps its source.
		 */
		RemoteChannel channel;
		ArrayAdapter<Photo> adapter;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (savedInstanceState != null)
				channel = (RemoteChannel) savedInstanceState.getSerializable("channel");
			// Resource id 0 is passed because getView inflates each cell itself and never uses
			// ArrayAdapter's default view.
			adapter = new ArrayAdapter<Photo>(getActivity(), 0) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// A recycled cell is reused as it is; only its images are set again below.
					FadeInNetworkImageView image = (FadeInNetworkImageView) (convertView != null ? convertView
							: LayoutInflater.from(getContext()).inflate(R.layout.kamio_gallery_photo_cell_layout, parent, false));
					// Own photos have no url yet: their saved file is the image shown.
					Photo photo = getItem(position);
					image.setDefaultImageBitmap(photo.photo_url == null
							? BitmapFactory.decodeFile(photo.local_photo_path) : null);
					image.setImageUrl(photo.photo_url, MainActivity.getImageLoader());
					return image;
				}
			};
			if (channel == null) {
				// Stored rows are read once, when the page is created. A photo shared later shows
				// only after the page is created again.
				List<Photo> photos = new Select().from(Photo.class).execute();
				adapter.addAll(photos);
			} else {
				// Remote photos arrive asynchronously, so the grid starts empty and fills when the
				// response is added.
				loadPhotos();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			GridView grid = (GridView) inflater.inflate(R.layout.kamio_gallery_layout, container, false);
			grid.setAdapter(adapter);
			return grid;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putSerializable("channel", channel);
		}

		private void loadPhotos() {
			// For channel id 7 this asks for CHANNELS_HOST plus /api/photos.json?channel_id=7. The
			// queue's url rewriter may still swap the host.
			String url = Configuration.CHANNELS_HOST + "/api/photos.json?channel_id=" + channel.id;
			// No error listener is passed, so a failed request leaves the grid empty.
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								// Gson parses the photos array into Photo objects. A response
								// without that array throws JSONException, which is only printed.
								ArrayList<Photo> photos = new Gson().fromJson(
										response.getJSONArray("photos").toString(),
										new TypeToken<ArrayList<Photo>>() {}.getType());
								// addAll notifies the grid, so it redraws with the new cells.
								adapter.addAll(photos);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, null);
			// With this tag, the queue can cancel this page's requests by tag.
			request.setTag(this);
			MainActivity.getRequestQueue().add(request);
		}
	}
}
