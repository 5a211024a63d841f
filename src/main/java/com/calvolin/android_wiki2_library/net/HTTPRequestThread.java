/*
 * Downloads one URL on a worker thread into memory and reports status text, percent progress and
 * completion to an HTTPResultListener through a Handler on the main looper. MakeHTTPCall builds
 * the URL, registers the thread in a shared table and starts it. run removes the thread again
 * before posting the done call, so the activity's progress spinner is hidden only when no request
 * is left. Listeners read the outcome afterwards through getRunningState and getReturnedData.
 */
package com.calvolin.android_wiki2_library.net;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

/**
 * Fetches one URL on its own thread. Status messages, progress and the end of the request are
 * handed to the listener on the main thread. While it runs, the thread is listed in
 * getActiveThreads() under mKey. Running states: 0 running, 1 could not start, 2 error,
 * 3 timed out, 4 done.
 */
public class HTTPRequestThread extends Thread {
	private static final Hashtable<String, HTTPRequestThread> mActiveThreads = new Hashtable<String, HTTPRequestThread>();

	private final HTTPResultListener mListener;
	private final Activity mActivity;
	private final String mURL;
	private final boolean mCompress;
	private final int mTimeoutMs;
	private final long mRequestId;
	/**
	 * Bound to the main looper, so every listener call runs on the UI thread, whichever thread
	 * created the request.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because run writes it on the worker thread while other threads may poll it.
	 */
	private volatile int mRunningState = 0;
	private byte[] mRawBytes = null;
	public String mKey;

	private HTTPRequestThread(HTTPResultListener listener, Activity activity, String url, boolean compress, int timeoutMs, long requestId) {
		mListener = listener;
		mActivity = activity;
		mURL = url;
		mCompress = compress;
		mTimeoutMs = timeoutMs;
		mRequestId = requestId;
		// The thread name makes the key unique, so two requests for the same URL don't overwrite
		// each other in the table.
		mKey = getName() + " " + url;
	}

	public static HTTPRequestThread MakeHTTPCall(HTTPResultListener listener, Activity activity, String urlPrefix, String params, String urlExtension,
			boolean isWiki2Call, boolean compress, int timeoutMs, long requestId) {
		String url = urlPrefix + params + (urlExtension != null ? urlExtension : "");
		HTTPRequestThread hrt = new HTTPRequestThread(listener, activity, isWiki2Call ? Utilities.AddParameters(url) : url, compress, timeoutMs, requestId);
		// Registered before start, so run's removal can never come before this put.
		mActiveThreads.put(hrt.mKey, hrt);
		if (activity != null)
			activity.setProgressBarIndeterminateVisibility(true);
		hrt.start();
		return hrt;
	}

	public static Hashtable<String, HTTPRequestThread> getActiveThreads() {
		return mActiveThreads;
	}

	@Override
	public void run() {
		if (wikiApplication.mDebugTasks)
			Log.d("android_wiki2_library", "HTTPRequestThread start: " + mKey);
		// With connections disabled, the thread ends in state 1 without touching the network, yet
		// it still posts the error message and calls onHTTPRequestDone.
		if (wikiApplication.disableConnections)
			mRunningState = 1;
		else try {
			PostStatusMessage(R.string.connecting, "...");
			URL url = new URL(mURL);
			HttpURLConnection conn = (HttpURLConnection) (wikiApplication.disableProxy ? url.openConnection(Proxy.NO_PROXY) : url.openConnection());
			conn.setConnectTimeout(mTimeoutMs);
			conn.setReadTimeout(mTimeoutMs);
			if (mCompress)
				conn.setRequestProperty("Accept-Encoding", "gzip");
			InputStream in = conn.getInputStream();
			// The length counts the zipped bytes, so a zipped reply reports no progress.
			final boolean zipped = "gzip".equals(conn.getContentEncoding());
			final int length = zipped ? -1 : conn.getContentLength();
			if (zipped)
				in = new GZIPInputStream(in);
			PostStatusMessage(R.string.fetching, "...");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n, lastPercent = -1;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				// The 100L keeps the product in long range; for example, 4096 of 10000 bytes gives
				// 40. Only changes are posted, so an unknown length posts -1 once.
				final int percent = (length > 0) ? (int) (100L * out.size() / length) : -1;
				if (percent != lastPercent) {
					lastPercent = percent;
					mHandler.post(new Runnable() {
						public void run() {
							mListener.onHTTPNotifyProgress(HTTPRequestThread.this, percent);
						}
					});
				}
			}
			in.close();
			conn.disconnect();
			// The body is stored before the state turns 4, and only on success, so a failed
			// request leaves it null.
			mRawBytes = out.toByteArray();
			mRunningState = 4;
		} catch (SocketTimeoutException e) {
			Log.e("android_wiki2_library", "HTTPRequestThread timed out: " + mKey);
			mRunningState = 3;
		} catch (Exception e) {
			Log.e("android_wiki2_library", "HTTPRequestThread " + mKey + ": " + e);
			mRunningState = 2;
		}
		if (wikiApplication.mDebugTasks)
			Log.d("android_wiki2_library", "HTTPRequestThread end: " + mKey + ", mRunningState:" + mRunningState);
		if (mRunningState != 4)
			PostStatusMessage(R.string.error, "");
		// Removed on the worker thread before the done call is posted, so the isEmpty check below
		// no longer counts this request.
		mActiveThreads.remove(mKey);
		mHandler.post(new Runnable() {
			public void run() {
				if (mActivity != null && mActiveThreads.isEmpty())
					mActivity.setProgressBarIndeterminateVisibility(false);
				mListener.onHTTPRequestDone(HTTPRequestThread.this);
			}
		});
	}

	private void PostStatusMessage(int resId, String suffix) {
		final String message = wikiApplication.mContext.getString(resId) + suffix;
		mHandler.post(new Runnable() {
			public void run() {
				mListener.onHTTPStatusMessage(HTTPRequestThread.this, message);
			}
		});
	}

	public int getRunningState() {
		return mRunningState;
	}

	/** A new stream over the reply's body each call; null when the request failed. */
	public DataInputStream getReturnedData() {
		return (mRawBytes == null) ? null : new DataInputStream(new ByteArrayInputStream(mRawBytes));
	}

	public byte[] getRawBytes() {
		return mRawBytes;
	}

	public int getReturnedDataLength() {
		return (mRawBytes == null) ? 0 : mRawBytes.length;
	}

	public long getRequestId() {
		return mRequestId;
	}
}
