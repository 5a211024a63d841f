package com.calvolin.android_wiki2_library.util;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utilities {

	/** A 64-bit hash of the string; null (e.g. a fan push with no text) gives 0. */
	public static long HashStringToLong(String s) {
		long hash = 0;
		if (s != null) {
			for (int i = 0; i < s.length(); i++)
				hash = 31 * hash + s.charAt(i);
		}
		return hash;
	}

	/** Appends the parameters every Wiki2 call carries: site, sub id, language, version, carrier, package. */
	public static String AddParameters(String params) {
		return params + "&sid=" + wikiApplication.mSiteId + "&sn=" + wikiApplication.mSubId
				+ "&l=" + wikiApplication.mCurrentWikiLanguage + "&v=" + wikiApplication.mMarketVersion
				+ "&c=" + wikiApplication.mCarrier + "&pkg=" + wikiApplication.mPackageName;
	}

	/** Adds a tab whose indicator is just its title, running the intent's activity. */
	public static void addPlainTextTab(Activity activity, TabHost tabHost, String tag, Intent intent, String title) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(title).setContent(intent));
	}

	/** URL-encodes in UTF-8; null gives "". */
	public static String encode(String s) {
		if (s == null)
			return "";
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
