package com.calvolin.android_wiki2_library.util;

import android.view.View;

/** Calls that only exist from API level 5 (Eclair) on; callers check the level first. */
public class _WrapperForNewAPIs_Level5 {
	public static void setScrollbarFadingEnabled(View view, boolean fadeScrollbars) {
		view.setScrollbarFadingEnabled(fadeScrollbars);
	}
}
