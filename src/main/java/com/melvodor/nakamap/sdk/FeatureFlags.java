package com.melvodor.nakamap.sdk;

/**
 * Named flags of the community part, once set kept set (CacheStore's "FEATURE_FLAGS" space).
 */
public final class FeatureFlags {

	public static boolean isSet(String name) {
		// An unset flag reads false; a stored value must be a Boolean for the cast.
		return (Boolean) CacheStore.getValue("FEATURE_FLAGS", name, Boolean.FALSE);
	}

	public static boolean hasFlag(String name) {
		return isSet(name);
	}

	/**
	 * Only ever sets true; no method here clears a flag.
	 */
	public static void set(String name) {
		CacheStore.setValue("FEATURE_FLAGS", name, Boolean.TRUE);
	}
}
