/*
 * Runs the launcher activity against ServerStandIn, waits until the startup settings are read, and
 * checks the values they set, then prints the main screen's title, buttons and tagline. It then
 * builds the wiki_ArticleTabs activity from the intent the menu started and prints its seven tab
 * labels.
 */
package com.calvolin.android_wiki2_library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

import com.calvolin.android_wiki2_library.ServerStandIn;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.wikiApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Start: the launcher reads the startup settings from the server stand-in, applies them and, as
 * the shipped fan build, goes on to the topic's tabs. It prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class wiki_MainMenuTest
{
	@Test
	public void startReadsTheSettingsAndOpensTheFanTabs() throws Exception
	{
		// setup() runs create, start and resume, so the server is started first and anything those
		// callbacks send to it finds it running.
		ServerStandIn.start();
		final wiki_MainMenu menu = Robolectric.buildActivity(wiki_MainMenu.class).setup().get();
		// The settings arrive asynchronously, so the test blocks until the flag clears rather than
		// asserting right after setup.
		ServerStandIn.waitFor(() -> !wikiApplication.mNeedToReadStartupSettings);

		assertFalse(menu.isFinishing());
		assertEquals(100, Ads.mChanceOfShowingAd_MainMenu);
		assertEquals(299, wikiApplication.mMRC);
		assertEquals("Subway Surfer", wikiApplication.mFanApp_TopicName);
		// Seven entries match the tags tab0 to tab6 read below.
		assertEquals(7, wikiApplication.mFanAppTabs.length);

		System.out.println("Main screen: " + menu.getTitle());
		// The list also holds ImageViews and views with no parent, such as ones taken out of the
		// layout; only attached Buttons are printed.
		for (View view : menu.getAllButtonsAndImageViews())
			if (view instanceof Button && view.getParent() != null)
				System.out.println("  button: " + ((Button) view).getText());
		System.out.println("  tagline: \"" + menu.mTagLine.getText() + "\"");

		// Robolectric records the started intent without launching it, so the tabs activity is
		// built from that intent by hand.
		final Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(wiki_ArticleTabs.class.getName(), next.getComponent().getClassName());
		final wiki_ArticleTabs tabs = Robolectric.buildActivity(wiki_ArticleTabs.class, next).setup().get();
		final TabHost host = tabs.getTabHost();
		System.out.print("Fan tabs for \"" + wikiApplication.getGlobalQuery() + "\":");
		for (int i = 0; i < 7; i++)
			System.out.print(" [" + shadowOf(shadowOf(host).getSpecByTag("tab" + i)).getIndicatorLabel() + "]");
		// No eighth tag exists, so exactly seven tabs were added.
		assertNull(shadowOf(host).getSpecByTag("tab7"));
		System.out.println();
	}
}
