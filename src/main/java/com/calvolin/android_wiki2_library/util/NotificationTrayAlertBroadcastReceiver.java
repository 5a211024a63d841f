package com.calvolin.android_wiki2_library.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.calvolin.android_wiki2_library.wikiApplication;

import java.util.Calendar;

/**
 * This class is for handling incoming alarms and the bulk of the work for checking for notifications should be here
 */
public class NotificationTrayAlertBroadcastReceiver extends BroadcastReceiver {
	public static int mNumNotificationsShown = 0;
	public static int mLastNotificationIdShown = -99;
	public static long mLastNotificationShownTime = -99;
	
	public void onReceive(Context context, Intent intent) {
		wikiApplication.Initialize(context.getApplicationContext(),false);
		
		wikiApplication.ReadManualPrefs(context.getApplicationContext());			
		wikiApplication.ReadAutomatedPrefs(context.getApplicationContext());
		
		ReadNotificationStats(context.getApplicationContext());
			
		if (wikiApplication.mPushNotifications){	
			AlarmAlertWakeLock.acquire(context);
			Log.d("android_wiki2_library", "NotificationTrayAlertBroadcastReceiver.onReceive() fired");
			wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", "NotificationTrayAlertBroadcastReceiver.onReceive", wikiApplication.mPackageName, wikiApplication.mSiteId);
	        
	    	intent.getExtras();
	    	Intent intentforAlert = new Intent(context, NotificationTrayAlertService.class);
	    	context.startService(intentforAlert);	    	
		}			
	}
	
	
	public static void ReadNotificationStats(Context context){
	    // Restore preferences
    	SharedPreferences settings = context.getSharedPreferences("NS_xml", Context.MODE_PRIVATE); //NS = Notificiation Stats
    	mNumNotificationsShown = settings.getInt("nns", 0);
    	mLastNotificationIdShown = settings.getInt("lnis", -99);
    	mLastNotificationShownTime = settings.getLong("lnst", -99);   	
        
        if (mNumNotificationsShown < 0){
        	mNumNotificationsShown = 0;
        }
        
        //-99 is the only valid negative id, so reset any other negative one
        if (mLastNotificationIdShown < 0 && mLastNotificationIdShown != -99){
        	mLastNotificationIdShown = -99;
        }
           
        if ((mLastNotificationShownTime < 0 && mLastNotificationShownTime != -99) || mLastNotificationShownTime > 9999999999999L ){ //a valid timestamp has at most 13 digits, so if it exceeds that then reset it
        	mLastNotificationShownTime = -99;
        }
	}
	
	
	
	
    public static void SetRecurringNotificationCheckAlarm(Context context){
    	//schedule alarm at a random time between 11am to 3pm
    	
    	//If they don't want notification alerts pushed to them, then don't schedule the alarm
    	if (wikiApplication.mPushNotifications){
    		Log.d("android_wiki2_library", "NotificationTrayAlertBroadcastReceiver.SetRecurringNotificationCheckAlarm()");
    		wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", "NotificationTrayAlertBroadcastReceiver.SetRecurringNotificationCheckAlarm", wikiApplication.mPackageName, wikiApplication.mSiteId);
	   
		    //read the saved sharedprefs
			ReadNotificationStats(context);
			
		    /**
		     * Calculate a base number of hours to plan the first alarm (random number between 11(inclusive) and 16(exclusive))
		     */
		    int HOUR_TO_FIRE = 11;
		    HOUR_TO_FIRE = (int)(HOUR_TO_FIRE + System.currentTimeMillis()%5);
		    
		    Calendar cal = Calendar.getInstance();
		    int currentHour = cal.get(Calendar.HOUR_OF_DAY);
		    int numHoursUntilNoonish = HOUR_TO_FIRE - currentHour;
		    if (numHoursUntilNoonish < 0){
		    	numHoursUntilNoonish += 24;
		    }
		    long wallTimeInMSToFireFirstOne = System.currentTimeMillis() + numHoursUntilNoonish * 60 * 60 * 1000;	    
		
		    Intent intentforAlert = new Intent(context, NotificationTrayAlertBroadcastReceiver.class);
		    PendingIntent pi = PendingIntent.getBroadcast(context, 0, intentforAlert, 0);
		    ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
		    
		    //set repeated every 24hrs
		    long INTERVAL = 1000 * 60 * 60 * 24;
		    (( AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, wallTimeInMSToFireFirstOne, INTERVAL, pi);
		    Log.d("android_wiki2_library", "NotificationTrayAlertBroadcastReceiver.SetRecurringNotificationCheckAlarm() " + numHoursUntilNoonish + " " + wallTimeInMSToFireFirstOne);
	    }	
    }	 
}
