// Stand-in for the AdWhirl SDK's banner layout (the ad network can't be had): an empty
// FrameLayout that lets the app add it to a screen; it fetches and shows no ad.
package com.adwhirl;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdWhirlLayout extends FrameLayout {

	/** Implemented by the app to take AdWhirl's custom events. */
	public interface AdWhirlInterface {
	}

	public AdWhirlLayout(Activity activity, String keyAdWhirl) {
		super(activity);
	}

	public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
	}

	public void rotateThreadedNow() {
	}
}
