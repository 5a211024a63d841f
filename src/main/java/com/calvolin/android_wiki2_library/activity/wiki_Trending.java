package com.calvolin.android_wiki2_library.activity;

import android.content.Intent;
import android.os.Bundle;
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
 * One trending list per time frame. mTimeFrame indexes wikiApplication.mTrendingListAdapters and
 * also serves as the HTTP request id.
 */
public class wiki_Trending extends _wiki_BonfireListActivity implements HTTPResultListener, View.OnClickListener
	{
	static final int NUM_TO_FETCH = 50;
	
	int mTimeFrame = -99;
	
	
	ArticleMiniListAdapter mAdapter;	
	HTTPRequestThread mHTTPRequestThread;

	
	@Override
	public int getChanceOfShowingAd() { return Ads.mChanceOfShowingAd_Trending; }	
	@Override
	String getDefaultWindowTitle() { return getString(R.string.trending_title); }	
	
	
	//================= onCreate() ===================
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null)
			{
			Bundle extras = getIntent().getExtras();
			// Requires the launching intent to carry extras. wiki_TrendingTabs supplies TimeFrame
			// 0, 1 or 2.
			mTimeFrame 	= extras.getInt("TimeFrame");
			Log.d("android_wiki2_library", "wiki_Trending.onCreate(): received tf = "+mTimeFrame);
			}
		else
			{
			// Grab values from the saved bundle...
			mTimeFrame = savedInstanceState.getInt("TimeFrame");
			Log.d("android_wiki2_library", "wiki_Trending.onCreate(): restored tf = "+mTimeFrame);
			}
		} // onCreate()

	
	@Override
	protected void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);
		outState.putInt("TimeFrame",  mTimeFrame);
        Log.d("android_wiki2_library", "onSaveInstanceState(): saving tf = " + mTimeFrame);
		}
	

	
	
	
	//=================== onResume() ==============================
	@Override
	protected void onResume()
		{
		super.onResume();		
		// Must run before the size check below, because mAdapter is only assigned here.
		SetAdapter();	
		
		// Was there just something loaded/refreshed while the user was off in a different activity?
		if (mAdapter.mList.size() == 0)
			{
			mPleaseWait.setVisibility(View.VISIBLE);
			
			// Do we need to fetch some items?  Only fetch if there isn't one in progress.
			if (mHTTPRequestThread==null || mHTTPRequestThread.getRunningState() != 0)
				{
				// Brand new, so fetch away.
				String request = "Command=Wiki2_GetTrendingArticleList&rt=0&rs=0&num=" + NUM_TO_FETCH + "&tf=" + mTimeFrame;				
				// The last argument, mTimeFrame, is the request id. onHTTPNotifyProgress compares
				// it so that only this tab's bar moves.
				mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this, wikiApplication.URL_PREFIX, request, null, true, false, 45000, mTimeFrame);				
				}
			
			// Send to the Google Analytics service by the most expedient method...
			wikiApplication.mGoogleAnalyticsTracker.dispatch();		
			}
		else
			{
			// Make sure the status row has the # of articles
			SetStatusRowWithNumberOfItems();
			
			// Now reposition the list to where we were before
			this.mListView.setSelectionFromTop(mAdapter.mFirstVisiblePosition, mAdapter.mYCoordOfFirstVisibleView);
			}
		}// onResume()

	
	
	
	//======== onWindowFocusChanged() ========
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
		{
		super.onWindowFocusChanged(hasFocus);
		if (mAdapter != null) mAdapter.mIsFocused = hasFocus;
		}

	
	
	/**
	 * Adapters live in a static array, so a fetched list outlives this activity instance.
	 * mTimeFrame must be a valid index into that array.
	 */
	private void SetAdapter()
		{
		// This is called from onResume().  So there are two possibilities:
		//    (1)  If the global static adapter has not yet been instantiated, then create a new adapter
		//         and tie everything together.
		//    (2)  If the global static adapter has already been instantiated, then
		//         there is already a list to work with, so just re-connect to it.
		
		ArticleMiniListAdapter adapter = wikiApplication.mTrendingListAdapters[mTimeFrame];	
		
		if (adapter == null)
			{ // (1) this is the first time ONLY - create a new global adapter and set the list view
			mAdapter = new ArticleMiniListAdapter(this, 3); // <-- The *actual* adapter
			this.mListView.setAdapter(mAdapter);
			// Stored so that later instances for the same time frame reuse this list rather than
			// refetching.
			wikiApplication.mTrendingListAdapters[mTimeFrame] = adapter = mAdapter;
			}
		else // (2)  If an adapter with a list has already been instantiated then connect to it
			{
			mAdapter = adapter;
			this.mListView.setAdapter(mAdapter); // <-- we need to do this or the list would be empty.
			// The cached adapter was built with an earlier instance of this activity, so it is
			// rebound to the current one.
			mAdapter.ReconnectToActivity(this);
			}
		
		// The adapter tracks the list's scroll position.
        this.mListView.setOnScrollListener(mAdapter);		
		} // SetAdapter()

	
	
	// SetStatusRowWithNumberOfItems sets the status text to inform the number of items found,
	// or that none were found.
	private void SetStatusRowWithNumberOfItems()
		{
		// "No articles" is shown only after a status-0 reply has been read, not while the first
		// fetch is pending.
		if (mAdapter == null || mAdapter.mList.size() <= 0)
			{
			if (mTriedFetching) mStatusView.setText(R.string.no_popular_articles_found);
			
			// Also, if the HTTP request threads aren't active, then blank out the progress row.			
			if (HTTPRequestThread.getActiveThreads().size() == 0)
				{ mPleaseWait.setText(""); }
			}
		else
			{
			// There's at least 1 item -- so inform the user, and
			// re-draw each of the list items.
			String XX_popular_total = getString(R.string.XX_popular_total);
			// Every "XX" becomes the formatted count. For example, 50 items gives the resource
			// text with "50" in place of XX.
			XX_popular_total = XX_popular_total.replace("XX", Country.mNumberFormatter.format(mAdapter.mList.size()));
			mStatusView.setText(XX_popular_total);
			mAdapter.notifyDataSetChanged();
			}
		} // SetStatusRowWithNumberOfItems()
	
	
	
	//================== onListItemClick() ======================
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
		{
		super.onListItemClick(l, v, position, id);
		
		ArticleMini am = (ArticleMini) mAdapter.getItem(position);
	
		// Remember where we are
		mAdapter.SaveScrollPosition();
	        	        	
		// Call to handle global variables, then ask that the tabbed interface be put up
        if (am.mRealTitle != null)
        	{
        	// The global query must be set before wiki_ArticleTabs starts, since only the title is
        	// passed along.
        	wikiApplication.setGlobalQueryInPrepartionForLoading(this, am.mRealTitle);
        	Intent intent = new Intent(this, wiki_ArticleTabs.class);
        	startActivity(intent);
        	}
        else
        	{ Log.e("android_wiki2_library", "onListItemClick(): am.mRealTitle = null"); }
        
        // Google Analytics - note that we picked a trending item
        wikiApplication.mGoogleAnalyticsTracker.trackEvent("wiki_Trending",  // Category
				"wiki_Trending - Chose article",  // Action
				am.mRealTitle,// Label
				0);       // Value
        wikiApplication.mGoogleAnalyticsTracker.dispatch();
		} // onListItemClick()

	

	
	
	
	
	
	//=======================================================================
    // HTTPResultListener implementation
    //=======================================================================

    @Override
    public void onHTTPRequestDone(HTTPRequestThread hrt)
		{    	
    	// Always hide the progress bar on any exit
    	mPleaseWait.setVisibility(View.INVISIBLE);
		
    	// Assuming the request as successful, get the data stream
        DataInputStream dis = hrt.getReturnedData();
        
        // Check the run_status just to be safe
        int status = hrt.getRunningState();
        // A missing stream is forced to state 2, which falls to default and is ignored. Only state
        // 4 reads data.
        if (dis == null) status = 2;
        
    	// Now, check for 'real' errors:
        switch (status)
			{        	        	
    		case 4:
    			
    			// Do we have an adapter?
    			if (mAdapter==null)
    				{ return; }

    			// Reply layout: a status byte, then for status 0 an int count, that many
    			// ArticleMini records, and a long server time. The read order must match the
    			// server.
    			try
					{
    				// Read the status byte from the data stream
    				byte status_flag = dis.readByte();
    				
    				switch (status_flag)
						{
						case 0:
							{
		    				// Whatever gets returned from a request for a trending list is always the most current trending list available to the server.
		    				// So note that the request has been tried.
		    				mTriedFetching = true;
							
							// Read the # and then # of ArticleMini's
	    					mAdapter.mList.clear();
								{
								// The list is cleared before reading. An IOException partway
								// through leaves only the records read so far, and a count of 0 or
								// less leaves it empty.
								int num_to_read = dis.readInt();
								for (int i=0;i<num_to_read;i++)
									{ ArticleMini am = new ArticleMini(); am.PopulateFieldsFromDataInputStream(dis); mAdapter.mList.add(am); }
								}
							
							// Read the time the server generated the list
							mAdapter.mTimeListWasGeneratedByServer		= dis.readLong();
							// Handset time is paired with the server's generation time, so the two
							// clocks can be related later.
							mAdapter.mHandsetTimeWhenReadingServletResponse	= System.currentTimeMillis();
							
							// Now it's time to set the status row.
							SetStatusRowWithNumberOfItems();								
							}
		    				break;	    		
	    				// Status 9 carries an error payload that the application reads and toasts.
	    				case 9:
	    					((wikiApplication)getApplication()).ReadAndToastGenericErrorStatus(this, dis);
	    					break;
	    				default:
	    					Toast.makeText(this, "Failed with status=" + status_flag, Toast.LENGTH_LONG).show();
	    					break;
		    			} // switch(status)
			    	} // try 
    				catch (IOException e) 
						{
						String msg = e.toString();
						Toast.makeText(this,  msg,  Toast.LENGTH_LONG).show();
						} // catch
    			break;
    			
    		default:
    			break;
    		} // switch(status)
        
		} // onHTTPRequestDone()
	
    
    @Override
    public void onHTTPStatusMessage(HTTPRequestThread hrt, String msg)
    	{
    	mStatusView.setText(msg);
    	} // onHTTPStatusMessage()

    
    @Override
    public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress)
    	{
    	// Window progress runs 0 to 10000. A percentage of 50 becomes 5000, which is half the bar.
    	if (hrt.getRequestId() == mTimeFrame) setProgress(progress*100);
    	} // onHTTPNotifyProgress()

    
	//================= onDestroy() ===============
	@Override
	protected void onDestroy()
		{
		if (mAdapter != null) mAdapter.DestroyItemListAdapter();
	    mAdapter = null;
		
	    super.onDestroy();
		} // onDestroy()	


	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) 
			{ data.getExtras(); }
		} // onActivityResult()
	
	
	
	
	
	// ================================================================================================
	// ======================================================== MENU =================================
	// ================================================================================================
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
		{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();		
		inflater.inflate(R.menu.standard, menu);
		return true;
		}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
		{		
		if (item.getItemId() == R.id.menu_refresh)
			{
			// Emptying the list makes onResume take its fetch branch, so the data is requested
			// again.
			mAdapter.mList.clear();
			onResume();
			}
		else
			{
			wikiApplication.HandleGlobalMenuOptions(this, item);
			}

		return super.onOptionsItemSelected(item);
		} // onOptionsItemSelected()
	
	
	
	
	} // class wiki_Trending
