// Stand-in for the Tapjoy SDK's featured app description.
package com.tapjoy;

public class TapjoyFeaturedAppObject {

	public String fullScreenAdURL;
}
