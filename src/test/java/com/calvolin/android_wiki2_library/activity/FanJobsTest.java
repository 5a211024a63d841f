package com.calvolin.android_wiki2_library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.ServerStandIn;
import com.calvolin.android_wiki2_library.data.Wiki2AppTabs;
import com.calvolin.android_wiki2_library.wikiApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The fan build's jobs: start and exit, its tabs (web page, chat), the chat settings, the
 * settings, about and the startup dialog, against the server stand-in (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class FanJobsTest
{
	private static String sOwnServer;

	/** A second server stand-in on a copy of its data folder in target/, whose settings a test rewrites. */
	private static String ownServer(String settings) throws Exception
	{
		// Relative to the working directory, so the folder lands next to the build output.
		final Path data = Path.of("target/fan-jobs-data");
		// Only the first call copies the data and launches the server. Later calls go straight to
		// rewriting settings.properties in the same folder.
		if (sOwnServer == null)
		{
			Files.createDirectories(data);
			// REPLACE_EXISTING lets a rerun overwrite files left in target/ by an earlier run.
			for (Path file : Files.newDirectoryStream(Path.of("stubs/server/data")))
				Files.copy(file, data.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			sOwnServer = ServerStandIn.launch(data.toString());
		}
		// Each call starts again from the shipped settings, so a key set by an earlier call
		// reverts unless it is given again.
		String shipped = Files.readString(Path.of("stubs/server/data/settings.properties"));
		// settings is a semicolon-separated list of key=value pairs. Each pair replaces the whole
		// line that starts with its key and "=". For example, "dialog=false" builds the pattern
		// "(?m)^dialog=.*$", which swaps any line "dialog=…" for "dialog=false". A key with no
		// line in the file is not added.
		for (String setting : settings.split(";"))
			shipped = shipped.replaceAll("(?m)^" + setting.substring(0, setting.indexOf('=') + 1) + ".*$", setting);
		Files.writeString(data.resolve("settings.properties"), shipped);
		// Pointing URL_PREFIX at the second server makes every activity built afterwards talk to
		// it. The same prefix is returned to the caller.
		return wikiApplication.URL_PREFIX = sOwnServer;
	}

	/** Presses a dialog's button; the dialog's handler runs on the main looper. */
	private static void click(AlertDialog dialog, int button)
	{
		// performClick only queues the dialog's handler.
		dialog.getButton(button).performClick();
		// Idling runs the queued main-looper work, so the handler's effects (dismiss, started
		// intents, finish) are visible to the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void failedOrRefusedSettingsRequestToastsAndCloses() throws Exception
	{
		// A closed port, then a request the server answers with status 9 (it names no command).
		final String[][] cases = { { "http://127.0.0.1:1/wiki2?", "Connection timed out" }, { ServerStandIn.start() + "X=", "Error: Unknown command: " } };
		// Each case sets the prefix, starts the main menu and expects it to close itself after a
		// toast.
		for (String[] c : cases)
		{
			wikiApplication.URL_PREFIX = c[0];
			// Starting the menu triggers its settings request against c[0].
			final wiki_MainMenu menu = ServerStandIn.startMainMenu().get();
			// The toast is checked only after the menu is finishing, which happens once the
			// request has failed or been refused.
			ServerStandIn.waitFor(menu::isFinishing);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			// Nothing was started, so the tabs never open after a failed settings request.
			assertNull(shadowOf(menu).getNextStartedActivity());
		}
	}

	@Test
	public void backFromTheTabsAsksBeforeExiting()
	{
		// One fan tab is set, and the startup settings read is skipped. The menu therefore opens
		// the tabs straight away, without a request.
		wikiApplication.mFanAppTabs = new Wiki2AppTabs[] { new Wiki2AppTabs(0, "Tips", "Subway Surfer") };
		wikiApplication.mNeedToReadStartupSettings = false;
		final wiki_MainMenu menu = Robolectric.buildActivity(wiki_MainMenu.class).setup().get();
		// The negative answer comes first. The next pass then expects the menu to have opened the
		// tabs again rather than finished.
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE })
		{
			// On the second pass this intent exists only because the "no" answer relaunched the
			// tabs.
			final Intent tabs = shadowOf(menu).getNextStartedActivityForResult().intent;
			assertEquals(wiki_ArticleTabs.class.getName(), tabs.getComponent().getClassName());
			// Returning RESULT_CANCELED stands for Back pressed in the tabs, which makes the menu
			// show the exit prompt.
			shadowOf(menu).receiveResult(tabs, Activity.RESULT_CANCELED, null);
			final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(menu.getString(R.string.exit_prompt), shadowOf(prompt).getMessage());
			click(prompt, button);
			System.out.println("Back from the tabs: \"" + shadowOf(prompt).getMessage() + "\" answered " + prompt.getButton(button).getText() + ", main menu finishing: " + menu.isFinishing());
		}
		// Only the positive answer on the last pass finishes the menu.
		assertTrue(menu.isFinishing());
	}

	/**
	 * The startup dialog is turned off, so the only thing in the way of the tabs is the pontiflex
	 * offer.
	 */
	@Test
	public void pontiflexOfferShowsAtMostOnceAnHourInsteadOfTheTabs() throws Exception
	{
		// Any setting that is not named keeps its shipped value.
		ownServer("dialog=false;show_pontiflex=true");
		final wiki_MainMenu offered = ServerStandIn.startMainMenu().get();
		// The first start records when the offer was shown and opens no tabs.
		assertTrue(System.currentTimeMillis() - wikiApplication.mLastTimeShowedPontiflex < 60000);
		assertNull(shadowOf(offered).getNextStartedActivity());

		// The second start comes moments later, while mLastTimeShowedPontiflex is still recent, so
		// it opens the tabs instead of the offer.
		final wiki_MainMenu again = ServerStandIn.startMainMenu().get();
		assertEquals(wiki_ArticleTabs.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startupDialogShowsAndAForcedActionLeavesNoOtherWayOut() throws Exception
	{
		// The settings turn on a forced dialog whose button runs a VIEW intent on the given URI.
		ownServer("dialog=true;dialog_action=android.intent.action.VIEW;dialog_uri=market://details?id=belnolix.subway.surfer.tips;dialog_force=true");
		final wiki_MainMenu menu = ServerStandIn.startMainMenu().get();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Startup dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage() + " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
		assertEquals("Welcome", shadowOf(dialog).getTitle().toString());
		assertEquals("Welcome! New tips are added every week.", shadowOf(dialog).getMessage().toString());
		assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
		// A forced dialog can't be cancelled, and its negative button is hidden. Pressing the
		// action button is therefore the only way on.
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		// Nothing starts while the dialog is up.
		assertNull(shadowOf(menu).getNextStartedActivity());

		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// The positive button starts the VIEW intent with the configured URI and finishes the
		// menu.
		assertEquals("market://details?id=belnolix.subway.surfer.tips", shadowOf(menu).getNextStartedActivity().getDataString());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void fanTabsSkipUnknownTypesAndTheWebPageTabLoadsItsUrl() throws Exception
	{
		final String url = ServerStandIn.start().replace("wiki2?", "pages/guide.html");
		// Three tabs are given. Type 7 names a web page and type 6 the chat, while type 5 is
		// expected to be skipped.
		wikiApplication.mFanAppTabs = new Wiki2AppTabs[] { new Wiki2AppTabs(7, "Guide", url), new Wiki2AppTabs(5, "Odd", ""), new Wiki2AppTabs(6, "", "Subway Surfer") };
		final TabHost host = Robolectric.buildActivity(wiki_ArticleTabs.class).setup().get().getTabHost();
		// Tags count only the tabs that were made. The Guide tab is tab0, and the chat tab becomes
		// tab1 even though it was third in the array.
		assertEquals("Guide", shadowOf(shadowOf(host).getSpecByTag("tab0")).getIndicatorLabel());
		// The chat tab's label reads "Chat" although its own name is empty.
		assertEquals("Chat", shadowOf(shadowOf(host).getSpecByTag("tab1")).getIndicatorLabel());
		assertEquals(wiki_Chat.class.getName(), shadowOf(shadowOf(host).getSpecByTag("tab1")).getContentAsIntent().getComponent().getClassName());
		// The type-5 tab made no tab, so there is no tab2.
		assertNull(shadowOf(host).getSpecByTag("tab2"));

		// Builds the web page from tab0's own content intent, so the URL reaches it through the
		// intent's extras.
		final wiki_WebPage page = Robolectric.buildActivity(wiki_WebPage.class, shadowOf(shadowOf(host).getSpecByTag("tab0")).getContentAsIntent()).setup().get();
		System.out.println("Web page tab loaded: " + shadowOf(page.mWebView).getLastLoadedUrl());
		assertEquals(url, shadowOf(page.mWebView).getLastLoadedUrl());
	}

	@Test
	public void chatWithNoNameCreatesOneThenPostsTheMessage() throws Exception
	{
		ServerStandIn.start();
		wikiApplication.mFanApp_TopicName = "Subway Surfer";
		// A room name unique to each run, which the test expects to start with no messages.
		final Intent tab = new Intent().putExtra("hardCodedData", "Chat test " + System.nanoTime());
		final wiki_Chat chat = Robolectric.buildActivity(wiki_Chat.class, tab).setup().get();
		// The status line shows the room name once the chat's first request has come back.
		ServerStandIn.waitFor(() -> chat.mStatusView.getText().toString().startsWith("Chat test"));
		assertEquals(0, chat.mAdapter.getCount());

		chat.mMessageField.setText("Jump on the trains");
		// With no user name set, Send opens the chat settings for a result instead of posting.
		chat.mSendButton.performClick();
		final IntentForResult create = shadowOf(chat).getNextStartedActivityForResult();
		assertTrue(create.intent.getBooleanExtra("createUserName", false));

		// Create-name mode opens the name's editor: type the name, OK it, then OK the settings.
		final wiki_Chat_Preferences prefs = Robolectric.buildActivity(wiki_Chat_Preferences.class, create.intent).setup().get();
		((EditTextPreference) prefs.findPreference("chat_user_id")).getEditText().setText("Jake");
		// The OK on the name's edit dialog stores the typed name in the preference.
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// The settings' OK saves to the server. The screen finishes only after that save succeeds.
		prefs.mBtnOk.performClick();
		ServerStandIn.waitFor(prefs::isFinishing);
		assertEquals("Jake", wikiApplication.mChatUserId);

		// Hands the settings' result back to the chat as if it had returned. The chat then posts
		// the message it held back.
		shadowOf(chat).receiveResult(create.intent, shadowOf(prefs).getResultCode(), shadowOf(prefs).getResultIntent());
		ServerStandIn.waitFor(() -> chat.mAdapter.getCount() == 1);
		System.out.println("Chat list after sending: " + chat.mAdapter.getItem(0));
		assertEquals("Jake: Jump on the trains", chat.mAdapter.getItem(0));
		// The field is cleared once the message has been posted.
		assertEquals("", chat.mMessageField.getText().toString());
	}

	@Test
	public void chatSettingsSaveOnBackAndThePersonaBoxTogglesTheName() throws Exception
	{
		ServerStandIn.start();
		wikiApplication.mFanApp_TopicName = "Subway Surfer";
		final wiki_Chat_Preferences prefs = Robolectric.buildActivity(wiki_Chat_Preferences.class).setup().get();
		final CheckBoxPreference persona = (CheckBoxPreference) prefs.findPreference("use_facebook_persona");
		// With the persona box checked, the name can't be edited.
		assertFalse(prefs.findPreference("chat_user_id").isEnabled());
		// Preference.onClick is protected, so it is called by reflection. This toggles the box
		// just as a tap would.
		ReflectionHelpers.callInstanceMethod(persona, "onClick");
		assertTrue(prefs.findPreference("chat_user_id").isEnabled());

		((EditTextPreference) prefs.findPreference("chat_user_id")).setText("Tess");
		((EditTextPreference) prefs.findPreference("chat_prof_msg")).setText("Coins first");
		// Back saves the entered values to the server, and the screen finishes only after the
		// save.
		prefs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ServerStandIn.waitFor(prefs::isFinishing);
		System.out.println("Chat settings saved on back: " + wikiApplication.mChatUserId + " / " + wikiApplication.mChatProfileMsg);
		assertEquals(Activity.RESULT_OK, shadowOf(prefs).getResultCode());
		assertEquals("Tess", wikiApplication.mChatUserId);
		assertEquals("Coins first", wikiApplication.mChatProfileMsg);
		// The box was toggled off above, so the saved persona flag is false.
		assertFalse(wikiApplication.mChatUseFacebookPersona);

		// With the server out of reach the save fails, and the next Back leaves unsaved.
		wikiApplication.URL_PREFIX = "http://127.0.0.1:1/wiki2?";
		// A fresh screen, built after the prefix points at a closed port.
		final wiki_Chat_Preferences offline = Robolectric.buildActivity(wiki_Chat_Preferences.class).setup().get();
		offline.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Waits until the save thread's running state has moved off 0, meaning its request has
		// ended.
		ServerStandIn.waitFor(() -> offline.mHTTPRequestThread.getRunningState() != 0);
		// Lets the failure's handler run on the main looper before the second Back.
		shadowOf(Looper.getMainLooper()).idle();
		// After a failed save, Back leaves without trying again and reports RESULT_CANCELED.
		offline.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(offline.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(offline).getResultCode());
		ServerStandIn.start();
	}

	@Test
	public void chatSettingsRefuseBadEntriesAndATakenName() throws Exception
	{
		final String prefix = ServerStandIn.start();
		wikiApplication.mFanApp_TopicName = "Subway Surfer";
		// Another user, signed in with Facebook, holds the name "Tricky".
		new URL(prefix + "Command=Wiki2_SaveChatSettings&top=Subway%20Surfer&uid=Tricky&fb=1&udis=someone").openStream().close();
		// Each case holds a name, a profile message and the dialog message the save must end in.
		final String[][] cases = {
			{ "Tess", "one\ntwo\nthree\nfour", string(R.string.profile_msg_too_many_linefeeds) },
			{ "Te\nss", "", string(R.string.name_no_linefeeds) },
			{ "Tessa of the long names", "", string(R.string.name_too_long) },
			{ "Tricky", "", "The name Tricky is already taken. Please choose another." } };
		for (String[] c : cases)
		{
			// Writes the values into the default shared preferences before the screen is built, so
			// the screen loads them as if the user had entered them.
			PreferenceManager.getDefaultSharedPreferences(wikiApplication.mContext).edit().putBoolean("use_facebook_persona", false)
				.putString("chat_user_id", c[0]).putString("chat_prof_msg", c[1]).commit();
			final wiki_Chat_Preferences prefs = Robolectric.buildActivity(wiki_Chat_Preferences.class).setup().get();
			// OK checks the entries, and for the taken name asks the server. An error dialog is
			// shown instead of finishing.
			prefs.mBtnOk.performClick();
			ServerStandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && c[2].equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			// Each refusal leaves the settings screen open.
			assertFalse(prefs.isFinishing());
		}
	}

	/**
	 * Resolves a string resource through the application context, so the expected messages match
	 * the app's own text.
	 */
	private static String string(int id)
	{
		return wikiApplication.mContext.getString(id);
	}

	@Test
	public void settingsFromTheMenuAreReadAgainAndTheAppReturnsToTheMainMenu() throws Exception
	{
		ServerStandIn.start();
		// No fan tabs and no startup read, so the menu starts without a request.
		wikiApplication.mFanAppTabs = new Wiki2AppTabs[0];
		wikiApplication.mNeedToReadStartupSettings = false;
		final wiki_MainMenu menu = Robolectric.buildActivity(wiki_MainMenu.class).setup().get();
		// Drops the tabs intent, so the next started activity is the one from the settings menu
		// item.
		shadowOf(menu).getNextStartedActivity(); // the fan tabs
		shadowOf(menu).clickMenuItem(R.id.menu_settings);
		final IntentForResult settings = shadowOf(menu).getNextStartedActivityForResult();
		// The settings screen is started with request code 2, which the menu's result handler uses
		// to tell it apart.
		assertEquals(2, settings.requestCode);
		final wiki_Preferences screen = Robolectric.buildActivity(wiki_Preferences.class, settings.intent).setup().get();
		((ListPreference) screen.findPreference("wiki_language")).setValue("1");
		((CheckBoxPreference) screen.findPreference("push_notifications")).setChecked(false);

		// The result arrives as RESULT_CANCELED, yet the changed values are still read into
		// wikiApplication.
		shadowOf(menu).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertEquals(1, wikiApplication.mCurrentWikiLanguage);
		assertFalse(wikiApplication.mPushNotifications);
		// The menu finishes and starts a new main menu in its place.
		assertTrue(menu.isFinishing());
		final Intent back = shadowOf(menu).getNextStartedActivity();
		assertEquals(wiki_MainMenu.class.getName(), back.getComponent().getClassName());

		Robolectric.buildActivity(wiki_MainMenu.class, back).setup();
		// Waits until mNeedToReadStartupSettings is false, the state it reaches once the new menu
		// has read the startup settings.
		ServerStandIn.waitFor(() -> !wikiApplication.mNeedToReadStartupSettings);
		System.out.println("Settings changed: language " + wikiApplication.mCurrentWikiLanguage + ", push " + wikiApplication.mPushNotifications + "; settings read again, " + wikiApplication.mFanAppTabs.length + " fan tabs");
	}

	@Test
	public void aboutShowsTheVersionTheAppNameAndTheFanAppsAccount()
	{
		wikiApplication.mMarketGoogleAccount = "market-account@mail.example";
		final String fan = ((TextView) Robolectric.buildActivity(wiki_About.class).setup().get().findViewById(R.id.txt_about)).getText().toString();
		System.out.println("About: " + fan.replace('\n', ' '));
		// The fan build shows the app name, a version and the fan app's market account.
		assertTrue(fan.contains("Subway Surfer Tips") && fan.contains("Version 1.05") && fan.contains("market-account@mail.example"));

		// A two-digit minor part is not padded; a normal build keeps the contact address.
		wikiApplication.mFanApp = false;
		// A market version of 1234 gives the major part 1234 / 100 = 12 and the minor part 1234 %
		// 100 = 34, so the text reads "Version 12.34".
		wikiApplication.mMarketVersion = 1234;
		final String normal = ((TextView) Robolectric.buildActivity(wiki_About.class).setup().get().findViewById(R.id.txt_about)).getText().toString();
		assertTrue(normal.contains("Version 12.34") && normal.contains("contact@studio.example"));
	}
}
