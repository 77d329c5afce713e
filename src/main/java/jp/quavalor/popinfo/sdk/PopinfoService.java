/*
 * Runs each background job of the SDK on the IntentService worker thread, one intent at a time,
 * choosing the work by the intent's action. Push registration results store the token and register
 * or update the user with the server, and a REGISTER request falls back to a hashed device token
 * when push registration is not started. The polling, location, Wi-Fi list, Wi-Fi scan and daily
 * alarms re-enter here by action and feed the message sync, location upload, delivery-area list
 * and tracked-event upload. scheduleAlarms keeps the alarm-time preferences in step with the
 * alarms it sets, and a non-zero stored time is what marks a job as armed.
 */
package jp.quavalor.popinfo.sdk;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.widget.RemoteViews;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import jp.quavalor.popinfo.sdk.data.SsidQuery;
import jp.quavalor.popinfo.sdk.data.WifiTrackingInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Popinfoのバックグラウンド処理を行うサービス。
 * Each intent that the SDK, its alarms and its receivers send is handled in turn on the worker thread.
 */
public class PopinfoService extends IntentService {
	/** C2DMの登録エラー後、再登録するまでの時間 */
	private static final long C2DM_RETRY_DELAY = 30 * 60 * 1000L;

	/**
	 * The name passed up is the name IntentService gives its worker thread.
	 */
	public PopinfoService() {
		super("PopinfoService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Exactly one branch runs per intent; an action that matches none is dropped without
		// effect.
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String registrationId = intent.getStringExtra("registration_id");
			// A REGISTRATION intent without registration_id is a failed attempt: a one-shot alarm
			// fires C2DM_RETRY after 30 × 60 × 1000 = 1,800,000 ms, 30 minutes.
			if (registrationId == null) {
				// エラー時は時間をおいて登録要求を再送信
				PopinfoUtils.scheduleAlarmOnce(this, "jp.quavalor.popinfo.sdk.intent.C2DM_RETRY",
						SystemClock.elapsedRealtime() + C2DM_RETRY_DELAY);
			} else {
				// The token is kept locally even if the server call in registerUser then fails.
				PreferenceStore.setRegistrationId(this, registrationId);
				registerUser(registrationId);
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			PushReceiver.handleMessage(this, intent);
		} else if ("jp.quavalor.popinfo.sdk.intent.REGISTER".equals(action)) {
			// The hashed-id fallback runs only when registerC2dm returns false and there is no
			// stored registration; a registered device without push keeps its id and gets messages
			// through the polling alarm.
			if (PushReceiver.registerC2dm(this)) {
				// The framework answers with a REGISTRATION intent.
				PushReceiver.retryC2dmRegistration(this);
			} else if (!PreferenceStore.isRegistered(this)) {
				// C2DMが使えない端末は端末由来のトークンで登録し、ポーリングで受信する
				registerUser(PopinfoUtils.getHashedId(this, getPackageName(), 0));
			}
			// Runs on both paths, so the alarms follow the current settings even while the push
			// token is still pending.
			scheduleAlarms();
		} else if ("jp.quavalor.popinfo.sdk.intent.C2DM_RETRY".equals(action)) {
			PushReceiver.retryC2dmRegistration(this);
		} else if ("jp.quavalor.popinfo.sdk.intent.GET_INFO_ALARM".equals(action)
				|| "jp.quavalor.popinfo.sdk.intent.SYNCHRONIZE".equals(action)) {
			// The periodic poll and an explicit sync share this path; null means the fetch failed,
			// and then no callback is sent.
			JSONArray messages = PopinfoUtils.syncMessages(this);
			if (messages != null) {
				CallbackDispatcher.notifyInfoResponse(this, messages);
			}
		} else if ("jp.quavalor.popinfo.sdk.intent.LOCATION_ALARM".equals(action)) {
			// Blocks this worker thread until a final fix, a timeout or a failure to start.
			Location location = fetchLocation();
			// No fix gives -1 and no server call; a returned 300 arms the next alarm 300 × 1000 =
			// 300,000 ms ahead, and zero or less sets no alarm here.
			long interval = location == null ? -1 : PopinfoApi.sendLocation2(this, location);
			// 次回の送信はサーバが返した間隔(秒)の後
			if (interval > 0) {
				PopinfoUtils.scheduleLocationAlarm(this, SystemClock.elapsedRealtime() + interval * 1000);
			}
		} else if ("jp.quavalor.popinfo.sdk.intent.WIFI_LIST_ALARM".equals(action)) {
			updateWifiList();
		} else if ("jp.quavalor.popinfo.sdk.intent.WIFI_SCAN_ALARM".equals(action)) {
			WifiScanner scanner = WifiScanner.getInstance(getApplicationContext());
			// The lock taken here is released only in the WIFI_SCAN_RESULT branch, so the two
			// actions must come as a pair.
			scanner.acquireWifiLock();
			scanner.requestScan();
		} else if ("jp.quavalor.popinfo.sdk.intent.WIFI_SCAN_RESULT".equals(action)) {
			WifiScanner scanner = WifiScanner.getInstance(getApplicationContext());
			// Results are handled before the lock is dropped, while Wi-Fi is still held awake.
			scanner.processScanResults();
			scanner.releaseWifiLock();
		} else if ("jp.quavalor.popinfo.sdk.intent.SEND_TRACKED_EVENT_RETRY".equals(action)) {
			EventSender.sendTrackedEvents(this);
		} else if ("jp.quavalor.popinfo.sdk.intent.DAILY_ALARM".equals(action)) {
			if (PreferenceStore.isRegistered(this)) {
				// Events are sent only for a registered device, but the alarms are rechecked in
				// either case.
				EventSender.sendTrackedEvents(this);
			}
			scheduleAlarms();
		} else if ("jp.quavalor.popinfo.sdk.intent.COMPLETE_CHECK".equals(action)) {
			scheduleAlarms();
		} else if ("jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET".equals(action)) {
			updateWidget(intent);
		} else if ("jp.quavalor.popinfo.sdk.intent.START_ACTIVITY".equals(action)) {
			// 通知のタップ
			Intent activity = intent.getParcelableExtra("activity");
			// An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK, as there is
			// no calling task.
			activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(activity);
		}
	}

	/**
	 * Registers the token with the server, or replaces the token of a registered user, then arms the
	 * SDK's alarms.
	 */
	private void registerUser(String token) {
		// No stored popinfo_id means the user was never registered with the server.
		String id = PreferenceStore.getNullableString(this, "popinfo_id");
		// For a known user the server is told only when the token differs from the one recorded
		// last; a failed update returns before the new token is recorded.
		if (id == null) {
			// A null id is a failed registration: nothing is stored and no alarm is armed, so a
			// later REGISTER or REGISTRATION attempts it again.
			id = PopinfoApi.registerUser(this, token);
			if (id == null) {
				return;
			}
			PreferenceStore.setId(this, id);
		} else if (!token.equals(PreferenceStore.getNullableString(this, "popinfo_server_registered_id"))
				&& !PopinfoApi.updateUser(this, "token", token)) {
			return;
		}
		// This recorded token is what the next call compares against, so a repeated identical
		// token skips the update request.
		PreferenceStore.setServerRegisteredId(this, token);
		CallbackDispatcher.notifyUserRegistered(this, id);
		scheduleAlarms();
		PopinfoUtils.scheduleDailyAlarm(this);
	}

	/**
	 * Arms each periodic job that the settings now want and that has no alarm (a time of 0, as the
	 * boot receiver leaves it), and cancels the ones no longer wanted.
	 */
	private void scheduleAlarms() {
		// Every job needs a registered device, so before registration all three stay off.
		boolean registered = PreferenceStore.isRegistered(this);
		long now = SystemClock.elapsedRealtime();

		boolean polling = registered && PreferenceStore.getBoolean(this, "popinfo_enabled")
				&& !PreferenceStore.getBoolean(this, "popinfo_c2dm_available");
		// A change happens only on a mismatch: wanted with a stored time of 0 arms it at now and
		// stores now; unwanted with a non-zero time cancels it (-1) and stores 0; a match leaves
		// the running alarm untouched.
		if (polling != (PreferenceStore.getLong(this, "popinfo_getinfo_alarm_time") != 0)) {
			PopinfoUtils.scheduleInfoAlarm(this, polling ? now : -1);
			PreferenceStore.setGetInfoAlarmTime(this, polling ? now : 0);
		}

		boolean location = registered && PreferenceStore.isLocationEnabled(this);
		if (location != (PreferenceStore.getLong(this, "popinfo_location_alarm_time") != 0)) {
			PopinfoUtils.scheduleLocationAlarm(this, location ? now : -1);
			PreferenceStore.setLocationAlarmTime(this, location ? now : 0);
		}

		boolean wifi = registered && PreferenceStore.isWifiEnabled(this);
		if (wifi != (PreferenceStore.getLong(this, "popinfo_wifi_list_alarm_time") != 0)) {
			PopinfoUtils.scheduleWifiListAlarm(this, wifi ? now : -1);
			PreferenceStore.setWifiListAlarmTime(this, wifi ? now : 0);
			// Turning the list job off also cancels the scan alarm, which only updateWifiList
			// arms.
			if (!wifi) {
				PopinfoUtils.scheduleWifiScanAlarm(this, -1);
			}
		}
	}

	/**
	 * Waits for one final fix from LocationFetcher, which runs on a thread of its own so that its
	 * listeners and timeout have a looper; null when no provider gives one.
	 */
	private Location fetchLocation() {
		// The one-slot array lets the callback on the other thread hand back its fix; the latch,
		// at count 1, is released on every outcome.
		final Location[] fix = new Location[1];
		final CountDownLatch done = new CountDownLatch(1);
		HandlerThread thread = new HandlerThread("PopinfoLocation");
		thread.start();
		// The fetcher is created on the HandlerThread, so its listeners and timeout run on that
		// thread's looper and not on the blocked worker.
		new Handler(thread.getLooper()).post(new Runnable() {
			@Override
			public void run() {
				LocationFetcher fetcher = LocationFetcher.create(PopinfoService.this, new LocationFetcher.LocationCallback() {
					@Override
					public void onReceiveLocation(LocationFetcher locationFetcher, Location location, boolean isFinalResult) {
						// Fixes that are not final are ignored; only the final one ends the wait.
						if (isFinalResult) {
							fix[0] = location;
							done.countDown();
						}
					}

					@Override
					public void onTimeout(LocationFetcher locationFetcher) {
						done.countDown();
					}
				});
				// Each failure path counts down too; otherwise await below would never return.
				if (fetcher == null) {
					done.countDown();
					return;
				}
				fetcher.setUseGps(PreferenceStore.isGpsMode(PopinfoService.this));
				fetcher.acquireWakeLock();
				if (!fetcher.request()) {
					done.countDown();
				}
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
		}
		// The helper thread is stopped and the wake lock released only after the wait, on every
		// outcome.
		thread.quit();
		LocationFetcher.releaseWakeLock();
		// Stays null after a timeout, a failed request or no fetcher.
		return fix[0];
	}

	/**
	 * Replaces the stored delivery areas with the server's SSID list; each item gives info_id, essid,
	 * bssid, level and the period start and end (epoch milliseconds).
	 */
	private void updateWifiList() {
		JSONArray list = PopinfoApi.getWifiList(this);
		// A failed download keeps the stored areas as they are.
		if (list == null) {
			return;
		}
		SQLiteDatabase db = EventStore.openDatabase(this);
		// Both tables are emptied before inserting, so the list is replaced whole; an empty array
		// leaves no areas.
		EventStore.delSsidList2(db);
		EventStore.delPeriodList2(db);
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			WifiTrackingInfo info = new WifiTrackingInfo();
			// Missing fields take the opt defaults: "" for strings and 0 for numbers.
			info.infoId = item.optString("info_id");
			info.ssid = new SsidQuery();
			info.ssid.essid = item.optString("essid");
			info.ssid.bssid = item.optString("bssid");
			info.ssid.level = item.optInt("level");
			info.period = new WifiTrackingInfo.Period();
			info.period.start = item.optLong("start");
			info.period.end = item.optLong("end");
			EventStore.addSsidList2(db, info);
			EventStore.addPeriodList2(db, info);
		}
		// Closed before the scanner runs, so it works only from the rewritten tables.
		db.close();
		WifiScanner.getInstance(getApplicationContext()).clearOldInfoId2();
		// A scan alarm at now starts matching against the new list.
		PopinfoUtils.scheduleWifiScanAlarm(this, SystemClock.elapsedRealtime());
	}

	/**
	 * Shows the pushed message in the widget, or without push extras the latest stored one; a tap
	 * opens the app.
	 */
	private void updateWidget(Intent intent) {
		// With no message extra the newest stored message is shown instead.
		String message = PopinfoUtils.decodeString(intent.getStringExtra("message"));
		String icon = intent.getStringExtra("icon");
		if (message == null) {
			// Sorting by sent descending with LIMIT 1 returns only the newest row.
			Cursor c = getContentResolver().query(Popinfo.MessageColumns.getContentUri(this), null, null, null, "sent DESC LIMIT 1");
			if (c.moveToFirst()) {
				message = c.getString(c.getColumnIndex("title"));
				icon = c.getString(c.getColumnIndex("icon"));
			}
			c.close();
		}
		// With neither a pushed nor a stored message the widget is left unchanged.
		if (message == null) {
			return;
		}

		RemoteViews views = new RemoteViews(getPackageName(), PopinfoUtils.getResourceId(this, "popinfo_widget", "layout"));
		int iconId = PopinfoUtils.getResourceId(this, "icon", "id");
		// A null or empty icon skips the file lookup; a named icon is read from app-private
		// storage under the name toFileName maps it to.
		File iconFile = icon == null || icon.length() == 0 ? null : getFileStreamPath(PopinfoUtils.toFileName(icon));
		if (iconFile != null && iconFile.exists()) {
			views.setImageViewBitmap(iconId, BitmapFactory.decodeFile(iconFile.getPath()));
		} else {
			int iconResId = PopinfoUtils.getResourceId(this, "popinfo_default_icon", "drawable");
			// getResourceId yields 0 when popinfo_default_icon is absent, and then the app's own
			// icon is used.
			views.setImageViewResource(iconId, iconResId == 0 ? getApplicationInfo().icon : iconResId);
		}
		views.setTextViewText(PopinfoUtils.getResourceId(this, "message", "id"), message);
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, refreshing its extras.
		views.setOnClickPendingIntent(PopinfoUtils.getResourceId(this, "background", "id"),
				PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		// The same views go to every placed instance of the widget.
		manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(this, PopinfoWidget.class)), views);
	}
}
