// Stand-in for the Flurry SDK's agent (the analytics and ad service can't be had): sessions
// report to no one; its AppCircle hands out plain Views.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

	public static void enableAppCircle() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void setUseHttps(boolean useHttps) {
	}

	public static void onEndSession(Context context) {
	}

	public static AppCircle getAppCircle() {
		return new AppCircle();
	}
}
