/*
 * About screen that fills its text from a string resource, substituting the version, the app name
 * and, for fan apps, a contact account. It refreshes ads on resume but shows no interstitials, and
 * it lists its image views so the base class can clear them on destroy.
 */
package com.calvolin.android_wiki2_library.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.wikiApplication;

public class wiki_About extends _wiki_BonfireActivity{    
    
    TextView mAboutBody;
    ImageView mBonfireLogo;
    ImageView mAndroidNetworkAward;
    ImageView mMocoNews;
    ImageView mWaveAward;
    ImageView mBadge1;
    ImageView mBadge2;
    ImageView mBadge3;
    
    @Override
	View[] getAllButtonsAndImageViews(){
		return new View[]{mBonfireLogo, mAndroidNetworkAward, mMocoNews, mWaveAward, mBadge1, mBadge2, mBadge3};
	}
    
    @Override
	public int getChanceOfShowingAd(){
		return Ads.mChanceOfShowingAd_About;
	}	
    
    @Override
    String getDefaultWindowTitle(){
    	// Fan apps use the app name as the title instead of the about title.
    	return wikiApplication.mFanApp ? getString(R.string.app_name) : getString(R.string.about_title);
    }
    
    @Override
	boolean callRefreshAdOnResume(){
		return true;
	}
    
    @Override
	boolean callChartBoostOnResume(){
		return false;
	}
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.about);
        
        mAboutBody = (TextView)findViewById(R.id.txt_about);
        mBonfireLogo = (ImageView)findViewById(R.id.bonfire_logo);
        mAndroidNetworkAward = (ImageView)findViewById(R.id.img_ana);
        mMocoNews = (ImageView)findViewById(R.id.img_mn);
        mWaveAward = (ImageView)findViewById(R.id.img_wa);
        mBadge2 = (ImageView)findViewById(R.id.badge2);
        mBadge3 = (ImageView)findViewById(R.id.badge3);
               
	    // The version is stored as major*100+minor: 203 gives "2.03" and 215 gives "2.15".
	    final int major = wikiApplication.mMarketVersion / 100, minor = wikiApplication.mMarketVersion % 100;          
	    final String niceMarketVersion = major + "." + ((minor < 10) ? "0" : "") + minor;
	    
	    String about_msg = getString(R.string.about_body);
	    
	    // Placeholders are replaced literally; if one is missing, the text is left unchanged.
	    about_msg = about_msg.replace("X.XX",niceMarketVersion);
	    about_msg = about_msg.replace("xyxyxy", getString(R.string.app_name));
	    
	    // Only fan apps with a known account replace the contact address.
	    if(wikiApplication.mFanApp && wikiApplication.mMarketGoogleAccount != null){
	    	about_msg = about_msg.replace("contact@studio.example", wikiApplication.mMarketGoogleAccount);
	    }
	    
	    mAboutBody.setText(about_msg);
    }   
}
