package com.calvolin.android_wiki2_library.facebook;

import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * A dialog listener whose errors are logged. Subclasses handle onComplete and onCancel.
 */
public abstract class BaseDialogListener implements Facebook.DialogListener {
	public void onFacebookError(FacebookError e) {
		Log.e("FB_Main", "Facebook error: " + e);
	}

	public void onError(DialogError e) {
		Log.e("FB_Main", "Dialog error: " + e);
	}
}
