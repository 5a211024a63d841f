/*
 * Shows the settings screen built from R.xml.preferences, which PreferenceActivity loads and saves
 * on its own. Every lifecycle step is logged verbosely, and each resume resets the title and sends
 * one "/wiki_Preferences" page view.
 */
package com.calvolin.android_wiki2_library.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.wikiApplication;

public class wiki_Preferences extends PreferenceActivity 
{    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
		Log.v("android_wiki2_library",getLocalClassName()+".onCreate()");

        addPreferencesFromResource(R.xml.preferences);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    { 
        super.onSaveInstanceState(outState); 
        
		Log.v("android_wiki2_library",getLocalClassName()+".onSaveInstanceState()");
    } 
    
    @Override
    public void onStart()
    {
    	super.onStart();

		Log.v("android_wiki2_library",getLocalClassName()+".onStart()");
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();	
        
		Log.v("android_wiki2_library",getLocalClassName()+".onResume()");
		
        setTitle(R.string.preferences_title);

        // Sent on every resume, so coming back from another screen counts as a new page view.
        wikiApplication.mGoogleAnalyticsTracker.trackPageView("/wiki_Preferences");
    }
    
	@Override
	public void onWindowFocusChanged(boolean focus)
	{
	    super.onWindowFocusChanged(focus);
	    
		Log.v("android_wiki2_library",getLocalClassName()+".onWindowFocusChanged() focus=" + focus);
	}
    
    @Override
    protected void onPause() 
    {			
		Log.v("android_wiki2_library",getLocalClassName()+".onPause()");
		
		super.onPause();        
    }
    
    @Override
    protected void onDestroy()
    {		
		Log.v("android_wiki2_library",getLocalClassName()+".onDestroy()");
		
    	super.onDestroy();
    }
}
