package com.melvodor.nakamap.sdk;

import android.content.Context;

import com.melvodor.nakamap.sdk.exception.NakamapIllegalStateException;

/**
 * Checks on the state of the community part.
 */
public final class AppStateChecker {

	/** Fails unless Nakamap.setup has run. */
	public static void check() {
		if (Nakamap.sharedClient() == null) {
			throw new NakamapIllegalStateException("call Nakamap.setup first");
		}
	}

	/** The community part has nothing to show: it is not set up, or has no current user. */
	public static boolean isUnavailable(Context context) {
		return Nakamap.sharedClient() == null || UserSession.getCurrentUser() == null;
	}
}
