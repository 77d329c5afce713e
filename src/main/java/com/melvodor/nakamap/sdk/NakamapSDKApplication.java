/*
 * Starts the SDK when the app process starts. onCreate reads client_id and account_base_name from
 * the manifest meta-data, passes them to Nakamap.setup, registers this instance with NakamapBridge
 * and registers two local receivers. One receiver forwards the current badge value to the bridge
 * on each new message. The other forwards app-link data and brings the activity named by the
 * main_activity meta-data to the front. The bridge's unread-observer calls start and stop the
 * shared client's observer, while the jump-observer calls do nothing.
 */
package com.melvodor.nakamap.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.nakamap.sdk.exception.NakamapIllegalStateException;
import com.melvodor.nakamap.sdk.unity.NakamapBridge;

public class NakamapSDKApplication extends Application implements NakamapBridge.Application {

	private final BroadcastReceiver mUnreadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("received_new_message".equals(action)) {
				// The count is read from the shared client when the broadcast arrives, not from
				// the intent.
				String badgeValue = Nakamap.sharedClient().badgeValue();
				NakamapBridge.updateUnreadCount(badgeValue);
			}
		}
	};

	private final BroadcastReceiver mJumpReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("app_link_clicked".equals(action)) {
				String data = intent.getStringExtra("app_link_data");
				// The data is handed to the bridge before the launch, so it arrives even if
				// resolving the activity fails.
				NakamapBridge.onAppLinkData(data);
				try {
					ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
					String className = appInfo.metaData.getString("main_activity");
					Intent lunchIntent = new Intent(NakamapSDKApplication.this.getApplicationContext(), Class.forName(className));
					// NEW_TASK is needed to start an activity from a non-activity context.
					// CLEAR_TOP with SINGLE_TOP reuses a running instance, which gets the intent
					// in onNewIntent instead of being recreated.
					lunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					lunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					lunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(lunchIntent);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			String clientId = appInfo.metaData.getString("client_id");
			String accountBaseName = appInfo.metaData.getString("account_base_name");
			Nakamap.setup(getApplicationContext(), clientId, accountBaseName);
		} catch (PackageManager.NameNotFoundException e) {
			// Rethrown unchecked, so a failed lookup stops the application from starting.
			throw new NakamapIllegalStateException(
					"you shoud define\n"
							+ "<meta-data android:value=\"foo\" android:name=\"client_id\" />\n"
							+ "<meta-data android:value=\"bar\" android:name=\"account_base_name\" />\n"
							+ " in AndroidManifest.xml"
			);
		}

		// unity bridge
		NakamapBridge.setApplication(this);
		// Receivers are registered after setup has run, so no broadcast can reach them before it.
		NakamapBroadcastManager manager = NakamapBroadcastManager.getInstance(this);
		IntentFilter boardcastFilter = new IntentFilter();
		boardcastFilter.addAction("received_new_message");
		manager.registerReceiver(mUnreadReceiver, boardcastFilter);
		IntentFilter jumpIntentFilter = new IntentFilter();
		jumpIntentFilter.addAction("app_link_clicked");
		manager.registerReceiver(mJumpReceiver, jumpIntentFilter);
	}

	@Override
	public void onTerminate() {
		NakamapBroadcastManager manager = NakamapBroadcastManager.getInstance(this);
		manager.unregisterReceiver(mUnreadReceiver);
		manager.unregisterReceiver(mJumpReceiver);
		super.onTerminate();
	}

	@Override
	public void registerUnreadObserver(boolean ignoreOfficialGroups) {
		Nakamap.setIgnoreOfficialGroups(ignoreOfficialGroups);
		Nakamap.sharedClient().startUnreadObserver();
	}

	@Override
	public void unregisterUnreadObserver() {
		Nakamap.sharedClient().stopUnreadObserver();
	}

	@Override
	public void registerJumpObserver() {
	}

	@Override
	public void unregisterJumpObserver() {
	}

}
