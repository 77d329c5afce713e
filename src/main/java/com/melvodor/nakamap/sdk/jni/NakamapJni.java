/*
 * Passes Java calls through to a native library that computes hash strings for app-data posts,
 * app-data removals and score posts. The library loads when the class first initializes. Each
 * wrapper passes the static Context into its native call, which is the last one given to
 * setContext or null if setContext never ran.
 */
package com.melvodor.nakamap.sdk.jni;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

public class NakamapJni {

	private static Context context;

	static {
		// If the library cannot be found, class initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("nakamap");
	}

	public static void setContext(Context context) {
		NakamapJni.context = context;
	}

	public static String postAppDataHash(String appDataKey, String isPublic,
			String timestamp, String value) {
		return generatePostAppDataHashImpl(context, appDataKey, isPublic,
				timestamp, value);
	}

	public static String removeAppDataHash(String ids, List<String> removedIds,
			String isPublic, String timestamp) {
		// Joins removedIds with commas before the native call, so a list of a, b and c is sent as
		// a,b,c.
		return generateRemoveAppDataHashImpl(context, ids,
				TextUtils.join(",", removedIds), isPublic, timestamp);
	}

	public static String postScoreHash(String box, String value, String gameId,
			String uid, String score_time, String external) {
		return generatePostScoreHashImpl(context, box, value, gameId, uid,
				score_time, external);
	}

	public static native String generatePostAppDataHashImpl(Context context,
			String appDataKey, String isPublic, String timestamp, String value);

	public static native String generateRemoveAppDataHashImpl(Context context,
			String ids, String removedIds, String isPublic, String timestamp);

	private static native String generatePostScoreHashImpl(Context context,
			String box, String value, String gameId, String uid,
			String score_time, String external);

}
