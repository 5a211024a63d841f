// Stand-in for the C2DM push library's broadcast receiver: it hands each push intent on to
// the app's own C2DM service, which declares both actions.
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		final Intent serviceIntent = new Intent(intent).setComponent(null).setPackage(context.getPackageName());
		// The push intent carries the package as its category; the service's filter has none.
		serviceIntent.removeCategory(context.getPackageName());
		context.startService(serviceIntent);
	}
}
