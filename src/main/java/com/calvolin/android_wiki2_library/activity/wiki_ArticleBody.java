/*
 * Shows one article in a WebView, asking a server for it with a query built from a title that the
 * shared wikiApplication state holds. onCreate wires up the view and raises
 * wikiApplication.mArticleBodyNeedsToRefresh on a fresh start, and onResume loads a page only
 * while that flag is up. WikiWebViewClient reads metadata packed into each loaded page's HTML
 * title, copies it into wikiApplication's static fields, and then updates the status bar and share
 * button. onPageFinished lowers the flag again, so coming back to the activity keeps the shown
 * page instead of fetching it again. An optional fixed title, mHardCodedData, survives recreation
 * through the saved-state bundle.
 */
package com.calvolin.android_wiki2_library.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.db.History;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.local.Language;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class wiki_ArticleBody extends _wiki_BonfireActivity implements View.OnKeyListener, View.OnClickListener {
	WebView mWebView;
	RelativeLayout mStatusBar;
	TextView mStatusView;
	Button mStatusBarButton;
	/**
	 * Fixed title read from the "hardCodedData" extra or saved state; while non-null, every
	 * refresh in onResume loads it in place of the current query, and a followed article link or a
	 * searched entry sets it back to null.
	 */
	public String mHardCodedData = null;

	/* (non-Javadoc)
	 * @see com.calvolin.android_wiki2_library.activity._wiki_BonfireActivity#getAllButtonsAndImageViews()
	 */
	@Override
	View[] getAllButtonsAndImageViews() {
		// The status bar's share button is the only view handed to the base class here.
		View[] all_views = { mStatusBarButton };
		return all_views;
	}

	/* (non-Javadoc)
	 * @see com.calvolin.android_wiki2_library.activity._wiki_BonfireActivity#getChanceOfShowingAd()
	 */
	@Override
	public int getChanceOfShowingAd() {
		return Ads.mChanceOfShowingAd_ArticleBody;
	}
	
	/* (non-Javadoc)
	 * @see com.calvolin.android_wiki2_library.activity._wiki_BonfireActivity#getDefaultWindowTitle()
	 */
	@Override
	String getDefaultWindowTitle() {
		// A fan app always shows its app name as the title; otherwise the title is the current
		// global query, which may be null before one is set.
		return wikiApplication.mFanApp ? getString(R.string.app_name) : wikiApplication.getGlobalQuery();		
	}

	/* (non-Javadoc)
	 * @see com.calvolin.android_wiki2_library.activity._wiki_BonfireActivity#callRefreshAdOnResume()
	 */
	@Override
	boolean callRefreshAdOnResume() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.calvolin.android_wiki2_library.activity._wiki_BonfireActivity#callChartBoostOnResume()
	 */
	@Override
	boolean callChartBoostOnResume() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.webview_only);
		
		mStatusBar = (RelativeLayout)findViewById(R.id.status_bar);
		mStatusView = (TextView)findViewById(R.id.status);
		mStatusBarButton = (Button)findViewById(R.id.status_bar_button);
        mWebView = (WebView)findViewById(R.id.webview);

		mStatusBarButton.setOnClickListener(this);
		mStatusBarButton.setVisibility(View.INVISIBLE);
        
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setRenderPriority(android.webkit.WebSettings.RenderPriority.HIGH);
		
		// Built-in zoom controls only on SDK level 10 and below
		if (wikiApplication.mSDKLevel <= 10)
			mWebView.getSettings().setBuiltInZoomControls(true);
		
        mWebView.setWebViewClient(new WikiWebViewClient(this));
        mWebView.setWebChromeClient(new WikiWebChromeClient(this));
        // Both sides must fit the bound for each case, so a tablet in either orientation counts as
        // large: 800x480 gives 150, 320x480 gives 100 and 1280x800 gives 180.
        if (wikiApplication.mWidth <= 480 && wikiApplication.mHeight <= 480)
        	mWebView.setInitialScale(100);
        else {    //check wide dimension in case tablet is in portrait
        	if (wikiApplication.mWidth >= 720 && wikiApplication.mHeight >= 720)
        		mWebView.setInitialScale(180); //large screens
        	else
        		mWebView.setInitialScale(150);
        }

		// Only a fresh start raises the refresh flag; a restored activity takes the WebView's
		// saved history and leaves the flag as it is, so the restored page is not fetched again.
		if (savedInstanceState == null) {
			Bundle extras = this.getIntent().getExtras();
			wikiApplication.mArticleBodyNeedsToRefresh = true;
			if (extras != null)
				mHardCodedData = extras.getString("hardCodedData");
		} else {
        	mWebView.restoreState(savedInstanceState);
			mHardCodedData = savedInstanceState.getString("hardCodedData");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mWebView.saveState(outState);
		outState.putString("hardCodedData", mHardCodedData);		
	}

	private String mCurrentArticleThumnbailURL = "";

    @Override
	protected void onResume() {
		super.onResume();

		if (wikiApplication.mArticleBodyNeedsToRefresh) {
			Log.d("android_wiki2_library", this.getLocalClassName()	+ ".onResume() - calling initial mWebView.loadUrl() - "	+ wikiApplication.getGlobalQuery());
			// Fixed parameters sent with every request; one title or random-page clause is
			// appended below, followed by whatever Utilities.AddParameters adds, then the
			// URL_PREFIX.
			String urlString = "Command=Wikimobile_GetArticle&ot=1&q=1";
			
			// The fixed title is applied before the null check, so a fan tab with hard-coded data
			// always has a query to load.
			if (mHardCodedData != null)
				wikiApplication.setGlobalQueryInPrepartionForLoading(this, mHardCodedData);
			//ensure a query has been set
			if (wikiApplication.getGlobalQuery() == null) {
		        wikiApplication.mGoogleAnalyticsTracker.trackEvent("Error",													 // Category
						 "wiki_ArticleBody.onResume - null wikiApplication.getGlobalQuery",  // Action
						Integer.toString(wikiApplication.mSDKLevel), 						// Label
						0);																	 // Value
				// With no title there is nothing to request, so the event is logged and the
				// activity closes.
				finish();				
			} else {
				if (!wikiApplication.getGlobalQuery().equals(getString(R.string.wikipedia_random_page))) {
					// The one-argument URLEncoder.encode uses the platform's default charset;
					// spaces become '+', so "New York" is sent as "&ti=New+York".
					urlString += "&ti=" + URLEncoder.encode(wikiApplication.getGlobalQuery());
				} else {
					urlString += "&random=1";
					// The remainder ranges from 0 to 9999; a clock ending in ...1234567 ms appends
					// "&cachebuster=4567", which gives repeated random requests different URLs.
					urlString += "&cachebuster=" +  System.currentTimeMillis() % 10000;
				}
				urlString = Utilities.AddParameters(urlString);
				mWebView.loadUrl(wikiApplication.URL_PREFIX + urlString);
			}
		}
	}

    @Override
    protected void onDestroy() {
        mWebView.setWebViewClient(null);
        mWebView.setWebChromeClient(null);
		// The built-in zoom controls of SDK level 10 and below are turned off before destroy
		if (wikiApplication.mSDKLevel <= 10)
			mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.destroy();
        // Both clients hold a reference to this activity, so they are detached before the view is
        // destroyed and the field is dropped.
        mWebView=null;
        super.onDestroy();
    }
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
		// Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
        	mWebView.goBack();
        	result = true;
        } else {
	        // If it wasn't the Back button or there's no web page history, bubble up to the default
	        // system behavior (probably exit the activity)
	        result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
	
	/**
	 * Returns false for every key, so this listener never consumes one.
	 */
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		return false;
	}
	
	public void onClick(View v)	{
		// share the current article
		if (v == mStatusBarButton) {
			// Shares mQuery together with the thumbnail URL from the last finished page; a value
			// shorter than 6 characters, including the empty string set at each page finish, is
			// passed as null.
			wikiApplication.mFB_Main.ShareArticle(this, 
												  wikiApplication.mQuery, 
												  mCurrentArticleThumnbailURL.length() < 6 ? null : mCurrentArticleThumnbailURL);
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A searched entry (code 0) replaces a fan tab's fixed title, which onResume would load.
        if (requestCode == 0 && resultCode == RESULT_OK)
        	mHardCodedData = null;
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent != null) {
        	intent.getExtras();
        }
    }	
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.standard, menu);
		return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {  	
    	// Refresh raises the flag and re-runs onResume directly, so the current title is requested
    	// again; other items go to the shared menu handler, and the superclass is still called in
    	// both cases.
    	if (item.getItemId() == R.id.menu_refresh) {
			wikiApplication.mArticleBodyNeedsToRefresh = true;
    		onResume();
    	} else
    		wikiApplication.HandleGlobalMenuOptions(this, item);
        return super.onOptionsItemSelected(item);
    }
    
	/////////////////////////
	private class WikiWebViewClient extends WebViewClient
	{
		wiki_ArticleBody mActivity;

		public WikiWebViewClient(wiki_ArticleBody activity) {
			mActivity = activity;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("android_wiki2_library", "shouldOverrideUrlLoading() url=" + url);
			// Every branch returns true, so the WebView never loads a URL on its own: index.php
			// links are dropped, article and text/html URLs are loaded here, and anything else is
			// handed to an external app.
			if (url.contains("/w/index.php")) {
				//index.php links are not followed
			} else if (url.contains("Wikimobile_GetArticle")) {
				// A followed link replaces a fan tab's fixed title, as a searched entry does.
				mActivity.mHardCodedData = null;
				view.loadUrl(url);
			} else if (url.contains("text/html")) {
				view.loadUrl(url);
			} else {
				// Any Throwable, for example when no app can handle ACTION_VIEW for the URL, is
				// logged to analytics and shown as a long toast instead of escaping the callback.
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					mActivity.startActivity(i);
					wikiApplication.mGoogleAnalyticsTracker.trackEvent(
							"WikiWebViewClient",  											// Category
							"WikiWebViewClient - External Link", 		// Action
							url, 															// Label
							0);	
					Toast.makeText(mActivity, "Launching browser", Toast.LENGTH_SHORT).show();
				} catch (Throwable e) {
					wikiApplication.mGoogleAnalyticsTracker.trackEvent(
							"WikiWebViewClient",  											// Category
							"WikiWebViewClient - External Link Failed", 		// Action
							url, 															// Label
							0);	
					Toast.makeText(mActivity, "Your device does not support " + url, Toast.LENGTH_LONG).show();
				}
		    }
		    return(true);
		}
		
		@Override 
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.d("android_wiki2_library", "onPageStarted() url=" + url);
	        
			/*
			 * Pages reached through hard-coded links don't set the global query,
			 * so it is taken from the URL's ti parameter here.
			 */
			mActivity.setProgressBarIndeterminateVisibility(true);
			// Each new page shows the connecting text and hides the share button until
			// onPageFinished confirms a real article.
			mStatusView.setText(wikiApplication.mContext.getString(R.string.connecting) + "...");
			if (mStatusBarButton != null)
				mStatusBarButton.setVisibility(View.INVISIBLE);
			// The lazy group is anchored at the end of input, so it captures everything after the
			// first "&ti=", and the cut at the next '&' keeps only the title:
			// "...&ti=Foo%20Bar&x=1" gives "Foo%20Bar", which decodes to "Foo Bar".
			Pattern p = Pattern.compile("\\&ti=(.+?)\\z");
			Matcher m = p.matcher(url.trim());
			boolean found = m.find();
			if (found) {
				String ti = m.group(1);
				int amp = ti.indexOf('&');
				if (amp != -1) {
					ti = ti.substring(0, amp);
				}
				//OS gives you the URL String, but we need to store the query in function so let's decode it
				try {
					// If decoding throws, the exception is ignored and the title stays in its
					// encoded form.
					ti = URLDecoder.decode(ti, "utf-8");
				} catch (Exception e) {					
				}
				// When language index 10 is active and the Country settings prefer traditional
				// script, the title is converted before it becomes the global query.
				if (wikiApplication.mCurrentWikiLanguage == 10 && Country.prefersTraditionalChinese())
					ti = Language.convertFromSimplifiedToTraditional(ti);
				wikiApplication.setGlobalQueryInPrepartionForLoading(mActivity, ti);
			} else {
				// A URL with no ti is taken as a random-page request; unless the query is already
				// the random-page string, this is a back step to an earlier random page, so its
				// resolved title from mLastRandomTitle is restored.
				if (wikiApplication.getGlobalQuery() == null || !wikiApplication.getGlobalQuery().equals(mActivity.getString(R.string.wikipedia_random_page))) {
					Log.d("android_wiki2_library", "onPageStarted() user must have hit back btn to random page so using wikiApplication.mLastRandomTitle");
					wikiApplication.setGlobalQueryInPrepartionForLoading(mActivity, wikiApplication.mLastRandomTitle);
				} else
					Log.d("android_wiki2_library", "onPageStarted() loading random page");
			}	

			// Asks mAds to refresh the ad on every page start, including back and forward steps.
			mAds.refreshAd(mActivity, null);
		}
		
	    @Override
	    public void onPageFinished(WebView view, String url) {
	   		super.onPageFinished(view, url);
	   		Log.d("android_wiki2_library", "onPageFinished() url=" + url);
	   		
			mActivity.setProgressBarIndeterminateVisibility(false);

			boolean gotCodedResults = false;
    		boolean filteredForVulgarity = false;
			// Cleared first so that a page without metadata cannot share the previous article's
			// thumbnail.
			mCurrentArticleThumnbailURL = "";
			String htmlTitle = view.getTitle();				
			Log.d("android_wiki2_library", "onPageFinished() htmlTitle=" + htmlTitle);
			if (htmlTitle != null) {
				// get extra information stored in htmlTitle, fields separated by a literal "|||"
				String[] cool_coded_stuff = htmlTitle.split("\\Q|||\\E");
				// The title must split into at least 8 fields; a shorter title, such as one from
				// an error page, leaves gotCodedResults false.
				if (cool_coded_stuff != null && cool_coded_stuff.length > 7) {
					gotCodedResults = true;				
					wikiApplication.mTitle = cool_coded_stuff[0];
					// Fields in order: title, mReal byte, search-results flag, size, source,
					// vulgarity flag (1 means filtered), cache age and thumbnail URL. A
					// non-numeric field makes its parse throw NumberFormatException, and
					// Boolean.parseBoolean yields false for anything other than "true" in any
					// case.
					wikiApplication.mReal = Byte.parseByte(cool_coded_stuff[1]);
					wikiApplication.mIsSearchResults = Boolean.parseBoolean(cool_coded_stuff[2]);
					wikiApplication.mSize = Integer.parseInt(cool_coded_stuff[3]);
					wikiApplication.mSource = Integer.parseInt(cool_coded_stuff[4]);
					if (Integer.parseInt(cool_coded_stuff[5])==1)
						filteredForVulgarity = true;
					else
						filteredForVulgarity = false;
					int cache_age = Integer.parseInt(cool_coded_stuff[6]);
					mCurrentArticleThumnbailURL = cool_coded_stuff[7];
				}
			}
			
	   		String query = wikiApplication.getGlobalQuery();
	   		
	   		// With no query the page is only reported; the refresh flag stays up and the rest of
	   		// the bookkeeping below is skipped.
	   		if (query == null) {
	   			String msg = "WikiWebViewClient - onPageFinished - query was null. gotCodedResults=" + gotCodedResults + ". wikiApplication.mTitle=" + wikiApplication.mTitle;
	   			Log.e("android_wiki2_library", msg);
				Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
		   		wikiApplication.mGoogleAnalyticsTracker.trackEvent(
							"WikiWebViewClient",  							// Category
							"WikiWebViewClient - onPageFinished", 			// Action
							"Query was null. wikiApplication.mTitle=" + wikiApplication.mTitle,	// Label
							0);	
	   		} else {
	   		
				if (gotCodedResults) {
					if (!wikiApplication.mIsSearchResults) {
						String goodStuffStr = wikiApplication.mReal + " " + wikiApplication.mIsSearchResults + " " + wikiApplication.mSize + " " + wikiApplication.mSource;
						Log.d("android_wiki2_library", goodStuffStr);
						if (wikiApplication.mDebugServerCache)
							Toast.makeText(mActivity, goodStuffStr, Toast.LENGTH_SHORT).show();
			
						// A random request learns its real title only from the metadata:
						// "Grand_Canyon " becomes "Grand Canyon", which is stored, marked viewed
						// and kept as mLastRandomTitle for later back steps.
						if (query == null || query.equals(mActivity.getString(R.string.wikipedia_random_page))) {
							query = wikiApplication.mTitle.replace('_', ' ').trim();
							wikiApplication.mQuery = query;
							if (!wikiApplication.mFanApp)
								mActivity.setTitle(wikiApplication.getGlobalQuery());
							History.MarkViewed(wikiApplication.getGlobalQuery());
							wikiApplication.mLastRandomTitle = wikiApplication.getGlobalQuery();
						}
						// Only a real article, not a search-results page, makes the share button
						// visible.
						if (mActivity.mStatusBarButton != null)
							mStatusBarButton.setVisibility(View.VISIBLE);		
						mActivity.mStatusView.setText(R.string.article_fetched);
							
						wikiApplication.mGoogleAnalyticsTracker.trackEvent(
							"WikiWebViewClient",  											// Category
							"WikiWebViewClient - onPageFinished", 		// Action
							query.equals(mActivity.getString(R.string.wikipedia_random_page)) ? "RANDOM" : wikiApplication.mTitle,	// Label
							wikiApplication.mSize);	
					} else {
						mActivity.mStatusView.setText(R.string.no_article_found);
						
						wikiApplication.mGoogleAnalyticsTracker.trackEvent(
								"WikiWebViewClient",  										// Category
								"WikiWebViewClient - onPageFinished", 			// Action
								"Search results",											// Label
								wikiApplication.mSize);	
					}
					
					Log.d("android_wiki2_library", "onPageFinished() mTitle=" + wikiApplication.mTitle);
				} else {
					// No metadata could be read, so the htmlTitle and URL are sent as separate
					// analytics events to show what arrived instead.
					Log.e("android_wiki2_library", "gotCodedResults was false for " + url);
					wikiApplication.mGoogleAnalyticsTracker.trackEvent(
		        			"WikiWebViewClient",  											// Category
		                	"WikiWebViewClient - onPageFinished", 			// Action
		                	"No coding results",												// Label
		                	0);
					wikiApplication.mGoogleAnalyticsTracker.trackEvent(
		        			"WikiWebViewClient",  											// Category
		                	"WikiWebViewClient - onPageFinished - no coding results - htmlTitle", 			// Action
		                	htmlTitle == null ? "null" : htmlTitle,						// Label
		                	0);
					wikiApplication.mGoogleAnalyticsTracker.trackEvent(
		        			"WikiWebViewClient",  											// Category
		                	"WikiWebViewClient - onPageFinished - no coding results - url", 			// Action
		                	url == null ? "null" : url,						// Label
		                	0);
					
					mActivity.mStatusView.setText(R.string.error);
				}
				// Cleared for every page once a query exists, whether or not it parsed, so
				// onResume will not request it again.
				wikiApplication.mArticleBodyNeedsToRefresh = false;
				// A filtered page is left at once: the WebView goes back if it has history, and
				// otherwise the activity closes.
				if (filteredForVulgarity) { 
					wikiApplication.mGoogleAnalyticsTracker.trackEvent(
			        			"WikiWebViewClient",  												// Category
			                	"WikiWebViewClient - onPageFinished - blocked for vulgarity", 			// Action
			                	wikiApplication.mTitle,												// Label
			                	wikiApplication.mSize);
					Toast.makeText(mActivity, R.string.page_blocked_for_adult_content, Toast.LENGTH_LONG).show();
					if (view.canGoBack())
						view.goBack();
					else
						mActivity.finish();
				}
				((wikiApplication)getApplication()).IncrementNAV(mActivity);
				wikiApplication.mGoogleAnalyticsTracker.dispatch();
			}
	    }
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.e("android_wiki2_library", "onReceivedError() failingUrl=" + failingUrl);
			mActivity.mStatusView.setText(R.string.error);
			// Replaces the failed page with the local connection-failed HTML from resources, and
			// the status bar shows the error.
			view.loadData(mActivity.getString(R.string.connection_failed_webview), "text/html", "UTF-8");
	    }
	}
	
	private class WikiWebChromeClient extends WebChromeClient
	{
		wiki_ArticleBody mActivity;

		public WikiWebChromeClient(wiki_ArticleBody activity) {
			mActivity = activity;
		}

		@Override
	    public void onProgressChanged(WebView view, int progress) {
	        view.getUrl();
	        
	        //multiply times 100 since full width is 10000 not 100
	        
	        if (progress > 33 && progress < 67) {
	        	mActivity.mStatusView.setText(wikiApplication.mContext.getString(R.string.fetching) + "...");
	        }
        	mActivity.setProgress(progress*100);
	    }
	}
}
