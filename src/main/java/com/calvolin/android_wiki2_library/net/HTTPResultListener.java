package com.calvolin.android_wiki2_library.net;

/**
 * Receives what an HTTPRequestThread reports. Every call arrives on the main thread.
 */
public interface HTTPResultListener {
	public void onHTTPRequestDone(HTTPRequestThread hrt);
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String message);
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progress);
}
