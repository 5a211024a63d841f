// Stand-in for the InMobi SDK's interstitial (the ad network can't be had): a load brings no
// ad, so it never becomes READY and shows nothing.
package com.inmobi.androidsdk;

import android.app.Activity;

public class IMAdInterstitial {

	public enum State {
		INIT, READY
	}

	public IMAdInterstitial(Activity activity, String appId) {
	}

	public void setImAdInterstitialListener(IMAdInterstitialListener listener) {
	}

	public void loadNewAd(IMAdRequest request) {
	}

	public State getState() {
		return State.INIT;
	}

	public void show() {
	}
}
