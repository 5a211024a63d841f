// Stand-in for the Airpush SDK's boot receiver: with no ad network there is nothing to
// restart after boot.
package com.rgbVcXxa.uRnKKzxG70431;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
