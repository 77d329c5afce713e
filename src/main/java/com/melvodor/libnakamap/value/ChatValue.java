package com.melvodor.libnakamap.value;

import java.util.List;

/**
 * One chat message of a group, with the replies to it and what it refers to.
 */
public class ChatValue {

	/** The replies to a chat. */
	public static class Replies {
		private final List<ChatValue> chats;

		public Replies(List<ChatValue> chats) {
			this.chats = chats;
		}

		public List<ChatValue> getChats() {
			return chats;
		}
	}

	private final String id;
	private final Replies replies;
	private final List<ChatReferValue> refers;

	public ChatValue(String id, Replies replies, List<ChatReferValue> refers) {
		this.id = id;
		this.replies = replies;
		this.refers = refers;
	}

	public String getId() {
		return id;
	}

	public Replies getReplies() {
		return replies;
	}

	public List<ChatReferValue> getRefers() {
		return refers;
	}
}
