package com.calvolin.android_wiki2_library.activity;

import android.location.Location;
import android.location.LocationListener;

import com.calvolin.android_wiki2_library.R;
import com.calvolin.android_wiki2_library.adapter.ArticleMiniListAdapter;
import com.calvolin.android_wiki2_library.ads.Ads;
import com.calvolin.android_wiki2_library.location.WikiLocation;
import com.calvolin.android_wiki2_library.wikiApplication;

/**
 * The articles near wikiApplication.mLatLon, listed as wiki_Popular lists the popular ones. Its
 * adapter is kept in wikiApplication.mNearMeListAdapter. Without a fix it asks WikiLocation for
 * one, which calls onLocationChanged when it arrives.
 */
public class wiki_NearMe extends wiki_Popular implements LocationListener
{
	@Override
	public int getChanceOfShowingAd() { return(Ads.mChanceOfShowingAd_NearMe);}

	@Override
	String getDefaultWindowTitle() { return getString(R.string.nearme_title); }

	@Override
	String getRequestParams()
	{
		if (wikiApplication.mLatLon == null)
		{
			WikiLocation.startCurrentLocationSeeker(this, 0, false);
			
			mStatusView.setText(WikiLocation.mNoProvidersAvailable ?
									  R.string.no_location_provider
									: R.string.looking_for_location);
			return null;
		}
		return "Command=Wiki2_GetNearbyArticleList"
				+ "&lat=" + wikiApplication.mLatLon.getLatitude()
				+ "&lon=" + wikiApplication.mLatLon.getLongitude()
				+ "&num=" + NUM_TO_FETCH;
	}

	@Override
	int getAdapterMode() { return 2; }

	@Override
	ArticleMiniListAdapter getCachedAdapter() { return wikiApplication.mNearMeListAdapter; }

	@Override
	void setCachedAdapter(ArticleMiniListAdapter adapter) { wikiApplication.mNearMeListAdapter = adapter; }

	/**
	 * WikiLocation has put the fix in wikiApplication.mLatLon; onResume fetches the list for it,
	 * as refresh does.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		if (   mAdapter!=null
			&& mAdapter.mList.size()==0)
			onResume();
	}
}
