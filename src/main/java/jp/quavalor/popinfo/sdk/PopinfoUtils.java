/*
 * Static helpers shared across the SDK: resource lookup, activity launching, alarm scheduling,
 * icon display and caching, hashing, HTTP client setup and message sync. Every alarm goes through
 * scheduleAlarm, which cancels and re-arms one PopinfoService PendingIntent per action. The
 * per-feature schedulers read their interval from PreferenceStore and record the trigger time
 * there. Icons flow from showIcon to IconLoadTask to downloadIcon and back to showIcon, keyed by a
 * file name derived from the URL in app-private storage. syncMessages pulls the list from
 * PopinfoApi and inserts unseen ids into the message provider.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

final class PopinfoUtils
{
	/**
	 * Looks the resource up by name in the app's own package; the platform returns 0 when no such
	 * resource exists, which showIcon relies on for its fallback.
	 */
	static int getResourceId(Context context, String name, String type)
	{
		final String packageName = context.getPackageName();
		final Resources resources = context.getResources();
		return resources.getIdentifier(name, type, packageName);
	}
	
	static String getAppLabel(Context context)
	{
		return (String)context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
	}
	
	static String getStringResource(Context context, String name)
	{
		// A missing name gives id 0, and getString then throws Resources.NotFoundException.
		int resourceId = getResourceId(context, name, "string");
		return context.getString(resourceId);
	}

	static String getFormattedString(Context context, String name, Object ...args)
	{
		int resourceId = getResourceId(context, name, "string");
		return context.getString(resourceId, args);
	}
	
	/**
	 * Returns null for null input or when Codec.decode throws IOException; the bytes become a
	 * String in the platform default charset.
	 */
	static String decodeString(String data)
	{
		String returnString = null;
		
		if (null != data)
		{
			try
			{
				byte bData[] = Codec.decode(data);
				returnString = new String(bData);
			}
			catch (IOException ex)
			{
			}
		}
		
		return returnString;
	}
	
	static void launchMainActivity(Activity activity)
	{
		String mainClass = MetaDataReader.getMetaString(activity, "POPINFO_MAIN_ACTIVITY_CLASS");
		// With auto, the launcher activity is opened only when this activity is the root of its
		// task; the activity finishes in both cases.
		if ("auto".equals(mainClass))
		{
			if (activity.isTaskRoot())
			{
				Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
				if (intent != null)
				{
					activity.startActivity(intent);
				}
			}
			activity.finish();
		}
		else
		{
			// Any other value, including absent meta-data, goes through findClassName; when that
			// gives null nothing is started and this activity stays open.
			String clazz = PopinfoUtils.findClassName(activity, mainClass);
			if (clazz != null)
			{
				Intent intent = new Intent();
				intent.setClassName(activity, clazz);
				// CLEAR_TOP reuses an existing instance of the target in the task and finishes the
				// activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.finish();
			}
		}
	}
	
	/**
	 * 位置情報チェックアラームの発火
	 */
	static void scheduleLocationAlarm(Context context, long triggerTime)
	{
		// triggerTime is on the elapsed-realtime clock; a negative value only cancels the alarm
		// and leaves the stored alarm time unchanged.
		long interval = PreferenceStore.getLocationInterval(context);
		scheduleAlarm(context, "jp.quavalor.popinfo.sdk.intent.LOCATION_ALARM", triggerTime, interval);
		if (triggerTime >= 0)
		{
			PreferenceStore.setLocationAlarmTime(context, triggerTime);
		}
	}

	/**
	 * Picks the image by iconUrl: null means the default icon, an empty string the no-icon
	 * drawable, and anything else a file cached under toFileName(iconUrl).
	 */
	static void showIcon(Context context, ImageView imageView, String iconUrl)
	{
		if (iconUrl == null)
		{
			// 指定無しの場合、デフォルトアイコンを使う
			int resourceId = PopinfoUtils.getResourceId(context, "popinfo_default_icon", "drawable");
			// getIdentifier returns 0 when the app ships no popinfo_default_icon, so the app's own
			// icon is used.
			if (resourceId == 0)
			{
				resourceId = context.getApplicationInfo().icon; // アプリのアイコン
			}
			imageView.setImageResource(resourceId);
		}
		else if (iconUrl.equals(""))
		{
			// アイコンなし
			int resourceId = PopinfoUtils.getResourceId(context, "popinfo_no_icon", "drawable");
			imageView.setImageResource(resourceId);
		}
		else
		{
			// ダウンロード済みならファイルから表示し、なければ読み込み中アイコンを出してダウンロード
			final String fileName = PopinfoUtils.toFileName(iconUrl);
			final java.io.File file = context.getFileStreamPath(fileName);
			if (file.exists())
			{
				Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
				imageView.setImageBitmap(bitmap);
			}
			else
			{
				int resourceId = PopinfoUtils.getResourceId(context, "popinfo_loading_icon", "drawable");
				imageView.setImageResource(resourceId);
				// The task fills the cache through downloadIcon and then calls this method again,
				// which takes the file branch.
				new IconLoadTask(context, iconUrl, imageView).execute();
			}
		}
	}

	static void scheduleAlarmOnce(Context context, String action, long triggerTime)
	{
		scheduleAlarm(context, action, triggerTime, -1);
	}
	
	/**
	 * Intent matching for cancel compares the action and component, not extras, so each action
	 * owns one alarm and a new call replaces the old one; request code 0 and flags 0 are the same
	 * on every call, which the cancel needs to match.
	 */
	static void scheduleAlarm(Context context, String action, long triggerTime, long interval)
	{
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, PopinfoService.class);
		intent.setAction(action);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);

		// いったんアラームをクリア
		alarmManager.cancel(pendingIntent);
		
		if (triggerTime >= 0) // triggerTime < 0の場合は解除するのみ
		{
			// A negative interval makes a one-shot alarm, as scheduleAlarmOnce passes -1;
			// ELAPSED_REALTIME_WAKEUP measures triggerTime from boot and wakes the device.
			if (interval >= 0)
			{
				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, interval, pendingIntent);
			}
			else
			{
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
			}
		}
	}
	
	static String getVersionName(Context context)
	{
		// Kept only when the package lookup throws.
		String versionName = "UnknownVersion";
		try
		{
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// ここには来ないので実際はなにもしない。
		}
		return versionName;
	}

	static String findClassName(Context context, String className)
	{
		String fullClassName = null;
		if (className != null)
		{
			// Tried in order, e.g. MainActivity in package com.x gives com.x.MainActivity; a name
			// given as .MainActivity matches the second form; the last form takes the name as
			// fully qualified.
			String candidates[] = new String[] { context.getPackageName() + "." + className, context.getPackageName() + className, className };
			
			for (int i = 0; i < candidates.length; i++)
			{
				try
				{
					// forName loads and initializes the class; the first candidate that loads
					// wins.
					Class.forName(candidates[i]);
					fullClassName = candidates[i];
					break;
				}
				catch (ClassNotFoundException e)
				{
				}
			}
			
			if (fullClassName == null)
			{
				Log.e("popinfo", "Specified class name is not found: " + className);
			}
		}
		return fullClassName;
	}
	
	/**
	 * The hash input is prefix, rand in decimal and the device ANDROID_ID joined together, so the
	 * same three inputs always give the same id.
	 */
	static String getHashedId(Context context, String prefix, long rand)
	{
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return computeHash(prefix + rand + androidId);
	}
	
	static String computeHash(String prehash)
	{
		String result = null;
		try
		{
			// SHA-384 gives 48 bytes; only bytes 10 to 29 are kept, each as two lowercase hex
			// digits, so the result has 40 characters, or is null if the algorithm is unavailable.
			final MessageDigest mDigest = MessageDigest.getInstance("SHA-384");
			final String value = prehash + "LATUMAPIC";
			// getBytes uses the platform default charset.
			byte[] md = mDigest.digest(value.getBytes());
			StringBuilder sHash = new StringBuilder();
			for (int i = 10; i < 30; i++)
			{
				sHash.append(String.format("%02x", md[i]));
			}
			result = sHash.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		return result;
	}

	/**
	 * 情報受信アラームの発火
	 */
	static void scheduleInfoAlarm(Context context, long triggerTime)
	{
		long interval = PreferenceStore.getGetInfoInterval(context);
		scheduleAlarm(context, "jp.quavalor.popinfo.sdk.intent.GET_INFO_ALARM", triggerTime, interval);
		if (triggerTime >= 0)
		{
			PreferenceStore.setGetInfoAlarmTime(context, triggerTime);
		}
	}

	static String toFileName(String fileName)
	{
		return fileName.replaceAll("[:/]", "_");
	}
	
	static HttpClient createHttpClient(Context context)
	{
		final String packageName = context.getPackageName();
		// The user agent holds the package name cut to 32 characters, the host app's version name
		// and the SDK version.
		final String agent = String.format("%s/%s (popinfo SDK Android %s)", packageName.length() > 32 ? packageName.substring(0, 32) : packageName, getVersionName(context), Popinfo.getVersionName());
		HttpParams httpParams = new BasicHttpParams();
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, agent);
		// Connect and read timeouts are both 20 seconds; the socket buffer is 8 KB.
		HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		return new DefaultHttpClient(httpParams);
	}
	
	/**
	 * With meta-data POPINFO_BASE_URL, the scheme and host of url are replaced by that base URL.
	 */
	static String toServerUrl(Context context, String url)
	{
		String baseUrl = MetaDataReader.getMetaString(context, "POPINFO_BASE_URL");
		// The pattern covers scheme and host, port included, up to the first slash, so path and
		// query are kept; replaceFirst treats dollar signs and backslashes in baseUrl as group
		// syntax.
		return baseUrl == null ? url : url.replaceFirst("^https?://[^/]+", baseUrl);
	}
	
	static void startPopinfoService(Context context, String action)
	{
		Intent intent = new Intent(context, PopinfoService.class);
		intent.setAction(action);
		context.startService(intent);
	}
	
	/**
	 * Wifiのスキャンアラーム
	 */
	static void scheduleWifiScanAlarm(Context context, long triggerTime)
	{
		long interval = PreferenceStore.getWifiScanInterval(context);
		scheduleAlarm(context, "jp.quavalor.popinfo.sdk.intent.WIFI_SCAN_ALARM", triggerTime, interval);
		if (triggerTime >= 0)
		{
			PreferenceStore.setWifiScanAlarmTime(context, triggerTime);
		}
	}
	
	/**
	 * Wifiの取得結果アップロードアラーム
	 */
	static void scheduleWifiListAlarm(Context context, long triggerTime)
	{
		long interval = PreferenceStore.getWifiListInterval(context);
		scheduleAlarm(context, "jp.quavalor.popinfo.sdk.intent.WIFI_LIST_ALARM", triggerTime, interval);
		if (triggerTime >= 0)
		{
			PreferenceStore.setWifiListAlarmTime(context, triggerTime);
		}
	}

	/**
	 * Synchronized so icon downloads run one at a time; a second task for the same URL then finds
	 * the file and returns true without fetching.
	 */
	static synchronized boolean downloadIcon(Context context, String iconUrl)
	{
		final String fileName = PopinfoUtils.toFileName(iconUrl);
		final java.io.File file = context.getFileStreamPath(fileName);
		if (file.exists())
		{
			// ファイルが既にあるなら何もしない
			return true;
		}
		
		// アイコンキャッシュがなければダウンロード
		InputStream in = null;
		OutputStream out = null;
		try
		{
			URL url = new URL(iconUrl);
			in = (InputStream)url.getContent();
			// A failure after this line deletes the partial file, which later calls would treat as
			// cached.
			out = context.openFileOutput(PopinfoUtils.toFileName(iconUrl), Context.MODE_PRIVATE);
			byte[] buffer = new byte[4096];
			for (;;)
			{
				int n = in.read(buffer);
				if (-1 == n)
				{
					break;
				}
				out.write(buffer, 0, n);
			}
			// The finally block still closes both streams after this return.
			return true;
		}
		catch (Exception ex)
		{
			// Any failure lands here, including a malformed URL or content that is not an
			// InputStream.
			file.delete();
			return false;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}
	
	/**
	 * Derives a fixed time of day in Japan time from the popinfo id and arms a repeating 24-hour
	 * alarm at that time.
	 */
	static void scheduleDailyAlarm(Context context)
	{
		long triger = 0;	// 一日の起点からのトリガー時刻
		long interval = AlarmManager.INTERVAL_DAY;	// 間隔は24時間
		
		// popinfo IIDの16進数表記の末尾7桁を24時間に対応させてトリガーに使う
		String popinfoID = PreferenceStore.getNullableString(context, "popinfo_id");
		if (popinfoID == null)
		{
			// popinfo IIDは1度登録しないと存在しないので、なければ即座にランダムのUUIDを使う
			popinfoID = UUID.randomUUID().toString();
		}
		
		// Ids of seven characters or fewer keep triger at 0, i.e. midnight JST; a tail that is not
		// hex also leaves iidhash at 0.
		if (popinfoID.length() > 7)
		{
			// Seven hex digits range from 0 to 0xFFFFFFF = 268435455, so triger spans 0 to
			// 86400000 ms; e.g. tail 8000000 hex is 134217728, giving about 43200000 ms, noon JST.
			// The product stays below 2.4e16, well inside a long.
			int start = popinfoID.length() - 7;
			String iidString = popinfoID.substring(start);
			
			long iidhash = 0;
			try
			{
				iidhash = Long.parseLong(iidString, 16);
			}
			catch (NumberFormatException ex)
			{
			}
			
			// 24時間=86400000 / 2^28=268435456
			triger = 86400000 * iidhash / 268435455;
		}
		
		// 次にアラームを鳴らなければいけないのはいつか
		long nowUTC = System.currentTimeMillis(); // 1970/1/1の0:00UTC起点
		long nowJST = nowUTC + 1000 * 60 * 60 * 9; // UTC+9は日本時間
		// Adding nine hours before the modulo gives milliseconds since midnight Japan time,
		// whatever the device time zone.
		long todayTime = nowJST % (1000 * 60 * 60 * 24); // 一日の起点からの時刻
		long nextTriger = 0;
		// E.g. at 10:00 (36000000) with triger at noon the wait is 7200000 ms; when triger has
		// passed or equals now it runs to the next day's slot, e.g. triger 0 at 10:00 waits
		// 50400000 ms.
		if (triger > todayTime)
		{
			nextTriger = triger - todayTime;
		}
		else
		{
			nextTriger = triger + (1000 * 60 * 60 * 24 - todayTime);
		}
		
		// The delay is added to elapsedRealtime because scheduleAlarm uses the elapsed-realtime
		// clock.
		scheduleAlarm(context, "jp.quavalor.popinfo.sdk.intent.DAILY_ALARM", SystemClock.elapsedRealtime() + nextTriger, interval);
		String.format("triger=%f分後 interval=%d", nextTriger / 1000 / 60.0f, interval / 1000 / 60 / 60);
	}
	
	static JSONArray syncMessages(Context context)
	{
		JSONArray arrayInfo = null;
		try
		{
			arrayInfo = PopinfoApi.getInfoList(context);
			
			// A null list from the API stores nothing and returns null.
			if (arrayInfo != null)
			{
				ContentResolver resolver = context.getContentResolver();
				ContentValues values = new ContentValues();
				
				SimpleDateFormat simpleDateFormat = (SimpleDateFormat)DateFormat.getDateFormat(context);
				simpleDateFormat.applyPattern("yyyy/MM/dd HH:mm:ss");
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
				
				// Walks from the last array entry to the first, so inserts happen in reverse array
				// order.
				for (int i = arrayInfo.length() - 1; i >= 0; i--)
				{
					// サーバから取得した情報をContentValuesに設定
					JSONObject item = arrayInfo.getJSONObject(i);
					values.put("_id", item.getString("id"));
					values.put("type", item.getString("type"));
					values.put("test", item.getString("test"));
					values.put("shop", item.getString("shop"));
					values.put("icon", item.getString("icon"));
					values.put("title", item.getString("title"));
					values.put("content_type", item.getString("content-type"));
					values.put("content", item.getString("content"));
					values.put("url", item.optString("url"));
					// time is parsed as yyyy/MM/dd HH:mm:ss in Asia/Tokyo and stored as epoch
					// milliseconds; url and category give an empty string when absent, while the
					// other fields throw if missing.
					values.put("sent", simpleDateFormat.parse(item.getString("time")).getTime());
					values.put("category", item.optString("category"));
					
					// idが同じメッセージがすでにあるかどうかチェック
					String selection = "_id = ?";
					String[] selectionArgs = new String[] { item.getString("id") };
					Cursor cursor = context.getContentResolver().query(Popinfo.MessageColumns.getContentUri(context), null, selection, selectionArgs, null);
					// Rows whose _id already exists are left untouched, so their read state is
					// kept; only new ids get read set to 0.
					boolean idExists = cursor.moveToFirst();
					cursor.close();
					
					if (!idExists)
					{
						// 新しいメッセージなら未読をつけて追加
						values.put("read", 0);
						resolver.insert(Popinfo.MessageColumns.getContentUri(context), values);
					}
					// values is reused, so it must be cleared before the next item.
					values.clear();
				}

				// Trimming and the received flag run only after every item succeeds.
				PopinfoMessageProvider.trimOldMessages(context);
				PreferenceStore.setMessagesReceived(context, true);
			}
		}
		catch (Exception ex)
		{
			// Any exception, e.g. a missing field or a bad date, returns null, while items already
			// inserted stay in the provider.
			arrayInfo = null;
		}

		return arrayInfo;
	}
}
