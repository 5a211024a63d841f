/*
 * Hosts three tabs, each running wiki_Trending, that differ only in the "TimeFrame" extra: 0 for
 * today, 1 for this week and 2 for this month. In wiki_Trending that value picks the shared list
 * adapter slot and the request id, so each tab keeps its own list. Window progress features are
 * requested before the tab host is built. Child title changes are copied to this window's title,
 * and a page view is sent to analytics.
 */
package com.calvolin.android_wiki2_library.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

//==============================================
//======     wiki_TrendingTabs   ================
//==============================================
public class wiki_TrendingTabs extends TabActivity 
	{
	TabHost mTabHost;

	//==================== onCreate() ===================
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
	    Log.v("android_wiki2_library", getLocalClassName() + ".onCreate()");

	    // Needed for the window to *have* a progress bar/circle.
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    // Window features must be requested before content is set, and TabActivity sets its
	    // content when getTabHost is first called, so these two calls must stay above it.
	    requestWindowFeature(Window.FEATURE_PROGRESS);	    

		if (savedInstanceState == null)
			{
			// Nothing from the launching intent changes which tabs are built.
			@SuppressWarnings("unused")
			Bundle extras = getIntent().getExtras();
			}

		mTabHost = getTabHost();
	    
	    Intent intent;
	    
	    // panel #1 (Today)
	    intent = new Intent(this, wiki_Trending.class); // intent for the activity
	    // 0 indexes wikiApplication.mTrendingListAdapters inside wiki_Trending, so the array needs
	    // at least three slots for these tabs.
	    intent.putExtra("TimeFrame", 0);	    
	    // Each tab needs a distinct tag; "tab1" to "tab3" keep the three panels separate.
	    Utilities.addPlainTextTab(this, mTabHost, "tab1", intent, getString(R.string.today)); // tab_id/intent/title
	    
	    // panel #2 (This week)
	    intent = new Intent(this, wiki_Trending.class);
	    intent.putExtra("TimeFrame", 1);
	    Utilities.addPlainTextTab(this, mTabHost, "tab2", intent, getString(R.string.this_week));	    	    
	    
	    // panel #3 (This month)
	    intent = new Intent(this, wiki_Trending.class);
	    intent.putExtra("TimeFrame", 2);
	    Utilities.addPlainTextTab(this, mTabHost, "tab3", intent, getString(R.string.this_month));	    
	    
	    TabWidget tw = mTabHost.getTabWidget();
	    // Colors only the strip of tab indicators, not the child activities.
	    tw.setBackgroundColor(this.getResources().getColor(R.color.trending_tabs));
	    
	    // Put up a Google Analytics
		wikiApplication.mGoogleAnalyticsTracker.trackPageView("/wiki_TrendingTabs");

		}// onCreate
	
	
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);
	    Log.v("android_wiki2_library", getLocalClassName() + ".onSaveInstanceState()");
		}

	// =============== onStart() =============
	@Override
	protected void onStart()
		{
		super.onStart();
	    Log.v("android_wiki2_library", getLocalClassName() + ".onStart()");
	    
	    }

	//=== onResume() ====
	@Override
	protected void onResume()
		{
		super.onResume();
	    Log.v("android_wiki2_library", getLocalClassName() + ".onResume()");
		}

	
	//=======================================================================
	//========= Typical window focus changed override()
	//=======================================================================
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
		{
		super.onWindowFocusChanged(hasFocus);
	    Log.v("android_wiki2_library", getLocalClassName() + ".onWindowFocusChanged() focus=" + hasFocus);
		}	
		
	
	
	//================= onChildTitleChanged() ================
	@Override
	protected void onChildTitleChanged(Activity childActivity, CharSequence title)
		{
		super.onChildTitleChanged(childActivity, title);
		// Shows whichever title the embedded trending activity sets as this window's title.
		setTitle(title);		
		}
	
	
	
	//=== onPause() ====
	@Override
	protected void onPause()
		{
	    // The logging happens before super.onPause, so it records the pause before the framework
	    // handles it.
	    Log.v("android_wiki2_library", getLocalClassName() + ".onPause()");
		
		super.onPause();
		}

	
	//=== onDestroy() ====
	@Override
	protected void onDestroy() 
		{
	    Log.v("android_wiki2_library", getLocalClassName() + ".onDestroy()");

		super.onDestroy();		
		}

	}// wiki_TrendingTabs
