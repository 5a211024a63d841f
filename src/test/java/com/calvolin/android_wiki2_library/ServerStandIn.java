package com.calvolin.android_wiki2_library;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvolin.android_wiki2_library.activity.wiki_MainMenu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Points the app at the server stand-in (stubs/server): the one given as -Dwiki2.url, or one
 * started here on a free local port for the whole test run.
 */
public class ServerStandIn
{
	private static String sUrlPrefix = System.getProperty("wiki2.url");

	public static synchronized String start() throws IOException
	{
		if (sUrlPrefix == null || sUrlPrefix.length() == 0)
			sUrlPrefix = launch("stubs/server/data");
		wikiApplication.URL_PREFIX = sUrlPrefix;
		return sUrlPrefix;
	}

	/** Starts a server stand-in on a free local port over the given data folder; gives its URL prefix. */
	public static String launch(String dataDir) throws IOException
	{
		final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/Wiki2Server.java", "0", dataDir)
			.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.contains("listening on ")) {}
		if (line == null)
			throw new IOException("the server stand-in did not start");
		new Thread(() -> { try { while (out.readLine() != null) {} } catch (IOException e) {} }).start();
		return "http://127.0.0.1:" + line.substring(line.indexOf("listening on ") + 13).trim() + "/wiki2?";
	}

	/** Starts the main menu, which reads the startup settings anew, and runs it until it has read them or closed. */
	public static ActivityController<wiki_MainMenu> startMainMenu() throws InterruptedException
	{
		wikiApplication.mFanAppTabs = null;
		wikiApplication.mNeedToReadStartupSettings = true;
		final ActivityController<wiki_MainMenu> menu = Robolectric.buildActivity(wiki_MainMenu.class).setup();
		waitFor(() -> !wikiApplication.mNeedToReadStartupSettings || menu.get().isFinishing());
		return menu;
	}

	/** Runs the main looper, where HTTPRequestThread delivers its replies, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
