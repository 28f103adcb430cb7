/*
 * Shows a vertical list of categories, each row holding a horizontal strip of channel tiles, and
 * opens a gallery pager when a tile is tapped. The category list comes first from saved instance
 * state, then from JSON cached in shared preferences, and is refreshed from a remote JSON endpoint
 * through the shared Volley queue when the view is built or a pull-to-refresh starts. A successful
 * response replaces the list, tells the adapter to redraw and writes the raw JSON back to
 * preferences for the next launch. Both adapters read the fragment's categories field directly
 * instead of holding copies, so replacing that field and calling notifyDataSetChanged is how new
 * data appears. The camera button opens a channel dialog, and the chosen channel either starts the
 * camera or opens a download screen, depending on whether its local copy is current.
 */
package io.kam.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.amctv.gameofarms.armyourself.R;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.kam.app.camera.CameraActivity;
import io.kam.app.model.Channel;
import io.kam.app.model.RemoteCategory;
import io.kam.app.model.RemoteChannel;
import io.kam.app.util.Analytics;
import io.kam.app.util.AuthenticationTask;
import io.kam.app.util.FadeInNetworkImageView;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class CategoryStreamFragment extends Fragment
		implements
			PullToRefreshAttacher.OnRefreshListener,
			CameraTabBarFragmentInterface,
			KamListDialogFragment.OnKamClickedListener {
	/**
	 * Shared by both adapters through getCount and getItem; it is replaced as a whole by the state
	 * restore, loadCategories and the network response, never edited in place.
	 */
	ArrayList<RemoteCategory> categories = new ArrayList<RemoteCategory>();
	public boolean preview_mode;
	PullToRefreshAttacher pullToRefreshHelper;
	CategoryAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			this.categories = (ArrayList<RemoteCategory>) savedInstanceState
					.getSerializable("categories");
			this.preview_mode = savedInstanceState.getBoolean("preview_mode");
		}

		// A missing or empty restored list falls back to the preference cache before the adapter
		// is built, so the first draw can show cached rows while the network request runs.
		if (this.categories == null || this.categories.size() == 0)
			loadCategories();
		adapter = new CategoryAdapter(getActivity(),
				R.layout.kamio_categories_cell_layout);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.kamio_categories_layout, container,
				false);
		ListView categories_list = (ListView) v
				.findViewById(R.id.categories_list);
		categories_list.setAdapter(adapter);

		// The cast means this fragment must be hosted by MainActivity, which owns the single
		// pull-to-refresh helper that every screen shares.
		MainActivity mainActivity = (MainActivity) getActivity();
		pullToRefreshHelper = mainActivity.getPullToRefreshHelper();

		pullToRefreshHelper.setRefreshableView(categories_list, this);
		// The spinner is shown before the fetch starts; both the success and error listeners in
		// update() clear it.
		pullToRefreshHelper.setRefreshing(true);
		adapter.update();
		return v;
	}

	@Override
	public void onDestroy() {
		// Categories arriving after this would be saved without an activity.
		MainActivity.getRequestQueue().cancelAll(this);
		super.onDestroy();
	}

	/**
	 * getCount and getItem are overridden to read the outer categories list, so ArrayAdapter's own
	 * internal list stays empty and unused.
	 */
	private class CategoryAdapter extends ArrayAdapter<RemoteCategory> {

		/**
		 * Non-null only while a fetch is in flight; update() checks it so repeated refreshes don't
		 * queue duplicate requests.
		 */
		JsonObjectRequest request;

		public CategoryAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public int getCount() {
			return categories.size();
		}

		@Override
		public RemoteCategory getItem(int position) {
			return categories.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View returnView = convertView;
			if (returnView == null)
				returnView = LayoutInflater.from(getContext()).inflate(
						R.layout.kamio_categories_cell_layout, null);
			final RemoteCategory category = getItem(position);
			TextView category_title = (TextView) returnView
					.findViewById(R.id.category_title);
			category_title.setText(category.name);
			HListView channels_list = (HListView) returnView
					.findViewById(R.id.channels_list);
			// A fresh ChannelAdapter is bound on every getView call, so a recycled row always
			// shows the channels of the category now at this position.
			final ChannelAdapter channel_adapter = new ChannelAdapter(
					getActivity(),
					R.layout.kamio_categories_channel_cell_layout, category);
			channels_list.setAdapter(channel_adapter);
			channels_list
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(
								AdapterView<?> parent,
								View view, int position,
								long id) {
							RemoteChannel channel = channel_adapter
									.getItem(position);
							// The pager gets the whole category's channel list so the user can
							// swipe to neighbouring channels, not only the tapped one.
							ArrayList<RemoteChannel> channels = channel_adapter.category.channels;

							FragmentManager fragmentManager = getFragmentManager();
							FragmentTransaction fragmentTransaction = fragmentManager
									.beginTransaction();
							fragmentTransaction.addToBackStack(null);
							fragmentTransaction
									.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
							GalleryStreamPagerFragment fragment = new GalleryStreamPagerFragment();
							fragment.channels = channels;
							// Pages for this category start after otherGalleries() extra pages; if
							// that returned 2, tapping the tile at position 1 would open pager
							// page 3.
							fragment.initialPosition = GalleryStreamPagerFragment
									.otherGalleries() + position;
							fragmentTransaction.replace(R.id.content_frame,
									fragment);
							fragmentTransaction.commit();

							Map<String, String> params = new HashMap<String, String>();
							params.put("name", channel.name);
							Analytics.track("Channel Clicked", params);
						}
					});

			return returnView;
		}

		public void update() {
			if (request == null) {
				Locale locale = Locale.getDefault();
				String endpoint = "https://categories-api.example/api/categories.json?apptoken=APP_TOKEN_PLACEHOLDER";
				// The default locale supplies the region and language, e.g. a US English device
				// adds country=US and language=en.
				endpoint += "&country=" + locale.getCountry();
				endpoint += "&language=" + locale.getLanguage();
				// Preview parameters are added only when a user is signed in and preview_mode is
				// set; either alone gives the normal listing.
				if (AuthenticationTask.isAuthenticated() && preview_mode) {
					endpoint += "&mode=preview";
					endpoint += "&author_facebook_id="
							+ AuthenticationTask.facebookUserId;
				}
				request = new JsonObjectRequest(Request.Method.GET, endpoint,
						null, new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								Gson gson = new Gson();
								try {
									String categoriesString = response
											.getJSONArray("categories")
											.toString();
									// Assigning the field and then notifying is what makes the
									// ListView query getCount again and show the new rows.
									categories = gson
											.fromJson(categoriesString,
													new TypeToken<ArrayList<RemoteCategory>>() {
													}.getType());
									notifyDataSetChanged();
									// The raw array text is cached, so loadCategories can parse it
									// back with the same TypeToken.
									saveCategories(categoriesString);
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Clearing the guard here, and in the error listener, lets the
								// next pull-to-refresh start a new request.
								request = null;
								pullToRefreshHelper.setRefreshComplete();
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								request = null;
								pullToRefreshHelper.setRefreshComplete();
							}
						});
				// Tagging with the fragment is what lets onDestroy cancel this request with
				// cancelAll(this).
				request.setTag(CategoryStreamFragment.this);
				MainActivity.getRequestQueue().add(request);
			}
		}
	}

	private class ChannelAdapter extends ArrayAdapter<RemoteChannel> {
		RemoteCategory category;

		public ChannelAdapter(Context context, int resource,
				RemoteCategory category) {
			super(context, resource);
			this.category = category;
		}

		@Override
		public int getCount() {
			return category.channels.size();
		}

		@Override
		public RemoteChannel getItem(int position) {
			return category.channels.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View returnView = convertView;
			if (returnView == null)
				returnView = LayoutInflater.from(getContext()).inflate(
						R.layout.kamio_categories_channel_cell_layout, null);
			RemoteChannel channel = category.channels.get(position
					% category.channels.size());

			TextView channel_name = (TextView) returnView
					.findViewById(R.id.channel_name);
			channel_name.setText(channel.name);

			TextView channel_photo_count = (TextView) returnView
					.findViewById(R.id.channel_photo_count);
			// A count of exactly 1 uses one string resource; any other count, including 0, uses
			// the other.
			if (channel.count == 1)
				channel_photo_count.setText(channel.count + " "
						+ getString(R.string.at920));
			else
				channel_photo_count.setText(channel.count + " "
						+ getString(R.string.at921));

			FadeInNetworkImageView coverImage = (FadeInNetworkImageView) returnView
					.findViewById(R.id.channel_thumbnail);

			if (channel.is_hardcoded) {
				String s = "file://channel_" + channel.id;
				coverImage.setImageUrl(s, MainActivity.getImageLoader());
				coverImage.setImageResource(channel.harcoded_cover_hd);
			} else {
				coverImage.setImageUrl("", MainActivity.getImageLoader());
				coverImage.setImageUrl(channel.cover_hd,
						MainActivity.getImageLoader());
			}

			return returnView;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("categories", categories);
		outState.putBoolean("preview_mode", preview_mode);
	}

	/**
	 * The key and file name must match loadCategories; commit() writes synchronously before
	 * returning.
	 */
	protected void saveCategories(String categoriesString) {
		SharedPreferences preferences = getActivity().getSharedPreferences(
				"kPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("categories", categoriesString);
		editor.commit();
	}

	/**
	 * When nothing is cached, categories keeps whatever value it already had.
	 */
	protected void loadCategories() {
		Gson gson = new Gson();
		SharedPreferences preferences = getActivity().getSharedPreferences(
				"kPreferences", Context.MODE_PRIVATE);
		String categoriesString = preferences.getString("categories", null);
		if (categoriesString != null)
			this.categories = gson.fromJson(categoriesString,
					new TypeToken<ArrayList<RemoteCategory>>() {
					}.getType());
	}

	@Override
	public void onRefreshStarted(View view) {
		// Reuses the same fetch; a refresh started while a request is in flight is ignored by the
		// guard in update().
		adapter.update();
	}

	@Override
	public void takePictureButtonClicked() {
		// The dialog reports the chosen channel back through OnKamClicked.
		KamListDialogFragment dialog = new KamListDialogFragment();
		dialog.setOnKamClickedListener(this);
		dialog.show(getFragmentManager(), "CHANNEL_STREAM");

		Map<String, String> params = new HashMap<String, String>();
		params.put("source", "home");
		Analytics.track("Pick Camera", params);
	}

	@Override
	public void galleryButtonClicked() {
	}

	@Override
	public void OnKamClicked(Channel channel) {
		// A null selection does nothing. Bundled channels are checked against themselves, while
		// others are looked up in the local database by remote_id; a missing row or an older
		// local_version, such as 3 against a remote version of 4, leads to the download screen
		// instead of the camera.
		if (channel != null) {
			Channel ch;
			if (channel.is_hardcoded)
				ch = channel;
			else
				ch = new Select().from(Channel.class)
						.where("remote_id = ?", channel.id).executeSingle();

			if (ch == null || ch.local_version < channel.version)
				downloadChannel(channel);
			else {
				Intent intent = new Intent(getActivity(), CameraActivity.class);
				intent.putExtra("channel_id", channel.id);
				startActivityForResult(intent, 16384);

				Map<String, String> params = new HashMap<String, String>();
				params.put("source", "home");
				params.put("channel", channel.name);
				Analytics.track("Show Camera", params);
			}
		}
	}

	/**
	 * Replaces the main content frame and adds the change to the back stack, so Back returns to
	 * this list.
	 */
	public void downloadChannel(Channel channel) {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ChannelHomeFragment fragment = new ChannelHomeFragment();
		fragment.channel = channel;
		fragment.title = channel.name;
		fragmentTransaction.replace(R.id.content_frame, fragment);
		fragmentTransaction.commit();
	}
}
