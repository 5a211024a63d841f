// Stand-in for the C2DM push library's registration: the push host can't be had, so the
// registration is answered on this machine with an id made from the package and the sender.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

public class C2DMessaging {

	public static void register(Context context, String senderId) {
		final String packageName = context.getPackageName();
		final Intent registration = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
		registration.addCategory(packageName);
		registration.setPackage(packageName);
		registration.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID,
				UUID.nameUUIDFromBytes((packageName + "/" + senderId).getBytes()).toString());
		Log.d(C2DMBaseReceiver.LOGTAG, "register: " + packageName + " for " + senderId);
		context.sendBroadcast(registration);
	}
}
