package io.kam.app.util;

/**
 * Signs the user in. Until then nobody is signed in.
 */
public class AuthenticationTask {

	public static String facebookUserId;

	public static boolean isAuthenticated() {
		return facebookUserId != null;
	}
}
