// Stand-in for the AdWhirl SDK's network adapter settings: no ad network is called.
package com.adwhirl.adapters;

public class AdWhirlAdapter {

	public static void setGoogleAdSenseCompanyName(String name) {
	}

	public static void setGoogleAdSenseAppName(String name) {
	}

	public static void setGoogleAdSenseChannel(String channel) {
	}
}
