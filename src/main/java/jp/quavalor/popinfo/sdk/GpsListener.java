/*
 * Receives GPS fixes for a location request; the first fix ends the request and goes to the
 * callback as the final result.
 */
package jp.quavalor.popinfo.sdk;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class GpsListener implements LocationListener {
	final LocationFetcher fetcher;

	GpsListener(LocationFetcher fetcher) {
		this.fetcher = fetcher;
	}

	@Override
	public final void onLocationChanged(Location location) {
		// Cancelling first also stops the network listener and the timeout, so neither can report
		// after this fix.
		fetcher.cancel();
		fetcher.callback.onReceiveLocation(fetcher, location, true);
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
