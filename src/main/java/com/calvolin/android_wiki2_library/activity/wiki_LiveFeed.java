/*
 * Supplies the live-feed hooks to wiki_Popular: the request string, the adapter mode and a static
 * slot in wikiApplication that holds the adapter, so a later instance of this screen can find the
 * same list.
 */
package com.calvolin.android_wiki2_library.activity;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.adapter.ArticleMiniListAdapter;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.wikiApplication;

/**
 * The articles being read now, listed as wiki_Popular lists the popular ones. Its adapter is kept
 * in wikiApplication.mLiveFeedListAdapter.
 */
public class wiki_LiveFeed extends wiki_Popular
{
	@Override
	public int getChanceOfShowingAd() { return(Ads.mChanceOfShowingAd_LiveFeed);}

	@Override
	String getDefaultWindowTitle() { return getString(R.string.livefeed_title); }

	/**
	 * NUM_TO_FETCH, from wiki_Popular, sets how many articles the num parameter asks for.
	 */
	@Override
	String getRequestParams() { return "Command=Wiki2_GetLiveFeed&num=" + NUM_TO_FETCH; }

	/**
	 * Mode 1 marks these rows as live-feed rows in ArticleMiniListAdapter.
	 */
	@Override
	int getAdapterMode() { return 1; }

	@Override
	ArticleMiniListAdapter getCachedAdapter() { return wikiApplication.mLiveFeedListAdapter; }

	@Override
	void setCachedAdapter(ArticleMiniListAdapter adapter) { wikiApplication.mLiveFeedListAdapter = adapter; }
}
