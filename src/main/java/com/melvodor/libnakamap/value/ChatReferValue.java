package com.melvodor.libnakamap.value;

import com.melvodor.nakamap.sdk.JsonUtils;

import org.json.JSONObject;

/**
 * Something a chat refers to, such as a page, as its refer row shows it: a title and a description.
 */
public class ChatReferValue {

	private final String title;
	private final String description;

	public ChatReferValue(JSONObject json) {
		title = JsonUtils.optStringOrDefault(json, "title", "");
		description = JsonUtils.optStringOrDefault(json, "description", "");
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
