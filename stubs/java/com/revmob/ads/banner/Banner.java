// Stand-in for the RevMob SDK's banner (the ad network can't be had): a plain View that
// shows no ad.
package com.revmob.ads.banner;

import android.app.Activity;
import android.view.View;

public class Banner extends View {

	public Banner(String appId, Activity activity) {
		super(activity);
	}
}
