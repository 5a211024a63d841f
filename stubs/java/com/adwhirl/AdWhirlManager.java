// Stand-in for the AdWhirl SDK's configuration manager: there is no ad configuration to fetch.
package com.adwhirl;

public class AdWhirlManager {

	public static void setConfigExpireTimeout(long timeout) {
	}
}
