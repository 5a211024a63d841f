/*
 * Runs the app's main menu screen: it wires a search box and menu buttons to the other activities,
 * and swaps the About and Upgrade buttons based on billing state. On resume it fetches startup
 * settings from the server once, using HTTPRequestThread, and onHTTPRequestDone reads the binary
 * reply into static fields of wikiApplication and Ads that the rest of the app uses. Fan-app
 * builds skip the menu: after settings arrive (or at once if tabs are already known) they open
 * wiki_ArticleTabs with request code 3. When that returns, an exit prompt appears, and
 * mShowingExitPrompt keeps onResume from reopening the tabs while the prompt is up. On destroy,
 * users who have not upgraded may be shown exit interstitials, each at a server-set frequency.
 */
package com.calvolin.android_wiki2_library.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Debug;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chartboost.sdk.ChartBoost;
import com.pontiflex.mobile.webview.sdk.AdManagerFactory;
import com.pontiflex.mobile.webview.sdk.IAdConfig;
import com.pontiflex.mobile.webview.sdk.IAdManager;
import com.revmob.RevMobAds;
import com.rgbVcXxa.uRnKKzxG70431.Airpush;
import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.adapter.OpenSearchAutoCompleteAdapter;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.billing.wiki_Billing;
import com.calvolin.android_wiki2_library.data.Wiki2AppTabs;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.location.WikiLocation;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.util.NotificationTrayAlertBroadcastReceiver;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Acts as its own click, key and HTTP listener, so every button, the search field's key events and
 * the settings request all report back to methods of this one activity.
 */
public class wiki_MainMenu extends _wiki_BonfireActivity implements View.OnClickListener, View.OnKeyListener, HTTPResultListener {
	
	/**
	 * Key passed as the last argument of each settings call to HTTPRequestThread.MakeHTTPCall;
	 * both call sites use this same value.
	 */
	private static final long HTTP_RESPONSE_SETTINGS = 1;

	ImageView mImgViewLogo;
	AutoCompleteTextView mSearchField;
	Button mBtnSearch;
	Button mBtnMainMenuRandom;
	Button mBtnMainMenuPopular;
	Button mBtnMainMenuLiveFeed;
	Button mBtnMainMenuHistory;
	Button mBtnMainMenuNearMe;
	Button mBtnMainMenuAbout;
	Button mBtnMainMenuUpgrade;
	TextView mTagLine;

	/**
	 * When the EULA activity returns RESULT_OK (request code 1), onActivityResult passes this view
	 * to onClick, replaying the click that was held back; it stays null otherwise.
	 */
	View mViewAfterEULA = null;

	LinearLayout mTopLevelLinearLayout;
	HTTPRequestThread mHTTPRequestThread;
	/**
	 * Taken from the About button's parent in onCreate so either button can be re-added after it
	 * was detached; changeMainMenuButtonsBasedOnBilling needs it to be set.
	 */
	ViewGroup mAboutAndUpgradeParentView = null;
	/**
	 * True while the fan-app exit dialog is up; onResume checks it so it does not relaunch the
	 * article tabs behind the dialog.
	 */
	boolean mShowingExitPrompt = false;
	/**
	 * Title from a notification's "RealTitle" extra; onResume runs one search for it and then sets
	 * it back to null so the search is not repeated.
	 */
	String mRealTitlePassedFromC2DMReceiver = null;

	@Override
	View[] getAllButtonsAndImageViews() {
		// Hook for the base activity; it lists both About and Upgrade even though only one is
		// attached at a time, and it holds nulls for any view the layout lacks.
		return new View[] { mImgViewLogo, mBtnSearch, mBtnMainMenuRandom,
				mBtnMainMenuPopular, mBtnMainMenuLiveFeed, mBtnMainMenuHistory,
				mBtnMainMenuNearMe, mBtnMainMenuAbout, mBtnMainMenuUpgrade };
	}
	
	@Override
	public int getChanceOfShowingAd() {
		// The server settings overwrite this value in onHTTPRequestDone, so the result depends on
		// whether settings have arrived yet.
		return Ads.mChanceOfShowingAd_MainMenu;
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
		return false;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Push and icon ads start only for fan-app builds, and only above SDK level 3 with push
		// notifications enabled; the instance is kept in wikiApplication so onDestroy can later
		// show its smart wall.
		if (wikiApplication.mFanApp) {
			
			if (wikiApplication.mSDKLevel > 3 && wikiApplication.mPushNotifications) {
				
				wikiApplication.mAirpush = new Airpush(wikiApplication.mContext);
				wikiApplication.mAirpush.startPushNotification(false);
				wikiApplication.mAirpush.startIconAd();
			}			
		}

		// Schedules the recurring notification check each time the activity is created, using the
		// application context so the alarm does not depend on this activity.
		NotificationTrayAlertBroadcastReceiver.SetRecurringNotificationCheckAlarm(wikiApplication.mContext);

		// If the layout cannot be inflated the activity logs the error and finishes before any
		// findViewById call, since every field below would be null.
		try {
			setContentView(R.layout.main);
		} catch (InflateException e) {
			Log.e("android_wiki2_library", getLocalClassName()
					+ ".onCreate(): " + e);
			finish();
			return;
		}

		mTopLevelLinearLayout = (LinearLayout) findViewById(R.id.top_level_linear_layout);

		mImgViewLogo = (ImageView) findViewById(R.id.img_logo);
		mSearchField = (AutoCompleteTextView) findViewById(R.id.txt_search);
		mBtnSearch = (Button) findViewById(R.id.btn_search);
		mBtnMainMenuRandom = (Button) findViewById(R.id.btn_mainmenu_random);
		mBtnMainMenuPopular = (Button) findViewById(R.id.btn_mainmenu_popular);
		mBtnMainMenuLiveFeed = (Button) findViewById(R.id.btn_mainmenu_livefeed);
		mBtnMainMenuHistory = (Button) findViewById(R.id.btn_mainmenu_history);
		mBtnMainMenuNearMe = (Button) findViewById(R.id.btn_mainmenu_nearme);
		mBtnMainMenuAbout = (Button) findViewById(R.id.btn_mainmenu_about);
		mBtnMainMenuUpgrade = (Button) findViewById(R.id.btn_mainmenu_upgrade);

		mTagLine = (TextView) findViewById(R.id.txt_tagline);

		// Remember the container of the About button now, while it is still attached; after the
		// swap one of the two buttons has no parent to ask.
		if (mBtnMainMenuAbout != null) {
			mAboutAndUpgradeParentView = (ViewGroup) mBtnMainMenuAbout
					.getParent();
		}

		// Every lookup is null-checked before a listener is attached, so a layout that omits a
		// view does not crash here.
		if (mSearchField != null) {
			
			mSearchField.setOnKeyListener(this);
			OpenSearchAutoCompleteAdapter adapter = new OpenSearchAutoCompleteAdapter(
					this, R.layout.autocomplete_row);
			mSearchField.setAdapter(adapter);
		}

		if (mBtnSearch != null) {
			
			mBtnSearch.setOnClickListener(this);
		}

		if (mBtnMainMenuRandom != null) {
			
			mBtnMainMenuRandom.setOnClickListener(this);
		}

		if (mBtnMainMenuPopular != null) {
			
			mBtnMainMenuPopular.setOnClickListener(this);
		}

		if (mBtnMainMenuLiveFeed != null) {
			
			mBtnMainMenuLiveFeed.setOnClickListener(this);
		}

		if (mBtnMainMenuHistory != null) {
			
			mBtnMainMenuHistory.setOnClickListener(this);
		}

		if (mBtnMainMenuNearMe != null) {
			
			mBtnMainMenuNearMe.setOnClickListener(this);
		}

		if (mBtnMainMenuAbout != null) {
			
			mBtnMainMenuAbout.setOnClickListener(this);
		}

		if (mBtnMainMenuUpgrade != null) {
			
			mBtnMainMenuUpgrade.setOnClickListener(this);
		}

		// Notification extras are read only on a fresh start, not when the activity is rebuilt
		// from saved state, so a rotation does not re-track the click or re-run the search.
		if (savedInstanceState == null) {			
			
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				
				mRealTitlePassedFromC2DMReceiver = extras.getString("RealTitle");
				String ga_event_label = extras.getString("GA_event_label");
				if (ga_event_label != null) {
					
					// Records that the user opened the app from a notification; the label comes
					// from the notification's own extras.
					wikiApplication.mGoogleAnalyticsTracker.trackEvent("C2DMReceiver", "wiki_MainMenu.onCreate: User clicked on notification", ga_event_label, wikiApplication.mCurrentWikiLanguage);
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Log.v("android_wiki2_library", getLocalClassName() + ".onNewIntent()");

		Bundle extras = intent.getExtras();
		if (extras != null) {
			
			mRealTitlePassedFromC2DMReceiver = extras.getString("RealTitle");
			String ga_event_label = extras.getString("GA_event_label");
			if (ga_event_label != null) {
				
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("C2DMReceiver", "wiki_MainMenu.onCreate: User clicked on notification", ga_event_label, wikiApplication.mCurrentWikiLanguage);
			}
		}
	}

	/**
	 * Swaps the About and Upgrade buttons in mAboutAndUpgradeParentView and sets the tagline. Each
	 * swap removes the button only if it has a parent and adds the other only if it has none, so
	 * calling it on every resume, and again after settings load, makes no duplicates.
	 */
	public void changeMainMenuButtonsBasedOnBilling() {
		
		// Fan-app builds never change the buttons or the tagline here.
		if (!wikiApplication.mFanApp) {
			
			// Important - don't do this if we're running as a fan app...
			boolean showUpgradeButton = wikiApplication.ShouldShowUpgradePath();
			if (showUpgradeButton) {
				
				ViewGroup parent = (ViewGroup) mBtnMainMenuAbout.getParent();
				if (parent != null) {
					
					// If the about button is in another container as
					// expected, remove it.
					parent.removeView(mBtnMainMenuAbout);
				}

				// Now add the upgrade button...
				ViewGroup otherParent = (ViewGroup) mBtnMainMenuUpgrade.getParent();
				// A parent that is not null means the Upgrade button is already shown, and adding
				// it a second time would throw.
				if (otherParent == null) {
					
					mAboutAndUpgradeParentView.addView(mBtnMainMenuUpgrade);
				}

			} else {
				
				ViewGroup parent = (ViewGroup) mBtnMainMenuUpgrade.getParent();
				if (parent != null) {
					
					// If the upgrade button is in another container as expected,
					// remove it.
					parent.removeView(mBtnMainMenuUpgrade);
				}

				// Now add the about button...
				ViewGroup otherParent = (ViewGroup) mBtnMainMenuAbout.getParent();
				if (otherParent == null) {
					
					mAboutAndUpgradeParentView.addView(mBtnMainMenuAbout);
				}
			}

			// The checks run in order, so the pro text overrides the upgraded text when both flags
			// are set; with none of the three flags set the tagline is cleared.
			if (mTagLine != null) {
				
				if (wikiApplication.mUpgraded || wikiApplication.mUpgradedViaATT)
					mTagLine.setText(R.string.upgraded);

				if (wikiApplication.mProSKU)
					mTagLine.setText(R.string.pro_version);

				if (!wikiApplication.mUpgraded && !wikiApplication.mUpgradedViaATT && !wikiApplication.mProSKU)
					mTagLine.setText("");
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Starts one location lookup when no position is known yet, unless WikiLocation already
		// reports that no providers exist.
		if (wikiApplication.mLatLon == null) {
			
			// Start a GPS request if no one else has while the user is in the
			// main menu.
			if (WikiLocation.mNoProvidersAvailable == false) {
				
				WikiLocation.startCurrentLocationSeeker(this, 0, false);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Creates the billing object at most once, and only after a public key is known; before
	 * settings load that key may be absent, which is why onHTTPRequestDone calls this again.
	 */
	private void createBillingAndRestoreTransactions() {
		
		if (wikiApplication.mWikiBilling == null) {
			
			if (wikiApplication.mMarketBillingPublicKey != null) {
				
				wikiApplication.mWikiBilling = new wiki_Billing(this);

				if (wikiApplication.mWikiBilling != null) {
					
					wikiApplication.mWikiBilling.RegisterObserver();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Billing comes first, because changeMainMenuButtonsBasedOnBilling reads the upgrade state
		// that billing can restore.
		createBillingAndRestoreTransactions();
		changeMainMenuButtonsBasedOnBilling();
		Country.deduceStuffBasedOnLocale();
		Country.setNumberFormattersBasedOnLocale();
		
		// mHandsetLanguage is set by the Country calls just above, so those calls must come first;
		// the buttons are dereferenced without null checks here.
		if (!wikiApplication.mFanApp && Country.mHandsetLanguage.equals("ru")) {
			
			// Use a smaller text size on the main menu buttons for Russian.
			mBtnMainMenuRandom.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			mBtnMainMenuPopular.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			mBtnMainMenuLiveFeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			mBtnMainMenuHistory.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			mBtnMainMenuNearMe.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			mBtnMainMenuAbout.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			mBtnMainMenuUpgrade.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		}

		// The article and query globals are cleared every time the menu returns, so the next
		// search starts with no data left from the last article.
		wikiApplication.clearArticleGlobals();
		wikiApplication.clearQueryBasedAdapters();

		// The install referrer is re-read from "Prefs" on each resume; the startup event below is
		// sent once per process, gated by mReportedMainMenu.
		wikiApplication.mMarketInstallReferrer = getApplicationContext().getSharedPreferences("Prefs", MODE_PRIVATE).getString("referrer", null);
		if (wikiApplication.mReportedMainMenu == false) {
			
			if (wikiApplication.mMarketInstallReferrer!= null && wikiApplication.mMarketInstallReferrer.length() > 0) {
				
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", "Startup Main Menu - referrer", wikiApplication.mMarketInstallReferrer, 0);
			} else {
				
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", "Startup Main Menu - no referrer", Integer.toString(wikiApplication.mCarrier), 0);
			}
			
			wikiApplication.mReportedMainMenu = true;
		}

		// Settings are fetched until a successful reply clears mNeedToReadStartupSettings.
		if (wikiApplication.mNeedToReadStartupSettings) {
			
			// An existing request whose running state is 0 is kept; any other state makes a new
			// call, with a 60000 ms timeout.
			if (mHTTPRequestThread == null || mHTTPRequestThread.getRunningState() != 0)
				mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this, wikiApplication.URL_PREFIX, "Command=Wiki2_GetSettings", null, true, false, 60000, HTTP_RESPONSE_SETTINGS);
		}

		Log.v("android_wiki2_library", "getNativeHeapSize() = " + Debug.getNativeHeapSize());

		// Logs every active request thread with its key and state, for debugging only.
		Enumeration<HTTPRequestThread> e = HTTPRequestThread.getActiveThreads().elements();
		while (e.hasMoreElements()) {
			
			HTTPRequestThread hrt = e.nextElement();
			Log.d("android_wiki2_library", "HRT mKey: " + hrt.mKey + ", mRunningState:" + hrt.getRunningState());
		}

		// Search for the notification's title as if the user had typed it; the field is cleared
		// first so a later resume does not search again.
		if (mRealTitlePassedFromC2DMReceiver != null) {
			
			mSearchField.setText(mRealTitlePassedFromC2DMReceiver);
			mRealTitlePassedFromC2DMReceiver = null;
			UserChoseSearch();
		}

		// In a fan app, when the tabs are already known the topic is opened straight away with
		// request code 3, so pressing back lands in onActivityResult and shows the exit prompt.
		if (wikiApplication.mFanApp && !mShowingExitPrompt) {
			
			if (wikiApplication.mFanAppTabs != null) {
				
				wikiApplication.setGlobalQueryInPrepartionForLoading(this,
						// We have a valid query, set the global variables so other
						// activities can find out about it.
						wikiApplication.mFanApp_TopicName);

				Intent intent = new Intent(this, wiki_ArticleTabs.class);
				startActivityForResult(intent, 3);				
			} else {

				// No tabs yet, so settings must arrive first; onHTTPRequestDone then opens the
				// tabs.
				if (mHTTPRequestThread == null || mHTTPRequestThread.getRunningState() != 0)
					mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this, this, wikiApplication.URL_PREFIX, "Command=Wiki2_GetSettings", null, true, false, 60000, HTTP_RESPONSE_SETTINGS);
			}
		}

		wikiApplication.mGoogleAnalyticsTracker.dispatch();
		
		// The interstitial is tried on the first resume after startup only. The millisecond clock
		// modulo 100 gives 0 to 99, so a chance of 25 shows it when the value is 0 to 24, about 25
		// percent of the time.
		if (wikiApplication.mAppStartingUp) {
			
			// If this is an app startup, then we should try to show a startup interstitial...
			if (System.currentTimeMillis() % 100 < Ads.mChanceOfShowingInterstitial_Startup) {
				
				mAds.showInterstitial(false);
			}
			
			wikiApplication.mAppStartingUp = false;
		}		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		
		// Clear the WebView cache.
		new WebView(this).clearCache(true);

		if (wikiApplication.mWikiBilling != null)
			wikiApplication.mWikiBilling.UnbindFromService();

		// Exit ads are shown only to users who are not pro or upgraded, and only when the
		// frequency is above zero, which also rules out dividing by zero. The product of the clock
		// and a random fraction is cast to long and taken modulo the frequency; with a frequency
		// of 3 a result of 0 comes up about one time in three.
		if (!wikiApplication.mProSKU && !wikiApplication.mUpgraded && !wikiApplication.mUpgradedViaATT && wikiApplication.mChartBoostShowAtExitFreq > 0 && (long)(System.currentTimeMillis() * Math.random()) % wikiApplication.mChartBoostShowAtExitFreq == 0) {
			
			if (wikiApplication.mCB == null) {
				
				if (wikiApplication.mChartBoostAppId != null) {
					
					wikiApplication.mCB = ChartBoost.getSharedChartBoost(this);
					wikiApplication.mCB.setAppId(wikiApplication.mChartBoostAppId);
					wikiApplication.mCB.setAppSignature(wikiApplication.mChartBoostAppSignature);
				}
			}
			
			if (wikiApplication.mCB != null)
				wikiApplication.mCB.showInterstitial("Exit");
		}
		
		// Same frequency test as above, but it also needs a RevMob app id from the settings.
		if (!wikiApplication.mProSKU && !wikiApplication.mUpgraded && !wikiApplication.mUpgradedViaATT && wikiApplication.mRevMobShowAtExitFreq > 0 && (long)(System.currentTimeMillis() * Math.random()) % wikiApplication.mRevMobShowAtExitFreq == 0 && wikiApplication.mRevMobAppId != null) {
			
			RevMobAds.showPopup(this, wikiApplication.mRevMobAppId);
		}
		
		// Needs the Airpush instance, which onCreate makes only in fan-app builds above SDK level
		// 3 with push notifications on.
		if (!wikiApplication.mProSKU && !wikiApplication.mUpgraded && !wikiApplication.mUpgradedViaATT && wikiApplication.mAirpushSmartWallShowAtExitFreq > 0 && (long)(System.currentTimeMillis() * Math.random()) % wikiApplication.mAirpushSmartWallShowAtExitFreq == 0 && wikiApplication.mAirpush != null) {
			
			wikiApplication.mAirpush.startSmartWallAd();
		}

		super.onDestroy();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter in the search field is consumed on both its down and up events so the field does
		// not also act on it; other keys and views fall through.
		boolean handled = false;
		if (v == mSearchField) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				// A key press comes as a down and an up event: search once.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
					UserChoseSearch();
				handled = true;
			}
		}
		return handled;
	}

	public void onClick(View view) {
		
		// The checks are independent ifs, not else-ifs, but each view matches at most one field,
		// so only one action runs.
		if (view == mBtnSearch)
			UserChoseSearch();
		
		if (view == mBtnMainMenuRandom) {
			
			wikiApplication.setGlobalQueryInPrepartionForLoading(this, getString(R.string.wikipedia_random_page));
			Intent intent = new Intent(this, wiki_ArticleTabs.class);
			startActivity(intent);
		}
		
		if (view == mBtnMainMenuPopular) {
			
			Intent intent;
			// A server setting chooses the trending screen or the popular screen for the same
			// button.
			if (wikiApplication.mUseTrending == true)
				intent = new Intent(this, wiki_TrendingTabs.class);
			else
				intent = new Intent(this, wiki_Popular.class);
			
			startActivity(intent);
		}
		
		if (view == mBtnMainMenuLiveFeed) {
			
			Intent intent = new Intent(this, wiki_LiveFeed.class);
			startActivity(intent);
		}
		
		if (view == mBtnMainMenuHistory) {
			
			Intent intent = new Intent(this, wiki_History.class);
			startActivity(intent);
		}
		
		if (view == mBtnMainMenuNearMe) {
			
			Intent intent = new Intent(this, wiki_NearMe.class);
			startActivity(intent);
		}
		
		if (view == mBtnMainMenuAbout) {
			Intent intent = new Intent(this, wiki_About.class);
			startActivity(intent);
		}
		
		// Logs the click with country and wiki language, then starts the purchase flow on the
		// billing object made in createBillingAndRestoreTransactions.
		if (view == mBtnMainMenuUpgrade) {
			
			wikiApplication.mGoogleAnalyticsTracker.trackEvent("Billing", "Clicked mBtnMainMenuUpgrade", Country.mCountryCode, wikiApplication.mCurrentWikiLanguage);
			wikiApplication.mWikiBilling.BeginPurchaseFlow(this);
		}
	}

	private void UserChoseSearch() {
		String q = mSearchField.getText().toString();
		// An empty or blank query shakes the field and does nothing else. Dot-commands go to
		// EasterEggCheck, and when it returns true no search is started.
		if (q == null || q.trim().length() == 0) {
			mSearchField.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.shake));
			return;
		} else if (EasterEggCheck(q)) {
		} else {
			// We have a valid query, set the global variables so other
			// activities can find out about it.
			wikiApplication.setGlobalQueryInPrepartionForLoading(this, q);

			Intent intent = new Intent(this, wiki_ArticleTabs.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The extras are read but no case below uses them.
		Bundle returnBundle = null;
		if (intent != null)
			returnBundle = intent.getExtras();

		switch (requestCode) {
		// Request code 1 comes back from the EULA screen: acceptance is saved, then the click that
		// needed it is replayed.
		case 1:
			if (resultCode == RESULT_OK) {
				((wikiApplication) getApplication()).UserAcceptedEULA();
				if (mViewAfterEULA != null) {
					onClick(mViewAfterEULA);
				}
			}
			break;
		// Request code 3 is the fan-app tabs activity; the prompt sets mShowingExitPrompt before
		// onResume runs, which keeps onResume from reopening the tabs.
		case 3:
			// This could happen if we're running as a fan app and there are
			// tabs and the user clicked the back button.
			if (wikiApplication.mFanAppTabs != null)
				ShowExitPrompt();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No item is handled locally; every item goes to the shared handler in wikiApplication.
		switch (item.getItemId()) {
		default:
			break;
		}		
		
		wikiApplication.HandleGlobalMenuOptions(this, item);
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Matches exact dot-commands and returns true for any of them so the caller does not search.
	 * The debug commands flip a static flag, and the toast reports the state after the flip: with
	 * mDebugMemory true, ".debugmem" shows "now off" and then sets it to false.
	 */
	private boolean EasterEggCheck(String q) {
		
		boolean handled = false;

		if (q.equals(".debugmem")) {
			handled = true;
			if (wikiApplication.mDebugMemory) {
				Toast.makeText(this, "Debug Memory Mode is now off.",
						Toast.LENGTH_SHORT).show();

			} else {
				Toast.makeText(this, "Debug Memory Mode is now on.",
						Toast.LENGTH_SHORT).show();
			}
			wikiApplication.mDebugMemory = wikiApplication.mDebugMemory ? false
					: true;
		} else if (q.equals(".debugtasks")) {
			
			handled = true;
			if (wikiApplication.mDebugTasks) {
				
				Toast.makeText(this, "Debug Tasks is now off.", Toast.LENGTH_SHORT).show();
			} else {
				
				Toast.makeText(this, "Debug Tasks is now on.", Toast.LENGTH_SHORT).show();
			}
			
			wikiApplication.mDebugTasks = wikiApplication.mDebugTasks ? false : true;
		} else if (q.equals(".debugnoimages")) {
			
			handled = true;
			if (wikiApplication.mDebugNoImages) {
				
				Toast.makeText(this, "Debug - Images now turned back on.", Toast.LENGTH_SHORT).show();
			} else {
				
				Toast.makeText(this, "Debug - Images now turned off in item lists.", Toast.LENGTH_SHORT).show();
			}
			
			wikiApplication.mDebugNoImages = wikiApplication.mDebugNoImages ? false : true;
		} else if (q.equals(".debuggps")) {
			
			handled = true;
			if (wikiApplication.mDebugGPS) {
				
				Toast.makeText(this, "Debug GPS is now off.", Toast.LENGTH_SHORT).show();
			} else {
				
				Toast.makeText(this, "Debug GPS is now on.", Toast.LENGTH_SHORT).show();
			}
			
			wikiApplication.mDebugGPS = wikiApplication.mDebugGPS ? false : true;
		} else if (q.equals(".debugsc")) {
			
			handled = true;
			if (wikiApplication.mDebugServerCache) {
				Toast.makeText(this, "Debug Server Cache is now off.", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "Debug Server Cache is now on.", Toast.LENGTH_SHORT).show();
			}
			wikiApplication.mDebugServerCache = wikiApplication.mDebugServerCache ? false : true;
		} else if (q.equals(".debugup")) {
			
			handled = true;
			if (wikiApplication.mDebugUpgrade) {
				Toast.makeText(this, "Debug Upgrade is now off.", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "Debug Upgrade is now on.", Toast.LENGTH_SHORT).show();
			}
			wikiApplication.mDebugUpgrade = wikiApplication.mDebugUpgrade ? false : true;
		} else if (q.equals(".proxyon")) {
			
			// Unlike the toggles, the proxy and connection commands set an explicit value, so
			// issuing the same command twice has the same effect as once.
			handled = true;
			wikiApplication.disableProxy = false;
			Toast.makeText(this, "ATT Proxy now enabled.", Toast.LENGTH_SHORT).show();
		} else if (q.equals(".proxyoff")) {
			
			handled = true;
			wikiApplication.disableProxy = true;
			Toast.makeText(this, "ATT Proxy now disabled.", Toast.LENGTH_SHORT).show();
		} else if (q.equals(".connoff")) {
			
			handled = true;
			wikiApplication.disableConnections = true;
			Toast.makeText(this, "Connections now disabled.", Toast.LENGTH_SHORT).show();
		} else if (q.equals(".connon")) {
			
			handled = true;
			wikiApplication.disableConnections = false;
			Toast.makeText(this, "Connections now enabled.", Toast.LENGTH_SHORT).show();
		} else if (q.equals(".tester888ni")) {
			
			// Shows the connectivity manager's network preference and the active network's type as
			// toasts, or says which object was null.
			handled = true;
			ConnectivityManager cm = (ConnectivityManager) wikiApplication.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				
				Toast.makeText(this, "cm.getNetworkPreference(): " + cm.getNetworkPreference(), Toast.LENGTH_SHORT).show();

				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null) {
					
					Toast.makeText(this, "ni.getType(): " + ni.getType(), Toast.LENGTH_SHORT).show();
					Toast.makeText(this, "ni.getTypeName(): " + ni.getTypeName(), Toast.LENGTH_SHORT).show();
					Toast.makeText(this, "ni.toString(): " + ni.toString(),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "ni was null", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "cm was null", Toast.LENGTH_SHORT).show();
			}
		}else if (q.equals(".tester888b")) {
			// Shows telephony identifiers, operator values and the default locale as a series of
			// toasts; nothing else is changed.
			handled = true;
			TelephonyManager tm=(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			
			Toast.makeText(this, "IMSI:"+tm.getSubscriberId(), Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "IMEI:"+tm.getDeviceId(), Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "getNetworkOperator:"+tm.getNetworkOperator(), Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "getNetworkOperatorName:"+tm.getNetworkOperatorName(), Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "getLine1Number:"+tm.getLine1Number(), Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "getSimOperator:"+tm.getSimOperator(), Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "getSimOperatorName:"+tm.getSimOperatorName(), Toast.LENGTH_SHORT).show();
			
			Toast.makeText(this, Locale.getDefault().toString(), Toast.LENGTH_SHORT).show();
			
		}

		return handled;
	}

	// Called when the startup settings request has finished.
	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt) {

		DataInputStream dis = hrt.getReturnedData();
		int runningState = hrt.getRunningState();

		// A null stream is forced to state 2 so it goes down the same failure path as a timeout or
		// error.
		Log.d("android_wiki2_library", "wiki_MainMenu.onHTTPRequestDone()");

		// This is just a safety check. If dis == null, then treat it as a
		// failed request.
		if (dis == null)
			runningState = 2;

		// States 1 to 3 are failures: a fan app cannot run without settings, so it shows a toast
		// and finishes, while the normal menu keeps going with its current values. State 4 means
		// data arrived.
		switch (runningState) {
		case 1:
		case 2:
		case 3:
			
			if (wikiApplication.mFanApp) {
				
				Toast.makeText(this, "Connection timed out", Toast.LENGTH_LONG).show();
				finish();
			}
			break;
			
		case 4:
			try {
				// The reply starts with a status byte: 0 means settings follow, 9 means an error
				// message and title follow, and any other value is a plain error. Every field
				// after that is read in a fixed order that must match the server byte for byte,
				// since one added or missing field shifts every read after it.
				byte status = dis.readByte();
				switch (status) {
				case 0:

					boolean gotDialogMessage = false;
					try {
						
						// If the flag cannot be read it stays false and parsing goes on with the
						// ad fields.
						gotDialogMessage = dis.readBoolean();
					} catch (Exception e) {
					}
					if (gotDialogMessage) {
						
						wikiApplication.mDialogMessage = dis.readUTF();
						wikiApplication.mDialogTitle = dis.readUTF();

						wikiApplication.mDialogIcon = null;

						int imageDataLength = dis.readInt();
						// An icon is decoded only when its length is between 1 and 999998 bytes; a
						// length of 0 leaves mDialogIcon null and reads no image bytes.
						if (imageDataLength > 0 && imageDataLength < 999999) {
							
							byte[] imageData = new byte[imageDataLength];
							for (int i = 0; i < imageDataLength; i++) {
								
								// Read the image data one byte at a time.
								imageData[i] = dis.readByte();
							}

							Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0, imageDataLength, wikiApplication.mBFOptions);
							wikiApplication.mDialogIcon = new BitmapDrawable(bm);
						}

						wikiApplication.mDialogIntentAction = dis.readUTF();
						// The URI and force flag are sent only when the action is not empty, so
						// they are read only in that case.
						if (wikiApplication.mDialogIntentAction.equals("") == false) {
							wikiApplication.mDialogIntentUri = dis.readUTF();
							wikiApplication.mDialogForceIntent = dis.readBoolean();
						}

						// The dialog is shown at once, before the rest of the settings are parsed.
						showDialog(1);
					}

					Ads.mRegularAdMode = dis.readByte();

					Ads.mPercentageForTapjoyAds = dis.readInt();
					Ads.mPercentageForFlurryAds = dis.readInt();

					Ads.mChanceOfShowingAd_MainMenu = dis.readInt();
					Ads.mChanceOfShowingAd_ArticleBody = dis.readInt();
					Ads.mChanceOfShowingAd_GoogleImages = dis.readInt();
					Ads.mChanceOfShowingAd_YouTubeVideos = dis.readInt();
					Ads.mChanceOfShowingAd_News = dis.readInt();
					Ads.mChanceOfShowingAd_TwitterTweets = dis.readInt();
					
					// One server value sets both the Popular and the Trending chance.
					Ads.mChanceOfShowingAd_Popular = Ads.mChanceOfShowingAd_Trending = dis.readInt();
					
					Ads.mChanceOfShowingAd_LiveFeed = dis.readInt();
					Ads.mChanceOfShowingAd_NearMe = dis.readInt();
					Ads.mChanceOfShowingAd_History = dis.readInt();
					Ads.mChanceOfShowingAd_About = dis.readInt();
					Ads.mChanceOfShowingAd_WebPage = dis.readInt();
					Ads.mChanceOfShowingAd_Chat = dis.readInt();

					Ads.mChanceOfShowingInterstitial_Startup = dis.readInt();
					Ads.mChanceOfShowingInterstitial_PlayVideo = dis.readInt();
					Ads.mChanceOfShowingInterstitial_ClickNews = dis.readInt();
					Ads.mChanceOfShowingInterstitial_ClickTweet = dis.readInt();
					
					Ads.mInterstitialShareForMoPub = dis.readInt();
					Ads.mInterstitialShareForMillennial = dis.readInt();
					Ads.mInterstitialShareForTJFeaturedApp = dis.readInt();
					Ads.mInterstitialShareForInMobi = dis.readInt();

					// On SDK level 3 and below, the ad mode from the server is replaced with
					// Ads.MODE_MOPUB.
					if (wikiApplication.mSDKLevel <= 3)
						Ads.mRegularAdMode = Ads.MODE_MOPUB;
					

					wikiApplication.mServerEnabledInAppBilling = dis.readBoolean();

					wikiApplication.mFirstFeedBackPromptNUAThreshold = dis.readInt();
					wikiApplication.mSubsequentFeedBackPromptNUAThreshold = dis.readInt();
					wikiApplication.mTapJoyNUA = dis.readInt();

					wikiApplication.mFanApp_TopicName = dis.readUTF();

					// Get the # of tabs expected...
					int numTabs = dis.readInt();
					// A negative count throws, and the catch below treats that as a failed reply.
					// A count of 0 gives an empty array, which is not null, so the fan-app paths
					// treat the tabs as known.
					if (numTabs < 0)
						throw new IOException("Invalid tab count: " + numTabs);
					ArrayList<Wiki2AppTabs> fanAppTabs = new ArrayList<Wiki2AppTabs>();
					for (int x = 0; x < numTabs; x++) {
						
						String tabName = dis.readUTF();
						int tabType = dis.readInt();
						String tabData = dis.readUTF();
						fanAppTabs.add(new Wiki2AppTabs(tabType, tabName, tabData));
					}
					wikiApplication.mFanAppTabs = fanAppTabs.toArray(new Wiki2AppTabs[fanAppTabs.size()]);

					wikiApplication.mFreeLimit = dis.readInt();
					wikiApplication.mFreeLimitATT = dis.readInt();
					// The ATT limit applies when billing can find an ATT phone number; otherwise
					// the general free limit is used.
					if (wiki_Billing.getPhoneNumberIfATT() != null) {
						
						wikiApplication.mFreeLimitToUse = wikiApplication.mFreeLimitATT;
					} else {
						
						wikiApplication.mFreeLimitToUse = wikiApplication.mFreeLimit;
					}

					wikiApplication.mMRC = dis.readInt();
					
					// Check the package name we should have...
					String packageName = dis.readUTF();
					// A mismatch only logs and warns with a toast; parsing carries on.
					if (!wikiApplication.mPackageName.equals(packageName)) {
						
						Log.e("android_wiki2_library", "wiki_MainMenu.onHTTPRequestDone(): "
								+ wikiApplication.mPackageName
								+ " does not contain " + packageName);

						Toast.makeText(this, "Package name from server does not equal package name in manifest!", Toast.LENGTH_LONG).show();					
					}
					
					wikiApplication.mMarketGoogleAccount = dis.readUTF();
					wikiApplication.mMarketBillingPublicKey = dis.readUTF();
					
					wikiApplication.mFB_Permissions = dis.readUTF();
					
					Ads.mChanceOfShowingBonfireGeneratedAd = dis.readInt();
					
					boolean ATTUserHasRights = dis.readBoolean();
					// The server's ATT rights are applied only when billing finds an ATT phone
					// number, and upgrade or downgrade is saved only when it changes the current
					// mUpgradedViaATT state.
					if (wiki_Billing.getPhoneNumberIfATT() != null) {
						
						if (ATTUserHasRights) {
							
							if (wikiApplication.mUpgradedViaATT == false)
								((wikiApplication) getApplication()).SaveUserUpgrade(true);
						} else {
							
							if (wikiApplication.mUpgradedViaATT == true)
								((wikiApplication) getApplication()).SaveUserDowngrade(true);
						}
					}
					
					// The offset is local time minus server time: local 1,000,500 and server
					// 1,000,000 give 500, so the local clock is counted 500 ms ahead, transfer
					// delay included.
					wikiApplication.mServerTimeSyncOffset = System.currentTimeMillis() - dis.readLong();
					
					wikiApplication.mAdWhirlKey = dis.readUTF();
					wikiApplication.mMoPubKey_Banner = dis.readUTF();
					wikiApplication.mMoPubKey_Interstitial = dis.readUTF();
					wikiApplication.mMillennialKey = dis.readUTF();
					wikiApplication.mInneractiveKey = dis.readUTF();
					wikiApplication.mInMobiKey = dis.readUTF();
					wikiApplication.mShowPontiflex = dis.readBoolean();
					
					wikiApplication.mFacebookAppId = dis.readUTF();
					
					wikiApplication.mChartBoostAppId = dis.readUTF();
					wikiApplication.mChartBoostAppSignature = dis.readUTF();
					wikiApplication.mChartBoostShowAtStartupFreq = dis.readInt();
					wikiApplication.mChartBoostShowAtExitFreq = dis.readInt();
					wikiApplication.mChartBoostShowAtTabSwitchFreq = dis.readInt();
					
					// Using trending rather than popular feed...
					wikiApplication.mUseTrending = dis.readBoolean();
					
					wikiApplication.mRevMobAppId = dis.readUTF();
					wikiApplication.mRevMobShowAtStartupFreq = dis.readInt();
					wikiApplication.mRevMobShowAtExitFreq = dis.readInt();
					wikiApplication.mRevMobShowAtTabSwitchFreq = dis.readInt();
					wikiApplication.mRevMobBannerAppId = dis.readUTF();
					Ads.mPercentageForRevMobBannerAds = dis.readInt();
					
					wikiApplication.mAdmobMediationKey = dis.readUTF();
					
					wikiApplication.mAirpushSmartWallShowAtStartupFreq = dis.readInt();
					wikiApplication.mAirpushSmartWallShowAtExitFreq = dis.readInt();
					wikiApplication.mAirpushSmartWallShowAtTabSwitchFreq = dis.readInt();
					
					// Clearing this flag stops onResume from requesting settings again.
					wikiApplication.mNeedToReadStartupSettings = false;
					
					// Call refresh ad to get things going properly...
					mAds.refreshAd(this, null);
					
					// Run after the new public key and upgrade state are stored, so billing can
					// now be created and the buttons reflect the server's answer.
					createBillingAndRestoreTransactions();
					changeMainMenuButtonsBasedOnBilling();

					// ChartBoost is set up and installed only when the settings give a non-empty
					// app id.
					if (wikiApplication.mChartBoostAppId != null && wikiApplication.mChartBoostAppId.length() > 0) {
						
						wikiApplication.mCB = ChartBoost.getSharedChartBoost(this);
						wikiApplication.mCB.setAppId(wikiApplication.mChartBoostAppId);
						wikiApplication.mCB.setAppSignature(wikiApplication.mChartBoostAppSignature);
						
						if (wikiApplication.mCB != null)
							wikiApplication.mCB.install();
					}
					
					// A fan app with no server dialog either shows the Pontiflex offer or opens
					// the topic; when a dialog was shown, neither happens here.
					if (wikiApplication.mFanApp && gotDialogMessage == false) {
						
						// Check if we should show the Pontiflex offer (at most
						// once an hour)...
						if (wikiApplication.mShowPontiflex && System.currentTimeMillis() - wikiApplication.mLastTimeShowedPontiflex > 1000 * 60 * 60) {
							((wikiApplication) getApplication()).MarkShowedPontiflex();

							// At most once an hour: 1000 * 60 * 60 is 3,600,000 ms since the last
							// showing, and MarkShowedPontiflex records the new time before the
							// offer appears.
							IAdManager adManager = AdManagerFactory.createInstance(getApplication());
							IAdConfig adConfig = adManager.getAdConfig();

							// Both branches show the offer; only the single-offer setting and the
							// analytics label differ.
							if (adManager.hasValidRegistrationData()) {
								
								adConfig.setWithSingleOffer(false);
								adManager.showAd(adConfig);
								wikiApplication.mGoogleAnalyticsTracker.trackEvent("Revenue", "Show Pontiflex Offer - already have reg info", Integer.toString(wikiApplication.mSiteId), 0);

							} else {
								
								adManager.showAd(adConfig);
								wikiApplication.mGoogleAnalyticsTracker.trackEvent("Revenue", "Show Pontiflex Offer - no reg info yet", Integer.toString(wikiApplication.mSiteId), 0);
							}

						} else {
							
							// We have a valid query, set the global variables so
							// other activities can find out about it.
							wikiApplication.setGlobalQueryInPrepartionForLoading(this,
									wikiApplication.mFanApp_TopicName);

							// After reading the settings, do a startActivityForResult()
							// so that on pressing back in the tabs activity, the user
							// is presented with an exit prompt.
							Intent intent = new Intent(this, wiki_ArticleTabs.class);
							startActivityForResult(intent, 3);
						}
					}

					break;

				// The server's error is shown, then the activity finishes; returning skips the
				// outer break but has the same effect.
				case 9: {
					Log.e("android_wiki2_library", "wiki_MainMenu.onHTTPRequestDone(): got GENERIC_CUSTOM_ERROR");

					String errorMsg = dis.readUTF();
					String errorTitle = dis.readUTF();

					Toast.makeText(this, errorTitle + ": " + errorMsg, Toast.LENGTH_LONG).show();

					finish();
					return;
				}

				// Any other status is a failed reply: the activity logs it, shows "Error" and
				// finishes.
				default:

					Log.e("android_wiki2_library", "wiki_MainMenu.onHTTPRequestDone(): Failed with status="
							+ status);

					Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();

					finish();
				}

			} catch (IOException e) {

				// Short reads, bad text or a negative tab count all end here, and the activity
				// finishes.
				Log.e("android_wiki2_library", "wiki_MainMenu.onHTTPRequestDone(): IOException: " + e);

				Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();

				finish();
			}

			break;
		}
	}

	// Status messages from a request are ignored here.
	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String message) {

	}

	// Download progress of a request is ignored here.
	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {

	}

	/**
	 * Sets mShowingExitPrompt before the dialog appears so onResume will not reopen the tabs. The
	 * dialog cannot be cancelled with back, so one of its two buttons must be chosen.
	 */
	public void ShowExitPrompt() {
		
		mShowingExitPrompt = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.exit_prompt).setCancelable(false)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						finish();
					}
				}).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// Choosing No clears the flag and calls onResume directly, which reopens
						// the tabs, or fetches settings if the tabs are still missing.
						mShowingExitPrompt = false;
						dialog.cancel();

						// In case we were waiting to start up the settings...
						wiki_MainMenu.this.onResume();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

}
