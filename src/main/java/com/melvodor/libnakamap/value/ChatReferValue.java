package com.melvodor.libnakamap.value;

import com.melvodor.nakamap.sdk.JsonUtils;

import org.json.JSONObject;

/**
 * Something a chat refers to, such as a page, as its refer row shows it: a title and a description,
 * and the app-link data that a tap hands to the game (null when there is none).
 */
public class ChatReferValue {

	private final String title;
	private final String description;
	private final String appLinkData;

	public ChatReferValue(JSONObject json) {
		// A missing title or description reads as "", so the row needs no null check.
		// app_link_data stays null when it is absent.
		title = JsonUtils.optStringOrDefault(json, "title", "");
		description = JsonUtils.optStringOrDefault(json, "description", "");
		appLinkData = JsonUtils.optStringOrDefault(json, "app_link_data", null);
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getAppLinkData() {
		return appLinkData;
	}
}
