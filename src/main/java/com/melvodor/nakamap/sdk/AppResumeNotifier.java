package com.melvodor.nakamap.sdk;

import android.content.Context;

/**
 * Told when a community screen resumes. Nothing in the app waits for it, so it passes nothing on.
 */
public final class AppResumeNotifier {

	private static AppResumeNotifier instance;

	/**
	 * The context is not used. Synchronized so that concurrent first calls all get the same
	 * instance.
	 */
	public static synchronized AppResumeNotifier getInstance(Context context) {
		if (instance == null) {
			instance = new AppResumeNotifier();
		}
		return instance;
	}

	public void notifyResumed() {
	}
}
