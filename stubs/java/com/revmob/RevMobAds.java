// Stand-in for the RevMob SDK (the ad network can't be had): a popup shows nothing.
package com.revmob;

import android.app.Activity;

public class RevMobAds {

	public static void showPopup(Activity activity, String appId) {
	}
}
