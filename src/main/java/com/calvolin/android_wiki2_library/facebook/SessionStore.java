/*
 * Saves a Facebook session's access token and expiry to a private preferences file, puts them back
 * into a session on a later run, and wipes them on logout. save and restore use the same two keys,
 * so restore only sees what save last committed.
 */
package com.calvolin.android_wiki2_library.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session's token and expiry in SharedPreferences between runs.
 */
public class SessionStore {
	private static final String PREFS_NAME = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "access_expires";

	public static void save(Facebook session, Context context) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(TOKEN, session.getAccessToken())
				.putLong(EXPIRES, session.getAccessExpires())
				.commit();
	}

	public static void restore(Facebook session, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// With nothing saved, the token comes back null and the expiry 0.
		session.setAccessToken(prefs.getString(TOKEN, null));
		session.setAccessExpires(prefs.getLong(EXPIRES, 0));
	}

	public static void clear(Context context) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
