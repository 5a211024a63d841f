// Stand-in for the ChartBoost SDK (the ad network can't be had): one shared instance whose
// install reports to no one and whose interstitials show nothing.
package com.chartboost.sdk;

import android.content.Context;

public class ChartBoost {

	private static ChartBoost sSharedChartBoost;

	public static synchronized ChartBoost getSharedChartBoost(Context context) {
		if (sSharedChartBoost == null)
			sSharedChartBoost = new ChartBoost();
		return sSharedChartBoost;
	}

	public void setAppId(String appId) {
	}

	public void setAppSignature(String appSignature) {
	}

	public void install() {
	}

	public void showInterstitial(String location) {
	}
}
