/*
 * Asks every enabled location provider, or only GPS, for updates through one shared listener,
 * keeps the first fix that arrives in wikiApplication.mLatLon, and then unregisters. The fix is
 * reverse-geocoded on a worker thread to fill mZipCode. It is also passed on to the requesting
 * activity if that activity implements LocationListener.
 */
package com.calvolin.android_wiki2_library.location;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.calvolin.android_wiki2_library.wikiApplication;

import java.util.List;

/**
 * Seeks one location fix from the enabled providers into wikiApplication.mLatLon (and mZipCode),
 * and hands it to the activity that asked when that activity is a LocationListener.
 */
public class WikiLocation {
	public static boolean mNoProvidersAvailable = false;
	private static LocationListener mSeeker = null;

	public static void startCurrentLocationSeeker(final Activity activity, int minTimeMs, boolean gpsOnly) {
		final LocationManager lm = (LocationManager) wikiApplication.mContext.getSystemService(Context.LOCATION_SERVICE);
		// Only one seeker is kept, so a search still waiting from an earlier call is cancelled
		// before the new one starts.
		if (mSeeker != null)
			lm.removeUpdates(mSeeker);

		List<String> providers = lm.getProviders(true);
		if (gpsOnly)
			providers.retainAll(java.util.Collections.singleton(LocationManager.GPS_PROVIDER));
		// Left true when no provider is enabled (or, with gpsOnly, when GPS is off), so callers
		// can tell that no fix will come.
		mNoProvidersAvailable = providers.isEmpty();
		if (wikiApplication.mDebugGPS)
			Toast.makeText(activity, "GPS providers: " + providers, Toast.LENGTH_SHORT).show();
		if (mNoProvidersAvailable)
			return;

		mSeeker = new LocationListener() {
			public void onLocationChanged(final Location location) {
				// The same listener is registered with every provider, so this one call stops them
				// all; whichever provider reports first supplies the fix.
				lm.removeUpdates(this);
				mSeeker = null;
				wikiApplication.mLatLon = location;
				Log.d("android_wiki2_library", "WikiLocation.onLocationChanged(): " + location);
				if (wikiApplication.mDebugGPS)
					Toast.makeText(activity, "GPS fix: " + location.getLatitude() + ", " + location.getLongitude(), Toast.LENGTH_SHORT).show();

				// The geocoder may go to the network, so it is asked off the main thread.
				new Thread() {
					public void run() {
						try {
							List<Address> addresses = new Geocoder(wikiApplication.mContext).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
							if (addresses != null && addresses.size() > 0)
								wikiApplication.mZipCode = addresses.get(0).getPostalCode();
						} catch (Exception e) {
							Log.e("android_wiki2_library", "WikiLocation geocoder: " + e);
						}
					}
				}.start();

				// This runs before the geocoder thread finishes, so the activity may still see the
				// previous mZipCode.
				if (activity instanceof LocationListener)
					((LocationListener) activity).onLocationChanged(location);
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};

		// Updates come on this (the main) thread's looper.
		for (String provider : providers)
			lm.requestLocationUpdates(provider, minTimeMs, 0, mSeeker);
	}
}
