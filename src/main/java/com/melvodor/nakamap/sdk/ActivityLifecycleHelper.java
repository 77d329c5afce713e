package com.melvodor.nakamap.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.melvodor.libnakamap.utils.NakamapBroadcastManager;

/**
 * Ties a community screen to Navigator's path broadcasts. Registered, it announces the screen's
 * path (the intent's "path"); then ACTION_PATH_CLOSE closes the screen, and ACTION_PATH_BACK
 * closes it unless it is the screen of the path that the broadcast names (so Navigator.resetTo("/")
 * closes the screens above the home screen).
 */
public class ActivityLifecycleHelper extends BroadcastReceiver {
	protected Activity activity;
	protected String path;

	public ActivityLifecycleHelper(Activity activity) {
		this.activity = activity;
	}

	public void register() {
		// Read again at each register. It is null when the intent has no "path".
		path = activity.getIntent().getStringExtra("path");
		NakamapBroadcastManager manager = NakamapBroadcastManager.getInstance(activity.getApplicationContext());
		IntentFilter filter = new IntentFilter();
		filter.addAction(Navigator.ACTION_PATH_BACK);
		filter.addAction(Navigator.ACTION_PATH_CLOSE);
		filter.addAction(Navigator.ACTION_PATH_OPENED);
		filter.addAction("onAcceptTermsOfUse");
		manager.registerReceiver(this, filter);
		// The broadcast is delivered before this call returns, including to this receiver, which
		// is already registered. onReceive ignores ACTION_PATH_OPENED and "onAcceptTermsOfUse".
		manager.sendBroadcastSync(new Intent(Navigator.ACTION_PATH_OPENED).putExtra("path", path));
	}

	/** May be called more than once, and before register. */
	public void unregister() {
		NakamapBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(this);
	}

	/**
	 * Each start registers again and re-announces the path.
	 */
	public void start() {
		register();
	}

	public void stop() {
		unregister();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Navigator.ACTION_PATH_CLOSE.equals(action)
				|| Navigator.ACTION_PATH_BACK.equals(action) && !TextUtils.equals(path, intent.getStringExtra("path"))) {
			activity.finish();
		}
	}
}
