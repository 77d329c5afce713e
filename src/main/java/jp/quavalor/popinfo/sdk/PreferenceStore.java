/*
 * Wraps the default SharedPreferences with typed getters and setters for the SDK's stored state:
 * agreements, registration IDs, enable flags, alarm times and polling intervals. The preferences
 * object and one Editor are cached in static fields on first use, and every write commits at once
 * through that shared editor. Readers swallow type mismatches and fall back to false, 0 or null.
 * Several checks combine stored values with manifest flags read through MetaDataReader.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class PreferenceStore {
	private static SharedPreferences prefs;
	/**
	 * Every write reuses this one editor, and each put or remove commits immediately, so no change
	 * stays pending between calls.
	 */
	private static SharedPreferences.Editor editor;

	static void setGetInfoAlarmTime(Context ctxt, long lastAlarmTime) {
		putLong(ctxt, "popinfo_getinfo_alarm_time", lastAlarmTime);
	}

	static void remove(Context ctxt, String key) {
		SharedPreferences.Editor e = getEditor(ctxt);
		e.remove(key);
		e.commit();
	}

	static void putInt(Context ctxt, String key, int v) {
		SharedPreferences.Editor e = getEditor(ctxt);
		e.putInt(key, v);
		e.commit();
	}

	private static void putLong(Context ctxt, String key, long v) {
		SharedPreferences.Editor e = getEditor(ctxt);
		e.putLong(key, v);
		e.commit();
	}

	static void putBoolean(Context ctxt, String key, boolean v) {
		SharedPreferences.Editor e = getEditor(ctxt);
		e.putBoolean(key, v);
		e.commit();
	}

	static void setEnabled(Context ctxt, boolean enabled) {
		putBoolean(ctxt, "popinfo_enabled", enabled);
	}

	static void setLocationAlarmTime(Context ctxt, long lastAlarmTime) {
		putLong(ctxt, "popinfo_location_alarm_time", lastAlarmTime);
	}

	static void putString(Context ctxt, String key, String v) {
		SharedPreferences.Editor e = getEditor(ctxt);
		e.putString(key, v);
		e.commit();
	}

	static void setC2dmAvailable(Context ctxt, boolean isAvailable) {
		putBoolean(ctxt, "popinfo_c2dm_available", isAvailable);
	}

	/**
	 * Agreement is needed unless the stored flag is true. An older Integer value is rewritten as a
	 * boolean where positive means agreed, so 1 becomes true and 0 becomes false, and later reads
	 * go through getBoolean.
	 */
	static boolean needsPushAgreement(Context ctxt) {
		boolean needsAgreement = false;

		// a legacy Integer value is converted to boolean
		SharedPreferences p = getPrefs(ctxt);
		Object storedValue = p.getAll().get("popinfo_agreement_push");
		// getAll exposes the stored type, which getBoolean alone would hide by returning false on
		// a mismatch.
		if (storedValue instanceof Integer) {
			boolean v = getInt(ctxt, "popinfo_agreement_push") > 0;
			putBoolean(ctxt, "popinfo_agreement_push", v);
			if (!v) {
				needsAgreement = true;
			}
		} else {
			if (!getBoolean(ctxt, "popinfo_agreement_push")) {
				needsAgreement = true;
			}
		}

		return needsAgreement;
	}

	/**
	 * Returns false when the app doesn't use location. Otherwise agreement is needed until the
	 * location flag is true and, for analytics and Wi-Fi where the manifest turns them on, each
	 * one's own agreement flag is true as well.
	 */
	static boolean needsLocationAgreement(Context ctxt) {
		boolean needsAgreement = true;

		if (!MetaDataReader.usesLocation(ctxt)) {
			needsAgreement = false;
		} else {
			// a legacy Integer value is converted to boolean
			SharedPreferences p = getPrefs(ctxt);
			Object storedValue = p.getAll().get("popinfo_agreement_location");
			if (storedValue instanceof Integer) {
				boolean v = getInt(ctxt, "popinfo_agreement_location") > 0;
				putBoolean(ctxt, "popinfo_agreement_location", v);
				if (!v) {
					return needsAgreement;
				}
			} else {
				if (!getBoolean(ctxt, "popinfo_agreement_location")) {
					return needsAgreement;
				}
			}

			// A manifest feature that is off needs no agreement; with analytics on and Wi-Fi off,
			// only popinfo_agreement_analytics must be true.
			if ((!MetaDataReader.getMetaBoolean(ctxt, "POPINFO_USES_ANALYTICS") || getBoolean(ctxt, "popinfo_agreement_analytics"))
					&& (!MetaDataReader.getMetaBoolean(ctxt, "POPINFO_USES_WIFI") || getBoolean(ctxt, "popinfo_agreement_wifi"))) {
				needsAgreement = false;
			}
		}

		return needsAgreement;
	}

	static void setMessagesReceived(Context ctxt, boolean v) {
		putBoolean(ctxt, "popinfo_messages_received", v);
	}

	/**
	 * The preference holds minutes as a string and defaults to a string resource, so "5" gives 5 *
	 * 60 * 1000 = 300000 ms. Text that doesn't parse, or a null value, keeps the 300000 fallback.
	 */
	static long getGetInfoInterval(Context ctxt) {
		long millis = 300000L;

		String defaultInterval = PopinfoUtils.getStringResource(ctxt, "popinfo_getinfo_interval_default");
		try {
			int minutes = Integer.parseInt(PreferenceStore.getString(ctxt, "popinfo_getinfo_interval", defaultInterval));
			millis = minutes * 60 * 1000;
		} catch (NumberFormatException ignored) {
		}
		return millis;
	}

	static void setId(Context ctxt, String id) {
		putString(ctxt, "popinfo_id", id);
	}

	static void setRegistrationId(Context ctxt, String v) {
		putString(ctxt, "popinfo_registration_id", v);
	}

	/**
	 * Parsed the same way but as a plain count; text that doesn't parse, including null, leaves
	 * 100.
	 */
	static int getMessagesNum(Context ctxt) {
		int num = 100;

		String defaultNum = PopinfoUtils.getStringResource(ctxt, "popinfo_messages_num_default");
		try {
			num = Integer.parseInt(PreferenceStore.getString(ctxt, "popinfo_messages_num", defaultNum));
		} catch (NumberFormatException ignored) {
		}
		return num;
	}

	static boolean isAnalyticsAgreed(Context ctxt) {
		return MetaDataReader.getMetaBoolean(ctxt, "POPINFO_USES_ANALYTICS") && PreferenceStore.getBoolean(ctxt, "popinfo_agreement_analytics");
	}

	static void setWifiListAlarmTime(Context ctxt, long lastAlarmTime) {
		putLong(ctxt, "popinfo_wifi_list_alarm_time", lastAlarmTime);
	}

	/**
	 * Uses the same minutes-to-milliseconds rule as getGetInfoInterval, with 300000 ms as the
	 * fallback.
	 */
	static int getLocationInterval(Context ctxt) {
		int interval = 300000;

		String defaultInterval = PopinfoUtils.getStringResource(ctxt, "popinfo_location_interval_default");
		try {
			int minutes = Integer.parseInt(PreferenceStore.getString(ctxt, "popinfo_location_interval", defaultInterval));
			interval = minutes * 60 * 1000;
		} catch (NumberFormatException ignored) {
		}
		return interval;
	}

	/**
	 * Needs a stored popinfo_id and a server-registered ID. When C2DM is available that ID must
	 * also equal the current registration ID, so a renewed registration ID makes this false until
	 * the new server ID is stored.
	 */
	static boolean isRegistered(Context ctxt) {
		boolean isRegistered = false;
		if (PreferenceStore.getNullableString(ctxt, "popinfo_id") != null) {
			String serverRegisteredId = PreferenceStore.getNullableString(ctxt, "popinfo_server_registered_id");
			if (PreferenceStore.getBoolean(ctxt, "popinfo_c2dm_available")) {
				isRegistered = serverRegisteredId != null && serverRegisteredId.equals(PreferenceStore.getNullableString(ctxt, "popinfo_registration_id"));
			} else {
				isRegistered = serverRegisteredId != null;
			}
		}

		return isRegistered;
	}

	static void setServerRegisteredId(Context ctxt, String serverRegisteredId) {
		putString(ctxt, "popinfo_server_registered_id", serverRegisteredId);
	}

	static void setWifiScanAlarmTime(Context ctxt, long lastAlarmTime) {
		putLong(ctxt, "popinfo_wifi_scan_alarm_time", lastAlarmTime);
	}

	/**
	 * Both the manifest setting and the stored user flag must be true; isWifiEnabled and
	 * isAnalyticsAgreed follow the same rule.
	 */
	static boolean isLocationEnabled(Context ctxt) {
		return MetaDataReader.usesLocation(ctxt) && PreferenceStore.getBoolean(ctxt, "popinfo_location_enabled");
	}

	static void setLocationRequestTime(Context ctxt, long time) {
		putLong(ctxt, "popinfo_location_request_time", time);
	}

	/**
	 * Any mode other than "network", including none stored, counts as GPS mode.
	 */
	static boolean isGpsMode(Context ctxt) {
		return !"network".equals(PreferenceStore.getNullableString(ctxt, "popinfo_location_mode"));
	}

	/**
	 * Cached from the first context passed; later contexts are ignored.
	 */
	static SharedPreferences getPrefs(Context ctxt) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
		}
		return prefs;
	}

	static String getNullableString(Context ctxt, String key) {
		String v = null;
		SharedPreferences p = getPrefs(ctxt);
		try {
			v = p.getString(key, null);
		} catch (Exception ignored) {
		}
		return v;
	}

	/**
	 * On a type mismatch this returns null, not defval.
	 */
	static String getString(Context ctxt, String key, String defval) {
		String v = null;
		SharedPreferences p = getPrefs(ctxt);
		try {
			v = p.getString(key, defval);
		} catch (Exception ignored) {
		}
		return v;
	}

	/**
	 * A missing key and a value of another type both read as false.
	 */
	static boolean getBoolean(Context ctxt, String key) {
		boolean v = false;
		SharedPreferences p = getPrefs(ctxt);
		try {
			v = p.getBoolean(key, false);
		} catch (Exception perhapsCastException) {
		}
		return v;
	}

	static int getInt(Context ctxt, String key) {
		int result = 0;
		SharedPreferences p = getPrefs(ctxt);
		try {
			result = p.getInt(key, 0);
		} catch (Exception perhapsCastException) {
		}
		return result;
	}

	static long getLong(Context ctxt, String key) {
		long result = 0;
		SharedPreferences p = getPrefs(ctxt);
		try {
			result = p.getLong(key, 0);
		} catch (Exception perhapsCastException) {
		}
		return result;
	}

	static void setLocationEnabled(Context ctxt, boolean isLocation) {
		putBoolean(ctxt, "popinfo_location_enabled", isLocation);
	}

	/**
	 * This preference is in seconds, not minutes, so "1800" gives 1800 * 1000 = 1800000 ms; text
	 * that doesn't parse keeps that default.
	 */
	static long getWifiListInterval(Context ctxt) {
		long interval = 1800000L;

		String defaultInterval = PopinfoUtils.getStringResource(ctxt, "popinfo_wifi_list_interval_default");
		try {
			int sec = Integer.parseInt(PreferenceStore.getString(ctxt, "popinfo_wifi_list_interval", defaultInterval));
			interval = sec * 1000;
		} catch (NumberFormatException ignored) {
		}
		return interval;
	}

	static boolean isWifiEnabled(Context ctxt) {
		return MetaDataReader.getMetaBoolean(ctxt, "POPINFO_USES_WIFI") && PreferenceStore.getBoolean(ctxt, "popinfo_wifi_enabled");
	}

	static void setWifiEnabled(Context ctxt, boolean isWifi) {
		putBoolean(ctxt, "popinfo_wifi_enabled", isWifi);
	}

	/**
	 * Also in seconds: "30" gives 30000 ms, which is also the fallback.
	 */
	static int getWifiScanInterval(Context ctxt) {
		int interval = 30000;

		String defaultInterval = PopinfoUtils.getStringResource(ctxt, "popinfo_wifi_scan_interval_default");
		try {
			int sec = Integer.parseInt(PreferenceStore.getString(ctxt, "popinfo_wifi_scan_interval", defaultInterval));
			interval = sec * 1000;
		} catch (NumberFormatException ignored) {
		}
		return interval;
	}

	private static SharedPreferences.Editor getEditor(Context ctxt) {
		if (editor == null) {
			editor = getPrefs(ctxt).edit();
		}
		return editor;
	}
}
