/*
 * Receives network fixes: an accurate enough fix ends the request, and so does any fix when GPS
 * isn't running; a coarser fix is kept as an interim fallback.
 */
package jp.quavalor.popinfo.sdk;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class NetworkListener implements LocationListener {
	final LocationFetcher fetcher;
	private final boolean filterByAccuracy;
	
	NetworkListener(LocationFetcher fetcher, boolean filterByAccuracy) {
		this.fetcher = fetcher;
		this.filterByAccuracy = filterByAccuracy;
	}
	@Override
	public final void onLocationChanged(Location location) {
		if (!filterByAccuracy || location.getAccuracy() <= fetcher.requiredAccuracy) {
			fetcher.cancel();
			fetcher.callback.onReceiveLocation(fetcher, location, true);
			return;
		}
		fetcher.pendingLocation = location;
		// Only network updates stop here; GPS and the timeout keep running, and the timeout
		// reports this stored fix as final.
		fetcher.locationManager.removeUpdates(fetcher.networkListener);
		fetcher.callback.onReceiveLocation(fetcher, location, false);
	}

	@Override
	public final void onProviderDisabled(String provider) {
	}

	@Override
	public final void onProviderEnabled(String provider) {
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
