// Stand-in for the Google AdMob SDK's banner sizes.
package com.google.ads;

public enum AdSize {
	BANNER
}
