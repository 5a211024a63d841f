// Stand-in for the Airpush SDK (the ad network can't be had): its push ads, icon ads and
// SmartWall show nothing.
package com.rgbVcXxa.uRnKKzxG70431;

import android.content.Context;

public class Airpush {

	public Airpush(Context context) {
	}

	public void startPushNotification(boolean testMode) {
	}

	public void startIconAd() {
	}

	public void startSmartWallAd() {
	}
}
