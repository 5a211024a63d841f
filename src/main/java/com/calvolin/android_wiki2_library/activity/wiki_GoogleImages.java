package com.calvolin.android_wiki2_library.activity;

import android.view.View;

import com.calvolin.android_wiki2_library.adapter.NewsListAdapter;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.data.NewsArticleLink;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.util.Hashtable;

/**
 * Picture search results for the current query (or the fan tab's hardCodedData), listed as
 * wiki_News lists news. A tap opens the picture; share saves it and shares it on Facebook.
 */
public class wiki_GoogleImages extends wiki_News
{
	@Override
	public int getChanceOfShowingAd() { return(Ads.mChanceOfShowingAd_GoogleImages);}

	@Override
	String getSearchCommand() { return "Wiki2_GetImageSearchResults"; }

	@Override
	Hashtable<String,NewsListAdapter> getAdapterCache() { return wikiApplication.mImagesListAdapters; }

	@Override
	int getChanceOfShowingInterstitial() { return 0; }

	@Override
	boolean hasFreeLimit() { return false; }

	@Override
	public void shareButtonClickHandler(View v)
	{
		final NewsArticleLink image = (NewsArticleLink) mAdapter.getItem(((Integer)v.getTag()).intValue());
		
		wikiApplication.mFB_Main.SaveImageAndShare(this,image.mTitle,image.mLink,image.mThumbnailURL);
	}
}
