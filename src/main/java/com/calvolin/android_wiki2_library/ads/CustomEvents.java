package com.calvolin.android_wiki2_library.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.adwhirl.AdWhirlLayout;

/**
 * The custom events an AdWhirl layout may call. The generic event shows nothing of its own.
 */
public class CustomEvents implements AdWhirlLayout.AdWhirlInterface {
	public CustomEvents(AdWhirlLayout adWhirlLayout, Activity activity, Context context) {
	}

	public void adWhirlGeneric() {
		Log.d("android_wiki2_library", "CustomEvents.adWhirlGeneric()");
	}
}
