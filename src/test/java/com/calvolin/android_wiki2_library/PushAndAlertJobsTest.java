/*
 * Drives the push, boot, daily alert, popup and install referrer paths from the broadcasts the
 * platform sends. Push tests broadcast a C2DM RECEIVE intent and let the receiver start a service.
 * runPushService hands that service intent to C2DMReceiver, the test waits for one notification,
 * and tap() reads the intent behind it. Alarm tests call NotificationTrayAlertBroadcastReceiver,
 * which must take a wake lock and start NotificationTrayAlertService; they then wait until that
 * service stops itself with the lock released. Which alert comes next depends on nns and lnis in
 * the NS_xml preferences, which the tests set and read.
 */
package com.calvolin.android_wiki2_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Window;

import com.calvolin.android_wiki2_library.activity.wiki_ArticleTabs;
import com.calvolin.android_wiki2_library.activity.wiki_MainMenu;
import com.calvolin.android_wiki2_library.activity.wiki_PopupAlert;
import com.calvolin.android_wiki2_library.util.NotificationTrayAlertBroadcastReceiver;
import com.calvolin.android_wiki2_library.util.NotificationTrayAlertService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

/**
 * Push messages, boot and the daily alert, the popup and the install referrer, each from the
 * broadcast the platform sends, through the manifest's receivers and services.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndAlertJobsTest
{
	/**
	 * The Robolectric application, used as the context for broadcasts, preferences, the package
	 * manager and the queue of started services.
	 */
	private Application mApp;
	/**
	 * Its shadow counts posted notifications; helpers cancel all of them first, so a count of 1
	 * means the notification of the current step.
	 */
	private NotificationManager mNM;

	@Before
	public void setUp()
	{
		mApp = RuntimeEnvironment.getApplication();
		mNM = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// The application's start sent its push registration; deliver it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the service intent the push library's receiver started to C2DMReceiver, as the platform would. */
	private void runPushService() throws Exception
	{
		// Takes the next queued service start, so each call uses up one; the start must resolve
		// through the manifest to C2DMReceiver, not merely name it.
		final Intent started = shadowOf(mApp).getNextStartedService();
		assertEquals(C2DMReceiver.class.getName(), mApp.getPackageManager().resolveService(started, 0).serviceInfo.name);
		// The service is built and its onStartCommand is called directly with start id 1, since
		// Robolectric does not run a started service by itself.
		Robolectric.buildService(C2DMReceiver.class, started).create().get().onStartCommand(started, 0, 1);
	}

	/**
	 * Sends one push with the given payload and returns the single notification it produced; the
	 * wait fails with a timeout if none appears.
	 */
	private Notification push(String payload) throws Exception
	{
		// Clearing both queues first lets runPushService pick this push's service, and the size
		// check below counts only this push.
		shadowOf(mApp).clearStartedServices();
		mNM.cancelAll();
		// The category must be the app's package name for the manifest's receiver to match; idling
		// the looper then delivers the broadcast.
		mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(mApp.getPackageName()).putExtra("payload", payload));
		shadowOf(Looper.getMainLooper()).idle();
		runPushService();
		// The service finishes asynchronously, so the main looper is run until exactly one
		// notification has been posted.
		ServerStandIn.waitFor(() -> shadowOf(mNM).size() == 1);
		final Notification n = shadowOf(mNM).getAllNotifications().get(0);
		System.out.println("push \"" + payload + "\" -> notification \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" / \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
		return n;
	}

	/**
	 * Gives the intent saved in the notification's content PendingIntent, which is what a tap
	 * would start.
	 */
	private static Intent tap(Notification n)
	{
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void pushRegistrationReachesOnRegistered() throws Exception
	{
		// Uses up the registration service start that setUp's idle delivered, then waits for
		// C2DMReceiver to log that the registration id arrived.
		runPushService();
		ServerStandIn.waitFor(() -> ShadowLog.getLogsForTag("C2DM").stream().anyMatch(l -> l.msg.contains("Registration ID arrived")));
	}

	@Test
	public void normalBuildPushOpensTheMainMenuOnTheTitle() throws Exception
	{
		// The main menu below runs a search, so it needs the server.
		ServerStandIn.start();
		wikiApplication.mFanApp = false;
		// In the normal build the payload has five fields split by '|||', and the second field
		// becomes the notification title.
		final Notification n = push("3|||Jetpack|||Text|||url|||1.5");
		assertEquals("Jetpack", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// A main menu opened with the tapped intent searches the pushed title at once: it starts
		// the article tabs with that title as the global query.
		final wiki_MainMenu menu = Robolectric.buildActivity(wiki_MainMenu.class, tap(n)).setup().get();
		assertEquals(wiki_ArticleTabs.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Jetpack", wikiApplication.getGlobalQuery());
		System.out.println("  tapped -> main menu searched \"" + wikiApplication.getGlobalQuery() + "\"");
	}

	@Test
	public void fanBuildPushOpensTheUrlOrTheMainMenu() throws Exception
	{
		// In the fan build, a third field makes the tap a VIEW of that URL; with only one or two
		// fields, the tap opens the main menu.
		final Intent url = tap(push("Hi|||News|||http://example.com/news"));
		assertEquals(Intent.ACTION_VIEW, url.getAction());
		assertEquals("http://example.com/news", url.getDataString());

		assertEquals(wiki_MainMenu.class.getName(), tap(push("Hi|||News")).getComponent().getClassName());
		assertEquals(wiki_MainMenu.class.getName(), tap(push("Hi")).getComponent().getClassName());
	}

	@Test
	public void pushPayloadRules() throws Exception
	{
		// Calls onMessage directly, without the broadcast, so each refused payload is checked
		// without waiting.
		final C2DMReceiver service = Robolectric.buildService(C2DMReceiver.class).create().get();
		wikiApplication.mFanApp = false;
		// Each payload is refused, and none posts a notification: only three fields, a first field
		// that is not a number, a fifth field that is not a number, and no payload at all.
		for (String payload : new String[] { "3|||Title|||Text", "x|||Title|||Text|||url|||1.5", "3|||Title|||Text|||url|||wide", null })
			service.onMessage(service, new Intent().putExtra("payload", payload));
		assertEquals(0, shadowOf(mNM).size());

		// With article_of_the_day off, a well-formed push is dropped in both the normal and the
		// fan build.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("article_of_the_day", false).commit();
		service.onMessage(service, new Intent().putExtra("payload", "3|||Title|||Text|||url|||1.5"));
		wikiApplication.mFanApp = true;
		service.onMessage(service, new Intent().putExtra("payload", "Hi|||News"));
		assertEquals(0, shadowOf(mNM).size());
	}

	/** Starts the alert service as the alarm's receiver does and waits for its answer. */
	private void runAlertService() throws Exception
	{
		final Intent started = shadowOf(mApp).getNextStartedService();
		// The alarm receiver names the service by its component, not by an action.
		assertEquals(NotificationTrayAlertService.class.getName(), started.getComponent().getClassName());
		// startCommand runs onStartCommand with start id 1; the service's work ends when it calls
		// stopSelf, which is what the wait watches for.
		final NotificationTrayAlertService service = Robolectric.buildService(NotificationTrayAlertService.class, started).create().startCommand(0, 1).get();
		ServerStandIn.waitFor(() -> shadowOf(service).isStoppedBySelf());
		// Every path through the service, including failure and a disabled setting, must release
		// the wake lock the receiver took.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private void fireAlarm() throws Exception
	{
		mNM.cancelAll();
		shadowOf(mApp).clearStartedServices();
		// onReceive is called directly, as the alarm would call it; the wake lock must be held
		// right after, before the service runs.
		new NotificationTrayAlertBroadcastReceiver().onReceive(mApp, new Intent());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		runAlertService();
		final List<Notification> shown = shadowOf(mNM).getAllNotifications();
		// Prints the ticker and any started activity, which is how a popup alert shows up; peek
		// leaves that start queued for the caller to check.
		System.out.println("alarm -> " + (shown.isEmpty() ? "no notification" : "notification \"" + shown.get(0).tickerText + "\"") + ", started " + shadowOf(mApp).peekNextStartedActivity());
	}

	@Test
	public void bootSchedulesTheDailyAlertWhichShowsTheNextNotification() throws Exception
	{
		ServerStandIn.start();
		shadowOf(mApp).clearStartedServices();
		// The boot broadcast makes the app schedule the repeating alarm; idling the looper
		// delivers it.
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		final org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The alarm repeats once a day and fires NotificationTrayAlertBroadcastReceiver.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertEquals(NotificationTrayAlertBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Sending the alarm's PendingIntent reaches the receiver the way the platform does, unlike
		// fireAlarm's direct call.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		runAlertService();

		final Notification n = shadowOf(mNM).getAllNotifications().get(0);
		// With no stored stats, the first alert shows a green star and the title New tips!, and
		// its tap opens the Beginner Guide article.
		assertEquals(R.drawable.star_green_48x48, n.icon);
		assertEquals("New tips!", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(tap(n).getDataString().endsWith("ti=Beginner%20Guide"));
		System.out.println("alarm -> notification \"" + n.tickerText + "\" / \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", opens " + tap(n).getDataString());
		// lnis moves from its default of 0 to 1, the id just shown; this alert starts no popup
		// activity.
		assertEquals(1, mApp.getSharedPreferences("NS_xml", Context.MODE_PRIVATE).getInt("lnis", 0));
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	@Test
	public void alertsComeInTurnWithTheirPopupUntilUsedUp() throws Exception
	{
		ServerStandIn.start();
		// With nns and lnis both 1, the next alarm shows alert 2 with a trophy icon and raises nns
		// from 1 to 2.
		mApp.getSharedPreferences("NS_xml", Context.MODE_PRIVATE).edit().putInt("nns", 1).putInt("lnis", 1).commit();
		fireAlarm();
		assertEquals(R.drawable.trophy_48x48, shadowOf(mNM).getAllNotifications().get(0).icon);
		assertEquals(2, mApp.getSharedPreferences("NS_xml", Context.MODE_PRIVATE).getInt("nns", 0));

		// Alert 2 also starts wiki_PopupAlert; the same intent is reused below to open the popup a
		// second time.
		final Intent popupIntent = shadowOf(mApp).getNextStartedActivity();
		wiki_PopupAlert popup = Robolectric.buildActivity(wiki_PopupAlert.class, popupIntent).setup().get();
		// The popup has no title bar and a translucent theme, so only its dialog is seen.
		assertTrue(popup.getWindow().hasFeature(Window.FEATURE_NO_TITLE) && popup.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent }).getBoolean(0, false));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("popup: \"" + shadowOf(dialog).getMessage() + "\" [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
		// The positive button opens the Jetpack article.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(popup).getNextStartedActivity().getDataString().endsWith("ti=Jetpack"));

		popup = Robolectric.buildActivity(wiki_PopupAlert.class, popupIntent).setup().get();
		// The negative button only closes the popup activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(popup.isFinishing());

		// Alert 3 advertises a package: installed, it is skipped; else it shows and its URL opens at once.
		final PackageInfo runner = new PackageInfo();
		runner.packageName = "com.example.runner";
		// With the advertised package installed, alert 3 posts nothing and starts nothing, yet
		// lnis still advances to 3.
		shadowOf(mApp.getPackageManager()).installPackage(runner);
		fireAlarm();
		assertEquals(0, shadowOf(mNM).size());
		assertNull(shadowOf(mApp).getNextStartedActivity());
		assertEquals(3, mApp.getSharedPreferences("NS_xml", Context.MODE_PRIVATE).getInt("lnis", 0));

		shadowOf(mApp.getPackageManager()).deletePackage("com.example.runner");
		// Setting lnis back to 2 brings alert 3 up again with the package absent: it posts one
		// notification and starts its market URL at once.
		mApp.getSharedPreferences("NS_xml", Context.MODE_PRIVATE).edit().putInt("lnis", 2).commit();
		fireAlarm();
		assertEquals(1, shadowOf(mNM).size());
		assertEquals("market://details?id=com.example.runner", shadowOf(mApp).getNextStartedActivity().getDataString());

		// After alert 3, the alarm posts nothing and starts nothing.
		fireAlarm();
		assertEquals(0, shadowOf(mNM).size());
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	@Test
	public void popupAdModes()
	{
		// Ids 5 and 6 are ad modes chosen by dialogText; each stores extraString1 or extraString2
		// in wikiApplication and shows no dialog.
		Robolectric.buildActivity(wiki_PopupAlert.class, new Intent().putExtra("id", 5).putExtra("dialogText", "RevMob").putExtra("extraString1", "rm-app")).setup();
		assertEquals("rm-app", wikiApplication.mRevMobAppId);
		Robolectric.buildActivity(wiki_PopupAlert.class, new Intent().putExtra("id", 6).putExtra("dialogText", "chartboost").putExtra("extraString1", "cb-app").putExtra("extraString2", "cb-sig")).setup();
		assertEquals("cb-sig", wikiApplication.mChartBoostAppSignature);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void alertServiceReleasesTheWakeLockWhenFailingOrTurnedOff() throws Exception
	{
		// With connections off the service cannot fetch, yet fireAlarm's checks still require it
		// to stop itself and release the wake lock.
		wikiApplication.disableConnections = true;
		fireAlarm();
		wikiApplication.disableConnections = false;

		shadowOf(mApp).clearStartedServices();
		new NotificationTrayAlertBroadcastReceiver().onReceive(mApp, new Intent());
		// Turning push_notifications off between the receiver and the service makes the service
		// quit without posting, and runAlertService still checks that the lock was released.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("push_notifications", false).commit();
		runAlertService();
		assertEquals(0, shadowOf(mNM).size());
	}

	@Test
	public void readNotificationStatsCleansUpBadValues()
	{
		final android.content.SharedPreferences ns = mApp.getSharedPreferences("NS_xml", Context.MODE_PRIVATE);
		// Bad stored values are replaced: an nns of -4 reads as 0, and an lnis of -7 and an lnst
		// of -5 both read as -99.
		ns.edit().putInt("nns", -4).putInt("lnis", -7).putLong("lnst", -5).commit();
		NotificationTrayAlertBroadcastReceiver.ReadNotificationStats(mApp);
		assertEquals(0, NotificationTrayAlertBroadcastReceiver.mNumNotificationsShown);
		assertEquals(-99, NotificationTrayAlertBroadcastReceiver.mLastNotificationIdShown);
		assertEquals(-99, NotificationTrayAlertBroadcastReceiver.mLastNotificationShownTime);

		// Valid counts are read as stored, but an lnst of 10000000000000 also reads as -99.
		ns.edit().putInt("nns", 3).putInt("lnis", 2).putLong("lnst", 10000000000000L).commit();
		NotificationTrayAlertBroadcastReceiver.ReadNotificationStats(mApp);
		assertEquals(3, NotificationTrayAlertBroadcastReceiver.mNumNotificationsShown);
		assertEquals(2, NotificationTrayAlertBroadcastReceiver.mLastNotificationIdShown);
		assertEquals(-99, NotificationTrayAlertBroadcastReceiver.mLastNotificationShownTime);
	}

	@Test
	public void installReferrerIsSavedTrackedAndReportedOnce() throws Exception
	{
		ServerStandIn.start();
		// The referrer arrives percent-encoded; the saved string holds it decoded as utm_campaign,
		// with source Other and medium Unknown.
		mApp.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "tips%20site"));
		shadowOf(Looper.getMainLooper()).idle();
		final String saved = mApp.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("referrer", null);
		assertEquals("utm_source=Other&utm_medium=Unknown&utm_campaign=tips site", saved);
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().anyMatch(l -> l.msg.contains("New Install with referrer saved")));

		// Clearing this flag lets the next main menu report the referrer; starting a second main
		// menu checks that the report is made only once.
		wikiApplication.mReportedMainMenu = false;
		Robolectric.buildActivity(wiki_MainMenu.class).setup();
		Robolectric.buildActivity(wiki_MainMenu.class).setup();
		final List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().filter(l -> l.msg.contains("Startup Main Menu - referrer / " + saved)).toList();
		assertEquals(1, reports.size());
		System.out.println("referrer \"tips%20site\" -> saved \"" + saved + "\", main menu reported it " + reports.size() + " time");
	}
}
