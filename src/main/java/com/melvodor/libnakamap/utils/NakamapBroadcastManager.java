package com.melvodor.libnakamap.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The community part's broadcasts within the process, one instance for the process whatever
 * Context asks for it; support-v4's LocalBroadcastManager delivers them.
 */
public final class NakamapBroadcastManager {

	private static NakamapBroadcastManager instance;

	private final LocalBroadcastManager manager;

	private NakamapBroadcastManager(Context context) {
		// The application context is kept, so the instance never holds on to an Activity.
		manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
	}

	/**
	 * synchronized, so that two threads cannot create two instances. Later callers' contexts are
	 * ignored.
	 */
	public static synchronized NakamapBroadcastManager getInstance(Context context) {
		if (instance == null) {
			instance = new NakamapBroadcastManager(context);
		}
		return instance;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		manager.registerReceiver(receiver, filter);
	}

	/**
	 * Takes the same receiver instance that was registered.
	 */
	public void unregisterReceiver(BroadcastReceiver receiver) {
		manager.unregisterReceiver(receiver);
	}

	/** Delivers on the main thread later; false when no receiver matches. */
	public boolean sendBroadcast(Intent intent) {
		return manager.sendBroadcast(intent);
	}

	/** Delivers before it returns. */
	public void sendBroadcastSync(Intent intent) {
		manager.sendBroadcastSync(intent);
	}
}
