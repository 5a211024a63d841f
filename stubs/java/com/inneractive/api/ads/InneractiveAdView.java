// Stand-in for the Inneractive SDK's banner (the ad network can't be had): a plain View
// that shows no ad.
package com.inneractive.api.ads;

import android.content.Context;
import android.view.View;

public class InneractiveAdView extends View {

	InneractiveAdView(Context context) {
		super(context);
	}
}
