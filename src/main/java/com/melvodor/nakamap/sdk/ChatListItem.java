package com.melvodor.nakamap.sdk;

/**
 * The kinds of the chat list's rows.
 */
public final class ChatListItem {

	/**
	 * A chat in a bubble at the left or the right, a reply, a system event's line, and an ad. The
	 * ordinal is the row's view type (ChatListAdapter.getItemViewType).
	 */
	public enum ViewType {
		/**
		 * Adding or reordering constants changes the view types and getViewTypeCount with them.
		 */
		CHAT_LEFT, CHAT_RIGHT, CHAT_REPLY, CHAT_SYSTEM, AD
	}
}
