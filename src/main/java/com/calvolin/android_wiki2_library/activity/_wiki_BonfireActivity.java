/*
 * Base class for the app's plain activities, adding shared setup, ads, analytics and lifecycle
 * logging. onCreate requests progress window features, stores the screen size in static
 * wikiApplication fields, creates the Ads helper, and creates or reconnects the shared Facebook
 * helper; subclasses call it first and only then set their content view. onStart and onStop open
 * and close a Flurry session. onResume sets the title, refreshes ads and shows interstitials only
 * where subclass hooks allow. onDestroy detaches backgrounds and listeners from the views a
 * subclass lists, then releases the ads.
 */
package com.calvolin.android_wiki2_library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.flurry.android.FlurryAgent;
import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.facebook.FB_Main;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.wikiApplication;

public abstract class _wiki_BonfireActivity extends Activity{
  	
	public Ads mAds;
	
	private boolean mThisActivityCanShowDowngradeMenu  = false;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.v("android_wiki2_library", getLocalClassName() + ".onCreate()");
        
        // Window features must be requested before setContentView, which is why subclasses set
        // their layout only after calling this method.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.requestWindowFeature(Window.FEATURE_PROGRESS);
		
		/* Get the devices width/height. */
		Display display = getWindowManager().getDefaultDisplay(); 
		wikiApplication.mWidth = display.getWidth();
		wikiApplication.mHeight = display.getHeight();
		
		mAds = new Ads(this);
		
		// The Facebook helper lives in a static field shared across activities; a later activity
		// only rebinds it to itself.
		if(wikiApplication.mFacebookAppId != null){
			if(wikiApplication.mFB_Main == null)
				wikiApplication.mFB_Main = new FB_Main(this);
			else
				wikiApplication.mFB_Main.ReconnectActivity(this);
		}
    }
    
    @Override
	protected void onSaveInstanceState (Bundle outState){
    	super.onSaveInstanceState(outState);
    	Log.v("android_wiki2_library", getLocalClassName() + ".onSaveInstanceState()");   	
    }
    
	@Override
    public void onStart() {
        super.onStart();
        
        Log.v("android_wiki2_library", getLocalClassName() + ".onStart()");
        
        FlurryAgent.enableAppCircle();
        FlurryAgent.onStartSession(this, wikiApplication.mFlurryAppKey);
        FlurryAgent.setUseHttps(true);
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.v("android_wiki2_library", getLocalClassName() + ".onResume()");
		
		// A null title from the subclass leaves the current window title unchanged.
		if(getDefaultWindowTitle() != null)
    	    setTitle(getDefaultWindowTitle());
		
	    if(callRefreshAdOnResume()){
	    	mAds.refreshAd(this, null);
	    }
	    
	    wikiApplication.mGoogleAnalyticsTracker.trackPageView(getLocalClassName());
	    ((wikiApplication)getApplication()).IncrementNUA(this);
	    
	    // The spinner is hidden only when no HTTP request thread is running, so a request started
	    // elsewhere keeps it visible.
	    if(HTTPRequestThread.getActiveThreads().size() == 0){
	    	setProgressBarIndeterminateVisibility(false);
	    }
	    
	    // A single subclass hook gates all three interstitial networks.
	    if(callChartBoostOnResume())
	    	Ads.ShowChartBoostBetweenTabs(this);
	    
	    if(callChartBoostOnResume())
	    	Ads.ShowRevMobBetweenTabs(this);
	    
	    if(callChartBoostOnResume())
	    	Ads.ShowAirpushSmartWallBetweenTabs(this);
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		
		Log.v("android_wiki2_library", getLocalClassName() + ".onWindowFocusChanged() focus=" + hasFocus);
	}
	
	@Override
	protected void onPause() {
		
		Log.v("android_wiki2_library", getLocalClassName() + ".onPause()");
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		
		Log.v("android_wiki2_library", getLocalClassName() + ".onDestroy()");
		
		// The array or any entry may be null; each non-null view loses its background and click
		// listener, so it stops holding drawables and a reference back to this activity.
		View[] views = getAllButtonsAndImageViews();
		
		int cleared_count = 0;
		if(views != null){
    		for(View view : views){
    			if(view != null){
    				view.setBackgroundDrawable(null);
    				view.setOnClickListener(null);
    				cleared_count++;
    			}
    		}
    	}
		
		Log.d("android_wiki2_library", "onDestroy() cleared out " + cleared_count + " views.");
		
		mAds.destroy();
		
		Runtime.getRuntime().gc();  
		
		super.onDestroy();	
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		Log.v("android_wiki2_library", getLocalClassName() + ".onNewIntent()"); 
		
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		
		Log.v("android_wiki2_library", getLocalClassName() + ".onPostCreate()"); 
		
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	protected void onPostResume() {
		
		Log.v("android_wiki2_library", getLocalClassName() + ".onPostResume()"); 
		
		super.onPostResume();
	}
	
	@Override
	protected void onRestart() {
		
		Log.v("android_wiki2_library", getLocalClassName() + ".onRestart()");
		
		super.onRestart();
	}
	
	@Override
	protected void onStop(){
		
		Log.v("android_wiki2_library", getLocalClassName() + ".onStop()");
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // Every dialog id gets the same dialog, built by wikiApplication.
        return wikiApplication.CreateDialog(this);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      
      Bundle extras = null;
      if(data != null)
    	  extras = data.getExtras();
      
      switch(requestCode){            
      // Code 0 returns a chosen entry under "Entry"; the query is staged, and onResume is run
      // again to act on it.
      case 0:
    	  if(resultCode == RESULT_OK){
    		 wikiApplication.setGlobalQueryInPrepartionForLoading(this, extras.getString("Entry"));
    		 onResume();
    	  }
    	  break;
      // Code 2 follows the settings screen: cached tabs are dropped and the app returns to the
      // main menu whatever the result code.
      case 2:
    	  wikiApplication.mFanAppTabs = null;
    	  wikiApplication.UserChangedSettings(this);
    	  wikiApplication.JumpToMainMenu(this);
    	  break;
      case 5: //Facebook SSO
    	  wikiApplication.mFB_Main.authorizeCallback(requestCode, resultCode, data);
    	  break;
      }
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu){

    	// Remembers whether this activity's menu defined the downgrade item at all. The flag
    	// sticks once true, because the item is removed below and a later call would no longer
    	// find it.
    	if(mThisActivityCanShowDowngradeMenu == false)
    		mThisActivityCanShowDowngradeMenu = menu.findItem(R.id.menu_downgrade) != null;
    	
    	menu.removeItem(R.id.menu_downgrade);
    	
    	// The item is re-added at the end only for users upgraded via ATT, so it never appears in
    	// a menu that did not define it.
    	if(wikiApplication.mUpgradedViaATT && mThisActivityCanShowDowngradeMenu)
    		menu.add(0, R.id.menu_downgrade, menu.size() + 1, R.string.downgrade).setIcon(R.drawable.ic_menu_close_clear_cancel);

		return true;
	}
	
    /**
     * Subclass hooks: whether onResume refreshes the ad, whether it shows interstitials, which
     * views to clear on destroy, and the title (null keeps the current one).
     */
    abstract boolean callRefreshAdOnResume();
    abstract boolean callChartBoostOnResume();
    abstract View[] getAllButtonsAndImageViews();
    abstract String getDefaultWindowTitle();
    public abstract int getChanceOfShowingAd();
    
}
