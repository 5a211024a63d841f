/*
 * Gives Facebook request listeners a shared failure path. Each of the four error callbacks the
 * runner may call writes one line to the Android log under the "FB_Main" tag and does nothing
 * else. The state argument is ignored, so a subclass only has to supply onComplete.
 */
package com.calvolin.android_wiki2_library.facebook;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * A request listener whose failures are logged. Subclasses handle onComplete.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
	public void onIOException(IOException e, Object state) {
		Log.e("FB_Main", "Request failed: " + e);
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Log.e("FB_Main", "Resource not found: " + e);
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		Log.e("FB_Main", "Bad URL: " + e);
	}

	public void onFacebookError(FacebookError e, Object state) {
		Log.e("FB_Main", "Facebook error: " + e);
	}
}
