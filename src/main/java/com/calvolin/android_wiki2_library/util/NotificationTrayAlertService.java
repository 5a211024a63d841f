/*
 * Fetches and shows a server-chosen alert. onStart, triggered through the daily alarm receiver,
 * reloads app settings and the notification stats and sends them to the server. onHTTPRequestDone
 * parses the binary reply, may post a tray notification and open a URL or wiki_PopupAlert, and
 * saves updated stats to "NS_xml". It then releases the wake lock and stops the service. The stats
 * live in static fields of NotificationTrayAlertBroadcastReceiver that both classes read and
 * write, so they are loaded before the request is built. The wake lock the receiver acquired is
 * released either in onStart when pushes are off or at the end of onHTTPRequestDone.
 */
package com.calvolin.android_wiki2_library.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.activity.wiki_PopupAlert;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.net.HTTPResultListener;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.List;

public class NotificationTrayAlertService extends Service  implements HTTPResultListener {
	/**
	 * Returned from onBind; its onTransact only defers to Binder, so binding exposes no custom
	 * calls.
	 */
	private final IBinder mBinder = new MyBinder();
	/**
	 * Request code passed to MakeHTTPCall for the one request this service makes.
	 */
	private final static long HTTP_RESPONSE_NOTIFICATION_TRAY_ALERT = 1;

	private static Hashtable<Long, NotificationTrayAlertService.ParameterSet> mParameterSets = new Hashtable<Long, NotificationTrayAlertService.ParameterSet>();
	class ParameterSet{
		
	}
	
	public IBinder onBind(Intent intent) {
		return mBinder;
	} 

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d("android_wiki2_library", "NotificationTrayAlertService.onStart() fired");
	    super.onStart(intent, startId);
	    
	    // Settings are reloaded here so that mPushNotifications, the tracker and the server prefix
	    // are set even when this service is the first code to run.
	    wikiApplication.Initialize(getApplication(),false);
	    
	    wikiApplication.ReadManualPrefs(getApplication());			
		wikiApplication.ReadAutomatedPrefs(getApplication());
	    
		// Loads nns, lnis and lnst into the static counters; the query string below sends them,
		// and the reply handler updates them before saving.
		NotificationTrayAlertBroadcastReceiver.ReadNotificationStats(getApplication());
	    
	    //If they don't want notification alerts pushed to them, then stop here
    	if (!wikiApplication.mPushNotifications){
    		// Pushes may have been switched off after the alarm fired, so the receiver's wake lock
    		// is freed and the service ends without a request.
    		AlarmAlertWakeLock.release();
    		stopSelf();
    	} else {
	    	// On a first run with no saved stats, the query ends with
	    	// "nt_num=0&nt_lastid=-99&nt_lasttime=-99".
	    	wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", "NotificationTrayAlertService.onStart", wikiApplication.mPackageName, wikiApplication.mSiteId);
	  
	    	//Ask the server: Is there a notification tray alert to show?
	    	HTTPRequestThread.MakeHTTPCall(this, null, wikiApplication.URL_PREFIX, "Command=Wiki2_GetNotificationTrayAlert&nt_num=" + NotificationTrayAlertBroadcastReceiver.mNumNotificationsShown + "&nt_lastid=" + NotificationTrayAlertBroadcastReceiver.mLastNotificationIdShown +  
	    			"&nt_lasttime=" + NotificationTrayAlertBroadcastReceiver.mLastNotificationShownTime, null, true, false, 1 * 60 * 1000, HTTP_RESPONSE_NOTIFICATION_TRAY_ALERT);  
    	}
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
	

	class MyBinder extends Binder {
	    @Override
	    protected boolean onTransact(int code, Parcel data, Parcel reply,
	        int flags) throws RemoteException {
	    	return super.onTransact(code, data, reply, flags);
	    }
	}

	
	
	/**
	 * Posts one tray notification whose tap opens url with ACTION_VIEW. Icon codes 0 to 31 choose
	 * a drawable and any other code keeps R.drawable.icon; for example, icon 4 gives
	 * star_green_48x48.
	 */
	private void showNotification(int id, int icon, String tickerText, final String panelText, String url) {
    	Log.d("android_wiki2_library", "NotificationTrayAlertService.showNotification() fired");
	    
	    long nowTime = System.currentTimeMillis();
	    
	    int iconResourceId = R.drawable.icon;
	    switch(icon){
	    case 0:  	iconResourceId=R.drawable.checkmark_48x48;  break;
	    case 1:		iconResourceId=R.drawable.download_icon_48x48;  break;  
	    case 2:		iconResourceId=R.drawable.android_market_48x48;  break;  
	    case 3:		iconResourceId=R.drawable.android_48x48;  break;  
	    case 4:		iconResourceId=R.drawable.star_green_48x48;  break;  
	    case 5:		iconResourceId=R.drawable.star_blue_48x48;  break;  
	    case 6:		iconResourceId=R.drawable.star_purple_48x48;  break;  
	    case 7:		iconResourceId=R.drawable.star_red_48x48;  break;  
	    case 8:		iconResourceId=R.drawable.star_yellow_48x48;  break;  
	    case 9:		iconResourceId=R.drawable.jewel_red_48x48;  break;  
	    case 10:		iconResourceId=R.drawable.jewel_green_48x48;  break;  
	    case 11:		iconResourceId=R.drawable.candy_48x48;  break;  
	    case 12:		iconResourceId=R.drawable.heart_red_48x48;  break;  
	    case 13:		iconResourceId=R.drawable.heart_blue_48x48;  break;  
	    case 14:		iconResourceId=R.drawable.button_green_48x48;  break;  
	    case 15:		iconResourceId=R.drawable.smiley_48x48;  break;  
	    case 16:		iconResourceId=R.drawable.checkmark_modern_48x48;  break;  
	    case 17:		iconResourceId=R.drawable.video_blue_48x48;  break;  
	    case 18:		iconResourceId=R.drawable.eightball_48x48;  break;  
	    case 19:		iconResourceId=R.drawable.gamepad_48x48;  break;  
	    case 20:		iconResourceId=R.drawable.basketball_48x48;  break;  
	    case 21:		iconResourceId=R.drawable.question_mark_green_48x48;  break;  
	    case 22:		iconResourceId=R.drawable.money_bag_48x48;  break;  
	    case 23:		iconResourceId=R.drawable.offer1_48x48;  break;  
	    case 24:		iconResourceId=R.drawable.offer2_48x48;  break;  
	    case 25:		iconResourceId=R.drawable.offer3_48x48;  break;  
	    case 26:		iconResourceId=R.drawable.fruit_48x48;  break;  
	    case 27:		iconResourceId=R.drawable.chat_bubble_48x48;  break;  
	    case 28:		iconResourceId=R.drawable.playing_cards_48x48;  break;  
	    case 29:		iconResourceId=R.drawable.trophy_48x48;  break;  
	    case 30:		iconResourceId=R.drawable.gift_48x48;  break;  
	    case 31:		iconResourceId=R.drawable.gift2_48x48;  break;  
	    }

		    Notification notification = new Notification(iconResourceId, tickerText, nowTime);
		    // Auto-cancel removes the notification once the user taps it.
		    notification.flags = Notification.FLAG_AUTO_CANCEL;

		    // The PendingIntent to open the url if the user selects this notification
		Intent theIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));		    		    
		    // Using id as the request code keeps PendingIntents for different alert ids apart, and
		    // notify with the same id replaces the earlier notification.
		    PendingIntent contentIntent = PendingIntent.getActivity(this, id, theIntent, 0);

		    // Set the info for the views that show in the notification panel.
		    notification.setLatestEventInfo(this, tickerText, panelText, contentIntent);
		    
		    
		    // Get default notification settings    
		    notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
		    
		    //Send the notification
		    wikiApplication.mNM.notify(id, notification);
	}
	
	@Override
	public void onHTTPRequestDone(HTTPRequestThread hrt){
		// May be null when nothing came back; the check below then steers the switch away from
		// reading.
		DataInputStream dis = hrt.getReturnedData();	
		
		// If no data came back, treat it as a failed request
		int runningState = hrt.getRunningState();
		if (dis == null){
			// Only state 4 reads the stream, so any other state, including this forced one, leaves
			// every field at its starting value.
			runningState = 2;
		}
		
		//Local out the variables we'll need to trigger this alert/popup
		int id = -98;
		int icon = -98;
		String tickerText = null;
		String panelText = null;
		String url = null;
		int popup_id = -98;
		String popup_dialogText = null;
		String popup_dialogYes = null;
		String popup_dialogNo = null;
		String popup_url = null;
		String popup_extraString1 = null;
		String popup_extraString2 = null;
		
		//Read the response only when the request is done
		switch (runningState){
			case 4:			
				try{					
					// The reply is read strictly in order. It starts with a status byte; only when
					// that is 0 do these follow: tray int id, int icon, then ticker, panel and url
					// strings, then popup int id and six popup strings. A nonzero status leaves
					// everything unset.
					byte status = dis.readByte();
					
					if (status == 0){ //if no error
						//Read variables from server
					    id = dis.readInt();
					    icon = dis.readInt();
					    tickerText = dis.readUTF();
					    panelText = dis.readUTF();
					    url = dis.readUTF();
					    
					    //popup notification
					    popup_id = dis.readInt();
					    popup_dialogText = dis.readUTF();
				        popup_dialogYes = dis.readUTF();
				        popup_dialogNo = dis.readUTF();
				        popup_url = dis.readUTF();
				        popup_extraString1 = dis.readUTF();
				        popup_extraString2 = dis.readUTF();
					}
				} catch (Exception e){
					// Fields read before a failure keep their values; for example, if the stream
					// ends right after url, the tray alert still shows but popup_id stays -98, so
					// no popup opens.
					wikiApplication.mGoogleAnalyticsTracker.trackEvent("Error", "NotificationTrayAlertService.onHTTPRequestDone", e.toString(), id); 
				}
		}
		
		// A tray alert needs all five tray fields; otherwise the stats are neither changed nor
		// saved.
		if (id >= 0 && icon >= 0 && tickerText != null && panelText!=null && url != null){
		    // Restore preferences
	    	SharedPreferences settings = getSharedPreferences("NS_xml", Context.MODE_PRIVATE); //NS = Notificiation Stats
	    	SharedPreferences.Editor editor = settings.edit();
	    	
	    	//client side check to prevent from showing an alert if the url to be launched from this notification alert is for a package already installed
	    	if (alreadyInstalled(url)){
	    		// An alert whose package is already installed is not shown; only its id is
	    		// recorded as last shown, and the count and time stay unchanged.
	    		NotificationTrayAlertBroadcastReceiver.mLastNotificationIdShown = id;
	    		wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", "NotificationTrayAlertService.alreadyInstalled", panelText, id);
	    		 
	    	} else {
	    		//If not already installed, then show the notification and save the needed details
	    		showNotification(id, icon, tickerText, panelText, url);	    		
	    		// The count and time change only when a notification was really posted.
	    		NotificationTrayAlertBroadcastReceiver.mNumNotificationsShown++;	    			
	    		NotificationTrayAlertBroadcastReceiver.mLastNotificationIdShown = id;	    			
	    		NotificationTrayAlertBroadcastReceiver.mLastNotificationShownTime = System.currentTimeMillis();
	    			
	    		wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", "NotificationTrayAlertService.showNotification", panelText, id); 
	    	}
	    	
	    	//Store the details because we got good data
	    	editor.putInt("nns", NotificationTrayAlertBroadcastReceiver.mNumNotificationsShown);
	        // Saved under the keys ReadNotificationStats reads, and only after a complete tray
	        // alert arrived.
	        editor.putInt("lnis", NotificationTrayAlertBroadcastReceiver.mLastNotificationIdShown);
	        editor.putLong("lnst", NotificationTrayAlertBroadcastReceiver.mLastNotificationShownTime);   	
	        editor.commit();   	
		}
		
		// The popup is handled separately from the tray alert and can open even when no tray
		// notification was posted.
		if (popup_id >= 0 && popup_url != null){
			//Client-side check as to see if this app is already installed.
			if (!alreadyInstalled(popup_url)) {
				
				// With no dialog text the URL opens at once; otherwise wiki_PopupAlert receives
				// the texts and URL as extras and asks first.
				if (popup_dialogText == null || popup_dialogText.length() == 0){
					Log.d("android_wiki2_library", "NTA: auto popup to " + popup_url);
					wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", "NotificationTrayAlertService auto popup", popup_url, popup_id); 

					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(popup_url));
					// FLAG_ACTIVITY_NEW_TASK is required to start an activity from outside an
					// activity; the other flags keep the screen out of recents and history.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				    i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				    getApplication().startActivity(i);
				} else {
					Intent i = new Intent(getBaseContext(), wiki_PopupAlert.class);
			        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				    i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				    
				    i.putExtra("id", popup_id);
			        i.putExtra("dialogText", popup_dialogText);
			        i.putExtra("dialogYes", popup_dialogYes);
			        i.putExtra("dialogNo", popup_dialogNo);
				    i.putExtra("url", popup_url);
				    i.putExtra("extraString1", popup_extraString1);
				    i.putExtra("extraString2", popup_extraString2);			
				    getApplication().startActivity(i);
				}
			}
		}
		
		// Runs after every reply, whether or not anything was shown, ending the wake lock the
		// receiver took and stopping the service.
		AlarmAlertWakeLock.release();
		stopSelf();
	}

	//client-side check as to see if this app is already installed.
	private boolean alreadyInstalled(String url){
		boolean alreadyInstalled = false;
   		Log.d("android_wiki2_library", "NotificationTrayAlertService.alreadyInstalled() url=" + url);
   		
   		if (url != null){ //if we have the url, then extract the appPackage
	   		if (url.contains("details?id=")){
	   			int startPos = url.indexOf("details?id=") + "details?id=".length();
	   			int endPos = url.indexOf("&", startPos);
	   			if (endPos == -1){
	   				endPos = url.length();
	   			}
	   			String packageNameBeingAdvertised = url.substring(startPos, endPos);
	   			Log.d("android_wiki2_library", "NotificationTrayAlertService.alreadyInstalled() packageNameBeingAdvertised=" + packageNameBeingAdvertised);
	   			
	   			PackageManager pManager = getPackageManager();
	   			// Scans the installed applications, logging each name, and returns true on the
	   			// first case-insensitive match.
	   			List<ApplicationInfo> apps = pManager.getInstalledApplications(0);

	   			for( int i=0;  i<apps.size(); i++) {
	   			   ApplicationInfo appInfo = apps.get(i);
	   			  Log.d("android_wiki2_library", "NotificationTrayAlertService.alreadyInstalled() appInfo.packageName=" + appInfo.packageName);
	   			 
	   			  if (packageNameBeingAdvertised.equalsIgnoreCase(appInfo.packageName)){
	   				 Log.d("android_wiki2_library", "NotificationTrayAlertService.alreadyInstalled() returning true");
	   				 return true;
	   			  }
	   			}
	   		}
		} //if url != null
		return alreadyInstalled;
	}

	@Override
	public void onHTTPStatusMessage(HTTPRequestThread hrt, String message) {}	
	@Override
	public void onHTTPNotifyProgress(HTTPRequestThread hrt, int progressPercentage) {}

}
