// Stand-in for the Pontiflex SDK's ad configuration interface.
package com.pontiflex.mobile.webview.sdk;

public interface IAdConfig {

	void setWithSingleOffer(boolean withSingleOffer);
}
