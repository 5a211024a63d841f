/*
 * Restores app state after the device boots, reports the boot, and passes the broadcast on to
 * another receiver when enabled. It then reschedules the daily notification check, since alarms
 * set through AlarmManager are cleared by a reboot.
 */
package com.calvolin.android_wiki2_library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvolin.android_wiki2_library.wikiApplication;

public class BootReceiver extends BroadcastReceiver {
	@Override		
	public void onReceive(Context context, Intent intent) {
		// We may not be initialized yet, so go through the initialization steps
		wikiApplication.Initialize(context.getApplicationContext(),false);
		
		wikiApplication.ReadManualPrefs(context.getApplicationContext());			
		wikiApplication.ReadAutomatedPrefs(context.getApplicationContext());
		
		if (wikiApplication.mGoogleAnalyticsTracker != null){
			wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", "BootReceiver.onReceive", wikiApplication.mPackageName, wikiApplication.mSiteId); 
		}
			
			
		// Only fan apps on SDK level above 3 with push notifications on pass the broadcast along.
		if (wikiApplication.mFanApp && wikiApplication.mSDKLevel > 3 && wikiApplication.mPushNotifications){
        	com.rgbVcXxa.uRnKKzxG70431.BootReceiver airPushReceiver = new com.rgbVcXxa.uRnKKzxG70431.BootReceiver();
	    	airPushReceiver.onReceive(context, intent); 
	    } 
		
		// Prefers wikiApplication.mContext, falling back to the application context when it is
		// null.
		NotificationTrayAlertBroadcastReceiver.SetRecurringNotificationCheckAlarm(null == wikiApplication.mContext ? context.getApplicationContext() : wikiApplication.mContext);

	}
}
