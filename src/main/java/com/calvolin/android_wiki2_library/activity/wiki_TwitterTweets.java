package com.calvolin.android_wiki2_library.activity;

import com.calvolin.android_wiki2_library.adapter.NewsListAdapter;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.util.Hashtable;

/**
 * Tweets for the current query (or the fan tab's hardCodedData), listed as wiki_News lists news.
 * A tap opens the tweet; share shares it as a news link.
 */
public class wiki_TwitterTweets extends wiki_News
{
	@Override
	public int getChanceOfShowingAd() { return(Ads.mChanceOfShowingAd_TwitterTweets);}

	@Override
	String getSearchCommand() { return "Wiki2_GetTweets"; }

	@Override
	Hashtable<String,NewsListAdapter> getAdapterCache() { return wikiApplication.mTweetsListAdapters; }

	@Override
	int getChanceOfShowingInterstitial() { return Ads.mChanceOfShowingInterstitial_ClickTweet; }

	@Override
	boolean hasFreeLimit() { return false; }
}
