// Stand-in for the Inneractive SDK's entry point: hands out its plain banner View.
package com.inneractive.api.ads;

import android.content.Context;

import java.util.Hashtable;

public class InneractiveAdComponent {

	public static InneractiveAdView getAdView(Context context, String appId, byte adType,
			int reloadTime, Hashtable<String, String> metaData) {
		return new InneractiveAdView(context);
	}
}
