// Stand-in for the Millennial Media SDK's ad view (the ad network can't be had): a plain
// View; as a banner it shows no ad, as an interstitial a call for an ad brings none.
package com.millennialmedia.android;

import android.app.Activity;
import android.view.View;

import java.util.Hashtable;

public class MMAdView extends View {

	public MMAdView(Activity activity, String apid, String adType, boolean testMode,
			Hashtable<String, String> metaValues) {
		super(activity);
	}

	public MMAdView(Activity activity, String apid, String adType, int refreshInterval,
			Hashtable<String, String> metaValues) {
		super(activity);
	}

	public void callForAd() {
	}
}
