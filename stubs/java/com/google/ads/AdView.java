// Stand-in for the Google AdMob SDK's banner (the ad network can't be had): a plain View
// that loads and shows no ad.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}
}
