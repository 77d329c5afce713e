package com.melvodor.libnakamap.value;

import com.melvodor.nakamap.sdk.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chat message of a group, with the replies to it and what it refers to.
 */
public class ChatValue {

	/** The replies to a chat. */
	public static class Replies {
		private final List<ChatValue> chats;

		public Replies(List<ChatValue> chats) {
			// The list is kept as given, not copied.
			this.chats = chats;
		}

		public List<ChatValue> getChats() {
			return chats;
		}
	}

	private final String id;
	private final String type;
	private final String message;
	private final UserValue user;
	private final long createdDate;
	private final String image;
	private final Replies replies;
	private final List<ChatReferValue> refers;

	/**
	 * Reads the server's chat object: its type ("normal", "shout" or a system event's), its writer
	 * (none for a system chat), its text and image (a picture's or a stamp's URL). A chat without
	 * replies has an empty list of them; one without refers has none (null).
	 */
	public ChatValue(JSONObject json) throws JSONException {
		// Only the id is required: a chat without one throws JSONException, while every other
		// field falls back to a default.
		id = json.getString("id");
		// A missing type stays null, unlike message and image, which read as "".
		type = JsonUtils.optStringOrDefault(json, "type", null);
		message = JsonUtils.optStringOrDefault(json, "message", "");
		JSONObject userJson = json.optJSONObject("user");
		user = userJson == null ? null : new UserValue(userJson);
		// 0 when created_date is absent.
		createdDate = json.optLong("created_date");
		image = JsonUtils.optStringOrDefault(json, "image", "");
		// list gives an empty list for a missing array, so replies is never null.
		replies = new Replies(list(json.optJSONArray("replies")));
		JSONArray refersJson = json.optJSONArray("refers");
		if (refersJson == null) {
			refers = null;
		} else {
			refers = new ArrayList<ChatReferValue>();
			// A refer that is not an object throws, and the whole chat fails with it.
			for (int i = 0; i < refersJson.length(); i++)
				refers.add(new ChatReferValue(refersJson.getJSONObject(i)));
		}
	}

	/** The chats of a JSON array (none for null). */
	public static List<ChatValue> list(JSONArray array) throws JSONException {
		List<ChatValue> chats = new ArrayList<ChatValue>();
		// A null array ends the loop at once and gives an empty list.
		for (int i = 0; array != null && i < array.length(); i++)
			chats.add(new ChatValue(array.getJSONObject(i)));
		return chats;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public UserValue getUser() {
		return user;
	}

	public long getCreatedDate() {
		return createdDate;
	}

	public String getImage() {
		return image;
	}

	public Replies getReplies() {
		return replies;
	}

	public List<ChatReferValue> getRefers() {
		return refers;
	}
}
