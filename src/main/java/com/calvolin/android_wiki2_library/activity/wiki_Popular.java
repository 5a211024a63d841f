package com.calvolin.android_wiki2_library.activity;

import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.adapter.ArticleMiniListAdapter;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.data.ArticleMini;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Shows the popular-article list. One adapter is kept in wikiApplication.mPopularListAdapter and
 * reused by every instance, so the list and scroll position persist. wiki_LiveFeed and wiki_NearMe
 * are the same screen with their own request, adapter mode and cache.
 */
public class wiki_Popular extends _wiki_BonfireListActivity
		implements HTTPResultListener, View.OnClickListener
{
	private static final long HTTP_RESPONSE_POPULAR = 1;
	
	/**
	 * Sent as num in the request. The reply's own count decides how many items are read.
	 */
	static final int NUM_TO_FETCH = 50;
	
	ArticleMiniListAdapter mAdapter;

	HTTPRequestThread mHTTPRequestThread;
		
	@Override
	public int getChanceOfShowingAd() { return(Ads.mChanceOfShowingAd_Popular);}

	@Override
	String getDefaultWindowTitle() 
	{
		return getString(R.string.popular_title);
	}

	/**
	 * The request for the list. null means there is nothing to ask for yet, and no request starts.
	 */
	String getRequestParams()
	{
		return ("Command=Wiki2_GetPopularArticleList"
				 +"&rt=1"
				 +"&rs=1"
				 + "&num=" + NUM_TO_FETCH);
	}

	int getAdapterMode() { return 0; }

	ArticleMiniListAdapter getCachedAdapter() { return wikiApplication.mPopularListAdapter; }

	void setCachedAdapter(ArticleMiniListAdapter adapter) { wikiApplication.mPopularListAdapter = adapter; }
	
	@Override
	protected void onResume() 
	{
		super.onResume();
				
		SetAdapter();

		// An empty list means not yet fetched or cleared by refresh. A cached list is redisplayed
		// without a request.
		if (mAdapter.mList.size() == 0)
		{
			mPleaseWait.setVisibility(android.view.View.VISIBLE);

			final String params = getRequestParams();

			// only start a new request if none is in progress
			if (   params!=null
				&& (   mHTTPRequestThread==null
					|| mHTTPRequestThread.getRunningState()!=0))
			{
				mHTTPRequestThread
					= HTTPRequestThread
						.MakeHTTPCall(
								this,
								this,
								wikiApplication.URL_PREFIX,
								params,
								null, // url extension
								true, // This is a Wiki2 JSP/servlet call
								false, // don't compress
								45000,
								HTTP_RESPONSE_POPULAR
								);
			}
			
			wikiApplication.mGoogleAnalyticsTracker.dispatch();
		}
		else
		{
			SetStatusRowWithNumberOfItems();
			
			// update the display 
			mListView
				.setSelectionFromTop
					(mAdapter.mFirstVisiblePosition,
					 mAdapter.mYCoordOfFirstVisibleView);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean isFocused)
	{
	    super.onWindowFocusChanged(isFocused);
	    
	    if (mAdapter!=null) // this can be called before a successful HTTP request to fetch popular.
	    	mAdapter.mIsFocused = isFocused;
	}
	
	private void SetAdapter()
	{
		final ArticleMiniListAdapter adapter;
		
		adapter = getCachedAdapter();
		
		if (adapter==null)
		{
			mListView.setAdapter
				(mAdapter = new ArticleMiniListAdapter(this,getAdapterMode()));
		
			setCachedAdapter(mAdapter);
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
			String XX_popular_total = getString(R.string.XX_popular_total);
			
			XX_popular_total 
				= XX_popular_total.replace("XX",
						Country.mNumberFormatter.format(mAdapter.mList.size()));
			
			mStatusView.setText(XX_popular_total);
			
			mAdapter.notifyDataSetChanged();
		}
		else
		{
			// mTriedFetching is set only after a status-0 reply, so the "none found" text waits
			// for a real answer.
			if (mTriedFetching)
				mStatusView.setText(R.string.no_popular_articles_found);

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
		
		// The item is read before mRealTitle is checked. A null title skips navigation but is
		// still tracked, as the event label.
		final ArticleMini am = (ArticleMini) mAdapter.getItem(position);

		mAdapter.SaveScrollPosition();
				
		if (am.mRealTitle != null)
		{
			// Set before startActivity, so the global query is in place when wiki_ArticleTabs
			// starts.
			wikiApplication.setGlobalQueryInPrepartionForLoading(this,am.mRealTitle);
			
			Intent intent = new Intent(this,wiki_ArticleTabs.class);

			startActivity(intent);
		}
		else
			Log.e("android_wiki2_library", "onListItemClick(): am.mRealTitle = null");
		
		wikiApplication.mGoogleAnalyticsTracker
			.trackEvent(
				getClass().getSimpleName(),  // Category
				getClass().getSimpleName() + " - Chose article", // Action
				am.mRealTitle,  // Label
				0			   // Value
			);
		wikiApplication.mGoogleAnalyticsTracker.dispatch();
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
		
		// Only state 4 is parsed. A missing stream is forced to state 2 and only hides the wait
		// indicator.
		switch (runningState)
		{case 4: // successful
			if (mAdapter==null)
				return;
			
			try
			{
				// Reply layout: a status byte. For status 0 it is followed by an int count, that
				// many ArticleMini records, then a long server time, read in that order.
				final byte status = dis.readByte();
				
				switch(status)
				{case 0: // success
					mTriedFetching = true;
					
					// Cleared only on status 0, so an error reply keeps the old list.
					mAdapter.mList.clear();

					final int size = dis.readInt();
					
					ArticleMini am;
					
					for(int i=0;i<size;i++)
					{
						am = new ArticleMini();
						
						am.PopulateFieldsFromDataInputStream(dis);
						
						mAdapter.mList.add(am);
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
		// Activity progress runs 0-10000, so a progress of 50 shows half full.
		if (hrt.getRequestId() == HTTP_RESPONSE_POPULAR)
			setProgress(progress*100);
	}

	
	@Override
	protected void onDestroy()
	{		
		if (mAdapter!=null)
			mAdapter.DestroyItemListAdapter();			
		// The application keeps the shared adapter, but this field is cleared. A reply arriving
		// afterwards then stops at the null check in onHTTPRequestDone.
		mAdapter=null;
		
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
	    	// onResume fetches only when the list is empty, so clearing it here forces the
	    	// refetch.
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
