/*
 * Lists the user's friends from a graph request, saving each one as a local row as it is added to
 * the list. Loading waits for sign-in when nobody is signed in, and a failed sign-in leaves the
 * list empty. A tap stacks the friend's gallery over the list with the friend's id and display
 * name as arguments; its back-stack entry lets back return to the list. The gallery, not this
 * activity, sets the result and finishes.
 */
package io.kam.app.facebook;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.amctv.gameofarms.armyourself.R;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import io.kam.app.model.Friend;
import io.kam.app.ui.MainActivity;
import io.kam.app.util.AuthenticationTask;
import io.kam.app.util.Configuration;
import io.kam.app.util.FadeInNetworkImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks a photo of a friend. Signs in first when nobody is signed in, lists the user's friends
 * and shows the picked friend's photos in FacebookFriendsGalleryFragment.
 */
public class FriendsPickerActivity extends FragmentActivity {

	public static final Uri FRIEND_PICKER = Uri.parse("picker://friend");

	/**
	 * Filled only by the friends response; the click handler reads the tapped Friend back from it
	 * by position.
	 */
	private FriendAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera may open this screen without MainActivity, which makes the queue, having run.
		MainActivity.createRequestQueue(getApplicationContext());
		setContentView(R.layout.kamio_friends_picker_layout);

		adapter = new FriendAdapter(this);
		ListView friendsList = (ListView) findViewById(R.id.friends_list);
		friendsList.setAdapter(adapter);
		friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Friend friend = adapter.getItem(position);
				Bundle args = new Bundle();
				args.putString("id", friend.id);
				args.putString("display_name", friend.name());
				FacebookFriendsGalleryFragment fragment = new FacebookFriendsGalleryFragment();
				fragment.setArguments(args);
				// Added over the list rather than replacing it, so the list keeps its rows and
				// scroll position when back is pressed.
				getSupportFragmentManager().beginTransaction()
						.add(R.id.friends_picker_frame, fragment).addToBackStack(null).commit();
			}
		});

		// Runs after the adapter is attached, because the friends response adds straight into it.
		if (AuthenticationTask.isAuthenticated())
			loadFriends();
		else
			AuthenticationTask.authenticate(new AuthenticationTask.OnAuthenticatedListener() {
				@Override
				public void onAuthenticated(boolean success) {
					if (success)
						loadFriends();
				}
			});
	}

	/**
	 * Each friend is stored as a Friend row, found again by its remote id.
	 */
	private void loadFriends() {
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
				Configuration.GRAPH_HOST + "/me/friends", null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						JSONArray data = response.optJSONArray("data");
						for (int i = 0; data != null && i < data.length(); i++) {
							JSONObject json = data.optJSONObject(i);
							// Looking the row up by remote id first makes repeated loads update
							// the stored friend instead of saving a duplicate; each friend costs
							// one query and one save on the thread that delivers the response.
							Friend friend = new Select().from(Friend.class)
									.where("remote_id = ?", json.optString("id")).executeSingle();
							if (friend == null)
								friend = new Friend();
							// Without a fallback, a missing id becomes an empty string; the name
							// fields below store null when absent.
							friend.id = json.optString("id");
							friend.first_name = json.optString("first_name", null);
							friend.last_name = json.optString("last_name", null);
							friend.full_name = json.optString("name", null);
							friend.username = json.optString("username", null);
							friend.save();
							adapter.add(friend);
						}
					}
				}, null); // A failure leaves the list empty.
		MainActivity.getRequestQueue().add(request);
	}

	/**
	 * Static so it keeps no hidden reference to the activity, only the context passed in.
	 */
	private static class FriendAdapter extends ArrayAdapter<Friend> {

		public FriendAdapter(Context context) {
			super(context, R.layout.kamio_friend_cell_layout);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View returnView = convertView;
			// New rows come from kamio_friend_cell_layout, which must hold a friend_name TextView
			// and a friend_thumbnail FadeInNetworkImageView for the casts below.
			if (returnView == null)
				returnView = LayoutInflater.from(getContext()).inflate(
						R.layout.kamio_friend_cell_layout, parent, false);
			Friend friend = getItem(position);
			((TextView) returnView.findViewById(R.id.friend_name)).setText(friend.name());
			((FadeInNetworkImageView) returnView.findViewById(R.id.friend_thumbnail)).setImageUrl(
					friend.thumbnail(), MainActivity.getImageLoader());
			return returnView;
		}
	}
}
