// Stand-in for the C2DM push library's service base: it turns the REGISTRATION and RECEIVE
// intents it is started with into onRegistered/onError and onMessage.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

public abstract class C2DMBaseReceiver extends IntentService {

	static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_ERROR = "error";
	static final String LOGTAG = "C2DM";

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	public abstract void onRegistered(Context context, String registrationId) throws IOException;

	@Override
	protected void onHandleIntent(Intent intent) {
		if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
			final String error = intent.getStringExtra(EXTRA_ERROR);
			// Unlike the C2DM library's receiver, this stub stores no registration id, schedules
			// no retry after an error and ignores unregistration replies.
			if (error != null) {
				onError(this, error);
			} else {
				try {
					onRegistered(this, intent.getStringExtra(EXTRA_REGISTRATION_ID));
				} catch (IOException e) {
					Log.e(LOGTAG, "onRegistered: " + e);
				}
			}
		} else if (C2DM_INTENT.equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
}
