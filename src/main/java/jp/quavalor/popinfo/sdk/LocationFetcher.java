/*
 * Runs location requests: request() first accepts a recent last-known fix, GPS before network, and
 * otherwise starts live updates from the enabled providers and posts a timeout on a Handler.
 * GpsListener, NetworkListener and TimeoutTask share this object's fields, and each calls cancel()
 * before it reports to the callback. The wake lock is static, so every instance shares it.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.PowerManager;

final class LocationFetcher {
	private static final Object lock = LocationFetcher.class;
	private static PowerManager.WakeLock wakeLock;

	private Context context;
	LocationCallback callback;

	LocationManager locationManager;
	private Handler handler;

	private int maxAge = 120000;
	private int timeoutMillis = 15000;
	int requiredAccuracy = 100;

	private boolean useGps = true;
	private boolean useNetwork = true;
	private boolean cachedOnly = false;

	private Runnable timeoutTask;
	private LocationListener gpsListener;
	LocationListener networkListener;
	Location pendingLocation;

	static LocationFetcher create(Context ctxt, LocationCallback cb) {
		LocationManager locationManager = (LocationManager) ctxt.getSystemService(Context.LOCATION_SERVICE);
		return locationManager == null ? null : new LocationFetcher(ctxt, locationManager, cb);
	}

	private LocationFetcher(Context ctxt, LocationManager lm, LocationCallback cb) {
		context = ctxt;
		locationManager = lm;
		callback = cb;
	}

	final void acquireWakeLock() {
		synchronized (lock) {
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationRequest");
				wakeLock.setReferenceCounted(false);
			}
		}
		// The lock is not reference counted, so one release frees it however often it was
		// acquired; with the defaults the hold ends after 15000 + 30000 = 45000 ms.
		wakeLock.acquire(timeoutMillis + 30000);
	}

	static void releaseWakeLock() {
		synchronized (lock) {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	// call before request()
	final void setMaxLocationAge(int maxAge) {
		this.maxAge = maxAge;
	}

	// call before request()
	final void setUseGps(boolean useGps) {
		this.useGps = useGps;
	}

	// call before request()
	final void setCachedOnly(boolean cachedOnly) {
		this.cachedOnly = cachedOnly;
	}

	final boolean request() {
		// Drops an interim network fix left from an earlier request so that the timeout cannot
		// report it.
		pendingLocation = null;

		boolean useGps = this.useGps
			&& locationManager.getProvider(LocationManager.GPS_PROVIDER) != null
			&& locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		boolean useNetwork = this.useNetwork
			&& locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null
			&& locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// can't get location
		if (!useGps && !useNetwork) {
			return false;
		}

		// if cached locations are allowed...
		if (maxAge > 0) {
			long now = System.currentTimeMillis();
			Location lastLocation;

			// ... and lastLocation got is good enough, callback immediately
			if (useGps) {
				lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// A GPS fix counts if it is younger than maxAge, under 120000 ms by default, and
				// is not stamped more than 300000 ms in the future.
				if (lastLocation != null && now - lastLocation.getTime() < maxAge && now - lastLocation.getTime() > -300000) {
					callback.onReceiveLocation(this, lastLocation, true);
					return true;
				}
			}

			if (useNetwork) {
				lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (lastLocation != null && now - lastLocation.getTime() < maxAge) {
					// In cached-only mode any recent network fix is accepted; otherwise its
					// accuracy must be within requiredAccuracy metres.
					if (cachedOnly || lastLocation.getAccuracy() <= requiredAccuracy) {
						callback.onReceiveLocation(this, lastLocation, true);
						return true;
					}
				}
			}
		}

		// do not fetch new location if there is no enough cache.
		// return false since location is not delivered
		if (cachedOnly) {
			return false;
		}

		if (useGps) {
			if (gpsListener == null) {
				gpsListener = new GpsListener(this);
			}
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
		}

		if (useNetwork) {
			// The old listener is unregistered first so it cannot deliver into this request.
			if (networkListener != null) {
				locationManager.removeUpdates(networkListener);
			}
			// Network fixes are filtered by accuracy only if GPS also runs in this request.
			networkListener = new NetworkListener(this, useGps);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
		}

		// A no-argument Handler binds to the calling thread's looper, so request() must run on a
		// looper thread.
		if (handler == null) {
			handler = new Handler();
			timeoutTask = new TimeoutTask(this);
		}

		handler.postDelayed(timeoutTask, timeoutMillis);

		return true;
	}

	/**
	 * Stops both listeners and the pending timeout, and skips any that are still null. It does not
	 * release the wake lock.
	 */
	final void cancel() {
		if (gpsListener != null) {
			locationManager.removeUpdates(gpsListener);
		}

		if (networkListener != null) {
			locationManager.removeUpdates(networkListener);
		}

		if (handler != null) {
			handler.removeCallbacks(timeoutTask);
		}
	}

	/**
	 * isFinalResult is false for an interim network fix that missed requiredAccuracy, and a better
	 * fix or the timeout may still follow.
	 */
	interface LocationCallback {
		void onReceiveLocation(LocationFetcher locationFetcher, Location location, boolean isFinalResult);

		void onTimeout(LocationFetcher locationFetcher);
	}
}
