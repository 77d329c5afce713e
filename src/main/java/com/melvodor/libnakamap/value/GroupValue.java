/*
 * Reads one group's JSON object into immutable fields that only getters expose. Text fields go
 * through JsonUtils.optStringOrDefault with "" as the fallback, and the numbers come from optLong
 * and optInt. The owner is parsed as a nested UserValue only when the reply carries an owner
 * object.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.nakamap.sdk.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One group as the server's group calls return it, seen by the user that asked.
 */
public class GroupValue implements Serializable {

	/** A condition for joining a group, handed on to the chat screens. */
	public static class JoinCondition {
	}

	private final String uid;
	private final String name;
	private final String description;
	private final long createdDate;
	private final String iconUrl;
	private final UserValue owner;
	private final int totalUsers;
	private final String type;
	private final String visibility;
	private final String joinType;
	private final String categoryId;
	private final String wallpaper;
	private final int onlineUsers;
	private final String notice;
	private final String extraInfo;
	private final String topic;
	private final String streamHost;

	public GroupValue(JSONObject json) {
		uid = JsonUtils.optStringOrDefault(json, "uid", "");
		name = JsonUtils.optStringOrDefault(json, "name", "");
		description = JsonUtils.optStringOrDefault(json, "description", "");
		// optLong gives 0 when "created_date" is missing, so a date of 0 cannot be told apart from
		// an absent one.
		createdDate = json.optLong("created_date");
		iconUrl = JsonUtils.optStringOrDefault(json, "icon", "");
		// optJSONObject returns null when "owner" is missing or is not an object, and the owner
		// then stays null.
		JSONObject ownerJson = json.optJSONObject("owner");
		owner = ownerJson == null ? null : new UserValue(ownerJson);
		// Both user counts fall back to 0 when absent. They are read independently, so nothing
		// here keeps online users at or below the total.
		totalUsers = json.optInt("total_users");
		type = JsonUtils.optStringOrDefault(json, "type", "");
		visibility = JsonUtils.optStringOrDefault(json, "visibility", "");
		joinType = JsonUtils.optStringOrDefault(json, "join_type", "");
		categoryId = JsonUtils.optStringOrDefault(json, "category_id", "");
		wallpaper = JsonUtils.optStringOrDefault(json, "wallpaper", "");
		onlineUsers = json.optInt("online_users");
		notice = JsonUtils.optStringOrDefault(json, "notice", "");
		extraInfo = JsonUtils.optStringOrDefault(json, "extra_info", "");
		topic = JsonUtils.optStringOrDefault(json, "topic", "");
		streamHost = JsonUtils.optStringOrDefault(json, "stream_host", "");
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public long getCreatedDate() {
		return createdDate;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	/**
	 * Null when the reply carried no owner object, so callers must check before using it.
	 */
	public UserValue getOwner() {
		return owner;
	}

	public int getTotalUsers() {
		return totalUsers;
	}

	public String getType() {
		return type;
	}

	/** The asking user's profile visibility of the group: "0" private, "1" friends, "2" public. */
	public String getVisibility() {
		return visibility;
	}

	public String getJoinType() {
		return joinType;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public String getWallpaper() {
		return wallpaper;
	}

	public int getOnlineUsers() {
		return onlineUsers;
	}

	public String getNotice() {
		return notice;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public String getTopic() {
		return topic;
	}

	public String getStreamHost() {
		return streamHost;
	}
}
