/*
 * Builds a group detail in one of three ways: from the server's JSON, from a group's fields, or
 * from a Parcel. writeToParcel writes the fields in a fixed order and the private Parcel
 * constructor reads them back in that same order, so the two must change together. getId exposes
 * the uid so that the detail can serve as a category item.
 */
package com.melvodor.libnakamap.value;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvodor.nakamap.sdk.CategoryValue;
import com.melvodor.nakamap.sdk.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A group as lists, searches and the cache hold it: the group, the asking user's unread count
 * and permissions, and when the entry was last updated.
 */
public class GroupDetailValue implements Parcelable, Serializable, CategoryValue {

	/**
	 * Android needs this CREATOR to rebuild a detail from a Parcel; newArray only allocates the
	 * typed array.
	 */
	public static final Parcelable.Creator<GroupDetailValue> CREATOR = new Parcelable.Creator<GroupDetailValue>() {
		@Override
		public GroupDetailValue createFromParcel(Parcel in) {
			return new GroupDetailValue(in);
		}

		@Override
		public GroupDetailValue[] newArray(int size) {
			return new GroupDetailValue[size];
		}
	};

	private final String uid;
	private final String name;
	private final String description;
	private final long createdDate;
	private final String iconUrl;
	private final int totalUsers;
	private final int unreadCount;
	private final String type;
	private final long lastUpdatedAt;
	private final int onlineUsers;
	private final String streamHost;
	/**
	 * Null when the JSON has no permission object, and always null for a detail built from a
	 * group's fields.
	 */
	private final GroupPermissionValue permission;
	private final boolean official;
	private final boolean authorized;
	private final boolean openGroup;
	private final boolean notice;
	private final boolean online;
	private final boolean publicGroup;
	private final boolean pushEnabled;
	/**
	 * An empty string when read from JSON without ex_id, but null for a detail built from a
	 * group's fields.
	 */
	private final String exId;
	private final long lastChatDate;

	/**
	 * A detail made from a group (GroupDetailHelper). The owner, visibility, join type, category,
	 * wallpaper, notice, extra info and topic stay with the group: nothing reads them from the
	 * detail. Such a detail has no stream host, flags or permission.
	 */
	public GroupDetailValue(String uid, String name, String description, long createdDate, String iconUrl, UserValue owner,
			int totalUsers, int unreadCount, String type, String visibility, String joinType, String categoryId,
			String wallpaper, long lastUpdatedAt, int onlineUsers, String notice, String extraInfo, String topic) {
		this.uid = uid;
		this.name = name;
		this.description = description;
		this.createdDate = createdDate;
		this.iconUrl = iconUrl;
		this.totalUsers = totalUsers;
		this.unreadCount = unreadCount;
		this.type = type;
		this.lastUpdatedAt = lastUpdatedAt;
		this.onlineUsers = onlineUsers;
		// Fixed defaults, which differ from the JSON constructor: here getStreamHost and getExId
		// return null, whereas JSON lacking those keys gives "". Callers reading either kind of
		// detail have to allow for both null and "".
		this.streamHost = null;
		this.permission = null;
		this.official = false;
		this.authorized = false;
		this.openGroup = false;
		this.notice = false;
		this.online = false;
		this.publicGroup = false;
		this.pushEnabled = false;
		this.exId = null;
		// With no chat time known, getLastChatDate returns 0.
		this.lastChatDate = 0L;
	}

	/** Reads the server's group object, as the list and search calls return it. */
	public GroupDetailValue(JSONObject json) {
		// Strings default to "" when a key is missing, while the optInt, optLong and optBoolean
		// calls give 0 or false. For example, {"uid":"g1"} yields name "", totalUsers 0, official
		// false and permission null.
		uid = JsonUtils.optStringOrDefault(json, "uid", "");
		name = JsonUtils.optStringOrDefault(json, "name", "");
		description = JsonUtils.optStringOrDefault(json, "description", "");
		createdDate = json.optLong("created_date");
		iconUrl = JsonUtils.optStringOrDefault(json, "icon", "");
		totalUsers = json.optInt("total_users");
		unreadCount = json.optInt("unread_count");
		type = JsonUtils.optStringOrDefault(json, "type", "");
		// The server's "updated_at" key is what fills lastUpdatedAt.
		lastUpdatedAt = json.optLong("updated_at");
		onlineUsers = json.optInt("online_users");
		streamHost = JsonUtils.optStringOrDefault(json, "stream_host", "");
		JSONObject permissionJson = json.optJSONObject("permission");
		permission = permissionJson == null ? null : new GroupPermissionValue(permissionJson);
		official = json.optBoolean("is_official");
		authorized = json.optBoolean("is_authorized");
		openGroup = json.optBoolean("is_open");
		notice = json.optBoolean("is_notice");
		online = json.optBoolean("is_online");
		publicGroup = json.optBoolean("is_public");
		pushEnabled = json.optBoolean("push_enabled");
		exId = JsonUtils.optStringOrDefault(json, "ex_id", "");
		// The server's "last_chat_at" key is what fills lastChatDate.
		lastChatDate = json.optLong("last_chat_at");
	}

	private GroupDetailValue(Parcel in) {
		// Same order as writeToParcel.
		uid = in.readString();
		name = in.readString();
		description = in.readString();
		createdDate = in.readLong();
		iconUrl = in.readString();
		totalUsers = in.readInt();
		unreadCount = in.readInt();
		type = in.readString();
		lastUpdatedAt = in.readLong();
		onlineUsers = in.readInt();
		streamHost = in.readString();
		// A byte of 1 means the permission's own fields follow; 0 means no permission was written.
		permission = in.readByte() > 0 ? new GroupPermissionValue(in) : null;
		// createBooleanArray reads the length that writeBooleanArray stored and then the values.
		// Indexes 0 to 6 follow the order of the array written in writeToParcel.
		boolean[] flags = in.createBooleanArray();
		official = flags[0];
		authorized = flags[1];
		openGroup = flags[2];
		notice = flags[3];
		online = flags[4];
		publicGroup = flags[5];
		pushEnabled = flags[6];
		exId = in.readString();
		lastChatDate = in.readLong();
	}

	public String getUid() {
		return uid;
	}

	/** The uid, as a community category item. */
	@Override
	public String getId() {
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

	public String getIcon() {
		return iconUrl;
	}

	/**
	 * Returns the "total_users" count of the group.
	 */
	public int getMemberCount() {
		return totalUsers;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	/** "mine" for a group that the asking user owns. */
	public String getType() {
		return type;
	}

	public long getLastUpdatedAt() {
		return lastUpdatedAt;
	}

	public int getOnlineUsers() {
		return onlineUsers;
	}

	public String getStreamHost() {
		return streamHost;
	}

	public GroupPermissionValue getPermission() {
		return permission;
	}

	public boolean isOfficial() {
		return official;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	public boolean isOpenGroup() {
		return openGroup;
	}

	public boolean isNotice() {
		return notice;
	}

	public boolean isOnline() {
		return online;
	}

	public boolean isPublic() {
		return publicGroup;
	}

	public boolean isPushEnabled() {
		return pushEnabled;
	}

	public String getExId() {
		return exId;
	}

	public long getLastChatDate() {
		return lastChatDate;
	}

	@Override
	public int describeContents() {
		// The parcel carries no file descriptors, so it reports no special contents.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeLong(createdDate);
		dest.writeString(iconUrl);
		dest.writeInt(totalUsers);
		dest.writeInt(unreadCount);
		dest.writeString(type);
		dest.writeLong(lastUpdatedAt);
		dest.writeInt(onlineUsers);
		dest.writeString(streamHost);
		// This marker must come before the permission's fields, so the reader can tell whether to
		// read them.
		dest.writeByte((byte) (permission != null ? 1 : 0));
		if (permission != null)
			permission.writeToParcel(dest);
		// Adding a flag means appending it here and reading it at the next index in the Parcel
		// constructor; reordering the array would swap the flags' values.
		dest.writeBooleanArray(new boolean[] {official, authorized, openGroup, notice, online, publicGroup, pushEnabled});
		dest.writeString(exId);
		// The long is written last and read last, matching the constructor's final readLong.
		dest.writeLong(lastChatDate);
	}
}
