package com.calvolin.android_wiki2_library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.ServerStandIn;
import com.calvolin.android_wiki2_library.adapter.ArticleMiniListAdapter;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.local.Country;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The list jobs against the server stand-in: popular and trending (ranked by the article views the
 * server has counted), live feed, near me, and the article tabs' news, images, videos and tweets,
 * each printing what its screen lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListJobsTest.RealTabActivity.class)
public class ListJobsTest
{
	/** Robolectric's TabActivity gives a bare TabHost; the platform's code makes its layout. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {}

	/**
	 * Clears every kept adapter and the location. Without this, a screen would reuse a list left
	 * by an earlier test instead of asking the server.
	 */
	@Before
	public void setUp() throws Exception
	{
		ServerStandIn.start();
		wikiApplication.mFanApp = false;
		wikiApplication.mDebugNoImages = wikiApplication.mUpgraded = wikiApplication.mHitFacebookRateLimit = false;
		wikiApplication.mPopularListAdapter = wikiApplication.mLiveFeedListAdapter = wikiApplication.mNearMeListAdapter = null;
		// One slot per trending time frame, indexed 0 to 2.
		wikiApplication.mTrendingListAdapters = new ArticleMiniListAdapter[3];
		wikiApplication.clearQueryBasedAdapters();
		wikiApplication.mLatLon = null;
	}

	/** Reads articles as the article screen does, so that the server counts the views. */
	static void read(int times, String title) throws Exception
	{
		// Each pass is one GetArticle request. Reading the whole reply makes sure the request
		// completes and the view is counted. Titles are URL-encoded, so "Beginner Guide" is sent
		// as "Beginner+Guide".
		for (int i = 0; i < times; i++)
			try (InputStream in = new URL(wikiApplication.URL_PREFIX + "Command=Wikimobile_GetArticle&ot=1&q=1&ti=" + URLEncoder.encode(title, "UTF-8")).openStream()) { in.readAllBytes(); }
	}

	/**
	 * Returns the next activity the click started, or null when it started none.
	 */
	static Intent click(Activity activity, int button)
	{
		activity.findViewById(button).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The article tabs: for the query typed in the main menu, or the fan build's own. */
	static TabHost tabs(String query) throws Exception
	{
		// On start the main menu opens the tabs for the build's own query. That intent is used
		// when query is null.
		final wiki_MainMenu menu = ServerStandIn.startMainMenu().get();
		Intent tabs = shadowOf(menu).getNextStartedActivity();
		if (query != null)
		{
			((TextView) menu.findViewById(R.id.txt_search)).setText(query);
			// With a query, the search button's intent replaces the automatic one.
			tabs = click(menu, R.id.btn_search);
		}
		return Robolectric.buildActivity(wiki_ArticleTabs.class, tabs).setup().get().getTabHost();
	}

	static Intent tab(TabHost tabs, String tag)
	{
		// Reads the intent a tab would start, without starting it.
		return shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
	}

	/** Interstitials offered, true where a video may show. */
	final List<Boolean> mInterstitials = new ArrayList<Boolean>();

	/** Taps a row: what it opened, and the interstitial offered on coming back. */
	Intent tap(wiki_News screen, int position)
	{
		// Replaces the screen's ads with one that records allowVideo instead of showing anything.
		screen.mAds = new Ads(screen) { @Override public void showInterstitial(boolean allowVideo) { mInterstitials.add(allowVideo); } };
		row(screen, position, R.id.row_click_area).performClick();
		// Regaining window focus stands for coming back from the opened page, which is when the
		// screen may offer an interstitial.
		screen.onWindowFocusChanged(true);
		// Null when the tap opened nothing, as when the upgrade dialog appears instead.
		return shadowOf(screen).getNextStartedActivity();
	}

	static <T extends _wiki_BonfireListActivity> T open(Class<T> screenClass, Intent intent) throws Exception
	{
		final T screen = Robolectric.buildActivity(screenClass, intent).setup().get();
		// The please-wait view hides when the request has ended, or at once when a kept list is
		// shown.
		ServerStandIn.waitFor(() -> screen.mPleaseWait.getVisibility() != View.VISIBLE);
		return screen;
	}

	/** The titles of the rows shown, printed with the status row. */
	static List<String> rows(_wiki_BonfireListActivity screen)
	{
		// Idling lets the list lay out its rows. Only rows with child views are read, not every
		// item in the adapter.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		final ListView list = screen.getListView();
		final List<String> titles = new ArrayList<String>();
		System.out.println(screen.getTitle() + " - " + screen.mStatusView.getText());
		for (int i = 0; i < list.getChildCount(); i++)
		{
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
			System.out.println("  " + titles.get(i) + (picture(screen, i) ? " [picture]" : ""));
		}
		return titles;
	}

	static boolean picture(_wiki_BonfireListActivity screen, int row)
	{
		final Drawable picture = ((ImageView) row(screen, row, R.id.row_image)).getDrawable();
		// Only a bitmap drawable with a bitmap counts. An empty image view or another kind of
		// drawable counts as no picture.
		return picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap() != null;
	}

	/** A view of a row, scrolled to when off the screen. */
	static View row(_wiki_BonfireListActivity screen, int position, int view)
	{
		final ListView list = screen.getListView();
		// For a row off the screen, setSelection scrolls to it and the idle lets the list lay it
		// out.
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition())
		{
			list.setSelection(position);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Child views are indexed from the first visible row. For example, position 5 with first
		// visible position 2 is child 3.
		return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(view);
	}

	@Test
	public void popularRanksByViewsOpensArticlesAndRefetches() throws Exception
	{
		// Twenty views against ten, so Hoverboard must rank above Jetpack.
		read(20, "Hoverboard");
		read(10, "Jetpack");
		final wiki_Popular popular = open(wiki_Popular.class, click(ServerStandIn.startMainMenu().get(), R.id.btn_mainmenu_popular));
		ServerStandIn.waitFor(() -> picture(popular, 0));
		List<String> titles = rows(popular);
		assertTrue(titles.indexOf("Hoverboard") >= 0 && titles.indexOf("Hoverboard") < titles.indexOf("Jetpack"));
		// The status line reads the list size followed by " articles".
		assertEquals(popular.mAdapter.mList.size() + " articles", popular.mStatusView.getText().toString());

		// Clicking an item opens the article tabs and makes its title the global query.
		popular.getListView().performItemClick(null, titles.indexOf("Jetpack"), 0);
		assertEquals(wiki_ArticleTabs.class.getName(), shadowOf(popular).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Jetpack", wikiApplication.getGlobalQuery());

		// Coming back shows the kept list unasked; refresh asks again.
		final wiki_Popular back = Robolectric.buildActivity(wiki_Popular.class).setup().get();
		// The kept adapter is reused, and no request thread is made.
		assertSame(popular.mAdapter, back.mAdapter);
		assertNull(back.mHTTPRequestThread);
		assertEquals(titles, rows(back));
		// Set before the refresh, so the refetched rows come without pictures.
		wikiApplication.mDebugNoImages = true;
		shadowOf(back).clickMenuItem(R.id.menu_refresh);
		// Waits for the refresh thread's running state to reach 4 with rows back in the list.
		ServerStandIn.waitFor(() -> back.mHTTPRequestThread.getRunningState() == 4 && back.mAdapter.mList.size() > 0);
		assertEquals(titles, rows(back));
		assertFalse(picture(back, 0));
	}

	@Test
	public void trendingTabsAskForTodayThisWeekAndThisMonth() throws Exception
	{
		read(20, "Hoverboard");
		read(10, "Jetpack");
		final wiki_MainMenu menu = ServerStandIn.startMainMenu().get();
		// With mUseTrending set, the popular button's intent is used to build the trending tabs.
		wikiApplication.mUseTrending = true;
		final TabHost tabs = Robolectric.buildActivity(wiki_TrendingTabs.class, click(menu, R.id.btn_mainmenu_popular)).setup().get().getTabHost();
		// Time frames 0, 1 and 2 sit on tags tab1, tab2 and tab3. For example, tf=1 is read from
		// tab2.
		for (int tf = 0; tf < 3; tf++)
		{
			final wiki_Trending trending = open(wiki_Trending.class, tab(tabs, "tab" + (tf + 1)));
			final List<String> titles = rows(trending);
			// The request key carries the time frame as tf, with the ranking parameters fixed.
			assertTrue(trending.mHTTPRequestThread.mKey.contains("Command=Wiki2_GetTrendingArticleList&rt=0&rs=0&num=50&tf=" + tf + "&"));
			// Each time frame's adapter is kept in its own slot.
			assertSame(trending.mAdapter, wikiApplication.mTrendingListAdapters[tf]);
			assertTrue(titles.indexOf("Hoverboard") >= 0 && titles.indexOf("Hoverboard") < titles.indexOf("Jetpack"));
		}
	}

	@Test
	public void liveFeedListsTheLatestReadFirst() throws Exception
	{
		// Jetpack is read first and Hoverboard last, so the feed must list Hoverboard first.
		read(1, "Jetpack");
		read(1, "Hoverboard");
		final wiki_LiveFeed feed = open(wiki_LiveFeed.class, click(ServerStandIn.startMainMenu().get(), R.id.btn_mainmenu_livefeed));
		assertEquals(List.of("Hoverboard", "Jetpack"), rows(feed).subList(0, 2));
		assertEquals(feed.mAdapter.mList.size() + " articles", feed.mStatusView.getText().toString());
	}

	@Test
	public void nearMeWaitsForAFixAndListsTheNearestFirst() throws Exception
	{
		final LocationManager lm = (LocationManager) wikiApplication.mContext.getSystemService(Context.LOCATION_SERVICE);
		// With every provider off, near me can't look for a fix.
		for (String provider : lm.getAllProviders())
			shadowOf(lm).setProviderEnabled(provider, false);
		final wiki_NearMe near = Robolectric.buildActivity(wiki_NearMe.class, click(ServerStandIn.startMainMenu().get(), R.id.btn_mainmenu_nearme)).setup().get();
		assertEquals(near.getString(R.string.no_location_provider), near.mStatusView.getText().toString());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Refresh after enabling GPS starts waiting for a fix.
		shadowOf(near).clickMenuItem(R.id.menu_refresh);
		assertEquals(near.getString(R.string.looking_for_location), near.mStatusView.getText().toString());
		final Location london = new Location(LocationManager.GPS_PROVIDER);
		london.setLatitude(51.5072);
		london.setLongitude(-0.1276);
		// Only a fix triggers the request, so rows appear after this point.
		shadowOf(lm).simulateLocation(london);
		ServerStandIn.waitFor(() -> near.mAdapter.mList.size() > 0);
		// The order is nearest first, measured from the simulated London fix.
		assertEquals(List.of("Hoverboard", "Jetpack", "Beginner Guide"), rows(near).subList(0, 3));
		assertEquals(near.mAdapter.mList.size() + " articles", near.mStatusView.getText().toString());
	}

	@Test
	public void newsOpensLinksBelowTheFreeLimitAndOffersTheUpgradePastIt() throws Exception
	{
		// An AT&T phone in the US, whose purchase flow is the carrier's upgrade dialog.
		Country.mCountryCode = "US";
		final TelephonyManager phone = (TelephonyManager) wikiApplication.mContext.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setNetworkOperatorName("AT&T");
		shadowOf(phone).setLine1Number("2125550100");
		// With no billing object, the upgrade path is the carrier's dialog.
		wikiApplication.mWikiBilling = null;
		final wiki_News news = open(wiki_News.class, tab(tabs("Subway Surfer"), "tab3"));
		rows(news);
		assertEquals("6 results", news.mStatusView.getText().toString());
		// Five items are free to open, so positions 0 to 4 open and position 5 is past the limit.
		assertEquals(5, wikiApplication.mFreeLimitToUse);
		// A chance of 100 makes the offer certain on every tap.
		Ads.mChanceOfShowingInterstitial_ClickNews = 100;

		// Position 4, the fifth item, is still within the free limit.
		final Intent browser = tap(news, 4);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(news.mAdapter.mList.get(4).mLink, browser.getDataString());
		// A news tap offers an interstitial that may not show video.
		assertEquals(List.of(false), mInterstitials);

		// Position 5 opens nothing and shows the upgrade dialog instead.
		assertNull(tap(news, 5));
		assertEquals("Upgrade for only $2.99 a month", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		wikiApplication.mUpgraded = true;
		// Once upgraded, the same row opens.
		assertNotNull(tap(news, 5));

		// Coming back finds the list, and the place it was left at, kept.
		final wiki_News back = open(wiki_News.class, news.getIntent());
		assertEquals(6, back.mAdapter.getCount());
		// The scroll made to reach position 5 was saved with the adapter.
		assertEquals(2, back.mAdapter.mFirstVisiblePosition);
		// Past the rate limit a share takes the feed dialog, which the server doesn't count.
		wikiApplication.mHitFacebookRateLimit = true;
		row(back, 0, R.id.btn_share).performClick();
		ServerStandIn.waitFor(() -> ShadowToast.showedToast("Posted to your wall."));
	}

	@Test
	public void imagesOpenThePictureAndShareIt() throws Exception
	{
		wikiApplication.mFanApp = true;
		// The fan build's own tabs, where tab2 holds images.
		final wiki_GoogleImages images = open(wiki_GoogleImages.class, tab(tabs(null), "tab2"));
		ServerStandIn.waitFor(() -> picture(images, 0));
		assertEquals(4, rows(images).size());
		// The image row opens its link.
		assertEquals(images.mAdapter.mList.get(0).mLink, tap(images, 0).getDataString());
		row(images, 0, R.id.btn_share).performClick();
		ServerStandIn.waitFor(() -> ShadowToast.showedToast("Image saved and shared."));
	}

	@Test
	public void videosPlayWithAVideoInterstitialAndShare() throws Exception
	{
		// In the tabs opened from a search, tab2 holds videos.
		final wiki_YouTubeVideos videos = open(wiki_YouTubeVideos.class, tab(tabs("Jetpack"), "tab2"));
		assertEquals(List.of("Subway Surfer jetpack guide"), rows(videos));
		Ads.mChanceOfShowingInterstitial_PlayVideo = 100;
		assertEquals("https://video.example/watch?v=surfer-jetpack", tap(videos, 0).getDataString());
		// Only the video tap offers an interstitial that allows video.
		assertEquals(List.of(true), mInterstitials);
		wikiApplication.mHitFacebookRateLimit = true;
		row(videos, 0, R.id.btn_share).performClick();
		ServerStandIn.waitFor(() -> ShadowToast.showedToast("Posted to your wall."));
	}

	@Test
	public void tweetsOpenWithTheTweetInterstitial() throws Exception
	{
		// In the tabs opened from a search, tab4 holds tweets.
		final wiki_TwitterTweets tweets = open(wiki_TwitterTweets.class, tab(tabs("hoverboard"), "tab4"));
		assertEquals(List.of("Subway Surfer tip: save your hoverboard for the last stretch."), rows(tweets));
		Ads.mChanceOfShowingInterstitial_ClickTweet = 100;
		// The tweet opens its link, and the interstitial offered doesn't allow video.
		assertEquals("https://social.example/tipster/2", tap(tweets, 0).getDataString());
		assertEquals(List.of(false), mInterstitials);
	}

	@Test
	public void eachQueryAndListKeepsItsOwnCache() throws Exception
	{
		// One tab host serves every query below. Each screen reads the global query when it is
		// built.
		final TabHost tabs = tabs("Hoverboard");
		final wiki_News hoverboard = open(wiki_News.class, tab(tabs, "tab3"));
		assertEquals(List.of("How the hoverboard works in Subway Surfer"), rows(hoverboard));
		// A link in the article body changes the query, as here.
		wikiApplication.setGlobalQueryInPrepartionForLoading(hoverboard, "Zebra");
		final wiki_News zebra = open(wiki_News.class, tab(tabs, "tab3"));
		assertEquals(List.of(), rows(zebra));
		assertEquals("No results found", zebra.mStatusView.getText().toString());

		wikiApplication.setGlobalQueryInPrepartionForLoading(zebra, "Hoverboard");
		final wiki_News again = open(wiki_News.class, tab(tabs, "tab3"));
		// Going back to Hoverboard reuses its cached adapter without a request.
		assertSame(hoverboard.mAdapter, again.mAdapter);
		assertNull(again.mHTTPRequestThread);
		final wiki_GoogleImages images = open(wiki_GoogleImages.class, tab(tabs, "tab1"));
		assertEquals(List.of("Subway Surfer hoverboard"), rows(images));
		// The caches are keyed by query and kept apart per list kind.
		assertSame(hoverboard.mAdapter, wikiApplication.mNewsListAdapters.get("Hoverboard"));
		assertSame(images.mAdapter, wikiApplication.mImagesListAdapters.get("Hoverboard"));
	}

	@Test
	public void aFailedRequestKeepsTheListAndAnErrorReplyIsToasted() throws Exception
	{
		final Intent intent = click(ServerStandIn.startMainMenu().get(), R.id.btn_mainmenu_popular);
		wikiApplication.URL_PREFIX = "http://127.0.0.1:1/wiki2?";
		final wiki_Popular popular = open(wiki_Popular.class, intent);
		assertEquals(List.of(), rows(popular));
		// A connection failure shows "Error" in the status line and shows no toast.
		assertEquals("Error", popular.mStatusView.getText().toString());
		assertNull(ShadowToast.getLatestToast());

		// Adding "x" to the prefix sends a command the server doesn't know, so its reply is an
		// error.
		wikiApplication.URL_PREFIX = ServerStandIn.start() + "x";
		shadowOf(popular).clickMenuItem(R.id.menu_refresh);
		ServerStandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
		// An error reply is toasted, and the list stays as it was.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Unknown command"));
		assertEquals(List.of(), rows(popular));
	}
}
