// Stand-in for the Pontiflex SDK's ad manager interface.
package com.pontiflex.mobile.webview.sdk;

public interface IAdManager {

	IAdConfig getAdConfig();

	boolean hasValidRegistrationData();

	void showAd(IAdConfig adConfig);
}
