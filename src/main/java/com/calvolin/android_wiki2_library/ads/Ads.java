/*
 * Decides, on each screen refresh, whether a banner ad sits at the end of an activity's top-level
 * LinearLayout and which one, and picks which full-screen interstitial to show. An Ads object
 * holds a weak reference to its activity. refreshAd finds the layout and rolls the screen's
 * percent chance. It then tries, in order, a Tapjoy view, a Flurry AppCircle hook, a
 * server-fetched house banner, a RevMob banner, or the network named by mRegularAdMode. The banner
 * on screen is recognised as the layout's last child with a String tag containing "Banner", and
 * the other words in that tag decide whether it is reused or removed. Tapjoy, InMobi and HTTP
 * callbacks fill static fields that every instance shares, and static helpers build keywords from
 * search history, draw random demographics and roll startup or tab-switch popups.
 */
package com.calvolin.android_wiki2_library.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.adwhirl.adapters.AdWhirlAdapter;
import com.chartboost.sdk.ChartBoost;
import com.flurry.android.AppCircle;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.inmobi.androidsdk.IMAdInterstitial;
import com.inmobi.androidsdk.IMAdInterstitialListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inneractive.api.ads.InneractiveAdComponent;
import com.inneractive.api.ads.InneractiveAdView;
import com.millennialmedia.android.MMAdView;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.revmob.RevMobAds;
import com.revmob.ads.banner.Banner;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;
import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.activity._wiki_BonfireActivity;
import com.calvolin.android_wiki2_library.activity._wiki_BonfireListActivity;
import com.calvolin.android_wiki2_library.db.History;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements the SDK listener interfaces plus HTTPResultListener and View.OnClickListener, so one
 * object receives the Tapjoy, InMobi, house-banner HTTP and click callbacks; every callback that
 * reaches the UI first reads the weak activity reference and stops if the activity is gone.
 */
public class Ads implements TapjoyDisplayAdNotifier, TapjoyFeaturedAppNotifier,
		HTTPResultListener, View.OnClickListener, IMAdInterstitialListener {

	private static final String LOGTAG = "android_wiki2_library";

	private static final int AD_STARTING_FREQUENCY = 0;
	/**
	 * Converted by the constructor into mAdHeight; at density 1.5 the 50 dp become 75 px.
	 */
	private static final int AD_HEIGHT_BANNER = 50; // dp

	// Mode options
	public static final int MODE_ADWHIRL = 0;
	public static final int MODE_MOPUB = 1;
	public static final int MODE_MILLENNIAL = 2;
	public static final int MODE_INNERACTIVE = 3;
	public static final int MODE_ADMOB_MEDIATION = 4;

	// Chance of Showing: Banner Ads
	public static int mChanceOfShowingAd_MainMenu;
	public static int mChanceOfShowingAd_ArticleBody;
	public static int mChanceOfShowingAd_GoogleImages;
	public static int mChanceOfShowingAd_YouTubeVideos;
	public static int mChanceOfShowingAd_News;
	public static int mChanceOfShowingAd_TwitterTweets;
	public static int mChanceOfShowingAd_Popular;
	public static int mChanceOfShowingAd_Trending;
	public static int mChanceOfShowingAd_LiveFeed;
	public static int mChanceOfShowingAd_NearMe;
	public static int mChanceOfShowingAd_History;
	public static int mChanceOfShowingAd_About;
	public static int mChanceOfShowingAd_WebPage;
	public static int mChanceOfShowingAd_Chat;

	// Percentage: Other Ad Services
	public static int mPercentageForTapjoyAds;
	/**
	 * Like mPercentageForTapjoyAds, compared in refreshAd with currentTimeMillis() % 100, so 0
	 * never picks the network and 100 always does while the device stays eligible; a positive
	 * value also makes refreshAd fetch the AppCircle object that showFlurryAppCircleAd needs.
	 */
	public static int mPercentageForFlurryAds;

        // Interstitial Ad Frequencies
        public static int mChanceOfShowingInterstitial_Startup;
        public static int mChanceOfShowingInterstitial_PlayVideo;
        public static int mChanceOfShowingInterstitial_ClickNews;
        public static int mChanceOfShowingInterstitial_ClickTweet;

	// Interstitial Supply Share
	public static int mInterstitialShareForMoPub = 15;
	/**
	 * Relative weights used by showInterstitial; the defaults add to 15 + 70 + 0 + 15 = 100, so no
	 * rescaling happens while every network is eligible, and a network whose interstitial object
	 * is null, or Millennial when video is not allowed, counts as 0.
	 */
	public static int mInterstitialShareForMillennial = 70;
	public static int mInterstitialShareForTJFeaturedApp = 0;
	public static int mInterstitialShareForInMobi = 15;

	/**
	 * Compared with Math.random() * 100 in refreshAd, and overwritten by the int that ends each
	 * successful house-banner reply in onHTTPRequestDone.
	 */
	public static int mChanceOfShowingBonfireGeneratedAd; // Percent chance
															// we'll show a
															// Bonfire
															// generated ad
	public static int mPercentageForRevMobBannerAds;

	/**
	 * Holds one of the MODE_ constants; refreshAd tests it with separate if statements, and since
	 * it holds a single value only the matching block builds a banner.
	 */
	public static int mRegularAdMode = MODE_MOPUB;
	/**
	 * Each flag is set when a Tapjoy display-ad or featured-app request goes out and cleared by
	 * the matching response or failure callback, which keeps refreshAd and showTJFeaturedApp from
	 * sending a second request while one is pending.
	 */
	private boolean mTapjoyConnectionInProgress;
	private boolean mTapjoyConnectionForFeaturedInProgress;
	/**
	 * Static, so a Tapjoy view fetched through one Ads instance can be shown by another;
	 * showTapjoyAd detaches it from its previous parent before adding it.
	 */
	private static View mTapjoyView;
	private static TapjoyFeaturedAppObject mTapjoyFeaturedAppObject;
	public boolean mShowAd;
	/**
	 * Weak, so this object does not keep the activity alive; each method reads it and returns
	 * early once it has been cleared.
	 */
	private WeakReference<Activity> mActivity;
	private AdWhirlLayout mAdWhirlLayout;
	private MoPubView mMoPubView;
	private MoPubInterstitial mMoPubInterstitial;
	private MMAdView mMillennialBanner;
	private MMAdView mMillennialInterstitial = null;
	private InneractiveAdView mInneractiveBanner;
	private AdView mAdmobMediationBanner;
	private IMAdInterstitial mInMobiInterstitial = null;
	/**
	 * Set only by refreshAd; all banners are appended to it as its last child, which is the only
	 * position currentAdShowingInLayout inspects.
	 */
	private LinearLayout mCurrentLayoutForAdsToAddTo;
	private View mFlurryAppCircleView;
	private AppCircle mAppCircle;
	private View mBonfireAdView;
	/**
	 * House-banner content is static, so the last good server reply and its icon are shared by all
	 * instances and shown again when a later request fails.
	 */
	private static Bitmap mBonfireAd_Icon;
	private static String mBonfireAd_IconURL, mBonfireAd_TitleText,
			mBonfireAd_CallToActionText, mBonfireAd_ActionURL;
	private int mAdHeight; // banner height in pixels
	HTTPRequestThread mHTTPRequestThread;
	/**
	 * Request ids passed to HTTPRequestThread.MakeHTTPCall; onHTTPRequestDone compares
	 * getRequestId() with them to tell the banner-text reply from the icon download.
	 */
	static final private long HTTP_RESPONSE_BONFIRE_BANNER = 1;
	static final private long HTTP_RESPONSE_BONFIRE_ICON_IMAGE = 2;
	private Banner mRevMobBanner;

	/**
	 * Age range and male percentage read from the application's manifest meta-data, with fixed
	 * fallbacks if the package lookup fails; the constructor draws mAge and mGenderMale from them.
	 */
	private int mDemographicsMaxAge;
	private int mDemographicsMinAge;
	private int mDemographicsPercentMale;
	/**
	 * Static targeting values shared with the static helpers; they keep these defaults until an
	 * Ads constructor runs.
	 */
	private static int mAge = 33; // default
	private static int mIncome = 0; // default
	private static boolean mGenderMale = false; // default

	/**
	 * Interstitial objects are built only after startup settings have been read, the same
	 * condition shouldSeeAds tests first; otherwise they stay null and showInterstitial gives
	 * those networks a share of 0.
	 */
	public Ads(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
		float scale = activity.getResources().getDisplayMetrics().density;
		// The cast truncates: 50 dp at density 1.33 is 66.5 and is stored as 66.
		mAdHeight = (int) (AD_HEIGHT_BANNER * scale); // dp -> int
		if (!wikiApplication.mNeedToReadStartupSettings) {
			if (mMoPubInterstitial == null) {
				mMoPubInterstitial = new MoPubInterstitial(activity,
						wikiApplication.mMoPubKey_Interstitial);
			}

			if (mMillennialInterstitial == null) {
				final Hashtable<String, String> metaValues = new Hashtable<String, String>();
				mMillennialInterstitial = new MMAdView(activity, wikiApplication.mMillennialKey,
						"MMFullScreenAdTransition", true, metaValues);
				mMillennialInterstitial.setId(0);
			}

			// InMobi also needs a key; without one its object stays null and it never gets an
			// interstitial share.
			if (mInMobiInterstitial == null && wikiApplication.mInMobiKey != null) {
				mInMobiInterstitial = new IMAdInterstitial(activity, wikiApplication.mInMobiKey);
				mInMobiInterstitial.setImAdInterstitialListener(this);
			}
		}

		try {
			ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(
					activity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			// Bundle.getInt returns 0 for a missing key, so an absent entry reads as 0 rather than
			// taking the catch-block value.
			mDemographicsMaxAge = aBundle.getInt("demographics_max_age");
			mDemographicsMinAge = aBundle.getInt("demographics_min_age");
			mDemographicsPercentMale = aBundle.getInt("demographics_percent_male");
		} catch (PackageManager.NameNotFoundException e) {
			mDemographicsMaxAge = 55;
			mDemographicsMinAge = 21;
			mDemographicsPercentMale = 50;
		}
		
		// Picks an age in [min, max] from the clock: with 21 and 55 the modulus is 35, so a
		// millisecond count with remainder 12 gives 33.
		mAge = mDemographicsMinAge + (int)(System.currentTimeMillis() % (mDemographicsMaxAge - mDemographicsMinAge + 1));
		// Male when the clock's last two decimal digits are below the percentage; with 50,
		// remainders 0 to 49 give male, about half the time.
		mGenderMale = (int)(System.currentTimeMillis() % 100) < mDemographicsPercentMale ? true : false; // male or female

        Log.v(LOGTAG, "Ads() - " + activity.getLocalClassName());
	}

        /**
         * Both showInterstitial and refreshAd gate on this; it is true only when settings are read
         * and none of the debug-key, pro or upgrade flags is set.
         */
        public static boolean shouldSeeAds() {
		// Don't show ads if we have not yet read our settings
		// (Check this first b/c none of the other booleans
		// will be set right if we haven't yet read the
		// settings from disk.)
		return ((wikiApplication.mNeedToReadStartupSettings
                     || wikiApplication.mRunningUsingDebugKey
                     || wikiApplication.mProSKU
                     || wikiApplication.mUpgraded
                     || wikiApplication.mUpgradedViaATT)
                ? false : true);
        }

	/**
	 * Clears the pending flag even if the activity is gone, so a later call can request again, but
	 * keeps the featured-app object only while the activity is alive.
	 */
	public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject) {
		mTapjoyConnectionForFeaturedInProgress = false;

		Activity activity = mActivity.get();
		if (activity != null){
	        Log.v(LOGTAG, "TapjoyDisplayAdNotifier.getFeaturedAppResponse() - " + activity.getLocalClassName());
			mTapjoyFeaturedAppObject = featuredAppObject;
		}
	}

	/**
	 * Only clears the pending flag and logs; an earlier featured-app object stays usable.
	 */
	public void getFeaturedAppResponseFailed(String error) {
		mTapjoyConnectionForFeaturedInProgress = false;

		Activity activity = mActivity.get();
		if (activity != null)
	        Log.w(LOGTAG, "TapjoyDisplayAdNotifier().getFeaturedAppResponseFailed: " + error + " - " + activity.getLocalClassName());
	}

	/**
	 * Caches the fetched banner in the static mTapjoyView and tags it so currentAdShowingInLayout
	 * and refreshAd recognise it; it appears only on a later refreshAd that picks Tapjoy.
	 */
	public void getDisplayAdResponse(View adView) {
		mTapjoyConnectionInProgress = false;

		Activity activity = mActivity.get();
		if (activity != null){
	        Log.v(LOGTAG, "TapjoyDisplayAdNotifier.getDisplayAdResponse() - " + activity.getLocalClassName());
			mTapjoyView = adView;
			mTapjoyView.setTag("BannerTapjoy");
		}
	}

	/**
	 * Clears the pending flag so the next refreshAd may request again; any previously cached view
	 * remains.
	 */
	public void getDisplayAdResponseFailed(String error) {
		mTapjoyConnectionInProgress = false;

		Activity activity = mActivity.get();
		if (activity != null)
	        Log.w(LOGTAG, "TapjoyDisplayAdNotifier().getDisplayAdResponseFailed: " + error + " - " + activity.getLocalClassName());
	}

	/**
	 * Needs mCurrentLayoutForAdsToAddTo from refreshAd; swaps whatever banner is last in that
	 * layout for the cached Tapjoy view.
	 */
	public void showTapjoyAd() {
		Activity activity = mActivity.get();
		if (activity == null)
			return;

		if (mTapjoyView == null){
	        Log.e(LOGTAG, "showTapjoyAd() -- mTapjoyView was null - " + activity.getLocalClassName());
		}
		else {
			// Removing the current banner first keeps a single ad in the slot.
			View oldView = currentAdShowingInLayout();
			if (oldView != null)
				mCurrentLayoutForAdsToAddTo.removeView(oldView);

			/* Remove the view from its old parent */
			final LinearLayout oldParent = (LinearLayout) mTapjoyView.getParent();
			// A View can have only one parent, so the shared view is taken out of the layout it
			// was last shown in; the cast expects that parent to be a LinearLayout.
			if (oldParent != null)
				oldParent.removeView(mTapjoyView);

			mTapjoyView.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, mAdHeight));
			mCurrentLayoutForAdsToAddTo.addView(mTapjoyView);
			mCurrentLayoutForAdsToAddTo.requestLayout();
		}
	}
	
	/**
	 * refreshAd calls this only when mPercentageForFlurryAds is positive, the same condition under
	 * which it fetched mAppCircle; each call asks for a new hook view and puts it in place of the
	 * current banner.
	 */
	public void showFlurryAppCircleAd() {
		Activity activity = mActivity.get();
		if (activity == null)
			return;

		View oldView = currentAdShowingInLayout();
		if (oldView != null)
			mCurrentLayoutForAdsToAddTo.removeView(oldView);
		
		mFlurryAppCircleView = mAppCircle.getHook(activity, "genericWiki2Banner", 1);
		mFlurryAppCircleView.setTag("BannerFlurryAppCircle");
		mFlurryAppCircleView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, mAdHeight));
		mCurrentLayoutForAdsToAddTo.addView(mFlurryAppCircleView);
		mCurrentLayoutForAdsToAddTo.requestLayout();
	}

	/**
	 * Sets the AdWhirl config lifetime to 300000 ms and the targeting age and gender from the
	 * static demographics, which still hold 33 and female unless an Ads constructor has run first.
	 */
	public static void setInitialAdWhirlProperties() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5); // 5 minutes
		AdWhirlTargeting.setAge(mAge);
		AdWhirlTargeting.setGender(mGenderMale ? AdWhirlTargeting.Gender.MALE : AdWhirlTargeting.Gender.FEMALE);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlAdapter.setGoogleAdSenseCompanyName("Example Studio");
		AdWhirlAdapter.setGoogleAdSenseAppName("WikiMobile");
		AdWhirlAdapter.setGoogleAdSenseChannel("ADSENSE_CHANNEL_ID");
	}
	
	/**
	 * Picks one history entry by currentTimeMillis() % size (with 7 entries, remainder 3 gives the
	 * fourth), or returns the fixed default when history is null or empty.
	 */
	public static String generateQueryFromHistory(){
		String generatedQuery = "internet, wikipedia";
		Vector<String> history = History.GetAllHistory();
		if (history != null && history.size() > 0){
			int x = (int)(System.currentTimeMillis() % history.size());
			generatedQuery =  history.get(x);
		}
		
                Log.d(LOGTAG, "Ads.generateQueryFromHistory() returned: " + generatedQuery);
		return generatedQuery;
	}

	/** Generate the keywords (e.g., History) */
	public static String generateKeywords() {
		String generatedKeywords = "";
		Vector<String> history = History.GetAllHistory();
		if (history != null) {
			boolean first = true;
			for (String keyword : history) {
				if (!first)
					generatedKeywords += ",";
				generatedKeywords += keyword;
				first = false;
			}
		}
		if (generatedKeywords.length() == 0
				&& wikiApplication.mFanApp_TopicName != null
				&& wikiApplication.mFanApp_TopicName.length() > 0) {
			generatedKeywords = wikiApplication.mFanApp_TopicName;
		}
		Log.d(LOGTAG, "Ads.generateKeywords() returned: "
				+ generatedKeywords);
		return generatedKeywords;
	}

	/**
	 * Chooses one network by a weighted draw in the order MoPub, Millennial, Tapjoy featured app,
	 * InMobi; a network gets share 0 when its object is null, and Millennial also when allowVideo
	 * is false.
	 */
	public void showInterstitial(final boolean allowVideo) {
		Activity activity = mActivity.get();
		if (activity == null || !shouldSeeAds())
			return;

		int moPubShare = (this.mMoPubInterstitial != null) ? Ads.mInterstitialShareForMoPub : 0;
		
		int mmShare = 0;
		if (allowVideo && this.mMillennialInterstitial  != null)
			mmShare = Ads.mInterstitialShareForMillennial;
		
		int tjShare = Ads.mInterstitialShareForTJFeaturedApp;
		
		int inmobiShare = (this.mInMobiInterstitial != null) ? Ads.mInterstitialShareForInMobi : 0;
		
		int totalShares = moPubShare + mmShare + tjShare + inmobiShare;
		// No eligible network, so nothing is shown.
		if (totalShares == 0)
			return;
		else if (totalShares != 100) {
			// Scale the shares so they add up to (about) 100
			moPubShare = (moPubShare * 100) / (totalShares);
			mmShare = (mmShare * 100) / (totalShares);
			tjShare = (tjShare * 100) / totalShares;
			inmobiShare = (inmobiShare * 100) / totalShares;
		}
		// Example after rescaling: MoPub 15, Millennial 0, Tapjoy 0 and InMobi 15 total 30 and
		// become 50 and 50, so draws 0 to 49 show MoPub and 50 to 99 reach the InMobi branch.
		long random = (long) (Math.random() * 100);
		if (random < moPubShare) {
			Log.d(LOGTAG,"Showing Mopub Interstitial");
			mMoPubInterstitial.showAd();
		}  else if (random < (moPubShare + mmShare)) {
			Log.d(LOGTAG,"Showing Millennial Interstitial");
			mMillennialInterstitial.callForAd(); /* Ask Millennial for a video ad */
		} else if (random < (moPubShare + mmShare + tjShare)) {
			Log.d(LOGTAG,"Showing TJ Featured App Interstitial");
			showTJFeaturedApp();
		} else if (mInMobiInterstitial != null) {
			Log.d(LOGTAG,"Showing InMobi Interstitial");
			final IMAdRequest adRequest = new IMAdRequest();
			adRequest.setTestMode(false);
			adRequest.setAge(mAge);
			adRequest.setGender(mGenderMale ? IMAdRequest.GenderType.MALE
							: IMAdRequest.GenderType.FEMALE);
			mInMobiInterstitial.loadNewAd(adRequest);
		}
	}

	/** Notification that an ad request failed. */
	public void onAdRequestFailed(IMAdInterstitial ad,
			IMAdRequest.ErrorCode errorCode) {
		Activity activity = mActivity.get();
		if (activity == null)
			return;
	}

	/** Notification that the ad screen was dismissed. */
	public void onDismissAdScreen(IMAdInterstitial arg0) {
		Activity activity = mActivity.get();
		if (activity == null)
			return;
	}

	/** Notification that the ad has been loaded and is ready to be displayed. */
	public void onAdRequestLoaded(IMAdInterstitial ad) {
		Activity activity = mActivity.get();
		if (activity == null)
			return;

		// Completes the request made in showInterstitial by showing the ad as soon as it is ready.
		if (IMAdInterstitial.State.READY.equals(mInMobiInterstitial.getState()))
			mInMobiInterstitial.show();

	}

	/** Notification that the ad screen is being shown. */
	public void onShowAdScreen(IMAdInterstitial arg0) {
		Activity activity = mActivity.get();
		if (activity == null)
			return;
	}

        /**
         * Shows a Tapjoy featured app full-screen ad, if one is ready,
         * and requests the next one.
         */
	public void showTJFeaturedApp() {
		Activity activity = mActivity.get();
		if (activity == null)
			return;

		if (wikiApplication.mTJConnectInstance == null)
			return;

		/* See if we should show a Tapjoy featured app */
		if (mTapjoyFeaturedAppObject != null
				&& mTapjoyFeaturedAppObject.fullScreenAdURL != null)
			wikiApplication.mTJConnectInstance.showFeaturedAppFullScreenAd();

		/*
		 * Get another featured app ad for next time
		 */
		if (!mTapjoyConnectionForFeaturedInProgress) {
			// The prefetched object arrives in getFeaturedAppResponse; the flag blocks another
			// request until a response or failure clears it.
			TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(this);
			mTapjoyConnectionForFeaturedInProgress = true;
                        Log.d(LOGTAG, activity.getLocalClassName() + ".showTJFeaturedApp(): calling TJ's getFeaturedApp");
		}
	}

	/**
	 * Rebuilds or replaces the banner at the end of the activity's top-level layout. The screen's
	 * percent chance comes from bonfireListActivity when bonfireActivity is null, else from
	 * bonfireActivity. The possible outcomes, in priority order, are no banner, a cached Tapjoy
	 * view, a Flurry AppCircle hook, the house banner, a RevMob banner, or the mRegularAdMode
	 * network.
	 */
	public void refreshAd(_wiki_BonfireActivity bonfireActivity,
			_wiki_BonfireListActivity bonfireListActivity) {
		Activity activity = mActivity.get();
		if (activity == null)
			return;

        Log.v(LOGTAG, "Ads.refreshAd() - " + activity.getLocalClassName());
		
		// Cleared first so every early return leaves mShowAd false.
		mShowAd = false;

		mCurrentLayoutForAdsToAddTo = (LinearLayout) activity
				.findViewById(R.id.top_level_linear_layout);
		if (mCurrentLayoutForAdsToAddTo == null) {
                        Log.w(LOGTAG, activity.getLocalClassName() + ": mCurrentLayoutForAdsToAddTo==null");
			return;
		}

		int chanceOfShowing;
		if (bonfireActivity == null) {
			chanceOfShowing = bonfireListActivity.getChanceOfShowingAd();
		} else {
			chanceOfShowing = bonfireActivity.getChanceOfShowingAd();
		}

		int screenOrientation = activity.getResources().getConfiguration().orientation;
		// An ad needs SDK level 3 or higher, portrait orientation and a 0 to 99.99 draw below the
		// chance; with chance 30 about three refreshes in ten qualify.
		mShowAd = (wikiApplication.mSDKLevel >= 3
                           && screenOrientation == Configuration.ORIENTATION_PORTRAIT
                           && ((Math.random() * 100) < chanceOfShowing))
			? true : false;

		// Captured before anything changes; the branches below remove or refill this view.
		View oldView = currentAdShowingInLayout();
		// Each flag checks the current banner's tag for one network word; every tag set in this
		// class begins with "Banner", which is how currentAdShowingInLayout found oldView.
		final boolean mopub_already_showing = (oldView != null
                                                       && oldView.getTag() != null
                                                       && ((String) oldView.getTag())
                                                               .contains("MoPub")) ? true : false;
		final boolean adwhirl_already_showing = (oldView != null
			&& oldView.getTag() != null && ((String) oldView.getTag())
			.contains("AdWhirl"));
		final boolean millennial_already_showing = (oldView != null
			&& oldView.getTag() != null && ((String) oldView.getTag())
			.contains("Millennial"));
		final boolean inneractive_already_showing = (oldView != null
			&& oldView.getTag() != null && ((String) oldView.getTag())
			.contains("Inneractive"));
		final boolean admob_mediation_already_showing = (oldView != null
			&& oldView.getTag() != null && ((String) oldView.getTag())
			.contains("AdmobMediation"));
		final boolean tapjoy_already_showing = (oldView != null
			&& oldView.getTag() != null && ((String) oldView.getTag())
			.contains("Tapjoy"));
		final boolean flurry_already_showing = (oldView != null
			&& oldView.getTag() != null && ((String) oldView.getTag())
			.contains("Flurry"));
		final boolean bonfire_ad_already_showing = (oldView != null
			&& oldView.getTag() != null && ((String) oldView.getTag())
			.contains("Bonfire"));
		final boolean revmob_banner_ad_already_showing = (oldView != null
                                                                  && oldView.getTag() != null
                                                                  && ((String) oldView.getTag())
                                                                  .contains("RevMob")) ? true : false;
		
		// Checked after the draw, so a paying or upgraded user also has any existing banner
		// removed in the branch below.
		if (!shouldSeeAds())
			mShowAd = false;

		if (!mShowAd) {
			if (oldView != null) {
				mCurrentLayoutForAdsToAddTo.removeView(oldView);
			}
		} else {
			Log.d(LOGTAG, activity.getLocalClassName() + ".refreshAd(): query="
                              + wikiApplication.getGlobalQuery());
                        
                        // AppCircle needs some setup
                        if (Ads.mPercentageForFlurryAds > 0)
                		mAppCircle = FlurryAgent.getAppCircle();

                        // Choose our ad vendor
			boolean luckyTapjoy = ((System.currentTimeMillis() % 100) < Ads.mPercentageForTapjoyAds);
			boolean luckyFlurry_AppCircle = (System.currentTimeMillis() % 100) < Ads.mPercentageForFlurryAds;
			// At SDK level 3 an ad can still appear, but only from the house, RevMob or
			// regular-mode choices, since this clears both flags.
			if (wikiApplication.mSDKLevel <= 3) {
				luckyTapjoy = luckyFlurry_AppCircle = false;
			}
			if (!wikiApplication.mCanHandleMarketIntent) {
                            // Tapjoy and Flurry need
                            // the Market app to work.
                           luckyTapjoy = luckyFlurry_AppCircle = false;
			}
			// A static Tapjoy view cached earlier is not shown without a connect instance.
			if (wikiApplication.mTJConnectInstance == null)
			    luckyTapjoy = false;

			if (wikiApplication.mTJConnectInstance != null) {
				// Prefetch for a later refresh: a display ad is requested whenever no view is
				// cached or no request is pending, and the result lands in getDisplayAdResponse,
				// so this call can only show a view cached before it.
				if ((mTapjoyView == null || !mTapjoyConnectionInProgress)
						&& Ads.mPercentageForTapjoyAds > 0) {
					/*
					 * Let's get another TapJoy view ready for next time, if we
					 * have not already got one ready
					 */
					TapjoyConnect.getTapjoyConnectInstance().getDisplayAd(this);
					mTapjoyConnectionInProgress = true;
                                        Log.d(LOGTAG, activity.getLocalClassName() + ".refreshAd(): calling TJ's getDisplayAd");
				}

				/* Check out featured Tapjoy ad */
				if ((mTapjoyFeaturedAppObject == null || !mTapjoyConnectionForFeaturedInProgress)
						&& Ads.mInterstitialShareForTJFeaturedApp > 0) {
					/* Let's get a Tapjoy featured ad ready for later use */
					TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(this);
					// Same prefetch pattern for the featured-app object used by showTJFeaturedApp,
					// done only when that interstitial has a positive share.
					mTapjoyConnectionForFeaturedInProgress = true;
                                        Log.d(LOGTAG, activity.getLocalClassName() + ".refreshAd(): calling TJ's getFeaturedApp");
				}
			}

			// Tapjoy needs both a winning draw and a view left by an earlier request.
			boolean doTapjoy = (luckyTapjoy && mTapjoyView != null) ? true : false;
			if (doTapjoy) {
				showTapjoyAd();
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("Ads",
						"Show TapJoy Ad", Country.mCountryCode, wikiApplication.mSDKLevel);
			} else if (luckyFlurry_AppCircle) {
				// either of these ads will appear in the same spot
				showFlurryAppCircleAd();
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("Ads",
						"Show Flurry AppCircle Ad", Country.mCountryCode,
                                        wikiApplication.mSDKLevel);
			} else {
				// Clean up any ads that we're not choosing
				if (tapjoy_already_showing) {
					// Tapjoy and Flurry lost this round, so their banner leaves before another is
					// added.
					mCurrentLayoutForAdsToAddTo.removeView(oldView);
				}
				if (flurry_already_showing) {
					mCurrentLayoutForAdsToAddTo.removeView(oldView);
				}
				
				// Chance from the last server reply; with 25 about one refresh in four tries the
				// house banner.
				final boolean doBonfireAd = ((Math.random() * 100) < Ads.mChanceOfShowingBonfireGeneratedAd) ? true : false;
				if (doBonfireAd) {
					// If old ad of another type is showing, get rid of it
					if (!bonfire_ad_already_showing && oldView != null) {
						mCurrentLayoutForAdsToAddTo.removeView(oldView);
						oldView = null;
					}

					final String keywords = generateKeywords();

					// oldView is non-null here only if it is already a house banner, which is then
					// refilled instead of inflated again.
					mBonfireAdView = oldView; // re-use previous view

					if (!bonfire_ad_already_showing) {
						LayoutInflater inflater = LayoutInflater
								.from(activity);
						mBonfireAdView = inflater.inflate(
								R.layout.bonfire_adview, null);
						mCurrentLayoutForAdsToAddTo.addView(mBonfireAdView);
						mBonfireAdView.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, mAdHeight));
						mBonfireAdView.setOnClickListener(this);
						mBonfireAdView.setTag("BannerBonfire");
						mCurrentLayoutForAdsToAddTo.requestLayout();
					}
					// Hidden until onHTTPRequestDone fills it; it becomes visible there only when
					// a title is known and is removed otherwise.
					mBonfireAdView.setVisibility(View.INVISIBLE);

					// Sends the comma-joined history as URL-encoded keywords; the id
					// HTTP_RESPONSE_BONFIRE_BANNER routes the reply to the text parser in
					// onHTTPRequestDone.
					mHTTPRequestThread = HTTPRequestThread.MakeHTTPCall(this,
						activity, wikiApplication.URL_PREFIX,
							"Command=Wiki2_GetBannerAd&kws=" + URLEncoder.encode(keywords), null, true, false,
							10000, HTTP_RESPONSE_BONFIRE_BANNER);
				} else if ((Math.random() * 100) < Ads.mPercentageForRevMobBannerAds){
					// If old ad of another type is showing, get rid of it
					if (!revmob_banner_ad_already_showing && oldView != null) {
						mCurrentLayoutForAdsToAddTo.removeView(oldView);
					}
					else {
						// An existing RevMob banner is kept as it is; any other banner was removed
						// above and a new RevMob banner is created below.
						mRevMobBanner = (Banner) oldView; // re-use previous view
					}

					if (!revmob_banner_ad_already_showing) {
						// Create a new RevMob banner
						mRevMobBanner = new Banner(wikiApplication.mRevMobBannerAppId, activity);
						mRevMobBanner.setTag("BannerRevMob");
						mCurrentLayoutForAdsToAddTo.addView(mRevMobBanner);
						mCurrentLayoutForAdsToAddTo.requestLayout();
						wikiApplication.mGoogleAnalyticsTracker.trackEvent("Ads",
								"Show RevMob Banner Ad", Country.mCountryCode, 
								wikiApplication.mSDKLevel);
					}
				}
				else {
					// Clean up any ads that we're not choosing
					if (bonfire_ad_already_showing) {
						// Neither the house banner nor RevMob won, so their banners leave before
						// the regular network takes the slot.
						mCurrentLayoutForAdsToAddTo.removeView(oldView);
					}
					if (revmob_banner_ad_already_showing) {
						mCurrentLayoutForAdsToAddTo.removeView(oldView);
					}

					/*
					 * Use the global query if there is one, otherwise pick
					 * something from the history.
					 */
					String keywords;
					// Targeting text is the app's current query, or one random history entry when
					// there is none.
					if (wikiApplication.getGlobalQuery() == null)
						keywords = generateQueryFromHistory();
					else
						keywords = wikiApplication.getGlobalQuery();
					
					if (mRegularAdMode == MODE_ADWHIRL) {
					    AdWhirlTargeting.setKeywords(keywords);
					    if (wikiApplication.mZipCode != null)
						AdWhirlTargeting.setPostalCode(wikiApplication.mZipCode);
		                    
					    // Keeps the existing AdWhirl layout in place and only asks it for a fresh
					    // ad.
					    if (adwhirl_already_showing && mAdWhirlLayout != null) {
						// An AdWhirl layout is already showing;
						// just ask it for a new ad.
					        mAdWhirlLayout.rotateThreadedNow();
					    } else {
						// Create a NEW AdWhirlLayout object to add to the current activity.
						mAdWhirlLayout = new AdWhirlLayout(activity, wikiApplication.mAdWhirlKey);

						// Set the extra params of the XML layout.
						mAdWhirlLayout.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, mAdHeight));

						// Minimum size for AdWhirl image banners is 320 x 50 dp in pixels, the
						// height rounded to nearest; at density 1.5 that is 480 x 75.
						float mDensity = activity.getResources().getDisplayMetrics().density;
						final int scaledHeight = (int)(AD_HEIGHT_BANNER*mDensity + 0.5f);
						final int scaledWidth = (int)(320*mDensity);
						mAdWhirlLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
							public void onChildViewRemoved(View parent, View child) {
							}
							
							// Only a RelativeLayout child whose first child is an ImageView is
							// stretched; other ad layouts are left as the SDK built them.
							public void onChildViewAdded(View parent, View child) {
								// Stretch image banners to the full banner size
								if (child instanceof RelativeLayout) {
									RelativeLayout banner = (RelativeLayout)child;
									if (banner.getChildAt(0) instanceof ImageView) {
										ImageView im = (ImageView)banner.getChildAt(0);
										im.setMinimumHeight(scaledHeight);
										im.setMinimumWidth(scaledWidth);
										im.setScaleType(ImageView.ScaleType.FIT_XY);
									}
								}
							}
						});
						mCurrentLayoutForAdsToAddTo.addView(mAdWhirlLayout);

						mAdWhirlLayout.setVisibility(View.VISIBLE);

						mAdWhirlLayout
							.setBackgroundColor(activity.getResources().getColor(R.color.gray));

						// Add in the call back interface for the Adwhirl layout
						mAdWhirlLayout.setAdWhirlInterface(new CustomEvents(mAdWhirlLayout,
                                                        activity, activity.getApplicationContext()));
												
						mAdWhirlLayout.setTag("BannerAdWhirl");
						mCurrentLayoutForAdsToAddTo.requestLayout();
					    }
					    
					    wikiApplication.mGoogleAnalyticsTracker.trackEvent("Ads",
						    "Show AdWhirl Ad", Country.mCountryCode, wikiApplication.mSDKLevel);
					}
					                
					if (mRegularAdMode == MODE_MOPUB) {
					    // A MoPub view is created only when none is showing; loadAd below then
					    // runs on every refresh, so an existing view gets a new ad too.
					    if (!mopub_already_showing) {
						mMoPubView = new MoPubView(activity);
						mMoPubView.setAdUnitId(wikiApplication.mMoPubKey_Banner);
						mMoPubView.setKeywords(keywords);

						// Set the extra params of the XML layout.
						mMoPubView.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, mAdHeight));

						mCurrentLayoutForAdsToAddTo.addView(mMoPubView);

						mMoPubView.setVisibility(View.VISIBLE);
							
						mMoPubView
							.setBackgroundColor(activity.getResources().getColor(R.color.gray));
							
						mMoPubView.setTag("BannerMoPub");
						mCurrentLayoutForAdsToAddTo.requestLayout();
					    }
					    
					    if (mMoPubView != null) {
							Log.i(LOGTAG, "refreshAd() -- mMoPubView.loadAd()");
							mMoPubView.loadAd();
						
							wikiApplication.mGoogleAnalyticsTracker.trackEvent("Ads",
								"Show MoPub Ad", Country.mCountryCode, 
								wikiApplication.mSDKLevel);
					}
					}
				            
					// Millennial and Inneractive banners are built only when none is showing, and
					// are not reloaded on later refreshes.
					if (mRegularAdMode == MODE_MILLENNIAL && !millennial_already_showing) {
					    final Hashtable<String, String> map = new Hashtable<String, String>();
					    if (wikiApplication.mZipCode != null)
						map.put("zip", wikiApplication.mZipCode);
					    map.put("keywords", keywords);
					    map.put("age", Integer.toString(mAge));
					    map.put("gender", mGenderMale ? "male" : "female");
					    map.put("income", Integer.toString(getIncome()));
					    mMillennialBanner = new MMAdView(activity, wikiApplication.mMillennialKey,
							"MMBannerAdBottom", 30, map);
					    mMillennialBanner.setId(1897808289);

					    // Set the extra params of the XML layout.
					    mMillennialBanner.setTag("BannerMillennial");
					    mMillennialBanner.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					    mCurrentLayoutForAdsToAddTo.addView(mMillennialBanner);

					    mMillennialBanner.setVisibility(View.VISIBLE);

					    mCurrentLayoutForAdsToAddTo.requestLayout();
					}

					if (mRegularAdMode == MODE_INNERACTIVE && !inneractive_already_showing) {
					    final Hashtable<String, String> map = new Hashtable<String, String>();
					    if (wikiApplication.mZipCode != null)
						map.put("zip", wikiApplication.mZipCode);
					    map.put("Key_Keywords", keywords);
					    map.put("Key_Age", Integer.toString(mAge));
					    map.put("Key_Gender", mGenderMale ? "m" : "f");
						map.put("Key_Distribution_ID","559");
					    mInneractiveBanner = InneractiveAdComponent.getAdView(activity, 
						    wikiApplication.mInneractiveKey, (byte) 0, 30, map);

					    // Set the extra params of the XML layout.
					    mInneractiveBanner.setTag("BannerInneractive");
					    mInneractiveBanner.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					    mCurrentLayoutForAdsToAddTo.addView(mInneractiveBanner);

					    mInneractiveBanner.setVisibility(View.VISIBLE);

					    mCurrentLayoutForAdsToAddTo.requestLayout();
					}
					    
					// AdMob mediation loads a new AdRequest on every refresh, whether the view is
					// new or reused.
					if (mRegularAdMode == MODE_ADMOB_MEDIATION) {
					    if (!admob_mediation_already_showing) {
						mAdmobMediationBanner = new AdView(
							activity,
							AdSize.BANNER,
							wikiApplication.mAdmobMediationKey);
						mAdmobMediationBanner.setTag("BannerAdmobMediation");
						mAdmobMediationBanner.setLayoutParams(new LinearLayout.LayoutParams(
								LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
						mAdmobMediationBanner
							.setBackgroundColor(activity
                                                                .getResources().getColor(R.color.gray));
						mCurrentLayoutForAdsToAddTo.addView(mAdmobMediationBanner);

						mAdmobMediationBanner.setVisibility(View.VISIBLE);

						mCurrentLayoutForAdsToAddTo.requestLayout();

						mAdmobMediationBanner.loadAd(new AdRequest());
					    } else {
						mAdmobMediationBanner.loadAd(new AdRequest());
						}
					    }
				}
			}
		}
	}
	
	
	/**
	 * Draws an income once and caches it: over 25 gives 60000 to 140000 in steps of 20000
	 * (remainder 2 gives 100000), 18 to 25 gives 20000 to 60000 in steps of 10000. Under 18 the
	 * result is 0, which is also the not-yet-set value, so these checks run again on each call.
	 */
	public static int getIncome () {
		if (Ads.mIncome != 0)
			return Ads.mIncome;
		else if (mAge > 25)
			Ads.mIncome = 60000 + ((int)(System.currentTimeMillis() % 5)) * 20000;
		else if (mAge > 17)
			Ads.mIncome = 20000 + ((int)(System.currentTimeMillis() % 5)) * 10000;
		else
			Ads.mIncome = 0;
		
		return Ads.mIncome;
	}

	/**
	 * Clears backgrounds, destroys the MoPub banner and interstitial, and nulls view references;
	 * since mCurrentLayoutForAdsToAddTo is null afterwards, refreshAd must run again before any
	 * show method.
	 */
	public void destroy() {
		if (mAdWhirlLayout != null) {
			mAdWhirlLayout.setBackgroundDrawable(null);
		}
		if (mMoPubView != null) {
			mMoPubView.setBackgroundDrawable(null);
			mMoPubView.destroy();
		}
		if (mMillennialBanner != null) {
			mMillennialBanner.setBackgroundDrawable(null);
		}
		if (mFlurryAppCircleView != null) {
			mFlurryAppCircleView.setBackgroundDrawable(null);
		}
		if (mMoPubInterstitial != null) {
			mMoPubInterstitial.destroy();
		}

		mAdWhirlLayout = null;
		mMoPubView = null;
		mMillennialBanner = null;
		mBonfireAdView = null;
		mCurrentLayoutForAdsToAddTo = null;
		// The icon is static, so this clears it for every instance; onHTTPRequestDone downloads it
		// again when a banner reply arrives.
		mBonfireAd_Icon = null;
	}
	
	/**
	 * Only the last child is checked because every banner here is appended with addView. For an
	 * empty layout the index is -1, for which ViewGroup.getChildAt returns null. Any tag on that
	 * last child must be a String for the cast.
	 */
	private View currentAdShowingInLayout() {
	    Activity activity = mActivity.get();
	    if (activity == null)
		return null;

		// This layout doesn't have to have an ad showing:
		View oldView = mCurrentLayoutForAdsToAddTo
				.getChildAt(mCurrentLayoutForAdsToAddTo.getChildCount() - 1);
		if (oldView == null || oldView.getTag() == null)
			return null;

		String tag = (String)oldView.getTag();
		if (tag.contains("Banner")) {
			Log.d(LOGTAG, activity.getLocalClassName() + ".currentAdShowingInLayout: true");
			return oldView;
		}
		else
			return null;
	}

	/**
	 * Only completion is handled; status and progress updates are ignored.
	 */
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String mMessage) {
	}

	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress) {
	}

	/**
	 * Icon downloads go straight to readIcon. Otherwise the reply is parsed, and the view is then
	 * filled from the static fields whatever the outcome, so a failed request still shows the last
	 * good ad text.
	 */
	public void onHTTPRequestDone(HTTPRequestThread hrt) {
		Activity activity = mActivity.get();
		if (activity == null)
			return;

		if (hrt.getRequestId() == HTTP_RESPONSE_BONFIRE_ICON_IMAGE) {
			readIcon(hrt);
			return;
		}

		DataInputStream dis = hrt.getReturnedData();
		int runningState = hrt.getRunningState();

                Log.d(LOGTAG, "Ads.onHTTPRequestDone()");

		// A missing stream joins the not-finished path of states 1 to 3 and skips parsing.
		if (dis == null) {
			runningState = 2; // treat as failed
		}

		switch (runningState) {
		case 1:
		case 2:
		case 3:
			// Request did not finish
                        Log.e(LOGTAG, "Ads.onHTTPRequestDone() runningState="
                                      + runningState);
			break;
		case 4: // finished
			try {
				byte status = dis.readByte();
				switch (status) {
				// On success the reply holds four UTF strings in this fixed order and then an int;
				// the reads must stay in this order to match the fields.
				case 0: // success
					mBonfireAd_TitleText = dis.readUTF();
					mBonfireAd_CallToActionText = dis.readUTF();
					mBonfireAd_IconURL = dis.readUTF();
					mBonfireAd_ActionURL = dis.readUTF();
					// Cleared so the icon for the new URL is downloaded below instead of the old
					// bitmap being reused.
					mBonfireAd_Icon = null;
					// The server also tunes how often refreshAd picks the house banner.
					mChanceOfShowingBonfireGeneratedAd = dis.readInt();
                                        Log.d(LOGTAG, "Ads.onHTTPRequestDone() Updated Ads.mChanceOfShowingBonfireGeneratedAd=" + Ads.mChanceOfShowingBonfireGeneratedAd);
					break;

				case 9: // generic custom error
					Log.e(LOGTAG, "Ads.onHTTPRequestDone(): got GENERIC_CUSTOM_ERROR");
					break;

				default:
					Log.e(LOGTAG, "Ads.onHTTPRequestDone(): Failed with status="
                                                               + status);
					break;
				}

			} catch (IOException e) {
				Log.e(LOGTAG, "Ads.onHTTPRequestDone(): IOException: " + e);
			}
			break;

		default:
			break;
		}

		if (mBonfireAdView == null) {
			Log.e(LOGTAG, "Ads.onHTTPRequestDone() - mBonfireAdView == null");
		} else {
			if (mBonfireAd_TitleText != null)
				((TextView) mBonfireAdView.findViewById(R.id.app_name))
						.setText(mBonfireAd_TitleText);
			if (mBonfireAd_CallToActionText != null)
				((TextView) mBonfireAdView.findViewById(R.id.call_to_action))
						.setText(mBonfireAd_CallToActionText);
			((ImageView) mBonfireAdView.findViewById(R.id.icon))
					.setImageBitmap(mBonfireAd_Icon);
			// Downloads the icon only when none is cached and the URL is longer than six
			// characters; the result comes back through readIcon.
			if (mBonfireAd_Icon == null && mBonfireAd_IconURL != null
					&& mBonfireAd_IconURL.length() > 6) {
				HTTPRequestThread.MakeHTTPCall(this, activity,
						mBonfireAd_IconURL, "", null, false, true,
						10000, HTTP_RESPONSE_BONFIRE_ICON_IMAGE);
			}
			if (mBonfireAdView != null && mBonfireAd_TitleText != null)
				mBonfireAdView.setVisibility(View.VISIBLE);
			// No title from this or any earlier reply means nothing to show, so the placeholder
			// leaves the layout.
			if (mBonfireAd_TitleText == null) {
				mCurrentLayoutForAdsToAddTo.removeView(mBonfireAdView);
			}
		}

	}

	/**
	 * Turns the downloaded bytes into the static icon bitmap and puts it on the current house
	 * banner, if one exists.
	 */
	private void readIcon(HTTPRequestThread hrt) {
		byte[] imageData = hrt.getRawBytes();
		DataInputStream dis = hrt.getReturnedData();
		int runningState = hrt.getRunningState();

                Log.d(LOGTAG, "readIcon()");

		if (dis == null) {
			runningState = 2; // treat as failed
		}

		switch (runningState) {
		case 1:
		case 2:
		case 3:
			// Request did not finish
			Log.e(LOGTAG, "readIcon() runningState=" + runningState);
			break;
		case 4: // finished
			// Decodes only the first getReturnedDataLength bytes of the raw buffer, with the
			// application-wide decode options.
			int imageDataLength = hrt.getReturnedDataLength();
			try {
				mBonfireAd_Icon = BitmapFactory.decodeByteArray(
						imageData, 0, imageDataLength,
						wikiApplication.mBFOptions);
			} catch (Throwable e) {
				imageData = null;
				mBonfireAd_Icon = null;
				Log.e(LOGTAG, "Image " + mBonfireAd_IconURL + " threw "
						+ e);
			}
			break;

		default:
			break;
		}

		if (mBonfireAd_Icon != null && mBonfireAdView != null)
			((ImageView) mBonfireAdView.findViewById(R.id.icon))
					.setImageBitmap(mBonfireAd_Icon);

	}

	/**
	 * Only the house banner registers this listener; a tap opens its action URL with ACTION_VIEW
	 * and does nothing until a reply has supplied one.
	 */
	public void onClick(View view) {
		Activity activity = mActivity.get();
		if (activity == null)
			return;

		if (view == mBonfireAdView && mBonfireAd_ActionURL != null) {
			Intent theIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(mBonfireAd_ActionURL));
			activity.startActivity(theIntent);
		}

	}

	/**
	 * Possibly shows a ChartBoost interstitial, either at startup or when
	 * switching tabs.
	 */
	public static void ShowChartBoostBetweenTabs(Activity activity) {
		Log.d(LOGTAG, "ShowChartBoostBetweenTabs");
		// Only the pro and upgrade flags are tested here, not the settings or debug-key conditions
		// in shouldSeeAds.
		if (!wikiApplication.mProSKU && !wikiApplication.mUpgraded && !wikiApplication.mUpgradedViaATT) { 
			wikiApplication.mCB = ChartBoost.getSharedChartBoost(activity);
			wikiApplication.mCB.setAppId(wikiApplication.mChartBoostAppId);
			wikiApplication.mCB.setAppSignature(wikiApplication.mChartBoostAppSignature);

			// This branch can run only on the first call, because the startup flag is set at the
			// end of every call; (long)(time * random) % freq == 0 holds roughly once in freq
			// tries, about one in four for 4.
			if (!wikiApplication.mAlreadyCheckedChartBoostStartup
					&& wikiApplication.mChartBoostShowAtStartupFreq > 0
					&& ((long) (System.currentTimeMillis() * Math.random()) 
                                                % wikiApplication.mChartBoostShowAtStartupFreq == 0)) {
				if (wikiApplication.mCB != null) {
					wikiApplication.mCB.showInterstitial("Startup");
					wikiApplication.mJustShowedChartBoostBetweenTabs = true;
				}
			} else if (!wikiApplication.mJustShowedChartBoostBetweenTabs
					&& wikiApplication.mAlreadyCheckedChartBoostStartup
					&& wikiApplication.mChartBoostShowAtTabSwitchFreq > 0
					&& ((long) (System.currentTimeMillis() * Math.random()) 
				                % wikiApplication.mChartBoostShowAtTabSwitchFreq == 0)) { 
				if (wikiApplication.mCB != null) {
					wikiApplication.mCB.showInterstitial("TabSwitch");
					wikiApplication.mJustShowedChartBoostBetweenTabs = true;
				}
			} else {
				// A show sets the flag, and the next call fails the tab-switch branch and lands
				// here, so two tab switches in a row never both show an interstitial.
				wikiApplication.mJustShowedChartBoostBetweenTabs = false;
			}

		}

		// Set even for paying users, so the startup roll happens at most once while this flag
		// stays true.
		wikiApplication.mAlreadyCheckedChartBoostStartup = true;
	}

	/**
	 * Uses the same startup and tab-switch rolls as the ChartBoost method but has no just-showed
	 * flag, so popups can appear on consecutive tab switches; nothing shows when no app id is set.
	 */
	public static void ShowRevMobBetweenTabs(Activity activity) {
		Log.d(LOGTAG, "ShowRevMobBetweenTabs");
		if (!wikiApplication.mProSKU && !wikiApplication.mUpgraded && !wikiApplication.mUpgradedViaATT) {
			if (!wikiApplication.mAlreadyCheckedRevMobStartup
				&& wikiApplication.mRevMobShowAtStartupFreq > 0
				&& ((long) (System.currentTimeMillis() * Math.random()) 
                                        % wikiApplication.mRevMobShowAtStartupFreq == 0)) {
				if (wikiApplication.mRevMobAppId != null) {
					RevMobAds.showPopup(activity, wikiApplication.mRevMobAppId);
					Log.d(LOGTAG, "ShowRevMobBetweenTabs - showed for startup");
				}
			} else if (wikiApplication.mAlreadyCheckedRevMobStartup
				&& wikiApplication.mRevMobShowAtTabSwitchFreq > 0
				&& ((long) (System.currentTimeMillis() * Math.random()) 
                                        % wikiApplication.mRevMobShowAtTabSwitchFreq == 0)) { 
				if (wikiApplication.mRevMobAppId != null) {
					RevMobAds.showPopup(activity, wikiApplication.mRevMobAppId);
					Log.d(LOGTAG, "ShowRevMobBetweenTabs - showed b/n tabs");
				}
			}
		}

		wikiApplication.mAlreadyCheckedRevMobStartup = true;
	}
	
	/**
	 * Possibly shows an Airpush SmartWall ad, either at startup or when
	 * switching tabs.
	 */
	public static void ShowAirpushSmartWallBetweenTabs (Activity activity) {
		Log.d(LOGTAG, "ShowAirpushSmartWallBetweenTabs");
		// Same flow as the ChartBoost method with its own startup, just-showed and frequency
		// fields; the wall comes from the mAirpush object, and nothing shows when that is null.
		if (!wikiApplication.mProSKU && !wikiApplication.mUpgraded && !wikiApplication.mUpgradedViaATT) { 

			if (!wikiApplication.mAlreadyCheckedAirpushSmartWallStartup
					&& wikiApplication.mAirpushSmartWallShowAtStartupFreq > 0
					&& ((long) (System.currentTimeMillis() * Math.random()) 
                                                % wikiApplication.mAirpushSmartWallShowAtStartupFreq == 0)) {
				if (wikiApplication.mAirpush != null) {
					wikiApplication.mAirpush.startSmartWallAd();
					wikiApplication.mJustShowedAirpushSmartWallBetweenTabs = true;
					Log.d(LOGTAG, "ShowAirpushSmartWallBetweenTabs - showed for startup");
				}
			} else if (!wikiApplication.mJustShowedAirpushSmartWallBetweenTabs
					&& wikiApplication.mAlreadyCheckedAirpushSmartWallStartup
					&& wikiApplication.mAirpushSmartWallShowAtTabSwitchFreq > 0
					&& ((long) (System.currentTimeMillis() * Math.random()) 
				                % wikiApplication.mAirpushSmartWallShowAtTabSwitchFreq == 0)) { 
				if (wikiApplication.mAirpush != null) {
					wikiApplication.mAirpush.startSmartWallAd();
					wikiApplication.mJustShowedAirpushSmartWallBetweenTabs = true;
					Log.d(LOGTAG, "ShowAirpushSmartWallBetweenTabs - showed b/n tabs");
				}
			} else {
				wikiApplication.mJustShowedAirpushSmartWallBetweenTabs = false;
			}

		}

		wikiApplication.mAlreadyCheckedAirpushSmartWallStartup = true;
	}

	public void onLeaveApplication(IMAdInterstitial arg0) {
	}
}
