/*
 * Routes three broadcasts. SYNCHRONIZE is forwarded unchanged to PopinfoService, and Wi-Fi scan
 * results start that service with WIFI_SCAN_RESULT. Boot completion resets the stored alarm times
 * and schedules work again. Other actions do nothing.
 */
package jp.quavalor.popinfo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

// 受信レシーバ
public final class PopinfoReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		// アクションごとの処理
		if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.SYNCHRONIZE")) {
			intent.setClass(context, PopinfoService.class);
			context.startService(intent);
		} else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// デバイス起動完了イベント
			// まず、各alarmからの使われる値をクリアする
			PreferenceStore.setLocationAlarmTime(context, 0);
			// Pending alarms are cleared by a reboot, so the stored times are zeroed first. The
			// completion-check alarm is then set 60000 ms ahead on the elapsed-realtime clock.
			PreferenceStore.setLocationRequestTime(context, 0);
			PreferenceStore.setGetInfoAlarmTime(context, 0);
			PreferenceStore.setWifiListAlarmTime(context, 0);
			// デイリーアラーム処理を開始
			PopinfoUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.intent.DAILY_ALARM");
			// 1日1回のアラームを設定
			PopinfoUtils.scheduleDailyAlarm(context);
			// ペンディング中のAlarmはリセットされるので、検収Alarmを設定
			PopinfoUtils.scheduleAlarmOnce(context, "jp.quavalor.popinfo.sdk.intent.COMPLETE_CHECK",
					SystemClock.elapsedRealtime() + (1000 * 60));
		} else if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
			PopinfoUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.intent.WIFI_SCAN_RESULT");
		}
	}
}
