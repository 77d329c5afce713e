/*
 * Stand-in for the community part's analytics service (not rebuilt here): the screens report
 * starts, views, clicks and events with no data, and nothing is recorded.
 */
package com.melvodor.nakamap.sdk;

public final class Analytics {

	public static void start() {
	}

	public static void track() {
	}

	public static void trackClick() {
	}

	public static void trackEvent() {
	}

	public static void trackStamp() {
	}
}
