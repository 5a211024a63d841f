// Stand-in for the Facebook SDK's asynchronous runner: on a background thread, "me" answers
// the signed-in local user and logout ends the session.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	private final Facebook mFb;

	public interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook fb) {
		mFb = fb;
	}

	public void request(final String graphPath, Bundle parameters, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				// Unlike the SDK, which sends the request over the network, this stub ignores the
				// parameters and answers only "me", with a fixed local user.
				if (!mFb.isSessionValid())
					listener.onFacebookError(new FacebookError("No signed-in user"), null);
				else if (!"me".equals(graphPath))
					listener.onFacebookError(new FacebookError("Unknown path " + graphPath), null);
				else
					listener.onComplete("{\"id\":\"" + Facebook.LOCAL_USER_ID + "\",\"name\":\"Local User\","
							+ "\"username\":\"local.user\",\"picture\":\"\"}", null);
			}
		}.start();
	}

	public void logout(final Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				listener.onComplete(mFb.logout(context), null);
			}
		}.start();
	}
}
