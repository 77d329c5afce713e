package jp.altevik.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ScreenReceiver extends BroadcastReceiver {

	static private ScreenReceiver mReceiver;

	/**
	 * Listens for the screen going off while the input dialog is open.
	 */
	public static void setScreenReceiver(Context iContext) {
		if (mReceiver == null) {
			mReceiver = new ScreenReceiver();
			iContext.getApplicationContext().registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		}
	}

	public static void unsetScreenReceiver(Context iContext) {
		if (mReceiver != null) {
			iContext.getApplicationContext().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Closes the open input dialog as the alarm's check does once the screen is off.
		Dialog.CheckDialog(context);
	}

}
