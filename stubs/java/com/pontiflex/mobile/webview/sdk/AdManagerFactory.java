// Stand-in for the Pontiflex SDK's factory (the offer network can't be had): its ad manager
// holds no registration data and shows no offer.
package com.pontiflex.mobile.webview.sdk;

import android.app.Application;

public class AdManagerFactory {

	public static IAdManager createInstance(Application application) {
		return new IAdManager() {
			private final IAdConfig mAdConfig = new IAdConfig() {
				public void setWithSingleOffer(boolean withSingleOffer) {
				}
			};

			public IAdConfig getAdConfig() {
				return mAdConfig;
			}

			public boolean hasValidRegistrationData() {
				return false;
			}

			public void showAd(IAdConfig adConfig) {
			}
		};
	}
}
