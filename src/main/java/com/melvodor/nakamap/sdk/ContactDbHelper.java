package com.melvodor.nakamap.sdk;

/**
 * Values that the group and contact screens keep, in CacheStore's store.
 */
public final class ContactDbHelper {

	public static void saveValue(String space, String key, String value) {
		// Passes straight to CacheStore under the given space and key.
		CacheStore.setValue(space, key, value);
	}

	/** Takes the contact out of the user's contacts that CacheStore keeps. */
	public static void deleteContact(String userUid, String contactUid) {
		CacheStore.removeContact(userUid, contactUid);
	}
}
