/*
 * Receives C2DM push messages and turns each one into a status-bar notification. onMessage loads
 * the shared wikiApplication state and stops if the article-of-the-day setting is off. It then
 * parses the payload in one of two formats: a five-field article record for the regular app, or a
 * title, message and optional URL for a fan app. Both paths build a notification whose tap opens
 * either the main menu with extras or the given URL, and post it under one fixed id. Registration
 * and each handled message are reported as analytics events; errors are only logged.
 */
package com.calvolin.android_wiki2_library;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.calvolin.android_wiki2_library.activity.wiki_MainMenu;
import com.calvolin.android_wiki2_library.data.ArticleMini;
import com.calvolin.android_wiki2_library.util.Utilities;

import java.io.IOException;

public class C2DMReceiver extends C2DMBaseReceiver {
    
	/**
	 * Fixed notification id, so each new notification replaces the one already shown instead of
	 * stacking beside it.
	 */
	private static final int AOTD = 0;

	public C2DMReceiver() {
        super("push-sender@mail.example");
    }
	
    @Override
    public void onRegistered(Context context, String registration) throws IOException {
        Log.d("C2DM", "Wiki2: Registration ID arrived: Fantastic!!! " + registration);
        
        // Only logs and records an analytics event; the registration id is not stored or passed on
        // anywhere in this method.
        wikiApplication.mGoogleAnalyticsTracker.trackEvent("C2DMReceiver", "onRegistered", Integer.toString(wikiApplication.mSiteId), wikiApplication.mCurrentWikiLanguage);
    }
    
    @Override
    protected void onMessage(Context context, Intent intent) {
    	// Stays null when the intent has no extras; the split below then throws, and the catch
    	// returns without posting anything.
    	String payload = null;

		final Bundle extras = intent.getExtras();
		if (extras != null)
			payload = extras.getString("payload");

	
        Log.d("C2DM", "Wiki2: Message arrived: Fantastic!!! " + payload);
        
	      // Loads shared state and preferences from the application context before the fields read
	      // below (article-of-the-day switch, fan-app mode, notification manager) are used.
	      wikiApplication.Initialize(context.getApplicationContext(), false);
		  wikiApplication.ReadManualPrefs(context.getApplicationContext());
		  wikiApplication.ReadAutomatedPrefs(context.getApplicationContext());
		  
		  wikiApplication.mGoogleAnalyticsTracker.trackEvent("C2DMReceiver", "C2DMReceiver.onMessage", Integer.toString(wikiApplication.mSiteId), wikiApplication.mCurrentWikiLanguage);
		  
		  // The analytics event above is recorded even when the user has turned this notification
		  // off.
		  if(wikiApplication.mArticleOfTheDay == false)
			  return;
		  
		  Notification notification = null;
		  String content_title = null;
		  String content_text = null;
		  PendingIntent contentIntent = null;
		  
		  if(wikiApplication.mFanApp == false){
			  
			  ArticleMini am = new ArticleMini();
			  try{
				// \Q...\E quotes the pipes, which would otherwise mean regex alternation. Example:
				// "3|||Paris|||A city|||pic|||1.5" gives language 3, title "Paris" and aspect
				// ratio 1.5; fewer than five fields, or a non-numeric first or fifth field, throws
				// and is handled below.
				final String[] field_data = payload.split("\\Q|||\\E");
				
				am.mLanguage = Integer.parseInt(field_data[0]);
				am.mRealTitle = field_data[1];
				am.mSummary = field_data[2];
				am.mFirstPicURL = field_data[3];
				am.mFirstPicAspectRatio = Float.parseFloat(field_data[4]);
			  } catch(Exception e){
				  Log.e("android_wiki2_library", "C2DMReceiver.onMessage: " + e);
				  wikiApplication.mGoogleAnalyticsTracker.trackEvent("C2DMReceiver", "C2DMReceiver.onMessage got exception", e.toString(), wikiApplication.mCurrentWikiLanguage);
				  return;
			  }
			  
			  final String ticker_text = context.getString(R.string.app_name) + ": " + context.getString(R.string.page_of_the_day_title);  	
			  content_title = am.mRealTitle;
	  		  content_text = ticker_text;
	  		  
	  		  notification = new Notification(R.drawable.icon, ticker_text, System.currentTimeMillis());		

	  		  notification.flags |= Notification.FLAG_AUTO_CANCEL;

	  		  final Intent notificationIntent = new Intent(this, wiki_MainMenu.class); 
	  		  notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  		  notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  		  notificationIntent.putExtra("GA_event_label", am.mRealTitle);		
	  		  notificationIntent.putExtra("RealTitle", am.mRealTitle);
	  		  
	  		  // The request code comes from a hash of the title, so notifications for different
	  		  // titles get separate PendingIntents instead of matching an existing one.
	  		  contentIntent = PendingIntent.getActivity(this,  (int)Utilities.HashStringToLong(am.mRealTitle), notificationIntent, 0);
		  } else {
			  String[] field_data = null;
			  String bold_title = null;
			  String msg_and_ticker = null;
			  String destination_url = null;
			  try{
				field_data = payload.split("\\Q|||\\E");
				
				// Missing trailing fields stay null; split also drops trailing empty fields, so
				// "Title|||Msg|||" yields only two.
				final int len = field_data.length;
				if(len > 0)
					bold_title = field_data[0];
				if(len > 1)
					msg_and_ticker = field_data[1];
				if(len > 2)
					destination_url = field_data[2];
						
			  } catch(Exception e){
				  Log.e("android_wiki2_library", "C2DMReceiver.onMessage: " + e + ". " + payload + " " + (field_data != null ? field_data.length : 0));
				  wikiApplication.mGoogleAnalyticsTracker.trackEvent("C2DMReceiver", "C2DMReceiver.onMessage got exception", e.toString(), wikiApplication.mCurrentWikiLanguage);
				  return;
			  }
			  
			  content_title = bold_title;
			  content_text = msg_and_ticker;
			  
			  notification = new Notification(R.drawable.icon, content_text, System.currentTimeMillis());		

	  		  notification.flags |= Notification.FLAG_AUTO_CANCEL;

	  		  Intent notificationIntent;
	  		  
	  		  // A URL of at most one character counts as absent, and the main menu is opened
	  		  // instead.
	  		  if(destination_url != null && destination_url.length() > 1){
	  			
	  			notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(destination_url));
	  			
	  		  } else {
	  			notificationIntent = new Intent(this, wiki_MainMenu.class); 
	  			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  			notificationIntent.putExtra("GA_event_label", Integer.toString(wikiApplication.mSiteId));		
	  		  }
	  		  
	  		// Here the request code is hashed from the message text rather than from a title.
	  		contentIntent = PendingIntent.getActivity(this, (int) Utilities.HashStringToLong(content_text), notificationIntent, 0);
	  		  
		  }

  		  notification.setLatestEventInfo(this, content_title, content_text, contentIntent);		  
  		  // Assigning replaces any other defaults, leaving only sound and lights.
  		  notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;		  		 
  		  wikiApplication.mNM.notify(AOTD, notification);
  		  wikiApplication.mGoogleAnalyticsTracker.trackEvent("C2DMReceiver", "onMessage", Integer.toString(wikiApplication.mSiteId), wikiApplication.mCurrentWikiLanguage);
    }
    
  
    @Override
    public void onError(Context context, String errorId) {
        Log.e("C2DM", "Wiki2: Error occured!!! " + errorId);
    }

 
}
