// Stand-in for the InMobi SDK's interstitial listener, with the callbacks the app implements.
package com.inmobi.androidsdk;

public interface IMAdInterstitialListener {

	void onAdRequestFailed(IMAdInterstitial ad, IMAdRequest.ErrorCode errorCode);

	void onAdRequestLoaded(IMAdInterstitial ad);

	void onShowAdScreen(IMAdInterstitial ad);

	void onDismissAdScreen(IMAdInterstitial ad);

	void onLeaveApplication(IMAdInterstitial ad);
}
