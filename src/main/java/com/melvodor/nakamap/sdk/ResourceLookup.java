package com.melvodor.nakamap.sdk;

import android.content.Context;

/**
 * The id of a resource of the app's package, looked up by type and name (0 when there is none).
 * The three spellings are one lookup; setContext must be called first, with the app's Context.
 */
public final class ResourceLookup {

	private static Context context;

	public static void setContext(Context context) {
		ResourceLookup.context = context;
	}

	public static int getId(String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getResourceId(String type, String name) {
		return getId(type, name);
	}

	public static int getIdentifier(String type, String name) {
		return getId(type, name);
	}
}
