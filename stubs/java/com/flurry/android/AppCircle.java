// Stand-in for the Flurry SDK's AppCircle (the ad network can't be had): a hook is a plain
// View that shows no ad.
package com.flurry.android;

import android.content.Context;
import android.view.View;

public class AppCircle {

	public View getHook(Context context, String hookName, int placement) {
		return new View(context);
	}
}
