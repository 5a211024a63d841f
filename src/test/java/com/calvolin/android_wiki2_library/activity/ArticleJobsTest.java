/*
 * Runs the normal build's article screens against the server that ServerStandIn starts: main menu
 * search and easter eggs, the random page, article tabs, links in the article body, menu search
 * through wiki_SimpleTextEntry, and history. The WebView here fetches nothing, so loadPage()
 * downloads the body's last loaded URL itself. It hands the page's title to the body's
 * WebViewClient through finishPage() and keeps the page's links in sLinks. openArticleTab() takes
 * the activity a screen started, builds wiki_ArticleTabs from it and loads tab 0, which is how
 * most tests reach an article.
 */
package com.calvolin.android_wiki2_library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.ServerStandIn;
import com.calvolin.android_wiki2_library.db.History;
import com.calvolin.android_wiki2_library.wikiApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The article jobs of a normal build against the server stand-in. The WebView fetches nothing
 * here, so loadPage() fetches its last URL and runs its client with the page's title.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleJobsTest
{
	/**
	 * Links of the page last passed to loadPage, HTML-unescaped; each call replaces the whole
	 * list.
	 */
	static List<String> sLinks;

	/**
	 * Starts the server, selects the normal build and opens a main menu that has finished reading
	 * its startup settings.
	 */
	static wiki_MainMenu startNormalMainMenu() throws Exception
	{
		ServerStandIn.start();
		wikiApplication.mFanApp = false;
		return ServerStandIn.startMainMenu().get();
	}

	static void type(wiki_MainMenu menu, String text)
	{
		// Setting the text and clicking the search button makes one search.
		menu.mSearchField.setText(text);
		menu.mBtnSearch.performClick();
	}

	/** The article tab of the wiki_ArticleTabs that the activity started, loaded. */
	static wiki_ArticleBody openArticleTab(Activity from) throws Exception
	{
		// Takes the next started activity, so each call uses up one start, and the caller's later
		// checks see only the starts that follow.
		final Intent tabs = shadowOf(from).getNextStartedActivity();
		assertEquals(wiki_ArticleTabs.class.getName(), tabs.getComponent().getClassName());
		final TabHost host = Robolectric.buildActivity(wiki_ArticleTabs.class, tabs).setup().get().getTabHost();
		// The tab tagged tab0 holds the article body's intent, which body() starts and loads.
		return body(shadowOf(shadowOf(host).getSpecByTag("tab0")).getContentAsIntent());
	}

	static wiki_ArticleBody bodyOn(String title) throws Exception
	{
		ServerStandIn.start();
		wikiApplication.mFanApp = false;
		// The body reads its title from the global query, so the intent needs no extras.
		wikiApplication.setGlobalQueryInPrepartionForLoading(wikiApplication.mContext, title);
		return body(new Intent(wikiApplication.mContext, wiki_ArticleBody.class));
	}

	static wiki_ArticleBody body(Intent intent) throws Exception
	{
		final wiki_ArticleBody body = Robolectric.buildActivity(wiki_ArticleBody.class, intent).setup().get();
		loadPage(body);
		return body;
	}

	static void loadPage(wiki_ArticleBody body) throws Exception
	{
		// The last URL the body asked the WebView to load, fetched here over plain HTTP.
		final String url = shadowOf(body.mWebView).getLastLoadedUrl();
		final String html = new String(new URL(url).openStream().readAllBytes(), "UTF-8");
		final Matcher title = Pattern.compile("<title>(.*)</title>").matcher(html);
		// The title is HTML-unescaped before it reaches the client; with no title on a single
		// line, the client gets null.
		finishPage(body, url, title.find() ? Html.fromHtml(title.group(1)).toString() : null);
		sLinks = new ArrayList<String>();
		for (Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html); m.find(); )
			sLinks.add(Html.fromHtml(m.group(1)).toString());
	}

	/**
	 * Runs the body's client as a finished load would. onPageStarted gets the body's own WebView,
	 * while the view passed to onPageFinished reports the given title, which is where the body
	 * reads the coded article fields.
	 */
	static void finishPage(wiki_ArticleBody body, String url, final String title)
	{
		final WebViewClient client = shadowOf(body.mWebView).getWebViewClient();
		client.onPageStarted(body.mWebView, url, null);
		client.onPageFinished(new WebView(body) { @Override public String getTitle() { return title; } }, url);
	}

	/**
	 * Copies an adapter's items into a list so they can be compared with an expected list.
	 */
	static List<Object> items(ListAdapter adapter)
	{
		final List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add(adapter.getItem(i));
		return items;
	}

	@Test
	public void mainMenuSearchSuggestsAndOpensTheArticleTabsOnTheTitle() throws Exception
	{
		final wiki_MainMenu menu = startNormalMainMenu();
		// A blank query shakes the field, which leaves an animation set, and starts nothing.
		type(menu, "   ");
		assertNotNull(menu.mSearchField.getAnimation());
		assertNull(shadowOf(menu).getNextStartedActivity());

		// The field takes focus before typing so that it asks for suggestions; the wait runs the
		// looper until the reply fills the adapter.
		menu.mSearchField.requestFocus();
		menu.mSearchField.setText("bo");
		ServerStandIn.waitFor(() -> menu.mSearchField.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("Hoverboard"), items(menu.mSearchField.getAdapter()));

		// One press of the enter key (down, up) searches once.
		menu.mSearchField.setText("Jetpack");
		menu.mSearchField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		menu.mSearchField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		final wiki_ArticleBody body = openArticleTab(menu);
		// No second start: the enter key's down and up events produced a single search.
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertEquals("Jetpack", wikiApplication.mTitle);
		// After loadPage, the status line reports the article as fetched.
		assertEquals(body.getString(R.string.article_fetched), body.mStatusView.getText().toString());
		System.out.println("Typed 'bo' -> suggests Hoverboard; 'Jetpack' + enter -> tab '" + body.getTitle() + "', links " + sLinks);
	}

	@Test
	public void easterEggsToastAndEachFlagChangesItsReader() throws Exception
	{
		final wiki_MainMenu menu = startNormalMainMenu();
		// Each egg is typed as a search; it shows a toast and starts no activity, and together the
		// eggs turn on the eight debug flags checked below.
		for (String egg : ".debugmem .debuggps .debugnoimages .debugsc .debugup .debugtasks .proxyoff .connoff .tester888ni .tester888b".split(" "))
		{
			type(menu, egg);
			System.out.println("Egg " + egg + " -> " + ShadowToast.getTextOfLatestToast());
		}
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertTrue(wikiApplication.mDebugMemory && wikiApplication.mDebugGPS && wikiApplication.mDebugNoImages && wikiApplication.mDebugServerCache);
		assertTrue(wikiApplication.mDebugUpgrade && wikiApplication.mDebugTasks && wikiApplication.disableProxy && wikiApplication.disableConnections);

		// Debug upgrade shows the upgrade button; debug server cache toasts an article's fields.
		menu.changeMainMenuButtonsBasedOnBilling();
		// Once the buttons are rebuilt with debug upgrade on, the upgrade button is attached to
		// the layout.
		assertNotNull(menu.mBtnMainMenuUpgrade.getParent());
		type(menu, "Coins");
		openArticleTab(menu);
		// With debug server cache on, opening Coins shows a toast of its fields that begins with
		// '1 false '.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("1 false "));

		// Connections off: a list asks nothing (debug tasks logs it); .connon lets its refresh through.
		wikiApplication.mPopularListAdapter = null;
		// Clearing the cached adapter makes the popular list fetch again instead of reusing the
		// old adapter.
		final wiki_Popular popular = ListJobsTest.open(wiki_Popular.class, ListJobsTest.click(menu, R.id.btn_mainmenu_popular));
		// Running state 1 with an empty list: the request thread was started but fetched nothing,
		// and debug tasks logged its start.
		assertEquals(1, popular.mHTTPRequestThread.getRunningState());
		assertEquals(0, popular.mAdapter.mList.size());
		assertTrue(ShadowLog.getLogsForTag("android_wiki2_library").stream().anyMatch(l -> l.msg.startsWith("HTTPRequestThread start")));
		// .connon turns connections back on, so the refresh that follows fills the list.
		type(menu, ".connon");
		shadowOf(popular).clickMenuItem(R.id.menu_refresh);
		ServerStandIn.waitFor(() -> popular.mAdapter.mList.size() > 0);
		debugFlagsOff();
	}

	/**
	 * Turns off all eight debug flags that the eggs above turn on.
	 */
	static void debugFlagsOff()
	{
		wikiApplication.mDebugMemory = wikiApplication.mDebugGPS = wikiApplication.mDebugNoImages = wikiApplication.mDebugServerCache = false;
		wikiApplication.mDebugUpgrade = wikiApplication.mDebugTasks = wikiApplication.disableProxy = wikiApplication.disableConnections = false;
	}

	@Test
	public void randomLoadsAnArticleAndTakesItsRealTitle() throws Exception
	{
		final wiki_MainMenu menu = startNormalMainMenu();
		menu.mBtnMainMenuRandom.performClick();
		final wiki_ArticleBody body = openArticleTab(menu);
		// A random load asks the server with random=1 and a cache-busting parameter.
		assertTrue(shadowOf(body.mWebView).getLastLoadedUrl().contains("&random=1&cachebuster="));
		final String title = wikiApplication.mTitle;
		// The real title replaces the random-page placeholder in the query, in mLastRandomTitle
		// and in the body title, and only the real title goes into history.
		assertFalse(title.equals(menu.getString(R.string.wikipedia_random_page)));
		assertEquals(Arrays.asList(title, title, title), Arrays.asList(wikiApplication.getGlobalQuery(), wikiApplication.mLastRandomTitle, body.getTitle()));
		assertEquals(Arrays.asList(title), History.GetAllHistory());
		System.out.println("Random -> '" + title + "'");
	}

	@Test
	public void normalBuildHasTheFiveFixedTabsBuiltFromTheQuery() throws Exception
	{
		ServerStandIn.start();
		wikiApplication.mFanApp = false;
		wikiApplication.setGlobalQueryInPrepartionForLoading(wikiApplication.mContext, "Hoverboard");
		final TabHost host = Robolectric.buildActivity(wiki_ArticleTabs.class).setup().get().getTabHost();
		// Reads tags tab0 to tab4 and collects each label and class name, without its package, for
		// a single comparison.
		final Intent[] intents = new Intent[6];
		String tabs = "";
		for (int i = 0; i < 5; i++)
		{
			intents[i] = shadowOf(shadowOf(host).getSpecByTag("tab" + i)).getContentAsIntent();
			tabs += "[" + shadowOf(shadowOf(host).getSpecByTag("tab" + i)).getIndicatorLabel() + "] " + intents[i].getComponent().getClassName().replaceAll(".*\\.", "") + " ";
		}
		assertEquals("[Article] wiki_ArticleBody [Images] wiki_GoogleImages [YouTube] wiki_YouTubeVideos [News] wiki_News [Twitter] wiki_TwitterTweets ", tabs);
		// There is no sixth tab.
		assertNull(shadowOf(host).getSpecByTag("tab5"));

		// Loading tab 0 sets mTitle from the query.
		body(intents[0]);
		assertEquals("Hoverboard", wikiApplication.mTitle);
		// The list tabs (wiki_News and its subclasses) search for the query.
		final ListView news = Robolectric.buildActivity(wiki_News.class, intents[3]).setup().get().getListView();
		// The news request is asynchronous; the looper runs until rows arrive, and the first row's
		// title must mention the query.
		ServerStandIn.waitFor(() -> news.getAdapter().getCount() > 0);
		final CharSequence first = ((TextView) news.getAdapter().getView(0, null, news).findViewById(R.id.row_title)).getText();
		assertTrue(first.toString().contains("hoverboard"));
		System.out.println("Tabs: " + tabs + "; article 'Hoverboard', news: '" + first + "'");
	}

	@Test
	public void articleBodyReadsTheCodedTitleFollowsLinksRefreshesAndShares() throws Exception
	{
		startNormalMainMenu();
		final wiki_ArticleBody body = bodyOn("Subway Surfer");
		// The article's coded fields give the title, mReal 1, mIsSearchResults false and mSource
		// 0.
		assertEquals("Subway Surfer 1 false 0", wikiApplication.mTitle + " " + wikiApplication.mReal + " " + wikiApplication.mIsSearchResults + " " + wikiApplication.mSource);
		assertTrue(wikiApplication.mSize > 0);
		assertEquals(View.VISIBLE, body.mStatusBarButton.getVisibility());

		// An article link loads in place.
		final WebViewClient client = shadowOf(body.mWebView).getWebViewClient();
		// Picks the page's link to the Hoverboard article; the client handles it itself by
		// returning true, so loadPage fetches it in the same body.
		final String link = sLinks.stream().filter(l -> l.endsWith("&ti=Hoverboard")).findFirst().get();
		assertTrue(client.shouldOverrideUrlLoading(body.mWebView, link));
		loadPage(body);
		assertEquals("Hoverboard Hoverboard", wikiApplication.getGlobalQuery() + " " + wikiApplication.mTitle);
		// Loading a link in place starts no other activity.
		assertNull(shadowOf(body).getNextStartedActivity());

		shadowOf(body).clickMenuItem(R.id.menu_refresh);
		// Refresh reloads the article now shown, by its title, not the one the body opened with.
		assertTrue(shadowOf(body.mWebView).getLastLoadedUrl().contains("Command=Wikimobile_GetArticle&ot=1&q=1&ti=Hoverboard&sid="));
		// So does it from a fan tab's fixed title.
		final wiki_ArticleBody tab = body(new Intent(wikiApplication.mContext, wiki_ArticleBody.class).putExtra("hardCodedData", "Subway Surfer"));
		assertTrue(shadowOf(tab.mWebView).getWebViewClient().shouldOverrideUrlLoading(tab.mWebView, link));
		loadPage(tab);
		shadowOf(tab).clickMenuItem(R.id.menu_refresh);
		assertTrue(shadowOf(tab.mWebView).getLastLoadedUrl().contains("&ti=Hoverboard&sid="));

		// Another link goes to the browser.
		client.shouldOverrideUrlLoading(body.mWebView, "https://news.example/surfer-charts");
		// A link that is not an article leaves the app as a VIEW intent.
		final Intent browser = shadowOf(body).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://news.example/surfer-charts", browser.getAction() + " " + browser.getDataString());

		// The status bar button shares the article; the wait runs until the success toast appears.
		body.mStatusBarButton.performClick();
		ServerStandIn.waitFor(() -> body.getString(R.string.fb_sharing_succeeded).equals(ShadowToast.getTextOfLatestToast()));
		System.out.println("Article 'Subway Surfer' -> link 'Hoverboard' in place, refreshed, shared: " + ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unknownBlockedAndChineseTitles() throws Exception
	{
		// An unknown title comes back as search results, with links to near matches and the
		// not-found status text.
		final wiki_ArticleBody results = bodyOn("Jetpack tricks");
		assertTrue(wikiApplication.mIsSearchResults);
		assertFalse(sLinks.isEmpty());
		assertEquals(results.getString(R.string.no_article_found), results.mStatusView.getText().toString());
		System.out.println("Article 'Jetpack tricks' -> " + results.mStatusView.getText() + ", near matches " + sLinks);

		// An adult-content title shows a toast and closes the body.
		final wiki_ArticleBody blocked = bodyOn("Back Alley Bets");
		assertEquals(blocked.getString(R.string.page_blocked_for_adult_content), ShadowToast.getTextOfLatestToast());
		assertTrue(blocked.isFinishing());

		// A Chinese title turns traditional where traditional characters are read.
		final Locale locale = Locale.getDefault();
		// Wiki language 10 together with a Taiwan locale makes the body replace the simplified
		// query with its traditional form.
		wikiApplication.mCurrentWikiLanguage = 10;
		Locale.setDefault(Locale.TAIWAN);
		try
		{
			bodyOn("\u6c49\u8bed");
			assertEquals("\u6f22\u8a9e", wikiApplication.getGlobalQuery());
		}
		finally
		{
			// Both values are restored even when the check fails, so later tests see the default
			// locale and language.
			Locale.setDefault(locale);
			wikiApplication.mCurrentWikiLanguage = 0;
		}
	}

	@Test
	public void codedTitleNeedsEightFieldsAndOnlyARandomPageTakesItsTitle() throws Exception
	{
		final wiki_ArticleBody body = bodyOn("Jetpack");
		final String url = shadowOf(body.mWebView).getLastLoadedUrl();
		wikiApplication.mTitle = wikiApplication.mLastRandomTitle = null;
		// A title with only seven '|||' fields is refused: mTitle stays null and the status shows
		// the error text.
		finishPage(body, url, "Jetpack|||1|||false|||10|||0|||0|||0");
		assertNull(wikiApplication.mTitle);
		assertEquals(body.getString(R.string.error), body.mStatusView.getText().toString());

		// With eight fields, mTitle takes the first field as is, underscores kept; the query and
		// mLastRandomTitle stay unchanged because this URL is not a random one.
		finishPage(body, url, "Jetpack_Ride|||1|||false|||10|||0|||0|||0|||none");
		assertEquals("Jetpack_Ride Jetpack null", wikiApplication.mTitle + " " + wikiApplication.getGlobalQuery() + " " + wikiApplication.mLastRandomTitle);

		// A random page's title (underscores as spaces) becomes the query, and again when Back
		// returns to that page (no ti=).
		final String random = wikiApplication.URL_PREFIX + "Command=Wikimobile_GetArticle&ot=1&q=1&random=1";
		// Loading begins with the random-page placeholder as the query, as the random button does.
		wikiApplication.setGlobalQueryInPrepartionForLoading(body, body.getString(R.string.wikipedia_random_page));
		// For a random URL, the first field becomes mLastRandomTitle with its underscores turned
		// into spaces.
		finishPage(body, random, "Beginner_Guide|||1|||false|||10|||0|||0|||0|||none");
		assertEquals("Beginner Guide", wikiApplication.mLastRandomTitle);
		wikiApplication.setGlobalQueryInPrepartionForLoading(body, "Coins");
		// Starting that random URL again, as Back does, sets the query back to the stored random
		// title in place of Coins.
		shadowOf(body.mWebView).getWebViewClient().onPageStarted(body.mWebView, random, null);
		assertEquals("Beginner Guide", wikiApplication.getGlobalQuery());
	}

	static Menu options(Activity activity)
	{
		// Creates and then prepares the menu, as the platform does, so items the prepare step
		// removes are absent.
		final Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void searchFromTheMenuLoadsTheEntryInTheScreenThatAsked() throws Exception
	{
		final wiki_MainMenu menu = startNormalMainMenu();
		// Neither the main menu nor the history screen offers menu search.
		assertNull(options(menu).findItem(R.id.menu_search));
		assertNull(options(Robolectric.buildActivity(wiki_History.class).setup().get()).findItem(R.id.menu_search));

		// The fan build's article tab, on its fixed title.
		wikiApplication.mFanApp = true;
		final wiki_ArticleBody body = body(new Intent(menu, wiki_ArticleBody.class).putExtra("hardCodedData", "Subway Surfer"));
		wikiApplication.mFanApp = false;
		assertNotNull(options(body).findItem(R.id.menu_search));
		shadowOf(body).clickMenuItem(R.id.menu_search);
		// Search starts wiki_SimpleTextEntry for a result, with request code 0.
		final ShadowActivity.IntentForResult asked = shadowOf(body).getNextStartedActivityForResult();
		assertEquals(0, asked.requestCode);
		final String before = shadowOf(body.mWebView).getLastLoadedUrl();
		// Runs the entry twice on the same intent, first canceled and then confirmed.
		for (int result : new int[] { Activity.RESULT_CANCELED, Activity.RESULT_OK })
		{
			final wiki_SimpleTextEntry entry = Robolectric.buildActivity(wiki_SimpleTextEntry.class, asked.intent).setup().get();
			// An empty entry is refused: the field shakes and the activity stays open.
			entry.mBtnOk.performClick();
			assertNotNull(entry.mEntryField.getAnimation());
			assertFalse(entry.isFinishing());
			// Its autocomplete suggests titles as the menu's search field does.
			entry.mEntryField.requestFocus();
			entry.mEntryField.setText("coi");
			ServerStandIn.waitFor(() -> entry.mEntryField.getAdapter().getCount() > 0);
			// The first suggestion is padded with spaces to show the result gets trimmed, since
			// the article later loads as Coins.
			entry.mEntryField.setText("  " + entry.mEntryField.getAdapter().getItem(0) + " ");
			(result == Activity.RESULT_OK ? entry.mBtnOk : entry.mBtnCancel).performClick();
			assertEquals(result, shadowOf(entry).getResultCode());
			shadowOf(body).receiveResult(asked.intent, result, shadowOf(entry).getResultIntent());
			// Only the OK result makes the body load a new URL; a cancel leaves the last loaded
			// URL unchanged.
			assertEquals(result == Activity.RESULT_CANCELED, before.equals(shadowOf(body.mWebView).getLastLoadedUrl()));
		}
		// Fetches the URL that the OK result made the body load.
		loadPage(body);
		assertEquals("Coins", wikiApplication.mTitle);
		System.out.println("Menu search, picked suggestion '  Coins ' in the fan article tab -> '" + wikiApplication.mTitle + "'");
	}

	@Test
	public void historyListsEachArticleOnceNewestFirstAndATapOpensIt() throws Exception
	{
		final wiki_MainMenu menu = startNormalMainMenu();
		// Coins is opened twice, yet the history lists it once, newest first.
		for (String title : new String[] { "Coins", "Jetpack", "Coins" })
		{
			type(menu, title);
			openArticleTab(menu);
		}
		menu.mBtnMainMenuHistory.performClick();
		final wiki_History history = Robolectric.buildActivity(wiki_History.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		assertEquals(Arrays.asList("Coins", "Jetpack"), items(history.getListView().getAdapter()));
		System.out.println("History -> " + items(history.getListView().getAdapter()));

		// Tapping row 1, Jetpack, opens that article through the article tabs.
		shadowOf(history.getListView()).performItemClick(1);
		openArticleTab(history);
		assertEquals("Jetpack", wikiApplication.mTitle);
	}
}
