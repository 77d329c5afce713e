/*
 * Talks to the push service's account, location, Wi-Fi, tracking and message endpoints with JSON
 * over Apache HttpClient and turns the replies into Java values. Each caller builds a JSONObject
 * from manifest metadata and PreferenceStore values, then goes through postJson or getJson to
 * execute, which rewrites the URL with PopinfoUtils.toServerUrl, requires HTTP 200 and a "status"
 * of "OK", and hands back the "result" object. A non-OK status becomes an IOException whose
 * message starts with the server's error code, and several callers match that prefix and call
 * resetRegistration, which clears the stored identity and starts a new registration. Most methods
 * catch every exception and report failure as -1, null, false or an empty list; sendEventLog alone
 * lets exceptions reach its caller.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popinfo API の実装クラス。
 * 
 */
final class PopinfoApi {
	
	/**
	 * ユーザーの位置情報を送信します。
	 * 
	 * @param context Context
	 * @param location Location
	 * @return 次回のinterval情報
	 */
	static long sendLocation2(Context context, Location location) {
		
		String locationText = "[API]sendLocation()"
			+ "LAT " + location.getLatitude()
			+ " LNG " + location.getLongitude()
			+ " ACCURACY " + location.getAccuracy()
			+ " ALTITUDE " + location.getAltitude();
		// Any failure here, whether building the JSON, the HTTP call or a missing "interval" in
		// the reply, lands in the catch below and the method returns -1.
		try {
			JSONObject param = new JSONObject();
			param.put("appli_id", MetaDataReader.getMetaString(context, "POPINFO_APP_ID"));
			param.put("latitude", location.getLatitude());
			param.put("longitude", location.getLongitude());
			param.put("provider", location.getProvider());
			param.put("accuracy", location.getAccuracy());
			// getTime() is milliseconds since the epoch, and %1$tF %1$tT formats that one argument
			// twice as year-month-day and hour:minute:second in the default time zone, separated
			// by a space.
			String datetime = String.format("%1$tF %1$tT", location.getTime());
			param.put("timestamp", datetime);
			
			param.put(
				"analytics",
				PreferenceStore.isAnalyticsAgreed(context));
			
			StringBuilder url = new StringBuilder();
			url.append("https://location.push-service.example/api/2.0/location/upsert");
			url.append("/android/");
			// The stored Popinfo ID is the last path segment, so the URL ends in /android/<id>/.
			url.append(PreferenceStore.getNullableString(context, "popinfo_id"));
			url.append("/");
			
			JSONObject result = postJson(context, url.toString(), param);
			
			// If the reply has no "result" object, result is null here and the resulting exception
			// also ends in -1.
			long interval = result.getLong("interval");
			
			return interval;
			
		} catch (Exception e) {
			if (Popinfo.isDebugMode(context)) {
				Log.e("popinfo", "", e);
				String detail = e.getClass().getSimpleName()
					+ ": " + e.getMessage();
			}
		}
		
		// -1 tells the caller that no interval came back.
		return -1L;
	}
	
	/**
	 * ユーザーをPopinfoのサーバーに登録します。
	 * 
	 * @param context コンテキスト
	 * @param registrationId GCM RegistrationID
	 * @return ユーザーのPopinfo ID
	 */
	static String registerUser(Context context, String registrationId) {
		try {
			JSONObject param = new JSONObject();
			param.put("appli_id", MetaDataReader.getMetaString(context, "POPINFO_APP_ID"));
			param.put("token", registrationId);
			
			param.put(
				"c2dm",
				PreferenceStore.getBoolean(context, "popinfo_c2dm_available"));
			
			param.put(
				"push_enabled",
				PreferenceStore.getBoolean(context, "popinfo_enabled"));
			
			param.put(
				"location_enabled",
				PreferenceStore.isLocationEnabled(context));
			
			// The hash is computed from the registration ID and sent alongside the token itself.
			param.put("hash", PopinfoUtils.computeHash(registrationId));
			param.put("wifi_enabled", PreferenceStore.isWifiEnabled(context));
			
			JSONObject result = postJson(
				context,
				"https://accounts.push-service.example/api/2.1/users/insert/android/",
				param);
			// getString throws when the reply has no "popinfo_id", so the caller gets null instead
			// of a missing ID.
			String id = result.getString("popinfo_id");
			
			return id;
		} catch (Exception e) {
			if (Popinfo.isDebugMode(context)) {
				Log.e("popinfo", "", e);
				String detail = e.getClass().getSimpleName()
					+ ": "
					+ e.getMessage();
			}
		}
		
		return null;
	}
	
	/**
	 * 既存のユーザーを別の端末IDに基づくユーザーとして再登録します。
	 * 
	 * @param context コンテキスト
	 * @param oldRegistrationId 以前のGCM RegistrationID
	 * @param newRegistrationId 現在のGCM RegistrationID
	 * @return ユーザーのPopinfo ID
	 */
	static String migrateUser(
		Context context,
		String oldRegistrationId,
		String newRegistrationId)
	{
		try {
			JSONObject param = new JSONObject();
			param.put("appli_id", MetaDataReader.getMetaString(context, "POPINFO_APP_ID"));
			// The old token names the account to move, and new_token is the token it should carry
			// from now on.
			param.put("token", oldRegistrationId);
			param.put("new_token", newRegistrationId);
			
			JSONObject result = postJson(
				context,
				"https://accounts.push-service.example/api/2.1/users/migrate/android/",
				param);
			String id = result.getString("popinfo_id");
			
			return id;
		} catch (Exception e) {
			if (Popinfo.isDebugMode(context)) {
				Log.e("popinfo", "", e);
				String detail = e.getClass().getSimpleName()
					+ ": "
					+ e.getMessage();
			}
			
			// An exception may carry no message, as when the result is missing. Server errors
			// arrive as "ecode message" from execute, so the prefix test matches the error code.
			if (e.getMessage() != null && e.getMessage().startsWith("E2702")) {
				// Clears the stored identity and restarts registration, so the next attempt
				// registers from scratch rather than retrying the migration.
				resetRegistration(context);
			}
			
			return null;
		}
	}
	
	/**
	 * With status 1 only entries whose "is_set" is true are kept; any other status keeps every
	 * entry. Each entry becomes a HashMap of the same seven fields as strings.
	 */
	static ArrayList getSegments(Context context, int status) {
		ArrayList segmentsList = new ArrayList();
		String url = String.format(
			"https://accounts.push-service.example/api/2.0/users/status/android/%s/",
			PreferenceStore.getNullableString(context, "popinfo_id"));
		
		try {
			JSONObject result = getJson(context, url);
			// A reply without "segmentlist" yields an empty list rather than an error.
			JSONArray segmentlist = result.optJSONArray("segmentlist");
			if (segmentlist == null) {
				return segmentsList;
			}
			for (int i = 0; i < segmentlist.length(); i++) {
				JSONObject segmentObject = segmentlist.getJSONObject(i);
				if (status == 1) {
					// optBoolean treats a missing or non-boolean value as false, so such entries
					// are skipped.
					if (segmentObject.optBoolean("is_set")) {
						HashMap<String, String> segment = new HashMap<String, String>();
						segment.put("is_default", segmentObject.optString("is_default"));
						segment.put("value_name", segmentObject.optString("value_name"));
						segment.put("is_multiple", segmentObject.optString("is_multiple"));
						segment.put("value_id", segmentObject.optString("value_id"));
						segment.put("key_id", segmentObject.optString("key_id"));
						segment.put("key_name", segmentObject.optString("key_name"));
						// optString turns the boolean into "true" or "false", and any missing
						// field becomes "".
						segment.put("is_set", segmentObject.optString("is_set"));
						segmentsList.add(segment);
					}
				} else {
					HashMap<String, String> segment = new HashMap<String, String>();
					segment.put("is_default", segmentObject.optString("is_default"));
					segment.put("value_name", segmentObject.optString("value_name"));
					segment.put("is_multiple", segmentObject.optString("is_multiple"));
					segment.put("value_id", segmentObject.optString("value_id"));
					segment.put("key_id", segmentObject.optString("key_id"));
					segment.put("key_name", segmentObject.optString("key_name"));
					segment.put("is_set", segmentObject.optString("is_set"));
					segmentsList.add(segment);
				}
			}
		} catch (Exception e) {
			String detail = "[属性取得API]" + e.getMessage();
			// Clearing discards entries added before the failure, so the caller gets either the
			// whole list or an empty one.
			segmentsList.clear();
		}
		
		return segmentsList;
	}
	
	/**
	 * WiFiのスキャン結果を送信します。
	 * 
	 * @param context Context
	 * @param ssids スキャンしたSSIDと信号強度の配列
	 * @return スキャン結果から検出された、配信エリアとなるSSIDと信号強度の配列
	 */
	static JSONArray sendWifiSsids(Context context, JSONArray ssids) {
		try {
			Date date = new Date();
			// The locale-dependent format is reused only as an object; the pattern and time zone
			// are then fixed, so the timestamp is always Tokyo wall-clock time in yyyy/MM/dd
			// HH:mm:ss whatever the device settings.
			SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateFormat(context);
			dateFormat.applyPattern("yyyy/MM/dd HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
			
			JSONObject param = new JSONObject();
			param.put("appli_id", MetaDataReader.getMetaString(context, "POPINFO_APP_ID"));
			String id = PreferenceStore.getNullableString(context, "popinfo_id");
			param.put("ssids", ssids);
			param.put("timestamp", dateFormat.format(date));
			
			StringBuilder url = new StringBuilder();
			url.append("https://wlan.push-service.example/api/2.0/ssid/send");
			url.append("/android/");
			url.append(id);
			url.append("/");
			
			JSONObject result = postJson(context, url.toString(), param);
			
			// "infos" holds the reported SSIDs that the server matched to delivery areas; a
			// missing array throws and the method returns null.
			JSONArray infos = result.getJSONArray("infos");
			return infos;
			
		} catch (Exception e) {
			if (Popinfo.isDebugMode(context)) {
				Log.e("popinfo", "", e);
				String detail = e.getClass().getSimpleName()
					+ ": "
					+ e.getMessage();
			}
		}
		
		return null;
	}
	
	/**
	 * A null param sends a POST with no body and no Content-Type header, which is how deleteUser
	 * calls it.
	 */
	private static JSONObject postJson(Context context, String url, JSONObject param)
		throws IOException, JSONException
	{
		HttpPost request = new HttpPost(url);
		if (param != null) {
			request.setHeader("Content-Type", "application/json");
			request.setEntity(new StringEntity(param.toString()));
		}
		
		return execute(context, request);
	}
	
	private static JSONObject execute(Context context, HttpUriRequest request)
		throws IOException, JSONException
	{
		// Each request gets its own client, and the finally block shuts its connection manager
		// down.
		HttpClient client = PopinfoUtils.createHttpClient(context);
		((HttpRequestBase) request).setURI(URI.create(PopinfoUtils.toServerUrl(context, request.getURI().toString())));
		HttpEntity entity = null;
		try {
			HttpResponse response = client.execute(request);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// A non-200 status throws with the reason phrase as message, so it never carries an
			// error code and never matches the callers' prefix checks.
			if (statusCode != HttpStatus.SC_OK) {
				throw new HttpResponseException(statusCode, statusLine.getReasonPhrase());
			}
			
			entity = response.getEntity();
			String content = EntityUtils.toString(entity);
			// Replaces the escaped sequence backslash-r backslash-n in the raw JSON text with
			// backslash-n, so decoded strings contain only line feeds.
			content = content.replace("\\r\\n", "\\n");
			JSONObject result = new JSONObject(content);
			// An error reply becomes "ecode message": with ecode E25001 and language ja, the
			// message is "E25001 " plus the "ja" text, or the "en" text when "ja" is missing or
			// empty.
			if (!result.getString("status").equals("OK")) {
				JSONObject error = result.getJSONObject("result");
				String ecode = error.getString("ecode");
				
				String language = Locale.getDefault().getLanguage();
				String message = error.getJSONObject("error").optString(language);
				if (message.length() == 0) {
					message = error.getJSONObject("error").getString("en");
				}
				throw new IOException(ecode + " " + message);
			}
			
			// optJSONObject returns null when "result" is absent or not an object, so callers that
			// read from it fail inside their own try blocks.
			return result.optJSONObject("result");
		} finally {
			// The body is consumed before shutdown, and an error while consuming it is ignored so
			// it cannot replace the real result or exception.
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
				}
			}
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Unlike the other senders, this one throws IOException and JSONException to its caller
	 * instead of returning a failure value.
	 */
	static JSONObject sendEventLog(Context context, JSONObject param)
		throws IOException, JSONException
	{
		StringBuilder url = new StringBuilder();
		url.append("https://tracking.push-service.example/api/2.1/event/log");
		url.append("/android/");
		url.append(PreferenceStore.getNullableString(context, "popinfo_id"));
		url.append("/");
		
		JSONObject response = postJson(context, url.toString(), param);
		
		String responseText = "[ET_DBG] sendEventTracking:POST_RESP=" + response;
		
		return response;
	}
	
	/**
	 * ユーザー情報をサーバーから削除します。
	 * 
	 * @param context コンテキスト
	 */
	static boolean deleteUser(Context context) {
		boolean result = true;
		try {
			StringBuilder url = new StringBuilder();
			url.append("https://accounts.push-service.example/api/2.1/users/delete");
			url.append("/android/");
			url.append(PreferenceStore.getNullableString(context, "popinfo_id"));
			url.append("/");
			
			// Deletion sends no body; the user is identified only by the ID in the path.
			postJson(context, url.toString(), null);
		} catch (Exception e) {
			// E23001 means the ID is unknown to the server, so the user is already gone and the
			// call counts as success.
			if (e.getMessage().startsWith("E23001")) {
				if (Popinfo.isDebugMode(context)) {
					Log.w("popinfo", "Specified popinfo ID does not exist, "
						+ "so regarded as a success");
				}
				result = true;
			} else {
				if (Popinfo.isDebugMode(context)) {
					Log.e("popinfo", "", e);
					String detail = e.getClass().getSimpleName()
						+ ": " + e.getMessage();
				}
				// Any other failure is reported as false without resetting registration.
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * ユーザーの登録情報を更新します。
	 * @param context コンテキスト
	 * @param name 更新する項目名
	 * @param value 設定値
	 */
	static boolean updateUser(Context context, String name, Object value) {
		try {
			String id = PreferenceStore.getNullableString(context, "popinfo_id");
			JSONObject param = new JSONObject();
			param.put(name, value);
			// A token change also sends the current C2DM availability so the server has both
			// together.
			if ("token".equals(name)) {
				param.put("c2dm",
					PreferenceStore.getBoolean(context, "popinfo_c2dm_available"));
			}
			if (Popinfo.isDebugMode(context)) {
				Log.i("update", "https://accounts.push-service.example/api/2.1/users/update/android/" + id + "/");
				Log.i("update", param.toString());
			}
			postJson(context, "https://accounts.push-service.example/api/2.1/users/update/android/" + id + "/", param);
		} catch (Exception e) {
			if (Popinfo.isDebugMode(context)) {
				Log.e("popinfo", "", e);
				String detail = e.getClass().getSimpleName()
						+ ": " + e.getMessage();
			}
			
			// E22001 clears the local identity and starts a new registration; the method still
			// returns false.
			if (e.getMessage() != null && e.getMessage().startsWith("E22001")) {
				resetRegistration(context);
			}
			return false;
		}
		return true;
	}

	/**
	 * Push通知の状態を取得します。
	 * @param context コンテキスト
	 */
	static boolean getPushStatus(Context context) {
		// The result says only whether the status request succeeded; the returned push_enabled
		// value is logged in debug mode but not read.
		boolean result = true;
		try {
			StringBuilder template = new StringBuilder();
			template.append("https://accounts.push-service.example/api/2.1/users/status/android/");
			template.append("%s/?fields=push_enabled");
			String url = String.format(
				template.toString(),
				PreferenceStore.getNullableString(context, "popinfo_id"));
			
			JSONObject response = getJson(context, url);
			
			if (Popinfo.isDebugMode(context)) {
				Log.i("getTokenStatus", String.format(
					"URL=%s RESPONSE=%s",
					url, response.toString()));
			}
		} catch (Exception e) {
			if (Popinfo.isDebugMode(context)) {
				Log.e("popinfo", "", e);
				String detail = e.getClass().getSimpleName()
						+ ": " + e.getMessage();
			}
			// E24001 triggers a registration reset before returning false.
			if (e.getMessage() != null && e.getMessage().startsWith("E24001")) {
				resetRegistration(context);
			}
			result = false;
		}
		
		return result;
	}
	
	/**
	 * ユーザーの情報を復旧します。
	 * 
	 * @param context コンテキスト
	 * @param registrationId 新しいGCM RegistrationID
	 */
	static boolean restoreUser(Context context, String registrationId) {
		boolean result = true;
		try {
			String id = PreferenceStore.getNullableString(context, "popinfo_id");
			JSONObject param = new JSONObject();
			param.put("token", registrationId);
			if (Popinfo.isDebugMode(context)) {
				Log.i("restore", "https://accounts.push-service.example/api/2.1/users/restore/android/" + id + "/");
				Log.i("restore", param.toString());
			}
			postJson(context, "https://accounts.push-service.example/api/2.1/users/restore/android/" + id + "/", param);
		} catch (Exception e) {
			if (Popinfo.isDebugMode(context)) {
				Log.e("popinfo", "", e);
				String detail = e.getClass().getSimpleName()
						+ ": " + e.getMessage();
			}
			// E28001 resets registration; every failure, reset or not, returns false.
			if (e.getMessage().startsWith("E28001")) {
				resetRegistration(context);
			}
			result = false;
		}
		
		return result;
	}
	
	/**
	 * メッセージ一覧を取得する。
	 * 
	 * @param context コンテキスト
	 * @return メッセージ一覧 (該当項目のJSONObject配列)
	 */
	static JSONArray getInfoList(Context context) {
		try {
			StringBuilder template = new StringBuilder();
			template.append("https://accounts.push-service.example/api/2.1/info/list/android/");
			template.append("%s/?density=%s");
			// Density is formatted with %s, so a density of 2.0 becomes density=2.0 in the query.
			String baseUrl = String.format(
				template.toString(),
				PreferenceStore.getNullableString(context, "popinfo_id"),
				context.getResources().getDisplayMetrics().density);
			String lastMessageTime =
				PreferenceStore.getNullableString(context, "popinfo_last_message_time");
			// With a stored time, only messages since that time are requested; after a reset the
			// key is removed and the full list is fetched.
			if (lastMessageTime != null) {
				baseUrl += "&time_from=" + lastMessageTime;
			}
			
			JSONObject result = getJson(context, baseUrl);
			
			// The server's "time" is saved before the list is read, so the next call continues
			// from it even if "info_list" turns out to be missing.
			PreferenceStore.putString(context, 
				"popinfo_last_message_time", result.getString("time"));
			
			return result.getJSONArray("info_list");
		} catch (Exception e) {
			if (Popinfo.isDebugMode(context)) {
				Log.e("popinfo", "", e);
				String detail = e.getClass().getSimpleName()
						+ ": " + e.getMessage();
			}
			
			// E25001 triggers a registration reset; all failures return null.
			if (e.getMessage() != null && e.getMessage().startsWith("E25001")) {
				resetRegistration(context);
			}
		}
		
		return null;
	}
	
	private static JSONObject getJson(Context context, String url)
		throws IOException, JSONException
	{
		return execute(context, new HttpGet(url));
	}
	
	/**
	 * WiFiの設定値を取得する。
	 * 
	 * @param context コンテキスト
	 * @return 配信エリアで信号を検出するWiFiの設定の配列
	 */
	static JSONArray getWifiList(Context context) {
		try {
			StringBuilder url = new StringBuilder();
			url.append("https://cdn.push-service.example/api/2.0/ssid/list");
			url.append("/android/");
			url.append(MetaDataReader.getMetaString(context, "POPINFO_APP_ID"));
			url.append("/");
			
			JSONObject result = getJson(context, url.toString());
			
			// The interval stays 0 when the field is missing or not an integer, and 0 skips the
			// interval update below.
			long timeInterval = 0L;
			try {
				timeInterval = Integer.parseInt(result.getString("timeinterval"));
			} catch (Exception e) {
			}
			
			// timeinterval が取れたら更新
			if (timeInterval > 0) {
				// Seconds become milliseconds, so "600" gives 600000; only the seconds string is
				// stored.
				long interval = timeInterval * 1000;
				// The alarm is rescheduled only when the value changed, to now plus the interval
				// on the elapsedRealtime clock.
				if (interval != PreferenceStore.getWifiListInterval(context)) {
					// 取得したValueを記録
					PreferenceStore.putString(context,
						"popinfo_wifi_list_interval", String.valueOf(timeInterval));
					// アラーム起動
					PopinfoUtils.scheduleWifiListAlarm(
						context, interval + SystemClock.elapsedRealtime());
				}
			}
			
			JSONArray wifiList = result.getJSONArray("infos");
			
			return wifiList;
		} catch (Exception e) {
			if (Popinfo.isDebugMode(context)) {
				Log.e("popinfo", "", e);
				String detail = e.getClass().getSimpleName()
						+ ": " + e.getMessage();
			}
		}
		
		return null;
	}
	
	/**
	 * Clears the Popinfo ID, both registration IDs, the received flag and the segment,
	 * message-time and location keys before starting the REGISTER action, so the new registration
	 * begins with no old state.
	 */
	private static void resetRegistration(Context context) {
		if (Popinfo.isDebugMode(context)) {
			Log.w("popinfo", "Resetting registration");
		}
		PreferenceStore.setId(context, null);
		PreferenceStore.setRegistrationId(context, null);
		PreferenceStore.setServerRegisteredId(context, null);
		PreferenceStore.setMessagesReceived(context, false);
		
		PreferenceStore.remove(context, "popinfo_segment_initialized");
		
		// 前回メッセージ取得日時を削除
		PreferenceStore.remove(context, "popinfo_last_message_time");
		
		// 前回送信位置情報を削除
		PreferenceStore.remove(context, "popinfo_last_location");
		
		// 登録開始
		PopinfoUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.intent.REGISTER");
	}
	
}
