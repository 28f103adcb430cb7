/*
 * Lists a friend's photos in a grid and, on a tap, downloads the tapped photo and hands control
 * back to the caller. The adapter starts empty and the photos request fills it when its response
 * arrives; cells show each entry's "picture" URL, while a tap downloads its "source" URL. The
 * bitmap is kept in a static field instead of the result intent, so the caller reads it through
 * getPickedBitmap after the activity has finished.
 */
package io.kam.app.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.amctv.gameofarms.armyourself.R;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import io.kam.app.ui.MainActivity;
import io.kam.app.util.Configuration;
import io.kam.app.util.FadeInNetworkImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A friend's photos; the picked one is kept for the camera.
 * The friend comes in the arguments "id" and "display_name". A pick loads the full photo and
 * finishes the activity with RESULT_OK and those two extras; when the photo can't be loaded the
 * picked bitmap stays null.
 */
public class FacebookFriendsGalleryFragment extends Fragment {

	/**
	 * Static so it outlives this fragment and its activity; pick clears it first, so a failed
	 * download never hands back an earlier photo.
	 */
	private static Bitmap pickedBitmap;

	public static Bitmap getPickedBitmap() {
		return pickedBitmap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GridView grid = (GridView) inflater.inflate(R.layout.kamio_friend_gallery_layout, container, false);
		final ArrayAdapter<JSONObject> adapter = new ArrayAdapter<JSONObject>(getActivity(),
				R.layout.kamio_friend_photo_cell_layout) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Both recycled and new cells are cast to FadeInNetworkImageView, so the cell
				// layout's root must be that view.
				FadeInNetworkImageView returnView = (FadeInNetworkImageView) convertView;
				if (returnView == null)
					returnView = (FadeInNetworkImageView) LayoutInflater.from(getContext()).inflate(
							R.layout.kamio_friend_photo_cell_layout, parent, false);
				returnView.setImageUrl(getItem(position).optString("picture"), MainActivity.getImageLoader());
				return returnView;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pick(adapter.getItem(position).optString("source"));
			}
		});

		// No error listener is given, so a failed request adds nothing and the grid stays empty.
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
				Configuration.GRAPH_HOST + "/" + getArguments().getString("id") + "/photos", null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						JSONArray data = response.optJSONArray("data");
						// The null check in the condition lets a response without a "data" array
						// add nothing.
						for (int i = 0; data != null && i < data.length(); i++)
							adapter.add(data.optJSONObject(i));
					}
				}, null);
		MainActivity.getRequestQueue().add(request);
		return grid;
	}

	private void pick(String source) {
		pickedBitmap = null;
		// Width and height limits of 0 ask Volley for the photo at its full decoded size.
		ImageRequest request = new ImageRequest(source, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				pickedBitmap = response;
				finishWithFriend();
			}
		}, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				finishWithFriend();
			}
		});
		MainActivity.getRequestQueue().add(request);
	}

	private void finishWithFriend() {
		// The download can finish after the fragment has been detached; getActivity is then null
		// and no result is set.
		Activity activity = getActivity();
		if (activity == null)
			return;
		Intent data = new Intent();
		data.putExtra("id", getArguments().getString("id"));
		data.putExtra("display_name", getArguments().getString("display_name"));
		activity.setResult(Activity.RESULT_OK, data);
		activity.finish();
	}
}
