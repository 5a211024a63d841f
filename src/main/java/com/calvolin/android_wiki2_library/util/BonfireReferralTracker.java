/*
 * Handles the install referrer broadcast. It loads shared app state and preferences, normalizes
 * the "referrer" extra, and forwards the broadcast to the Tapjoy, MdotmReceiver and Google
 * Analytics receivers. It then stores the referrer and logs whether the install is new or an
 * update. The Initialize and Read...Prefs calls come first because every later step reads
 * wikiApplication statics such as the tracker, site id and carrier. A stored "referrer" or the
 * "EULA_Agreed" flag in the "Prefs" file is what makes an install count as an update rather than a
 * new one.
 */
package com.calvolin.android_wiki2_library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.apps.analytics.AnalyticsReceiver;
import com.tapjoy.TapjoyReferralTracker;
import com.calvolin.android_wiki2_library.wikiApplication;

import java.net.URLDecoder;
import java.util.Date;

public class BonfireReferralTracker extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {		
		wikiApplication.Initialize(context.getApplicationContext(), false);
		
		wikiApplication.ReadManualPrefs(context.getApplicationContext());			
		wikiApplication.ReadAutomatedPrefs(context.getApplicationContext());
		
		if (wikiApplication.mGoogleAnalyticsTracker != null){
			wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", "BonfireReferralTracker.onReceive", wikiApplication.mPackageName, wikiApplication.mSiteId); 
		}
		
		// DETERMINE REFERRER
		String origReferrer = intent.getStringExtra("referrer");
		// A missing extra becomes empty, so the decoding and the length checks below never see
		// null.
		if (origReferrer == null) {
			origReferrer = "";
		}
		String fixedReferrer = origReferrer;
		try {
			// Turns escapes such as %3D and %26 into = and &, so an encoded "utm_source%3Dx" is
			// still found by the contains check below.
			fixedReferrer = URLDecoder.decode(origReferrer);
		} catch (IllegalArgumentException e) {
			// A stray % that starts no escape leaves the referrer as it came
		}
		// If the referrer doesn't have extra information (not defined in our format of utm_source and utm_medium and utm_campaign, then define one with them)
		if (!fixedReferrer.contains("utm_source") && fixedReferrer.length() > 0){
			// For example, a referrer "abc" becomes
			// "utm_source=Other&utm_medium=Unknown&utm_campaign=abc"; an empty referrer skips this
			// and stays empty.
			fixedReferrer = "utm_source=Other&utm_medium=Unknown&utm_campaign=" + fixedReferrer;
		}
		// cloneFilter keeps action, data, type and categories but no extras, so the rewritten
		// referrer is the only extra on fixedIntent.
		Intent fixedIntent = intent.cloneFilter();
		fixedIntent.putExtra("referrer", fixedReferrer);

		// PASS ON REFERRER TO REFERRAL ENGINES
		TapjoyReferralTracker tapjoyReferralTracker = new TapjoyReferralTracker();
		// Tapjoy and MdotmReceiver get the original intent with the raw referrer; only Google
		// Analytics gets fixedIntent.
		tapjoyReferralTracker.onReceive(context, intent);
		
		MdotmReceiver mdotmReceiver = new MdotmReceiver();
		mdotmReceiver.onReceive(context, intent);
		
		AnalyticsReceiver googleAnalyticsReceiver = new AnalyticsReceiver();
		try{
			// A throw from this receiver is logged as an Error event, so the install bookkeeping
			// below still runs.
			googleAnalyticsReceiver.onReceive(context, fixedIntent);
		} catch (Exception e){
			if (wikiApplication.mGoogleAnalyticsTracker != null)
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("Error", "BonfireReferralTracker.onReceive.GA - " + e.toString(), intent.toURI(), wikiApplication.mCarrier);
		}
		
		// SEE IF THIS A NEW INSTALL OR UPDATE INSTALL - IF A REFERRER IS SAVED OR EULA ALREADY AGREED, THEN IT IS A PAST INSTALL AND THIS IS AN UPDATE INSTALL
        boolean previouslyInstalled = false;

		SharedPreferences sp = (SharedPreferences)context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		boolean mAgreed = sp.getBoolean("EULA_Agreed", false);
		// Checked before the new referrer is written below; in the reverse order every install
		// would read as an update.
		if(sp.getString("referrer", null) != null || mAgreed){
        	previouslyInstalled = true;
        } 
		
    	SharedPreferences.Editor spe = sp.edit();		
    	spe.putString("referrer", fixedReferrer);
    	// The stored referrer also marks every later run of this receiver as an update install.
    	spe.commit();			
		
		
		wikiApplication.mMarketInstallReferrer = fixedReferrer;


		String eventName = "";
		if (previouslyInstalled){
			eventName = "Update Install";
		} else {
			eventName = "New Install";
		}	
		
							
		if (wikiApplication.mGoogleAnalyticsTracker != null){
			// Each case sends two events, the second carrying the site id in its action text.
			if (fixedReferrer.length() > 0){
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", eventName + " with referrer saved", intent.toURI(), wikiApplication.mCarrier);
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", eventName + " with referrer saved - SiteId " + wikiApplication.mSiteId, intent.toURI(), wikiApplication.mCarrier);
			} else {
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", eventName + " with blank referrer saved", intent.toURI(), wikiApplication.mCarrier);
				wikiApplication.mGoogleAnalyticsTracker.trackEvent("App", eventName + " with blank referrer saved - SiteId " + wikiApplication.mSiteId, intent.toURI(), wikiApplication.mCarrier);
			}
			Date d = new Date();			 
			wikiApplication.mGoogleAnalyticsTracker.trackEvent("Misc", "Install Date Time " , d.toString() + " v" + wikiApplication.mAppVersion, wikiApplication.mCarrier);
	    }
		
		if (wikiApplication.mGoogleAnalyticsTracker != null){
			wikiApplication.mGoogleAnalyticsTracker.dispatch();
		}  
		
					
	}
}
