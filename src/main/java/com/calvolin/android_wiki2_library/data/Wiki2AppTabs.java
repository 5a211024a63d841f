package com.calvolin.android_wiki2_library.data;

/**
 * One tab of a fan app, as the startup settings list it: its type, its name and its data (a query,
 * a topic or a URL).
 */
public class Wiki2AppTabs {
	public int mTabType;
	public String mTabName;
	public String mTabData;

	public Wiki2AppTabs(int type, String name, String data) {
		mTabType = type;
		mTabName = name;
		mTabData = data;
	}
}
