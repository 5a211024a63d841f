/*
 * Shows a one-off prompt described by intent extras. onCreate, on a fresh start only, and
 * onNewIntent both copy the same seven extras into fields and then call doIt, which logs an
 * analytics event and picks an outcome from mDialogText. The text "revmob" or "chartboost", in any
 * case, shows that SDK's ad popup with ids taken from the extra strings. Any other text becomes
 * the message of a dialog whose yes button opens mURL and whose no button closes the activity;
 * once the viewer opened by yes returns, onActivityResult finishes the activity.
 */
package com.calvolin.android_wiki2_library.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.chartboost.sdk.ChartBoost;
import com.revmob.RevMobAds;
import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.wikiApplication;

public class wiki_PopupAlert extends _wiki_BonfireActivity 
{
	/**
	 * -98 stays only when no extras arrive at all; if a Bundle exists without the "id" key, getInt
	 * gives 0 instead.
	 */
	int     mId          = -98;
	String  mDialogText  = null;
	String  mDialogYes   = null; 
	String  mDialogNo    = null;
	String  mURL         = null;
	String  mExtraString1   = null;
	String  mExtraString2   = null;
	
	/**
	 * These hooks answer the base class with false, null, an empty title and a zero ad chance for
	 * this popup screen.
	 */
	@Override boolean callRefreshAdOnResume() { return(false); }
	@Override boolean callChartBoostOnResume() { return(false); }
	@Override View[] getAllButtonsAndImageViews() { return(null); }
	@Override String getDefaultWindowTitle() { return(""); }
	@Override public int getChanceOfShowingAd() { return(0);}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);		

	    setContentView(R.layout.popup_alert);

	    // A recreated instance skips reading extras and doIt, so the prompt is not shown again
	    // after a restore and the fields keep their defaults.
	    if (savedInstanceState == null)
	    {
	    	// We're not being restarted, there has to be data in getIntent()
	    	final Bundle extras = getIntent().getExtras();

	    	if (extras != null)
	    	{
	    		mId = extras.getInt("id");
	    		mDialogText = extras.getString("dialogText");
	    		mDialogYes = extras.getString("dialogYes"); 
	    		mDialogNo = extras.getString("dialogNo");
	    		mURL = extras.getString("url");
	    		mExtraString1 = extras.getString("extraString1");
	    		mExtraString2 = extras.getString("extraString2");

	    		doIt();
	    	}
	    }
	}	    
    
    @Override
    protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    	
		Log.v("android_wiki2_library",getLocalClassName()+".onNewIntent()");

    	final Bundle extras = intent.getExtras();

    	// A new intent overwrites all seven fields, and the dialog listeners read those fields
    	// when clicked, so an older dialog still on screen reports and opens the newer values.
    	if (extras != null)
    	{
    		mId = extras.getInt("id");
    		mDialogText = extras.getString("dialogText");
    		mDialogYes = extras.getString("dialogYes"); 
    		mDialogNo = extras.getString("dialogNo");
    		mURL = extras.getString("url");
    		mExtraString1 = extras.getString("extraString1");
    		mExtraString2 = extras.getString("extraString2");

    		doIt();
    	}
    }
    
    private void doIt()
    {
		wikiApplication.mGoogleAnalyticsTracker
			.trackEvent("App",
					"NotificationTrayAlertService PopupAlert doIt",
					mDialogText,
					mId);   	
    	
    	// The keyword match ignores case, so "RevMob" also takes the ad branch; the keyword itself
    	// then serves only as the analytics label.
    	if (mDialogText.equalsIgnoreCase("revmob"))
    	{
    		Log.d("android_wiki2_library","doIt(): revmob");

    		// Stored in wikiApplication so the app id is shared beyond this activity.
    		wikiApplication.mRevMobAppId = mExtraString1;
    		RevMobAds.showPopup(this,wikiApplication.mRevMobAppId);
    	}
    	else if (mDialogText.equalsIgnoreCase("chartboost"))
    	{
    		Log.d("android_wiki2_library","doIt(): chartboost");
    		
    		// For this branch extraString1 is the app id and extraString2 the signature; both must
    		// be set on mCB before install() and showInterstitial().
    		wikiApplication.mChartBoostAppId = mExtraString1;
    		wikiApplication.mChartBoostAppSignature = mExtraString2;

    		wikiApplication.mCB = ChartBoost.getSharedChartBoost(this);
    		wikiApplication.mCB.setAppId(wikiApplication.mChartBoostAppId);
    		wikiApplication.mCB.setAppSignature(wikiApplication.mChartBoostAppSignature);
    		wikiApplication.mCB.install();
    		wikiApplication.mCB.showInterstitial("Popup");
    	}
    	else
    	{
    		Log.d("android_wiki2_library","doIt(): dialog box");
    		
    		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder
    			.setMessage(mDialogText)
    			   .setCancelable(false)
    			    .setPositiveButton(mDialogYes,
    						new DialogInterface.OnClickListener()
    			    			{          
    							public void onClick(DialogInterface dialog, int id) 
    							{            
    								wikiApplication.mGoogleAnalyticsTracker
    									.trackEvent("App",
    											"NotificationTrayAlertService PopupAlert Yes",
    											mDialogText,
    											mId);    			

    								final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mURL));

    								// Opens the URL in a separate task that is kept out of recents
    								// and history.
    								i.addFlags
    	    			            (  Intent.FLAG_ACTIVITY_NEW_TASK
    	    			             | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
    	    			             | Intent.FLAG_ACTIVITY_NO_HISTORY
    	    			             | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
    	    			            );     			
    								
    								// Uses request code 0; onActivityResult finishes whatever code
    								// or result comes back, so returning from the viewer closes
    								// the popup.
    								startActivityForResult(i,0);
    							}})
    							.setNegativeButton(mDialogNo,
    									new DialogInterface.OnClickListener() 
    							{          
    								public void onClick(DialogInterface dialog, int id) 
    								{                
    									wikiApplication.mGoogleAnalyticsTracker
    									.trackEvent("App",
    											"NotificationTrayAlertService PopupAlert No",
    											mDialogText,
    											mId);    			
    									dialog.cancel();                
    									finish();            
    								}        
    								});
    		
    		final AlertDialog alert = builder.create();
    		alert.show(); 
    	}
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intentWithExtras)
	{
		super.onActivityResult(requestCode,resultCode,intentWithExtras);
		
		finish();
	}
}
