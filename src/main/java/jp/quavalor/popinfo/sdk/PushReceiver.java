/*
 * Handles incoming push messages and checks whether the push registration service exists on the
 * device. handleMessage rewrites CR LF in string extras, tracks a "_receive" event, and when push
 * is enabled either records push as unavailable if the "magic" extra matches, or skips message IDs
 * already seen, starts the widget update, and unless "silent" is set may show a popup, posts a
 * notification whose tap goes through PopinfoService, tracks "_popup" and calls the receive
 * callback. registerC2dm only checks that a registration service resolves and stores the answer;
 * retryC2dmRegistration actually sends the request.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

/**
 * Push通知を受け取るためのクラス。
 *
 */
final class PushReceiver {
	
	/**
	 * カスタムのC2DMメッセージ受信処理を行います。
	 * 
	 * @param context Context
	 * @param intent Intent
	 */
	static void handleMessage(Context context, Intent intent) {
		if (Popinfo.isDebugMode(context)) {
			Log.i("popinfo", "C2DM message received");
		}
		
		// 文字列の値に含まれる "\r\n" を "\n" に置換
		Bundle bundle = intent.getExtras();
		// getExtras returns a copy, so writing fixed strings back into the intent does not disturb
		// this loop, and later reads and copied extras see only \n.
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof String) {
				intent.putExtra(key, ((String) value).replace("\r\n", "\n"));
			}
		}
		
		// Extraの内容を読み出し
		String id = intent.getStringExtra("id");
		
		// Push受信のイベント送出
		EventSender.trackEvent(context, "_receive", id);
		
		// With push disabled, only the receive event above is recorded.
		if (PreferenceStore.getBoolean(context, "popinfo_enabled")) {
			// マジックワードが入っていた場合はC2DMを無効として記録
			if ("TILTOWAITO".equals(intent.getStringExtra("magic"))) {
				PreferenceStore.setC2dmAvailable(context, false);
				
				PopinfoUtils.scheduleInfoAlarm(context, 0);
			} else {
				// C2DMが有効なときはメッセージ一覧の更新を通知
				if (PreferenceStore.getBoolean(context, "popinfo_c2dm_available")) {
					PreferenceStore.setMessagesReceived(context, false);
					Intent updateList = new Intent("jp.quavalor.popinfo.sdk.intent.UPDATE_LIST");
					updateList.setPackage(context.getPackageName());
					context.sendBroadcast(updateList);
				}
				// 既に受信したメッセージかどうか
				String recentMessages = PreferenceStore.getString(
					context, "popinfo_recent_messages", "\t");
				// The list is tab-delimited with tabs at both ends: starting from "\t", ID 42
				// gives "\t42\t", then ID 7 gives "\t7\t42\t"; the surrounding tabs keep 4 from
				// matching 42.
				if (recentMessages.indexOf("\t" + id + "\t") < 0) {
					// 先頭に追加
					String messages = "\t" + id + recentMessages;
					// 最大1024文字でトリミング
					if (messages.length() > 1024) {
						// New IDs go in front, so trimming to 1024 characters drops the oldest
						// from the end.
						messages = messages.substring(0, 1024);
					}
					// 保存
					PreferenceStore.putString(context, "popinfo_recent_messages", messages);
				} else {
					// 既に受けとっている場合は処理しない
					return;
				}
				
				// ウィジェット表示のためサービス起動
				Intent widgetIntent = new Intent(context, PopinfoService.class);
				widgetIntent.setAction("jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET");
				// The widget service receives every extra of the message.
				widgetIntent.putExtras(intent.getExtras());
				context.startService(widgetIntent);
				
				// サイレントじゃない場合
				if (intent.getStringExtra("silent") == null) {
					// popupの表示
					// メッセージをパラメータから取得
					String message = PopinfoUtils.decodeString(intent.getStringExtra("message"));
					// 指定されている場合ポップアップを表示
					if (PreferenceStore.getBoolean(context, "popinfo_popup_enabled")) {
						// onPopupViewAppearedがtrueを返した場合にポップアップを動作させる
						if (CallbackDispatcher.notifyPopupViewAppeared(context, message)) {
							Intent newIntent = new Intent(context, PopinfoPopup.class);
							newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							newIntent.putExtras(intent.getExtras());
							context.startActivity(newIntent);
						}
					}
					
					// 通知を発行
					NotificationManager notificationManager =
						(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notification = null;
					if (PreferenceStore.getBoolean(context, "popinfo_notification_enabled")) {
						int iconId = PopinfoUtils.getResourceId(context, "popinfo_notification_icon", "drawable");
						// When no popinfo_notification_icon drawable exists, the application icon
						// is used.
						if (iconId == 0) {
							iconId = context.getApplicationInfo().icon;
						}
						
						// バッジ番号の設定
						notification = new Notification(iconId, message, System.currentTimeMillis());
						String badge = intent.getStringExtra("badge");
						// Up to nine digits always fits an int, so "12" gives 12 while a ten-digit
						// or non-numeric badge is ignored.
						if (badge != null && badge.length() > 0 && badge.length() < 10 && TextUtils.isDigitsOnly(badge)) {
							notification.number = Integer.parseInt(badge);
						}
					} else {
						// With notifications disabled the notification still gets no icon or text
						// but keeps the sound and vibration set below.
						notification = new Notification(0, null, System.currentTimeMillis());
					}
					
					// サウンドの設定
					if (PreferenceStore.getBoolean(context, "popinfo_sound_enabled")) {
						int soundId = PopinfoUtils.getResourceId(context, "popinfo_alarm", "raw");
						notification.sound =
							Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
					}
					
					// バイブレーションの設定
					if (PreferenceStore
						.getBoolean(context, "popinfo_vibration_enabled")) {
						int patternId = PopinfoUtils.getResourceId(
							context, "popinfo_vibration_pattern", "array");
						// The resource holds ints, but Notification.vibrate needs a long array.
						int[] patternArray = context.getResources().getIntArray(patternId);
						long[] pattern = new long[patternArray.length];
						for (int i = 0; i < patternArray.length; i++) {
							pattern[i] = patternArray[i];
						}
						notification.vibrate = pattern;
					}
					
					// Notificationに登録するPendingIntentを追加
					Class activityClass = CallbackDispatcher.getUpdateMessageActivity(context);
					Intent activityIntent = new Intent(context, activityClass);
					// The tap opens the message activity through PopinfoService's START_ACTIVITY
					// action, with the message ID and source "_notification".
					activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activityIntent.putExtra("id", id);
					activityIntent.putExtra("src",
						"_notification");
					Intent serviceIntent = new Intent(context, PopinfoService.class);
					serviceIntent.setAction("jp.quavalor.popinfo.sdk.intent.START_ACTIVITY");
					serviceIntent.addCategory("_notification");
					serviceIntent.putExtra("activity", activityIntent);
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its
					// extras always point at the latest message.
					PendingIntent pendingIntent = PendingIntent.getService(
						context,
						0,
						serviceIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
					
					notification.setLatestEventInfo(
						context,
						PopinfoUtils.getAppLabel(context),
						message,
						pendingIntent);
					notificationManager.cancelAll();
					// 常に同じIDを使うため直前の通知は置き換えられる
					notificationManager.notify(0, notification);
					EventSender.trackEvent(context, "_popup", id);
					
					// ポップインフォメッセージ受信時のコールバック呼び出し
					CallbackDispatcher.notifyPushMessageReceived(context, intent);
				}
			}
		}
	}

	/**
	 * C2DMの利用可否をチェックし保存します。
	 * 
	 * @param context Context
	 * @return C2DMが利用できる（GCMが動作する）場合は true
	 */
	static boolean registerC2dm(Context context) {
		// The intent is only resolved, never sent, so this checks for the registration service
		// without registering.
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", MetaDataReader.getMetaString(context, "POPINFO_SENDER_ID"));
		
		// サービスが見つかればGCM対応端末といえる
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> resolveInfos = packageManager.queryIntentServices(intent, 0);
		boolean available = resolveInfos != null && resolveInfos.size() > 0;
		
		// The stored flag is read by handleMessage and sent by registerUser and token updates.
		PreferenceStore.setC2dmAvailable(context, available);
		
		return available;
	}
	
	/**
	 * C2DMへの登録要求を再送信します。
	 * 
	 * @param context Context
	 */
	static void retryC2dmRegistration(Context context) {
		PopinfoUtils
			.scheduleAlarm(context, "jp.quavalor.popinfo.sdk.intent.C2DM_RETRY", -1L, -1L);
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", MetaDataReader.getSenderId(context));
		// Here the registration request is actually sent.
		context.startService(intent);
	}
	
}
