// Stand-in for the Parse SDK's ParseUser (not served by any registry): accounts kept in the process by name.
// Sign-up of a taken name fails; log-in of a known name succeeds (no password check), of an unknown one fails;
// the current user stays until logOut; values put stay on the account; callbacks run on the main thread.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class ParseUser {
	private static final Map<String, ParseUser> accounts = new HashMap<String, ParseUser>();
	private static ParseUser current;

	private String username;
	private final Map<String, Object> values = new HashMap<String, Object>();

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setPassword(String password) {
		// Not kept: log-in checks no password.
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public boolean has(String key) {
		return values.containsKey(key);
	}

	public int getInt(String key) {
		// A missing key throws NullPointerException and a non-number ClassCastException, unlike
		// Parse, which returns 0.
		return ((Number) values.get(key)).intValue();
	}

	public void saveEventually() {
		// Values put are already on the account.
	}

	public void signUpInBackground(final SignUpCallback callback) {
		onMain(new Runnable() {
			public void run() {
				if (accounts.containsKey(username)) {
					callback.done(new ParseException("username " + username + " already taken"));
				} else {
					accounts.put(username, ParseUser.this);
					current = ParseUser.this;
					callback.done(null);
				}
			}
		});
	}

	public static void logInInBackground(final String username, String password, final LogInCallback callback) {
		onMain(new Runnable() {
			public void run() {
				ParseUser user = accounts.get(username);
				if (user == null) {
					callback.done(null, new ParseException("invalid login parameters"));
				} else {
					current = user;
					callback.done(user, null);
				}
			}
		});
	}

	public static ParseUser getCurrentUser() {
		return current;
	}

	public static void logOut() {
		current = null;
	}

	private static void onMain(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
