/*
 * Holds, in static fields, the state that activities, receivers and services share, and fills it
 * at startup. onCreate runs Initialize to read the package, the manifest meta-data and the
 * handset, then reads the user's settings, then the app's own saved counters and upgrade flags.
 * Other static methods reset article and list caches, build the server-configured startup dialog
 * and route the global menu items. Instance methods write counters and upgrade state back to the
 * private "Prefs" file as they change.
 */
package com.calvolin.android_wiki2_library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.chartboost.sdk.ChartBoost;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.c2dm.C2DMessaging;
import com.rgbVcXxa.uRnKKzxG70431.Airpush;
import com.tapjoy.TapjoyConnect;
import com.calvolin.android_wiki2_library.activity.wiki_MainMenu;
import com.calvolin.android_wiki2_library.activity.wiki_Preferences;
import com.calvolin.android_wiki2_library.activity.wiki_SimpleTextEntry;
import com.calvolin.android_wiki2_library.adapter.ArticleMiniListAdapter;
import com.calvolin.android_wiki2_library.adapter.NewsListAdapter;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.billing.wiki_Billing;
import com.calvolin.android_wiki2_library.data.Wiki2AppTabs;
import com.calvolin.android_wiki2_library.db.History;
import com.calvolin.android_wiki2_library.facebook.FB_Main;
import com.calvolin.android_wiki2_library.util.NotificationTrayAlertBroadcastReceiver;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The application: the state every screen, receiver and service shares, read from the manifest's
 * meta-data, the user's settings, the app's own saved state and the server's startup settings.
 */
public class wikiApplication extends Application {

	// ---- Per-app settings (manifest meta-data) and the handset ----
	public static Context mContext;
	public static NotificationManager mNM;
	public static GoogleAnalyticsTracker mGoogleAnalyticsTracker;
	public static String mPackageName;
	/**
	 * Build.VERSION.SDK_INT, set by Initialize.
	 */
	public static int mSDKLevel;
	public static String mAppVersion;
	/**
	 * The package versionCode; AddParameters sends it with every Wiki2 call as the v parameter.
	 */
	public static int mMarketVersion;
	/**
	 * Carrier, site and sub id come from the manifest meta-data and are also sent by
	 * AddParameters; a missing key reads as 0.
	 */
	public static int mCarrier;
	public static int mSiteId;
	public static int mSubId;
	public static boolean mFanApp;
	public static boolean mProSKU;
	public static String mFlurryAppKey;
	/**
	 * Base of server URLs, from the url_prefix meta-data.
	 */
	public static String URL_PREFIX;
	public static BitmapFactory.Options mBFOptions;
	/**
	 * True when some activity resolves a market details link; IncrementNUA asks for a rating only
	 * then.
	 */
	public static boolean mCanHandleMarketIntent;
	/**
	 * Set from the FLAG_DEBUGGABLE bit of the application info.
	 */
	public static boolean mRunningUsingDebugKey;
	public static int mWidth, mHeight;

	// ---- The user's settings ----
	public static int mCurrentWikiLanguage;
	public static boolean mPushNotifications;
	public static boolean mArticleOfTheDay;
	public static String mChatUserId;
	public static String mChatProfileMsg;
	public static boolean mChatUseFacebookPersona;

	// ---- The app's own saved state ----
	public static boolean mUpgraded;
	public static boolean mUpgradedViaATT;
	public static long mLastTimeShowedPontiflex;
	public static int mNUA; // number of uses
	public static int mNAV; // number of article views
	public static String mMarketInstallReferrer;

	// ---- The current article ----
	public static String mQuery;
	public static boolean mArticleBodyNeedsToRefresh;
	public static String mTitle;
	public static byte mReal;
	public static boolean mIsSearchResults;
	public static int mSize;
	public static int mSource;
	public static String mLastRandomTitle;

	// ---- List caches ----
	public static ArticleMiniListAdapter mPopularListAdapter;
	/**
	 * Three slots; UserChangedSettings replaces the whole array with an empty one.
	 */
	public static ArticleMiniListAdapter[] mTrendingListAdapters = new ArticleMiniListAdapter[3];
	public static ArticleMiniListAdapter mLiveFeedListAdapter, mNearMeListAdapter;
	/**
	 * The news, image, video and tweet tables are emptied together by clearQueryBasedAdapters.
	 */
	public static Hashtable<String, NewsListAdapter> mNewsListAdapters = new Hashtable<String, NewsListAdapter>();
	public static Hashtable<String, NewsListAdapter> mImagesListAdapters = new Hashtable<String, NewsListAdapter>();
	public static Hashtable<String, NewsListAdapter> mVideosListAdapters = new Hashtable<String, NewsListAdapter>();
	public static Hashtable<String, NewsListAdapter> mTweetsListAdapters = new Hashtable<String, NewsListAdapter>();

	// ---- Location ----
	public static Location mLatLon;
	/**
	 * Written by WikiLocation's geocoder thread after a fix; it stays null until a lookup returns
	 * an address, and may be null even then.
	 */
	public static String mZipCode;

	// ---- Startup settings (wiki_MainMenu.onHTTPRequestDone) ----
	public static boolean mNeedToReadStartupSettings = true;
	public static boolean mAppStartingUp = true;
	public static boolean mReportedMainMenu = false;
	public static String mDialogTitle, mDialogMessage, mDialogIntentAction, mDialogIntentUri;
	public static Drawable mDialogIcon;
	/**
	 * When true, the startup dialog can't be dismissed, and its OK button finishes the activity
	 * after launching the intent.
	 */
	public static boolean mDialogForceIntent;
	public static boolean mServerEnabledInAppBilling;
	/**
	 * Used by IncrementNUA; a value of 0, the default, turns the matching prompt or Tapjoy
	 * connection off.
	 */
	public static int mFirstFeedBackPromptNUAThreshold, mSubsequentFeedBackPromptNUAThreshold, mTapJoyNUA;
	public static String mFanApp_TopicName;
	public static Wiki2AppTabs[] mFanAppTabs;
	public static int mFreeLimit, mFreeLimitATT, mFreeLimitToUse;
	public static int mMRC;
	public static String mMarketGoogleAccount, mMarketBillingPublicKey;
	public static String mFB_Permissions;
	public static long mServerTimeSyncOffset;
	public static String mAdWhirlKey, mMoPubKey_Banner, mMoPubKey_Interstitial, mMillennialKey, mInneractiveKey, mInMobiKey;
	public static boolean mShowPontiflex;
	public static String mFacebookAppId;
	public static String mChartBoostAppId, mChartBoostAppSignature;
	public static int mChartBoostShowAtStartupFreq, mChartBoostShowAtExitFreq, mChartBoostShowAtTabSwitchFreq;
	public static boolean mUseTrending;
	public static String mRevMobAppId, mRevMobBannerAppId;
	public static int mRevMobShowAtStartupFreq, mRevMobShowAtExitFreq, mRevMobShowAtTabSwitchFreq;
	public static String mAdmobMediationKey;
	public static int mAirpushSmartWallShowAtStartupFreq, mAirpushSmartWallShowAtExitFreq, mAirpushSmartWallShowAtTabSwitchFreq;

	// ---- Outside services ----
	public static ChartBoost mCB;
	public static Airpush mAirpush;
	public static TapjoyConnect mTJConnectInstance;
	public static FB_Main mFB_Main;
	public static wiki_Billing mWikiBilling;
	public static boolean mHitFacebookRateLimit;
	public static boolean mAlreadyCheckedChartBoostStartup, mJustShowedChartBoostBetweenTabs;
	public static boolean mAlreadyCheckedRevMobStartup;
	public static boolean mAlreadyCheckedAirpushSmartWallStartup, mJustShowedAirpushSmartWallBetweenTabs;

	// ---- Debug flags (the easter eggs in wiki_MainMenu) ----
	public static boolean mDebugMemory, mDebugTasks, mDebugNoImages, mDebugGPS, mDebugServerCache, mDebugUpgrade;
	/**
	 * Checked by HTTPRequestThread: one bypasses any proxy, the other stops requests before they
	 * connect.
	 */
	public static boolean disableProxy, disableConnections;

	/**
	 * Initialize goes first, with force true, so mContext and the meta-data are set before later
	 * code uses them; the two preference reads follow.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		Initialize(this, true);
		ReadManualPrefs(this);
		ReadAutomatedPrefs(this);

		// The sender id is the one C2DMReceiver passes to its super constructor.
		C2DMessaging.register(this, "push-sender@mail.example");
	}

	/**
	 * Reads the manifest and the handset. Receivers and services call it with force false, which
	 * does nothing once the application has been initialized.
	 */
	public static void Initialize(Context context, boolean force) {
		// mContext serves as the initialized flag, and it is the first field assigned below.
		if (!force && mContext != null)
			return;

		mContext = context;
		mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mPackageName = context.getPackageName();
		mSDKLevel = Build.VERSION.SDK_INT;
		mBFOptions = new BitmapFactory.Options();

		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(mPackageName, 0);
			mMarketVersion = pi.versionCode;
			mAppVersion = pi.versionName;

			ApplicationInfo ai = pm.getApplicationInfo(mPackageName, PackageManager.GET_META_DATA);
			mRunningUsingDebugKey = (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			Bundle metaData = ai.metaData;
			URL_PREFIX = metaData.getString("url_prefix");
			mSiteId = metaData.getInt("site_id");
			mSubId = metaData.getInt("sub_id");
			mFanApp = metaData.getBoolean("fan_app");
			mProSKU = metaData.getBoolean("pro_sku");
			mCarrier = metaData.getInt("carrier");
			mFlurryAppKey = metaData.getString("flurry_app_key");
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("android_wiki2_library", "wikiApplication.Initialize(): " + e);
		}

		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPackageName));
		// queryIntentActivities returns an empty list when no installed app handles market links.
		mCanHandleMarketIntent = pm.queryIntentActivities(marketIntent, 0).size() > 0;

		mGoogleAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
		// The site id, as a string, is the tracker's account argument.
		mGoogleAnalyticsTracker.start(Integer.toString(mSiteId), context);

		Ads.setInitialAdWhirlProperties();
	}

	/** The user's settings (wiki_Preferences, wiki_Chat_Preferences). */
	public static void ReadManualPrefs(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The setting is stored as a string, so it is parsed; the default "0" is English.
		mCurrentWikiLanguage = Integer.parseInt(settings.getString("wiki_language", "0"));
		mPushNotifications = settings.getBoolean("push_notifications", true);
		mArticleOfTheDay = settings.getBoolean("article_of_the_day", true);
		mChatUseFacebookPersona = settings.getBoolean("use_facebook_persona", true);
		mChatUserId = settings.getString("chat_user_id", null);
		mChatProfileMsg = settings.getString("chat_prof_msg", null);
	}

	/** What the app saves itself, in the "Prefs" file. */
	public static void ReadAutomatedPrefs(Context context) {
		// The same file also holds EULA_Agreed, which UserAcceptedEULA writes but this file never
		// reads.
		SharedPreferences prefs = context.getSharedPreferences("Prefs", MODE_PRIVATE);
		mUpgraded = prefs.getBoolean("Upgraded", false);
		mUpgradedViaATT = prefs.getBoolean("UpgradedViaATT", false);
		mLastTimeShowedPontiflex = prefs.getLong("LastTimeShowedPontiflex", 0);
		mNUA = prefs.getInt("NUA", 0);
		mNAV = prefs.getInt("NAV", 0);
	}

	public void SaveUserUpgrade(boolean viaATT) {
		SaveUpgradeState(viaATT, true);
	}

	public void SaveUserDowngrade(boolean viaATT) {
		SaveUpgradeState(viaATT, false);
	}

	/**
	 * Updates only the flag for the chosen path, in memory and in Prefs. For example,
	 * SaveUserDowngrade(true) clears mUpgradedViaATT but leaves mUpgraded, so getsAllFeatures can
	 * stay true.
	 */
	private void SaveUpgradeState(boolean viaATT, boolean upgraded) {
		if (viaATT)
			mUpgradedViaATT = upgraded;
		else
			mUpgraded = upgraded;
		getSharedPreferences("Prefs", MODE_PRIVATE).edit().putBoolean(viaATT ? "UpgradedViaATT" : "Upgraded", upgraded).commit();
		// Each upgrade change is also reported as an analytics event, with the site id as its
		// value.
		mGoogleAnalyticsTracker.trackEvent("Billing", "wikiApplication.SaveUpgradeState - upgraded=" + upgraded + " viaATT=" + viaATT, mPackageName, mSiteId);
	}

	public void MarkShowedPontiflex() {
		// Stored as wall-clock milliseconds; 0, the default on read, means it was never shown.
		mLastTimeShowedPontiflex = System.currentTimeMillis();
		getSharedPreferences("Prefs", MODE_PRIVATE).edit().putLong("LastTimeShowedPontiflex", mLastTimeShowedPontiflex).commit();
	}

	public void UserAcceptedEULA() {
		getSharedPreferences("Prefs", MODE_PRIVATE).edit().putBoolean("EULA_Agreed", true).commit();
	}

	public static String getGlobalQuery() {
		return mQuery;
	}

	/** Sets the article to load next; a real title (not the random-page label) is marked viewed. */
	public static void setGlobalQueryInPrepartionForLoading(Context context, String query) {
		mQuery = query;
		mArticleBodyNeedsToRefresh = true;
		// The random-page label is not a title, so it is left out of History; any other title
		// moves to the newest place there.
		if (query != null && !query.equals(context.getString(R.string.wikipedia_random_page)))
			History.MarkViewed(query);
	}

	public static void clearArticleGlobals() {
		mQuery = null;
		mTitle = null;
		mReal = 0;
		mIsSearchResults = false;
		mSize = 0;
		mSource = 0;
		mLastRandomTitle = null;
	}

	/**
	 * Only the query-keyed tables are emptied; the popular, trending, live-feed and near-me lists
	 * are kept.
	 */
	public static void clearQueryBasedAdapters() {
		mNewsListAdapters.clear();
		mImagesListAdapters.clear();
		mVideosListAdapters.clear();
		mTweetsListAdapters.clear();
	}

	/** The dialog the startup settings may carry. */
	public static Dialog CreateDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Back can cancel the dialog only when the intent is not forced.
		builder.setTitle(mDialogTitle).setMessage(mDialogMessage).setCancelable(!mDialogForceIntent);
		if (mDialogIcon != null)
			builder.setIcon(mDialogIcon);

		// With no action, the dialog is just a message with an OK button.
		if (mDialogIntentAction != null && mDialogIntentAction.length() > 0) {
			builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					activity.startActivity(new Intent(mDialogIntentAction, Uri.parse(mDialogIntentUri)));
					// A forced intent leaves no other way out.
					if (mDialogForceIntent)
						activity.finish();
				}
			});
			// A forced intent gets no Cancel button, leaving OK as the only exit.
			if (!mDialogForceIntent)
				builder.setNegativeButton(R.string.btn_cancel, null);
		} else {
			builder.setPositiveButton(R.string.btn_ok, null);
		}
		return builder.create();
	}

	/** Reads a status-9 reply's message and title and toasts them. */
	public void ReadAndToastGenericErrorStatus(Activity activity, DataInputStream dis) throws IOException {
		// In the reply the message comes before the title; reading them the other way round would
		// swap them.
		String errorMsg = dis.readUTF();
		String errorTitle = dis.readUTF();
		Log.e("android_wiki2_library", activity.getLocalClassName() + ": got GENERIC_CUSTOM_ERROR " + errorTitle + ": " + errorMsg);
		Toast.makeText(activity, errorTitle + ": " + errorMsg, Toast.LENGTH_LONG).show();
	}

	/** Counts uses: asks for a rating at the feedback thresholds, and connects Tapjoy from mTapJoyNUA on. */
	public void IncrementNUA(final Activity activity) {
		// The count is saved at once, so it survives if the process is killed.
		mNUA++;
		getSharedPreferences("Prefs", MODE_PRIVATE).edit().putInt("NUA", mNUA).commit();

		int first = mFirstFeedBackPromptNUAThreshold, next = mSubsequentFeedBackPromptNUAThreshold;
		// The first prompt comes at exactly first uses, and later ones every next uses after it.
		// With first 10 and next 20, prompts show at 10, 30 and 50; next 0 gives only the one at
		// 10, and first 0 gives none.
		if (mCanHandleMarketIntent && first > 0 && (mNUA == first || (next > 0 && mNUA > first && (mNUA - first) % next == 0))) {
			mGoogleAnalyticsTracker.trackEvent("App", "wikiApplication.IncrementNUA - rate prompt", mPackageName, mNUA);
			// XX in the message is replaced by the app name.
			new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.enjoying_XX_please_rate).replace("XX", activity.getString(R.string.app_name)))
					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPackageName)));
						}
					}).setNegativeButton(R.string.btn_no, null).show();
		}

		// Fetched once, on the first use at or past the threshold; later calls see it set and
		// skip.
		if (mTapJoyNUA > 0 && mNUA >= mTapJoyNUA && mTJConnectInstance == null)
			mTJConnectInstance = TapjoyConnect.getTapjoyConnectInstance();
	}

	/** Counts article views. */
	public void IncrementNAV(Activity activity) {
		mNAV++;
		getSharedPreferences("Prefs", MODE_PRIVATE).edit().putInt("NAV", mNAV).commit();
	}

	public static boolean ShouldShowUpgradePath() {
		return wiki_Billing.CanUpgradeViaMarket() || wiki_Billing.CanUpgradeViaATT() || mDebugUpgrade;
	}

	public static boolean getsAllFeatures() {
		// Either upgrade flag, or the pro_sku meta-data, unlocks all features.
		return mUpgraded || mUpgradedViaATT || mProSKU;
	}

	/** Re-reads the user's settings and drops what they may have changed (the language). */
	public static void UserChangedSettings(Activity activity) {
		// The language may have changed, so every cached list is dropped and the startup settings
		// are marked for re-reading; the recurring notification alarm is then set again.
		ReadManualPrefs(activity);
		mPopularListAdapter = null;
		mTrendingListAdapters = new ArticleMiniListAdapter[3];
		mLiveFeedListAdapter = null;
		mNearMeListAdapter = null;
		clearQueryBasedAdapters();
		mNeedToReadStartupSettings = true;
		NotificationTrayAlertBroadcastReceiver.SetRecurringNotificationCheckAlarm(activity.getApplicationContext());
	}

	public static void JumpToMainMenu(Activity activity) {
		Intent intent = new Intent(activity, wiki_MainMenu.class);
		// CLEAR_TOP brings back an existing main menu by closing the activities above it instead
		// of stacking a new one; the caller then finishes itself.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Items other than the four handled here are ignored.
	 */
	public static void HandleGlobalMenuOptions(Activity activity, MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_settings) {
			// The result comes back to the calling activity's onActivityResult with request code
			// 2.
			activity.startActivityForResult(new Intent(activity, wiki_Preferences.class), 2);
		} else if (id == R.id.menu_downgrade) {
			// mWikiBilling and mFB_Main are not set in this class; while either is null, its menu
			// item does nothing.
			if (mWikiBilling != null)
				mWikiBilling.BeginDowngradeFlow(activity);
		} else if (id == R.id.menu_fb_logout) {
			if (mFB_Main != null)
				mFB_Main.Logout(activity);
		} else if (id == R.id.menu_search) {
			Intent intent = new Intent(activity, wiki_SimpleTextEntry.class);
			intent.putExtra("Instructions", activity.getString(R.string.menu_search));
			intent.putExtra("InputType", InputType.TYPE_CLASS_TEXT);
			intent.putExtra("Special", wiki_SimpleTextEntry.SPECIAL_WIKI_AUTOCOMPLETE);
			// Opens the text entry screen set up for wiki autocomplete; its result returns with
			// request code 0.
			activity.startActivityForResult(intent, 0);
		}
	}
}
