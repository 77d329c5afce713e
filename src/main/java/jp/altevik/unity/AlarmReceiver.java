/*
 * Re-checks a pending input dialog about every half second. setAlarm schedules a single wakeup
 * broadcast to this receiver 500 ms ahead, and each delivery re-arms it only while
 * Dialog.CheckDialog reports an unanswered dialog with the screen on.
 */
package jp.altevik.unity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

	public static void setAlarm(Context iContext) {
		Context c = iContext.getApplicationContext();
		Intent intent = new Intent(c, AlarmReceiver.class);
		// Request code 0 and no flags give the same PendingIntent on each call, so set() replaces
		// any pending alarm instead of stacking another.
		PendingIntent sender = PendingIntent.getBroadcast(c, 0, intent, 0);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.MILLISECOND, 500);
		AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Dialog.CheckDialog(context)) {
			setAlarm(context);
		}
	}

}
