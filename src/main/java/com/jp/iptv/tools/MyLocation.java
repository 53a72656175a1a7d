/*
 * Receives location fixes as a LocationListener, keeps the best fix seen so far and passes it to a
 * caller-supplied callback as a "latitude,longitude" string. Each incoming fix is weighed against
 * the stored one by isBetterLocation. Only a winner replaces currentLocation and goes through
 * showLocation, which logs it and calls locationUpdate. The provider status callbacks are empty,
 * so only onLocationChanged drives any state.
 */
package com.jp.iptv.tools;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class MyLocation implements LocationListener {
	private static final String TAG = "MyLocation";
	LocationManager locationManager;
	LocationCallback myCallback;
	Location currentLocation;
	/**
	 * Thirty seconds in milliseconds, the same unit as Location.getTime(). Fixes further apart
	 * than this are decided on time alone.
	 */
	private static final int CHECK_INTERVAL = 1000 * 30;

	public MyLocation(LocationManager lm, LocationCallback cb) {
		locationManager = lm;
		myCallback = cb;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The first fix is stored and reported without comparison. After that, a fix that loses
		// the comparison is dropped and never reaches the callback.
		if (currentLocation != null) {
			if (isBetterLocation(location, currentLocation)) {
				LogUtil.v(TAG, "It's a better location");
				currentLocation = location;
				showLocation(location);
			} else {
				LogUtil.v(TAG, "Not very good!");
			}
		} else {
			LogUtil.v(TAG, "It's first location");
			currentLocation = location;
			showLocation(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean isBetter = false;
		if (currentBestLocation == null) {
			// A new location is always better than no location
			isBetter = true;
		} else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// Example: a new time of 100000 against a current 60000 gives a delta of 40000, which
			// is above 30000, so the new fix wins whatever its accuracy. A delta of -40000 loses
			// outright.
			boolean isSignificantlyNewer = timeDelta > CHECK_INTERVAL;
			boolean isSignificantlyOlder = timeDelta < -CHECK_INTERVAL;
			boolean isNewer = timeDelta > 0;

			// If it's been more than the check interval since the current
			// location, use the new location
			if (isSignificantlyNewer) {
				isBetter = true;
				// If the new location is older by more than the check
				// interval, it must be worse
			} else if (isSignificantlyOlder) {
				isBetter = false;
			} else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(
						location.getProvider(),
						currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness
				// and accuracy
				if (isMoreAccurate) {
					isBetter = true;
				} else if (isNewer && !isLessAccurate) {
					isBetter = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					isBetter = true;
				}
			}
		}
		return isBetter;
	}

	private void showLocation(Location location) {
		LogUtil.v(TAG, "Latitude:" + location.getLatitude());
		LogUtil.v(TAG, "Longitude:" + location.getLongitude());
		LogUtil.v(TAG, "Accuracy:" + location.getAccuracy());
		LogUtil.v(TAG, "Provider:" + location.getProvider());

		// myCallback must be non-null. The doubles are joined with a comma using default string
		// conversion.
		myCallback
				.locationUpdate(location.getLatitude() + "," + location.getLongitude());
	}

	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same, and a null provider never matches a non-null name.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Implemented by the owner to receive every accepted fix.
	 */
	public interface LocationCallback {
		public void locationUpdate(String coordinates);
	}

}
