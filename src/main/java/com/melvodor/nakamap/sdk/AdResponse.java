package com.melvodor.nakamap.sdk;

import org.json.JSONObject;

/**
 * The ads that the ads-recommend call (NakamapApi.getAdRecommends) hands out.
 */
public final class AdResponse {

	/** An app recommended in the chat list: its texts, icon and banner, where it leads, and its tracking. */
	public static final class RecommendedApp {
		public final String title;
		public final String description;
		public final String iconUrl;
		public final String imageUrl;
		public final String linkUrl;
		public final String adId;
		public final String trackingToken;

		/**
		 * Missing fields read as "". The ad_id and tracking_token values are what
		 * AdTracker.trackClick sends back.
		 */
		RecommendedApp(JSONObject json) {
			title = JsonUtils.optStringOrDefault(json, "title", "");
			description = JsonUtils.optStringOrDefault(json, "description", "");
			iconUrl = JsonUtils.optStringOrDefault(json, "icon_url", "");
			imageUrl = JsonUtils.optStringOrDefault(json, "image_url", "");
			linkUrl = JsonUtils.optStringOrDefault(json, "link_url", "");
			adId = JsonUtils.optStringOrDefault(json, "ad_id", "");
			trackingToken = JsonUtils.optStringOrDefault(json, "tracking_token", "");
		}
	}
}
