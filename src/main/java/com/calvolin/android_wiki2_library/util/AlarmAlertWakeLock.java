package com.calvolin.android_wiki2_library.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * A partial wake lock held from the alert alarm until NotificationTrayAlertService has its answer.
 */
public class AlarmAlertWakeLock {
	private static PowerManager.WakeLock mCpuWakeLock;

	public static void acquire(Context context) {
		if (mCpuWakeLock != null)
			return;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "android_wiki2_library");
		mCpuWakeLock.acquire();
	}

	public static void release() {
		if (mCpuWakeLock != null) {
			mCpuWakeLock.release();
			mCpuWakeLock = null;
		}
	}
}
