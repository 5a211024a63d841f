/*
 * Builds a tabbed screen where each tab hosts its own activity, started from an Intent, and copies
 * the visible child's title into this window's title. onCreate reads wikiApplication.mFanApp to
 * choose between a fixed set of five tabs and a list of tabs taken from
 * wikiApplication.mFanAppTabs. For a list entry, its type picks the activity, its data travels as
 * the "hardCodedData" extra, and its name, when non-empty, labels the tab. The other lifecycle
 * overrides only log and call through to the superclass.
 */
package com.calvolin.android_wiki2_library.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TabHost;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.data.Wiki2AppTabs;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

public class wiki_ArticleTabs extends TabActivity
{
	/**
	 * Set once in onCreate from getTabHost(), and every tab is added to this host.
	 */
	TabHost mTabHost;

	//Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.v("android_wiki2_library", getLocalClassName() + ".onCreate()");

		// Window features must be requested before setContentView below, or Android throws at
		// runtime.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);

		if (savedInstanceState == null)
		{
		    getIntent().getExtras();
		}
		
		// getTabHost() on the next line looks up the TabHost inside this layout, so the layout
		// must be set first.
		setContentView(R.layout.tabhost);

		mTabHost = getTabHost();

		// Fixed layout: tags tab0 to tab4 in a set order, with no extras, so each child activity
		// gets no "hardCodedData".
		if (wikiApplication.mFanApp != true)
		{
			Intent intentTab0 = new Intent(this, wiki_ArticleBody.class);
			Utilities.addPlainTextTab(this, mTabHost, "tab0", intentTab0, getString(R.string.article_body));

			Intent intentTab1 = new Intent(this, wiki_GoogleImages.class);
			Utilities.addPlainTextTab(this, mTabHost, "tab1", intentTab1, getString(R.string.google_images));

			Intent intentTab2 = new Intent(this, wiki_YouTubeVideos.class);
			Utilities.addPlainTextTab(this, mTabHost, "tab2", intentTab2, getString(R.string.youtube));
			
			Intent intentTab3 = new Intent(this, wiki_News.class);
			Utilities.addPlainTextTab(this, mTabHost, "tab3", intentTab3, getString(R.string.news));
			
			Intent intentTab4 = new Intent(this, wiki_TwitterTweets.class);
			Utilities.addPlainTextTab(this, mTabHost, "tab4", intentTab4, getString(R.string.twitter));
		}
		else
		{
			// With no tab list, the activity closes before adding tabs or recording the page view.
			if (wikiApplication.mFanAppTabs == null)
			{
				finish();
				return;
			}
		
			//load the hard coded Tab info...
			int mCurrentTab = 0;
			// mCurrentTab grows only when a tab is really added, so tags stay consecutive: for
			// types 2, 5, 0 the result is tab0 (Google images), no tab for 5, then tab1 (article
			// body).
			for (Wiki2AppTabs currentTab : wikiApplication.mFanAppTabs) 
			{
				switch (currentTab.mTabType)
				{
					case 2: //Google images
						Intent intentTabGoogle = new Intent(this, wiki_GoogleImages.class);
						intentTabGoogle.putExtra("hardCodedData", currentTab.mTabData);
						// The post-increment builds the tag from the current count and then
						// advances it. An empty mTabName falls back to the string resource, and
						// the length() call means the name must not be null.
						Utilities.addPlainTextTab(this, mTabHost, "tab" + mCurrentTab++, intentTabGoogle, 
								(currentTab.mTabName.length() > 0) ? currentTab.mTabName : getString(R.string.google_images));
						break;
						
					case 0: //article body
						Intent intentTabWiki = new Intent(this, wiki_ArticleBody.class);
						intentTabWiki.putExtra("hardCodedData", currentTab.mTabData);
						Utilities.addPlainTextTab(this, mTabHost, "tab" + mCurrentTab++, intentTabWiki, 
								(currentTab.mTabName.length() > 0) ? currentTab.mTabName : getString(R.string.article_body));
						break;
						
					case 1: //YouTube
						Intent intentTabYouTube = new Intent(this, wiki_YouTubeVideos.class);
						intentTabYouTube.putExtra("hardCodedData", currentTab.mTabData);
						Utilities.addPlainTextTab(this, mTabHost, "tab" + mCurrentTab++, intentTabYouTube, 
								(currentTab.mTabName.length() > 0) ? currentTab.mTabName : getString(R.string.youtube));
						break;
						
					case 4: //Twitter
						Intent intentTabTwitter = new Intent(this, wiki_TwitterTweets.class);
						intentTabTwitter.putExtra("hardCodedData", currentTab.mTabData);
						Utilities.addPlainTextTab(this, mTabHost, "tab" + mCurrentTab++, intentTabTwitter, 
								(currentTab.mTabName.length() > 0) ? currentTab.mTabName : getString(R.string.twitter));
						break;
						
					case 3: //news
						Intent intentTabNews = new Intent(this, wiki_News.class);
						intentTabNews.putExtra("hardCodedData", currentTab.mTabData);
						Utilities.addPlainTextTab(this, mTabHost, "tab" + mCurrentTab++, intentTabNews, 
								(currentTab.mTabName.length() > 0) ? currentTab.mTabName : getString(R.string.news));
						break;

					case 7: //web page
						Intent intentTabWeb = new Intent(this, wiki_WebPage.class);
						intentTabWeb.putExtra("hardCodedData", currentTab.mTabData);
						Utilities.addPlainTextTab(this, mTabHost, "tab" + mCurrentTab++, intentTabWeb, 
								(currentTab.mTabName.length() > 0) ? currentTab.mTabName : getString(R.string.web));
						break;
						
					case 6: //chat
						Intent intentTabChat= new Intent(this, wiki_Chat.class);
						intentTabChat.putExtra("hardCodedData", currentTab.mTabData);
						Utilities.addPlainTextTab(this, mTabHost, "tab" + mCurrentTab++, intentTabChat, 
								(currentTab.mTabName.length() > 0) ? currentTab.mTabName : getString(R.string.chat));
						break;
						
					// Unmatched types, such as 5 or anything above 7, add no tab and leave the
					// counter unchanged.
					default:
						break;
				}// switch (currentTab.mTabType)
			}// for (Wiki2AppTabs currentTab : wikiApplication.mFanAppTabs) 
		}
		
		// Reached from both branches, but not after the early finish above.
		wikiApplication.mGoogleAnalyticsTracker.trackPageView("/wiki_ArticleTabs");
	}//public void onCreate(Bundle savedInstanceState)

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		Log.v("android_wiki2_library", getLocalClassName() + ".onSaveInstanceState()");
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		Log.v("android_wiki2_library", getLocalClassName() + ".onStart()");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		Log.v("android_wiki2_library", getLocalClassName() + ".onResume()");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		Log.v("android_wiki2_library", getLocalClassName() + ".onWindowFocusChanged() focus=" + hasFocus);
	}

	/**
	 * Called when a hosted child activity changes its title, so the window title follows the child
	 * that set it most recently.
	 */
	@Override
	protected void onChildTitleChanged(Activity childActivity, CharSequence title)
	{
		super.onChildTitleChanged(childActivity, title);

		//this will capture the title of the currently viewed tab...
		setTitle(title);
	}
	
	@Override
	protected void onPause()
	{
		// Logging comes before super here, while the other overrides log after it.
		Log.v("android_wiki2_library", getLocalClassName() + ".onPause()");

		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		Log.v("android_wiki2_library", getLocalClassName() + ".onDestroy()");

		super.onDestroy();
	}

}//public class wiki_ArticleTabs extends TabActivity
