/*
 * Loads the URL passed as the hardCodedData extra into a WebView and mirrors the load in the
 * status bar: a connecting text and spinner while a page starts, the page title once it finishes,
 * and an error page on failure. The URL goes into the saved-instance bundle next to the WebView's
 * own saved state, so a recreated activity keeps both. Refresh reloads the current page and the
 * other menu items go to the global handler.
 */
package com.calvolin.android_wiki2_library.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.wikiApplication;

/**
 * A fan tab showing one web page: the hardCodedData URL, in webview_only as wiki_ArticleBody
 * shows articles, but with no coded title, history marking or sharing.
 */
public class wiki_WebPage extends _wiki_BonfireActivity
{
	WebView mWebView;
	TextView mStatusView;
	Button mStatusBarButton;
	/**
	 * Stays null when the intent carries no hardCodedData, and then no page is ever loaded.
	 */
	public String mHardCodedData = null;

	@Override
	View[] getAllButtonsAndImageViews() {
		View[] all_views = { mStatusBarButton };
		return all_views;
	}

	@Override
	public int getChanceOfShowingAd() {
		return Ads.mChanceOfShowingAd_WebPage;
	}
	
	@Override
	String getDefaultWindowTitle() {
		return getString(R.string.app_name);
	}

	@Override
	boolean callRefreshAdOnResume() {
		return true;
	}

	@Override
	boolean callChartBoostOnResume() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.webview_only);
		
		mStatusView = (TextView)findViewById(R.id.status);
		mStatusBarButton = (Button)findViewById(R.id.status_bar_button);
		mWebView = (WebView)findViewById(R.id.webview);

		// The status-bar button is hidden because this screen gives it no action.
		mStatusBarButton.setVisibility(View.INVISIBLE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override 
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Each page start, including pages reached through links, turns the spinner on;
				// onPageFinished turns it off.
				setProgressBarIndeterminateVisibility(true);
				mStatusView.setText(getString(R.string.connecting) + "...");
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				setProgressBarIndeterminateVisibility(false);
				// The page's own title replaces the connecting text, so the status follows link
				// navigation.
				mStatusView.setText(view.getTitle());
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.e("android_wiki2_library", "onReceivedError() failingUrl=" + failingUrl);
				mStatusView.setText(R.string.error);
				// The failed page is replaced by the connection-failed HTML resource, so the user
				// sees a message in place of the page.
				view.loadData(getString(R.string.connection_failed_webview), "text/html", "UTF-8");
			}
		});

		// After recreation the saved history is shown; only a fresh start loads the URL.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null)
				mHardCodedData = extras.getString("hardCodedData");
			if (mHardCodedData != null)
				mWebView.loadUrl(mHardCodedData);
		} else {
			mWebView.restoreState(savedInstanceState);
			mHardCodedData = savedInstanceState.getString("hardCodedData");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView's back and forward list goes into the same bundle that onCreate passes to
		// restoreState.
		mWebView.saveState(outState);
		outState.putString("hardCodedData", mHardCodedData);		
	}

	@Override
	protected void onDestroy() {
		// Detaching the client first stops late page callbacks from reaching this activity;
		// mWebView is null afterwards, so nothing may use it after onDestroy.
		mWebView.setWebViewClient(null);
		mWebView.destroy();
		mWebView = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes back in the page's history first.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.standard, menu);
		// The page is fixed, so a searched entry has nowhere to load.
		menu.removeItem(R.id.menu_search);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {  	
		if (item.getItemId() == R.id.menu_refresh)
			mWebView.reload();
		else
			wikiApplication.HandleGlobalMenuOptions(this, item);
		return super.onOptionsItemSelected(item);
	}
}
