package io.kam.app.util;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import io.kam.app.ui.MainActivity;

import org.json.JSONObject;

/**
 * Signs the user in. Until then nobody is signed in.
 * Stands in for the sign-in service, which is not rebuilt: it asks the Graph host's /me who the
 * user is and keeps that user's id.
 */
public class AuthenticationTask {

	public interface OnAuthenticatedListener {
		void onAuthenticated(boolean success);
	}

	public static String facebookUserId;

	public static boolean isAuthenticated() {
		return facebookUserId != null;
	}

	/**
	 * The listener hears on the main thread whether the user is signed in; a failure leaves
	 * nobody signed in.
	 */
	public static void authenticate(final OnAuthenticatedListener listener) {
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
				Configuration.GRAPH_HOST + "/me", null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						facebookUserId = response.optString("id", null);
						listener.onAuthenticated(isAuthenticated());
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onAuthenticated(false);
					}
				});
		MainActivity.getRequestQueue().add(request);
	}
}
