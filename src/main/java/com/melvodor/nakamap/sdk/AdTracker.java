package com.melvodor.nakamap.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Records the clicks on ads: on the server (the ads-tracking call, NakamapApi.trackAdClick), and
 * here, when each ad was clicked last (CacheStore "AD_CLICKED"/ad id).
 */
public final class AdTracker {

	/** The server's answer is not waited for; a failed record changes nothing on screen. */
	public static void trackClick(String adId, String trackingToken) {
		Map<String, String> params = new HashMap<String, String>();
		// Each click is sent with the current user's token.
		params.put("token", UserSession.getCurrentUser().getToken());
		params.put("ad_id", adId);
		params.put("tracking_token", trackingToken);
		NakamapApi.trackAdClick(params, new NakamapApi.Callback<ApiResponses.AdClickResponse>() {
			@Override
			public void onResponse(ApiResponses.AdClickResponse response) {
			}

			@Override
			public void onError(int statusCode, String responseBody) {
			}

			@Override
			public void onError(Throwable t) {
			}
		});
	}

	public static void markClicked(String adId) {
		// The time is in epoch milliseconds. A later click on the same ad overwrites it.
		CacheStore.setValue("AD_CLICKED", adId, System.currentTimeMillis());
	}
}
