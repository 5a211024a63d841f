// Stand-in for the MdotM ad network's install referrer receiver: the network can't be had,
// so the referrer goes no further.
package com.calvolin.android_wiki2_library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MdotmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
