// Stand-in for the Tapjoy SDK's featured app callback, as the app implements it.
package com.tapjoy;

public interface TapjoyFeaturedAppNotifier {

	void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject);

	void getFeaturedAppResponseFailed(String error);
}
