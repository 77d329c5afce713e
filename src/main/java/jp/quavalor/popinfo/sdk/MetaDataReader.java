/*
 * Reads the app's manifest meta-data once into a static Bundle and exposes the SDK settings stored
 * there: the sender ID, location use, and plain boolean and string keys.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

final class MetaDataReader {
	private static Bundle metaData;

	static String getSenderId(Context context) {
		String senderId = null;
		Bundle bundle = loadMetaData(context);

		if (!bundle.containsKey("POPINFO_SENDER_ID")) {
			Log.e("popinfo", "Meta-data POPINFO_SENDER_ID is not defined");
		} else {
			String raw = bundle.getString("POPINFO_SENDER_ID");

			// format "project:{senderId}"
			if (raw != null) {
				if (raw.startsWith("project:")) {
					// This drops the 8-character prefix, so "project:123" gives "123"; the c2dm
					// form loses its 5 characters the same way.
					return raw.substring(8);
				}

				// format "c2dm:{senderId}"
				if (raw.startsWith("c2dm:")) {
					return raw.substring(5);
				}
			}

			Log.e("popinfo", "Meta-data POPINFO_SENDER_ID must start with \"project:\"");
		}

		return senderId;
	}

	static boolean getMetaBoolean(Context ctxt, String key) {
		return loadMetaData(ctxt).getBoolean(key);
	}

	static String getMetaString(Context ctxt, String key) {
		return loadMetaData(ctxt).getString(key);
	}

	static boolean usesLocation(Context ctxt) {
		Bundle bundle = loadMetaData(ctxt);

		// An explicit POPINFO_USES_LOCATION wins; otherwise location is used unless
		// POPINFO_DISABLE_LOCATION is true, so with neither key the result is true.
		if (bundle.containsKey("POPINFO_USES_LOCATION")) {
			return bundle.getBoolean("POPINFO_USES_LOCATION");
		}

		return !bundle.getBoolean("POPINFO_DISABLE_LOCATION");
	}

	private static Bundle loadMetaData(Context ctxt) {
		try {
			if (metaData == null) {
				// A missing package or absent meta-data gives an empty Bundle, so missing keys
				// read as false or null instead of failing.
				ApplicationInfo applicationInfo = ctxt.getPackageManager().getApplicationInfo(ctxt.getPackageName(), PackageManager.GET_META_DATA);
				if (applicationInfo.metaData == null) {
					metaData = new Bundle();
				} else {
					metaData = applicationInfo.metaData;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			metaData = new Bundle();
		}
		return metaData;
	}
}
