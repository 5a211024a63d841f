// Stand-in for the InMobi SDK's ad request: its targeting goes nowhere, as no ad is fetched.
package com.inmobi.androidsdk;

public class IMAdRequest {

	public enum GenderType {
		MALE, FEMALE
	}

	public enum ErrorCode {
	}

	public void setTestMode(boolean testMode) {
	}

	public void setAge(int age) {
	}

	public void setGender(GenderType gender) {
	}
}
