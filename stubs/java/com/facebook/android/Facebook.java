// Stand-in for the Facebook SDK's session (the sign-in service can't be had): authorize signs
// the local user in at once with a token made here, a feed dialog posts at once, logout ends
// the session.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	static final String LOCAL_USER_ID = "1000";
	private static final long SESSION_LENGTH = 60L * 24 * 60 * 60 * 1000; // 60 days

	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode,
			DialogListener listener) {
		setAccessToken("local-" + mAppId + "-" + Long.toHexString(System.currentTimeMillis()));
		setAccessExpires(System.currentTimeMillis() + SESSION_LENGTH);
		final Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", Long.toString(SESSION_LENGTH / 1000));
		listener.onComplete(values);
	}

	/** The sign-in finishes inside authorize, so no activity result is left to read. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		final Bundle values = new Bundle();
		values.putString("post_id", LOCAL_USER_ID + "_" + System.currentTimeMillis());
		listener.onComplete(values);
	}

	public String logout(Context context) {
		setAccessToken(null);
		setAccessExpires(0);
		return "true";
	}

	public boolean isSessionValid() {
		return mAccessToken != null
				&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}
}
