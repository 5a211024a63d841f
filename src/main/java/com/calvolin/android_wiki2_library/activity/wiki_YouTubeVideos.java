package com.calvolin.android_wiki2_library.activity;

import android.view.View;

import com.calvolin.android_wiki2_library.adapter.NewsListAdapter;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.data.NewsArticleLink;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.util.Hashtable;

/**
 * Videos for the current query (or the fan tab's hardCodedData), listed as wiki_News lists news.
 * A tap plays the video, and coming back may show an interstitial, which may be a video ad.
 */
public class wiki_YouTubeVideos extends wiki_News
{
	@Override
	public int getChanceOfShowingAd() { return(Ads.mChanceOfShowingAd_YouTubeVideos);}

	@Override
	String getSearchCommand() { return "Wiki2_GetYouTubeVideos"; }

	@Override
	Hashtable<String,NewsListAdapter> getAdapterCache() { return wikiApplication.mVideosListAdapters; }

	@Override
	int getChanceOfShowingInterstitial() { return Ads.mChanceOfShowingInterstitial_PlayVideo; }

	@Override
	boolean interstitialMayBeVideo() { return true; }

	@Override
	boolean hasFreeLimit() { return false; }

	@Override
	public void shareButtonClickHandler(View v)
	{
		final NewsArticleLink video = (NewsArticleLink) mAdapter.getItem(((Integer)v.getTag()).intValue());
		
		wikiApplication.mFB_Main.ShareVideo(this,video.mTitle,video.mThumbnailURL,video.mLink);
	}
}
