/*
 * Base class for list screens, parallel to the plain-activity base but built on ListActivity with
 * a status bar and an empty-list label. onCreate requests progress features, sets the layout from
 * getLayout, and binds the status bar, its button, the list and the please-wait view, so that
 * layout must provide all of these ids. The hard-coded data string comes from the launching intent
 * on first creation and from saved state afterwards; onSaveInstanceState writes it back along with
 * the fetch flag. onResume always refreshes ads and shows all three interstitials, with no
 * subclass hooks to turn them off.
 */
package com.calvolin.android_wiki2_library.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.facebook.FB_Main;
import com.calvolin.android_wiki2_library.net.HTTPRequestThread;
import com.calvolin.android_wiki2_library.util._WrapperForNewAPIs_Level5;
import com.calvolin.android_wiki2_library.wikiApplication;

public abstract class _wiki_BonfireListActivity extends ListActivity implements OnClickListener{

	//Shown while the list is empty
	protected TextView mPleaseWait;	
	
	private RelativeLayout mStatusBar;
	protected TextView                     mStatusView;
    private Button                         mStatusBarButton;
    
	protected ListView mListView;
	
	public Ads mAds;

	protected boolean mTriedFetching = false;
	protected boolean mShouldTryInterstitialOnNextFocusChange = false;

	public String mHardCodedData = null;
	
	private boolean mThisActivityCanShowDowngradeMenu  = false;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.v("android_wiki2_library", getLocalClassName() + ".onCreate()");
		
        // These requests must come before setContentView below; requesting a feature after content
        // is set throws at runtime.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.requestWindowFeature(Window.FEATURE_PROGRESS);
		
		mAds = new Ads(this);
		
		if(wikiApplication.mFacebookAppId != null){
			if(wikiApplication.mFB_Main == null)
				wikiApplication.mFB_Main = new FB_Main(this);
			else
				wikiApplication.mFB_Main.ReconnectActivity(this);
		}
		
        // Subclasses choose the layout through getLayout, and every lookup below depends on it.
        setContentView(getLayout());
		
		mStatusBar = (RelativeLayout) this.findViewById(R.id.status_bar);
		mStatusView = (TextView) this.findViewById(R.id.status);      
		mStatusBarButton = (Button) this.findViewById(R.id.status_bar_button);	
		mListView = getListView();
        mPleaseWait = (TextView) this.findViewById(R.id.please_wait_label);
		
		// Clicks on the status bar button go to onClick, which does nothing unless a subclass
		// overrides it; the button starts hidden.
		mStatusBarButton.setOnClickListener(this);
		mStatusBarButton.setVisibility(View.INVISIBLE);
		
		// Lets views inside list rows take focus, such as buttons within an item.
		mListView.setItemsCanFocus(true);
		mListView.setEmptyView(mPleaseWait);
		mListView.setVerticalScrollBarEnabled(true);
		
		// The call goes through a wrapper, so the API level 5 method is reached only on devices at
		// that level or above.
		if(wikiApplication.mSDKLevel >= Build.VERSION_CODES.ECLAIR)
		  _WrapperForNewAPIs_Level5.setScrollbarFadingEnabled(mListView, false);
		
		// Null saved state means a fresh start, so the value comes from the intent (null if
		// absent); on recreation the saved copy is used instead.
		if(savedInstanceState == null)
		{
			Bundle extras = getIntent().getExtras();			
			if(extras != null)
				mHardCodedData = extras.getString("hardCodedData");
		} else {
			mHardCodedData = savedInstanceState.getString("hardCodedData");
		}
		
		// Forces an extra collection only when memory debugging is on.
		if(wikiApplication.mDebugMemory)
			Runtime.getRuntime().gc();
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState){
    	super.onSaveInstanceState(outState);
    	Log.v("android_wiki2_library", getLocalClassName() + ".onSaveInstanceState()");     	
    	// Saved under "TriedFetching"; this class itself never reads the key back.
    	outState.putBoolean("TriedFetching", mTriedFetching);
    	outState.putString("hardCodedData", mHardCodedData);
    }
	
	@Override
    public void onStart() {
        super.onStart();
        
        Log.v("android_wiki2_library", getLocalClassName() + ".onStart()");
        
        FlurryAgent.enableAppCircle();
        FlurryAgent.onStartSession(this, wikiApplication.mFlurryAppKey);
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.v("android_wiki2_library", getLocalClassName() + ".onResume()");
		
	    if(getDefaultWindowTitle() != null)
    	    setTitle(getDefaultWindowTitle());
		
	    // Unlike the plain-activity base, ads are refreshed on every resume, with this activity
	    // passed as the second argument.
	    mAds.refreshAd(null, this);
	    
	    wikiApplication.mGoogleAnalyticsTracker.trackPageView(getLocalClassName());
	    ((wikiApplication)getApplication()).IncrementNUA(this);
	    
	    // The progress spinner is cleared only when no HTTP request thread is active.
	    if(HTTPRequestThread.getActiveThreads().size() == 0){
	    	setProgressBarIndeterminateVisibility(false);
	    }
	    
	    Ads.ShowChartBoostBetweenTabs(this);
	    Ads.ShowRevMobBetweenTabs(this);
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
		
		// Only the status bar button is detached here.
		mStatusBarButton.setBackgroundDrawable(null);
		mStatusBarButton.setOnClickListener(null);
		
		mAds.destroy();
		// Requests a collection after the ads are released and before the framework tears the
		// activity down.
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
	protected void onStop() {
		Log.v("android_wiki2_library", getLocalClassName() + ".onStop()");
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
    /**
     * Subclass hooks: the ad chance for this screen and the window title (null keeps the current
     * one).
     */
    public abstract int getChanceOfShowingAd();
    
    abstract String getDefaultWindowTitle();
    
    /**
     * The layout set in onCreate. It holds the views looked up there; wiki_Chat adds its own.
     */
    int getLayout() {
    	return R.layout.itemlist;
    }
    
    /**
     * Default handler for the status bar button; it does nothing.
     */
    public void onClick(View v) {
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
      
      // Only settings (2) and Facebook sign-in (5) results are handled; any other request code,
      // including 0, is ignored.
      switch(requestCode){
      
      // Drops cached fan-app tabs, applies the settings and returns to the main menu whatever the
      // result code.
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
		
		// The flag sticks once true, because the item is removed just below and would not be found
		// on a later call.
		if(mThisActivityCanShowDowngradeMenu == false)
    		mThisActivityCanShowDowngradeMenu = menu.findItem(R.id.menu_downgrade) != null;
		
		menu.removeItem(R.id.menu_downgrade);
		// Lists don't load a searched entry (code 0 is ignored above), so they don't offer it.
		menu.removeItem(R.id.menu_search);
    	
    	// Re-added at the end only for ATT upgrades, and only on screens whose menu defined the
    	// item.
    	if(wikiApplication.mUpgradedViaATT && mThisActivityCanShowDowngradeMenu)
    		menu.add(0, R.id.menu_downgrade, menu.size() + 1, R.string.downgrade).setIcon(R.drawable.ic_menu_close_clear_cancel);
    	
		return true;
	}
    
  
}
