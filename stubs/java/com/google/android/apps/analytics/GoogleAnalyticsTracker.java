// Stand-in for the Google Analytics SDK's tracker (the analytics host can't be had): it keeps
// the page views and events it is given and, on dispatch(), logs them and lets them go.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

public class GoogleAnalyticsTracker {

	static final String LOGTAG = "GoogleAnalyticsTracker";

	private static GoogleAnalyticsTracker sInstance;
	private String mAccountId;
	private final Vector<String> mHits = new Vector<String>();

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (sInstance == null)
			sInstance = new GoogleAnalyticsTracker();
		return sInstance;
	}

	public void start(String accountId, Context context) {
		mAccountId = accountId;
	}

	public void trackPageView(String page) {
		mHits.add("page view " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		mHits.add("event " + category + " / " + action + " / " + label + " / " + value);
	}

	public void dispatch() {
		synchronized (mHits) {
			for (String hit : mHits)
				Log.i(LOGTAG, mAccountId + ": " + hit);
			mHits.clear();
		}
	}
}
