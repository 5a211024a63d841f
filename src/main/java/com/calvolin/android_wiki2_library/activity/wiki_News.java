package com.calvolin.android_wiki2_library.activity;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.adapter.NewsListAdapter;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.data.NewsArticleLink;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Hashtable;

/**
 * Shows news search results for the current query. Adapters are cached per query in
 * wikiApplication.mNewsListAdapters, so the results and scroll position survive leaving and
 * reopening the activity. wiki_GoogleImages, wiki_YouTubeVideos and wiki_TwitterTweets are the same
 * list with their own command, cache, interstitial, click and share.
 */
public class wiki_News extends _wiki_BonfireListActivity
		implements HTTPResultListener, View.OnClickListener
{
	/**
	 * Request id given to MakeHTTPCall and checked again in onHTTPNotifyProgress, so progress from
	 * any other request is ignored.
	 */
	private static final long HTTP_RESPONSE_NEWS_SEARCH_RESULTS = 1;
	
	NewsListAdapter mAdapter;

	HTTPRequestThread mHTTPRequestThread;
	
	public String mQueryForNews = null;

	
	@Override
	public int getChanceOfShowingAd() { return(Ads.mChanceOfShowingAd_News);}

	@Override
	String getDefaultWindowTitle() 
	{
		// Fan apps take their query from mHardCodedData, not the global query, so the global query
		// would be the wrong title for them.
		if (wikiApplication.mFanApp)
			return(getString(R.string.app_name));
		else
			return(wikiApplication.getGlobalQuery());
	}

	String getSearchCommand() { return "Wiki2_GetNewsSearchResults"; }

	Hashtable<String,NewsListAdapter> getAdapterCache() { return wikiApplication.mNewsListAdapters; }

	int getChanceOfShowingInterstitial() { return Ads.mChanceOfShowingInterstitial_ClickNews; }

	boolean interstitialMayBeVideo() { return false; }

	/**
	 * Only the news list stops free users at the free limit.
	 */
	boolean hasFreeLimit() { return true; }

	@Override
	protected void onResume() 
	{
		super.onResume();

		// Every query this activity sends comes from the global query. Without one there is
		// nothing to fetch, so the activity closes.
		if (wikiApplication.getGlobalQuery()==null)
		{
			Log.e("android_wiki2_library", getLocalClassName()+".onResume() - getGlobalQuery()==null so calling finish().");
			finish();
			return;
		}
		
		SetAdapterBasedOnArticle();

		// An empty list means nothing has been fetched yet or a refresh cleared it. A cached
		// non-empty adapter is shown without another request.
		if (mAdapter.mList.size() == 0)
		{
			mPleaseWait.setVisibility(android.view.View.VISIBLE);
			
			// only start a new request if none is in progress
			if (   mHTTPRequestThread==null
				|| mHTTPRequestThread.getRunningState()!=0)
			{
				// Fan apps add usecache=1. The one-argument URLEncoder.encode uses the platform
				// default charset.
				mHTTPRequestThread
					= HTTPRequestThread.MakeHTTPCall(this,this,
										wikiApplication.URL_PREFIX,
											(   "Command=" + getSearchCommand() + "&q="
												+ URLEncoder.encode(mQueryForNews)
												+ ((wikiApplication.mFanApp) ?
														  "&usecache=1"
														: ""          ))
										,null, // url extension
										true, // This is a Wiki2 JSP/servlet call
										false, // don't compress
										45000,
										HTTP_RESPONSE_NEWS_SEARCH_RESULTS
										);
			}
		} 
		else 
		{
			// Cached list: refresh the count text and restore the saved scroll offset instead of
			// refetching.
			SetStatusRowWithNumberOfItems();
			
			// update the display 
			mListView.setSelectionFromTop(mAdapter.mFirstVisiblePosition, mAdapter.mYCoordOfFirstVisibleView);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean isFocused)
	{
	    super.onWindowFocusChanged(isFocused);
	    
	    if (mAdapter!=null) // this can be called before a successful HTTP request to fetch news.
	    	mAdapter.mIsFocused = isFocused;
	    
		if (   isFocused
			&& mShouldTryInterstitialOnNextFocusChange)
		{
			mShouldTryInterstitialOnNextFocusChange = false;
			// The clock's last two decimal digits (0-99) act as the random draw. A chance value of
			// 25 shows the interstitial about one time in four. The flag is cleared first, so one
			// browser launch gives at most one try.
			if (System.currentTimeMillis() % 100
			<  getChanceOfShowingInterstitial())
			{
				mAds.showInterstitial(interstitialMayBeVideo());
			}
		}
	}
	
	private void SetAdapterBasedOnArticle()
	{
		// The adapter cache key must be the same string onResume sends as q, so mQueryForNews is
		// set here before the lookup.
		mQueryForNews 
			= (wikiApplication.mFanApp) ? 
					  mHardCodedData 
					: wikiApplication.getGlobalQuery();	
		
		NewsListAdapter adapter 
			= getAdapterCache().get(mQueryForNews);		
	
		if (adapter==null)
		{
			mListView.setAdapter(mAdapter = new NewsListAdapter(this));
			
			getAdapterCache().put(mQueryForNews,mAdapter);
		}
		else
		{
			mListView.setAdapter(mAdapter = adapter);
			// the adapter already exists, but we have switched to a new activity
			mAdapter.ReconnectToActivity(this);
		}

		// OnScrollListener stuff so we can save scroll position when navigating away
		mListView.setOnScrollListener(mAdapter);		
	}
	
	private void SetStatusRowWithNumberOfItems()
	{
		if (   mAdapter!=null
			&& mAdapter.mList.size()>0)
		{
			// The resource text holds an "XX" placeholder. It is replaced with the item count,
			// formatted by Country.mNumberFormatter.
			String XX_articles = getString(R.string.XX_results_total);
			
			XX_articles
				= XX_articles.replace("XX",
						Country.mNumberFormatter.format(mAdapter.mList.size()));
			
			mStatusView.setText(XX_articles);
			
			mAdapter.notifyDataSetChanged();
		}
		else
		{
			// mTriedFetching is set only after a status-0 reply, so "no results" appears only once
			// the server has actually answered.
			if (mTriedFetching)
				mStatusView.setText(R.string.no_results_found);

			// This test isn't perfect because the last thread could have finished a fraction
			// of a second before this code is reached.
			if (HTTPRequestThread.getActiveThreads().size()==0)			
				mPleaseWait.setText("");
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		
		userClickedOnNewsItem(position);
	}
	
	public void newsClickHandler(View v) 
	{
		// Row buttons carry their list position as an Integer view tag.
		int position = ((Integer)v.getTag()).intValue();
		
		userClickedOnNewsItem(position);
	}
	
	private void userClickedOnNewsItem(int position)
	{
		final NewsArticleLink news;

		// Saved first so the scroll position is kept whether the browser or the purchase flow
		// opens.
		mAdapter.SaveScrollPosition();

		// Without all features, only positions below mFreeLimitToUse open. With a limit of 5,
		// positions 0-4 open and position 5 starts the purchase flow.
		if (hasFreeLimit() && !wikiApplication.getsAllFeatures())
		{
			if (position >= wikiApplication.mFreeLimitToUse)
			{
				// don't have all features and they clicked on an item
				// above the free limit.
				
				wikiApplication.mGoogleAnalyticsTracker
				.trackEvent(
						"Billing",
						"Started upgrade flow in News tab",
						wikiApplication.mPackageName,
						wikiApplication.mCurrentWikiLanguage
						);
				
				wikiApplication.mWikiBilling.BeginPurchaseFlow(this);
				return;
			}
		}
		

		// If for some reason position<0 then this will throw an exception.
		news = (NewsArticleLink) mAdapter.getItem(position);

		// Catching Throwable covers a device with nothing that can open the link. That case gets a
		// long toast instead of a crash.
		try
		{
			// launch the system default browser
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(news.mLink));
			
			// Return to this activity after browser is closed
			startActivityForResult(i,6);
			
			wikiApplication.mGoogleAnalyticsTracker
				.trackEvent(
					getClass().getSimpleName(),
					getClass().getSimpleName() + " - External Link",
					news.mLink,
					0
				);
			Toast.makeText(this, "Launching browser",Toast.LENGTH_SHORT).show();
			// Set only after a successful launch, so the interstitial is tried when focus comes
			// back from the browser.
			mShouldTryInterstitialOnNextFocusChange = true;
		}
		catch (Throwable t)
		{
			wikiApplication.mGoogleAnalyticsTracker
				.trackEvent(
					getClass().getSimpleName(),
					getClass().getSimpleName() + " - External Link Failed",
					news.mLink,
					0
				);
			Toast.makeText(this, 
						"Your device does not support "+news.mLink,
						Toast.LENGTH_LONG).show();
		}
		
		// Runs on both paths so whichever event was tracked gets sent.
		wikiApplication.mGoogleAnalyticsTracker.dispatch();
	}
	
	public void shareButtonClickHandler(View v)
	{
		final NewsArticleLink news;

		int position = ((Integer)v.getTag()).intValue();
		
		news = (NewsArticleLink) mAdapter.getItem(position);
		
		wikiApplication.mFB_Main.ShareNews(this,news.mTitle,news.mThumbnailURL,news.mLink);
	}
	
	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt) 
	{		
		mPleaseWait.setVisibility(android.view.View.INVISIBLE);
		
		final DataInputStream dis = hrt.getReturnedData();

		int runningState = hrt.getRunningState();		
		
		// Treat a call without returned data as an error
		if (dis==null)
			runningState = 2;

		// Only state 4 is parsed. Any other state, including a missing stream forced to 2, just
		// leaves the wait indicator hidden.
		switch (runningState)
		{case 4: // successful
			if (mAdapter==null)
				return;
			
			try
			{
				// Reply layout: a status byte. For status 0 it is followed by an int count, that
				// many NewsArticleLink records, then a long server time. The reads must keep this
				// order.
				final byte status = dis.readByte();
				
				switch(status)
				{case 0: // success
					mTriedFetching = true;
					
					// Cleared only after status 0 is read, so an error reply keeps the previous
					// list.
					mAdapter.mList.clear();

					final int size = dis.readInt();
					
					NewsArticleLink news;
					
					for(int i=0;i<size;i++)
					{
						news = new NewsArticleLink();
						
						news.PopulateFieldsFromDataInputStream(dis);
						
						mAdapter.mList.add(news);
					}
					
					mAdapter.mTimeListWasGeneratedByServer = dis.readLong();
					
					mAdapter.mHandsetTimeWhenReadingServletResponse 
						= System.currentTimeMillis();
					
					SetStatusRowWithNumberOfItems();
					
					break;
				case 9: // generic error
					((wikiApplication)this.getApplication()).ReadAndToastGenericErrorStatus(this,dis); 
					break;
				default:
					Toast.makeText(this, "Failed with status=" + status, Toast.LENGTH_LONG).show();
					break;
				}				
			}
			catch (IOException ioe)
			{
				Toast.makeText(this, ioe.toString(), Toast.LENGTH_LONG).show();
			}
			
			break;
		default: 
			break;
		}
	}
	
	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String statusMessage) 
	{			
		mStatusView.setText(statusMessage);
	}
	
	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt,int progress) 
	{
		if (hrt.getRequestId() == HTTP_RESPONSE_NEWS_SEARCH_RESULTS)
			setProgress(progress*100);
	}

	
	@Override
	protected void onDestroy()
	{		
		if (mAdapter!=null)
			mAdapter.DestroyItemListAdapter();
		
		super.onDestroy();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intentWithExtras)
	{
		super.onActivityResult(requestCode,resultCode,intentWithExtras);
		
		if (intentWithExtras!=null)
			intentWithExtras.getExtras();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Anything below this line has to do with the options menu
	///////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.standard, menu);
		
		return true;
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    if (item.getItemId() == R.id.menu_refresh)
	    {
	    	// onResume refetches only while the list is empty, so clearing it first is what turns
	    	// that call into a refetch.
	    	mAdapter.mList.clear(); // very important!
	    	
	    	// have refresh button refetch the data
			onResume();
	    }
	    else
	    {
			wikiApplication.HandleGlobalMenuOptions(this,item);
	    }
	    return super.onOptionsItemSelected(item);
	}
}
