/*
 * Drives a normal (non-fan) build's main menu and other screens under Robolectric against
 * ServerStandIn, checking upgrade, downgrade, pricing, Facebook sharing, ads and the rate prompt.
 * Each test starts through startMainMenu, which nulls the billing and Facebook objects and waits
 * until a new billing object exists. The tests change static wikiApplication and Ads fields, which
 * outlive one test, so resetStatics restores the flags afterwards. Results are read from
 * Robolectric's shadows of toasts, alert dialogs, logs and started intents, and
 * ServerStandIn.waitFor blocks on conditions that background work sets.
 */
package com.calvolin.android_wiki2_library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.ServerStandIn;
import com.calvolin.android_wiki2_library.activity.wiki_GoogleImages;
import com.calvolin.android_wiki2_library.activity.wiki_History;
import com.calvolin.android_wiki2_library.activity.wiki_MainMenu;
import com.calvolin.android_wiki2_library.activity.wiki_News;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.billing.Consts.PurchaseState;
import com.calvolin.android_wiki2_library.facebook.FB_Main;
import com.calvolin.android_wiki2_library.wikiApplication;
import com.rgbVcXxa.uRnKKzxG70431.Airpush;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Upgrade and downgrade (market unpaid, ATT direct bill refused), Facebook sharing, banner and
 * interstitial ads, and the rate prompt, each run as a user would on a normal (non-fan) build.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeAndAdsJobsTest
{
	/**
	 * Kept so a test can pause, resume or destroy the menu after startMainMenu has returned it.
	 */
	private ActivityController<wiki_MainMenu> mController;

	/** A normal build's main menu once it has read the startup settings from the server. */
	private wiki_MainMenu startMainMenu() throws Exception
	{
		ServerStandIn.start();
		// Set before the activity is built so its setup takes the normal-build path; the two
		// objects are nulled so the wait below sees a freshly made billing object.
		wikiApplication.mFanApp = false;
		wikiApplication.mWikiBilling = null;
		wikiApplication.mFB_Main = null;
		mController = ServerStandIn.startMainMenu();
		ServerStandIn.waitFor(() -> wikiApplication.mWikiBilling != null);
		// Runs tasks queued on the main looper, so work posted there during startup has reached
		// the views before the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return mController.get();
	}

	/**
	 * The tests expect an AT&T operator name plus a line number to open the carrier channel:
	 * upgradeChannels asserts CanUpgradeViaATT is true once this has run.
	 */
	private static void detectATT()
	{
		TelephonyManager tm = (TelephonyManager) wikiApplication.mContext.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkOperatorName("AT&T");
		shadowOf(tm).setLine1Number("5551234567");
	}

	private static boolean shown(wiki_MainMenu menu, int id)
	{
		return menu.findViewById(id) != null; // the hidden one of About and Upgrade is out of the layout
	}

	private static String tagline(wiki_MainMenu menu)
	{
		// An empty tagline reads as "", so the assertions compare strings rather than checking for
		// null.
		return ((TextView) menu.findViewById(R.id.txt_tagline)).getText().toString();
	}

	@After
	public void resetStatics()
	{
		// Static flags persist across tests in the same JVM, so every one a test may set is put
		// back here.
		wikiApplication.mUpgraded = wikiApplication.mUpgradedViaATT = wikiApplication.mDebugUpgrade = wikiApplication.mHitFacebookRateLimit = false;
		wikiApplication.mWikiBilling = null;
		wikiApplication.mFB_Main = null;
		wikiApplication.mAirpush = null;
		wikiApplication.mFanApp = wikiApplication.mNeedToReadStartupSettings = true; // the next start reads the settings afresh
	}

	@Test
	public void upgradeIsOfferedOnATTRefusedByTheCarrierAndGrantedOnlyByAPurchaseReport() throws Exception
	{
		wiki_MainMenu menu = startMainMenu();
		System.out.println("Normal build: About " + shown(menu, R.id.btn_mainmenu_about) + ", Upgrade " + shown(menu, R.id.btn_mainmenu_upgrade));
		// Without an upgrade channel the About button holds the slot and Upgrade is out of the
		// layout.
		assertTrue(shown(menu, R.id.btn_mainmenu_about));
		assertFalse(shown(menu, R.id.btn_mainmenu_upgrade));
		assertEquals("", tagline(menu));

		detectATT();
		// Pausing and resuming after the AT&T line appears makes the menu show Upgrade, as the
		// next assertion expects.
		mController.pause().resume();
		assertTrue(shown(menu, R.id.btn_mainmenu_upgrade));
		menu.findViewById(R.id.btn_mainmenu_upgrade).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Upgrade clicked: dialog \"" + shadowOf(dialog).getTitle() + "\"");
		// The price comes from mMRC, which the settings set to 299 cents, shown as $2.99.
		assertEquals("Upgrade for only $2.99 a month", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The carrier's answer comes back off the main thread, so the test waits for its toast.
		ServerStandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		System.out.println("OK pressed: ATTDirectBill answered, toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		assertEquals("Upgrade: Billing through your carrier is not available.", ShadowToast.getTextOfLatestToast());
		assertFalse(wikiApplication.getsAllFeatures());
		// Cleared so the assertion below sees only a dialog shown by the second click.
		ShadowAlertDialog.reset();
		menu.findViewById(R.id.btn_mainmenu_upgrade).performClick(); // falls back to the market, which is unsupported
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// BillingService never reports a purchase, so a PURCHASED report for upgrade_001 is passed
		// straight to ResponseHandler.
		ResponseHandler.purchaseResponse(menu, PurchaseState.PURCHASED, "upgrade_001", "order-1", 0, null);
		// After the purchase the menu finishes and starts itself again; the new intent is built
		// into a fresh activity to read the upgraded layout.
		ServerStandIn.waitFor(() -> menu.isFinishing());
		Intent next = shadowOf(menu).getNextStartedActivity();
		wiki_MainMenu upgraded = Robolectric.buildActivity(wiki_MainMenu.class, next).setup().get();
		System.out.println("Purchase reported: tagline \"" + tagline(upgraded) + "\", all features " + wikiApplication.getsAllFeatures());
		assertEquals("Upgraded", tagline(upgraded));
		assertTrue(wikiApplication.getsAllFeatures());
		assertFalse(shown(upgraded, R.id.btn_mainmenu_upgrade));
	}

	@Test
	public void downgradeFromTheMenuAsksTheCarrierToConclude() throws Exception
	{
		wiki_MainMenu menu = startMainMenu();
		// Marks the upgrade as billed by the carrier, so the downgrade item turns to the carrier.
		wikiApplication.mUpgradedViaATT = true;
		shadowOf(menu).clickMenuItem(R.id.menu_downgrade);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancel your monthly upgrade?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ServerStandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		System.out.println("Downgrade: ATTDirectBill answered, toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		assertEquals("Upgrade: Billing through your carrier is not available.", ShadowToast.getTextOfLatestToast());
		// The carrier refused, so the upgrade flag stays set.
		assertTrue(wikiApplication.mUpgradedViaATT);
	}

	@Test
	public void priceFormatting() throws Exception
	{
		wiki_MainMenu menu = startMainMenu();
		// With an AT&T line, BeginPurchaseFlow shows the dialog whose title holds the price.
		detectATT();
		int[] prices = { 305, 99 };
		// mMRC is in cents: 305 is written $3.05, while 99, under a dollar, is written 99cents.
		String[] shown = { "$3.05", "99cents" };
		for (int i = 0; i < prices.length; i++)
		{
			wikiApplication.mMRC = prices[i];
			wikiApplication.mWikiBilling.BeginPurchaseFlow(menu);
			assertEquals("Upgrade for only " + shown[i] + " a month", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		}
	}

	@Test
	public void upgradeChannels() throws Exception
	{
		startMainMenu();
		// the market stand-in reports billing unsupported, and no ATT line is detected
		assertFalse(wiki_Billing.CanUpgradeViaMarket() || wiki_Billing.CanUpgradeViaATT() || wikiApplication.ShouldShowUpgradePath());
		wikiApplication.mDebugUpgrade = true;
		assertTrue(wikiApplication.ShouldShowUpgradePath());

		// Market billing also depends on mCarrier: with billing enabled, 137 allows it and 138
		// does not.
		wikiApplication.mWikiBilling.mMarketBillingEnabled = true;
		wikiApplication.mCarrier = 137;
		assertTrue(wiki_Billing.CanUpgradeViaMarket());
		wikiApplication.mCarrier = 138;
		assertFalse(wiki_Billing.CanUpgradeViaMarket());
		wikiApplication.mCarrier = 137;

		detectATT();
		assertTrue(wiki_Billing.CanUpgradeViaATT());
		// Each of server-disabled billing, a pro SKU and an existing upgrade closes both channels;
		// each is undone before the next, so only one blocks at a time.
		wikiApplication.mServerEnabledInAppBilling = false;
		assertFalse(wiki_Billing.CanUpgradeViaATT() || wiki_Billing.CanUpgradeViaMarket());
		wikiApplication.mServerEnabledInAppBilling = true;
		wikiApplication.mProSKU = true;
		assertFalse(wiki_Billing.CanUpgradeViaATT() || wiki_Billing.CanUpgradeViaMarket());
		wikiApplication.mProSKU = false;
		wikiApplication.mUpgraded = true;
		assertFalse(wiki_Billing.CanUpgradeViaATT() || wiki_Billing.CanUpgradeViaMarket());
	}

	private static void share(wiki_News news)
	{
		// A plain View tagged with Integer 0 goes to the handler in place of a row's share button,
		// so no row has to be clicked.
		View button = new View(news);
		button.setTag(Integer.valueOf(0));
		news.shareButtonClickHandler(button);
	}

	/**
	 * Shares at once on a new FB_Main, as a start on the saved session makes one. Its user-data
	 * reply is held back until then: the reply's listener logs first, and this holds the log's stream.
	 */
	private static void shareOnTheSavedSessionBeforeItsUserData(wiki_News news)
	{
		// The old stream is saved and a discarding one swapped in, so the lock taken below is on a
		// stream the logger will use.
		final PrintStream log = ShadowLog.stream;
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream());
		// PrintStream synchronizes its writes on itself, so a listener thread that logs to this
		// stream during the block waits until share has run.
		synchronized (ShadowLog.stream)
		{
			wikiApplication.mFB_Main = new FB_Main(news);
			share(news);
		}
		// Later log lines go to the original stream again.
		ShadowLog.stream = log;
	}

	@Test
	public void facebookSharesThroughTheServerThenTheFeedDialogAndLogsOut() throws Exception
	{
		startMainMenu();
		wikiApplication.setGlobalQueryInPrepartionForLoading(wikiApplication.mContext, "Subway Surfer");
		wiki_News news = Robolectric.buildActivity(wiki_News.class).setup().get();
		ListView list = news.findViewById(android.R.id.list);
		// Waits for news rows, so row 0 exists for the share.
		ServerStandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

		share(news);
		// Either outcome ends the wait: the shared toast, or the rate-limit flag if the server
		// answers with its limit.
		ServerStandIn.waitFor(() -> "Shared on Facebook.".equals(ShadowToast.getTextOfLatestToast()) || wikiApplication.mHitFacebookRateLimit);
		// Sharing while signed out signed the user in along the way.
		assertNotNull(wikiApplication.mFB_Main.getLoggedInUserUID());
		System.out.println("Share while signed out: signed in as " + wikiApplication.mFB_Main.getLoggedInName() + ", toast \"" + ShadowToast.getTextOfLatestToast() + "\"");

		// A user-data reply that is not JSON is toasted on the main thread.
		final Throwable[] thrown = new Throwable[1];
		// An HTML body is a reply that is not JSON; it runs on a worker thread and any throw is
		// kept in thrown, so a crash off the main thread still fails the test.
		final Thread reply = new Thread(() -> { try { wikiApplication.mFB_Main.new UserRequestListener().onComplete("<html>", null); } catch (Throwable t) { thrown[0] = t; } });
		reply.start();
		reply.join();
		assertNull(thrown[0]);
		// The toast is posted to the main thread, hence a wait rather than an immediate check.
		ServerStandIn.waitFor(() -> "jsonObject==null".equals(ShadowToast.getTextOfLatestToast()));
		shareOnTheSavedSessionBeforeItsUserData(news);
		ServerStandIn.waitFor(() -> "Shared on Facebook.".equals(ShadowToast.getTextOfLatestToast()) || "Posted to your wall.".equals(ShadowToast.getTextOfLatestToast()));

		// Shares at most five times, stopping once the server's limit sets the flag.
		for (int i = 0; i < 5 && !wikiApplication.mHitFacebookRateLimit; i++)
		{
			ShadowToast.reset();
			share(news);
			// The count was just reset, so this waits for two toasts from this one share before
			// sharing again.
			ServerStandIn.waitFor(() -> ShadowToast.shownToastCount() >= 2);
		}
		System.out.println("Rate limit (21): toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		assertTrue(wikiApplication.mHitFacebookRateLimit);
		// Once limited, the post goes through the feed dialog, whose toast this is.
		assertEquals("Posted to your wall.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		share(news); // straight to the feed dialog
		// With the flag already set, a share shows exactly one toast.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Posted to your wall.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		shareOnTheSavedSessionBeforeItsUserData(news); // through the feed dialog
		ServerStandIn.waitFor(() -> "Posted to your wall.".equals(ShadowToast.getTextOfLatestToast()));

		// A rate-limited image save hands its saved picture to the feed dialog.
		wikiApplication.mHitFacebookRateLimit = false;
		wiki_GoogleImages images = Robolectric.buildActivity(wiki_GoogleImages.class).setup().get();
		ListView pictures = images.findViewById(android.R.id.list);
		ServerStandIn.waitFor(() -> pictures.getAdapter() != null && pictures.getAdapter().getCount() > 0);
		// The helper takes a wiki_News, so wiki_GoogleImages is one of its subclasses.
		share(images);
		ServerStandIn.waitFor(() -> wikiApplication.mHitFacebookRateLimit);
		// The attachment name starts with the local user id 1000 and _photo_, showing the saved
		// picture went to the feed dialog.
		assertTrue(ShadowLog.getLogsForTag("FB_Main").stream().anyMatch(l -> l.msg.startsWith("FeedDialog(): objectAttachment=1000_photo_")));

		shadowOf(news).clickMenuItem(R.id.menu_fb_logout);
		ServerStandIn.waitFor(() -> wikiApplication.mFB_Main.getLoggedInUserUID() == null && "Logged out of Facebook.".equals(ShadowToast.getTextOfLatestToast()));
		System.out.println("Log-out from the menu: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		// Log-out must also empty the saved session preferences.
		assertTrue(news.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	private static View banner(LinearLayout layout)
	{
		// With no children the index is -1, and getChildAt gives null for an index out of range,
		// so an empty layout has no banner.
		View last = layout.getChildAt(layout.getChildCount() - 1);
		return last != null && "BannerBonfire".equals(last.getTag()) ? last : null;
	}

	@Test
	public void houseBannerShowsTheServersAdAndOpensItsActionUrl() throws Exception
	{
		wiki_MainMenu menu = startMainMenu();
		LinearLayout top = menu.findViewById(R.id.top_level_linear_layout);
		// Waits until the banner is added and its icon has loaded as a BitmapDrawable.
		ServerStandIn.waitFor(() -> banner(top) != null && ((ImageView) banner(top).findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);
		View ad = banner(top);
		String title = ((TextView) ad.findViewById(R.id.app_name)).getText().toString();
		String action = ((TextView) ad.findViewById(R.id.call_to_action)).getText().toString();
		System.out.println("House banner: \"" + title + "\" / \"" + action + "\", icon shown");
		assertEquals("Runner Tips Pro", title);
		assertEquals("Get more tips, no ads", action);
		assertEquals(View.VISIBLE, ad.getVisibility());

		ad.performClick();
		Intent opened = shadowOf(menu).getNextStartedActivity();
		System.out.println("Tapped: " + opened.getData());
		// Tapping opens the ad's action URL, which ends in an article request for Hoverboard.
		assertTrue(opened.getDataString().endsWith("Command=Wikimobile_GetArticle&ot=1&q=1&ti=Hoverboard"));

		wikiApplication.mUpgraded = true;
		// Refreshing after the upgrade removes the banner.
		menu.mAds.refreshAd(menu, null);
		assertNull(banner(top)); // nor for pro or debug-key builds: the same check
	}

	private static int logsContaining(String text)
	{
		// ShadowLog keeps lines until reset, so counts add up across calls within a test.
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("android_wiki2_library"))
			if (item.msg.contains(text))
				n++;
		return n;
	}

	@Test
	public void interstitialSharesScaleOverTheVendorsThatMayShow() throws Exception
	{
		wiki_MainMenu menu = startMainMenu();
		Ads ads = new Ads(menu);
		// Only vendors able to serve the request share the draw: later, with MoPub at 0 and video
		// requested, Millennial's 70 out of 70 takes all 20.
		Ads.mInterstitialShareForMoPub = 30;
		Ads.mInterstitialShareForMillennial = 70;
		Ads.mInterstitialShareForTJFeaturedApp = 0;
		Ads.mInterstitialShareForInMobi = 0;
		ShadowLog.reset();
		for (int i = 0; i < 20; i++)
			ads.showInterstitial(false); // Millennial is video only: MoPub's 30 scales to all
		assertEquals(20, logsContaining("Showing Mopub Interstitial"));
		Ads.mInterstitialShareForMoPub = 0;
		for (int i = 0; i < 20; i++)
			ads.showInterstitial(true);
		assertEquals(20, logsContaining("Showing Millennial Interstitial"));
		Ads.mInterstitialShareForMillennial = 0;
		ads.showInterstitial(true);
		// With every share at 0 nothing shows, so the lines containing Interstitial stay at 20 +
		// 20 = 40.
		assertEquals(40, logsContaining("Interstitial"));
	}

	@Test
	public void exitOffersAndOffersBetweenTabsFollowTheirFrequencies() throws Exception
	{
		startMainMenu();
		wikiApplication.mAirpush = new Airpush(wikiApplication.mContext);
		// Frequency 1 and cleared startup checks make each offer due on the very first screen.
		wikiApplication.mChartBoostShowAtStartupFreq = wikiApplication.mRevMobShowAtStartupFreq = wikiApplication.mAirpushSmartWallShowAtStartupFreq = 1;
		wikiApplication.mChartBoostShowAtTabSwitchFreq = wikiApplication.mRevMobShowAtTabSwitchFreq = wikiApplication.mAirpushSmartWallShowAtTabSwitchFreq = 1;
		wikiApplication.mAlreadyCheckedChartBoostStartup = wikiApplication.mAlreadyCheckedRevMobStartup = wikiApplication.mAlreadyCheckedAirpushSmartWallStartup = false;
		ShadowLog.reset();
		ActivityController<wiki_History> tab = Robolectric.buildActivity(wiki_History.class).setup();
		System.out.println("First screen: ChartBoost, RevMob, Airpush shown: " + wikiApplication.mJustShowedChartBoostBetweenTabs + ", " + logsContaining("showed for startup"));
		assertTrue(wikiApplication.mJustShowedChartBoostBetweenTabs && wikiApplication.mJustShowedAirpushSmartWallBetweenTabs);
		// Only two offers log a startup showing.
		assertEquals(2, logsContaining("showed for startup"));
		tab.pause().resume(); // not twice in a row
		assertFalse(wikiApplication.mJustShowedChartBoostBetweenTabs || wikiApplication.mJustShowedAirpushSmartWallBetweenTabs);
		assertEquals(1, logsContaining("showed b/n tabs")); // RevMob may repeat
		tab.pause().resume();
		assertTrue(wikiApplication.mJustShowedChartBoostBetweenTabs && wikiApplication.mJustShowedAirpushSmartWallBetweenTabs);
		// The third resume adds two more tab-switch lines, for three in all.
		assertEquals(3, logsContaining("showed b/n tabs"));

		// Exit offer: with mCB cleared and an app id and exit frequency set, destroying the menu
		// is expected to create the ChartBoost object again.
		wikiApplication.mCB = null;
		wikiApplication.mChartBoostAppId = "chartboost-app";
		wikiApplication.mChartBoostShowAtExitFreq = 1;
		mController.pause().stop().destroy();
		assertNotNull(wikiApplication.mCB);
	}

	@Test
	public void ratePromptAsksAtTheSettingsThresholds() throws Exception
	{
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + wikiApplication.mPackageName));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		// Registering an activity for the market URL makes the store resolvable when Initialize
		// runs next.
		shadowOf(wikiApplication.mContext.getPackageManager()).addResolveInfoForIntent(market, store);
		wikiApplication.Initialize(wikiApplication.mContext, true);
		wiki_MainMenu menu = startMainMenu();
		assertEquals(10, wikiApplication.mFirstFeedBackPromptNUAThreshold);
		assertEquals(30, wikiApplication.mSubsequentFeedBackPromptNUAThreshold);

		// mNUA counts the uses before this one, so 9 and 39 give uses 10 and 40, the first
		// threshold and 30 past it; 8 and 38 ask nothing.
		int[] uses = { 8, 9, 38, 39 };
		boolean[] asks = { false, true, false, true };
		for (int i = 0; i < uses.length; i++)
		{
			ShadowAlertDialog.reset();
			wikiApplication.mNUA = uses[i];
			// Each resume is expected to count a use and check the thresholds.
			mController.pause().resume();
			assertEquals("use " + (uses[i] + 1), asks[i], ShadowAlertDialog.getLatestAlertDialog() != null);
		}
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Use 40: \"" + shadowOf(prompt).getMessage() + "\"");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive answer opens the store page for this package.
		assertEquals(market.getData(), shadowOf(menu).getNextStartedActivity().getData());
	}
}
