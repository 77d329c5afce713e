package com.melvodor.nakamap.sdk;

/**
 * The session's values under another name (UserSession.putValue).
 */
public final class PreferenceStore {

	public static void put(String space, String key, Object value) {
		UserSession.putValue(space, key, value);
	}
}
