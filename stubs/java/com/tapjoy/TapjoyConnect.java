// Stand-in for the Tapjoy SDK's connection (the offer network can't be had): one shared
// instance; requests for a display ad or a featured app bring none, and a full screen ad
// shows nothing.
package com.tapjoy;

public class TapjoyConnect {

	private static TapjoyConnect sTapjoyConnect;

	public static synchronized TapjoyConnect getTapjoyConnectInstance() {
		if (sTapjoyConnect == null)
			sTapjoyConnect = new TapjoyConnect();
		return sTapjoyConnect;
	}

	public void getDisplayAd(TapjoyDisplayAdNotifier notifier) {
	}

	public void getFeaturedApp(TapjoyFeaturedAppNotifier notifier) {
	}

	public void showFeaturedAppFullScreenAd() {
	}
}
