package com.melvodor.nakamap.sdk;

/**
 * Told when a community screen stops. Nothing in the app waits for it, so it does nothing.
 */
public final class ActivityStopHandler {

	/**
	 * Calling this any number of times has no effect.
	 */
	public static void onStop() {
	}
}
