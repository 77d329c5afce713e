package com.melvodor.nakamap.sdk;

/**
 * An ad's row of the chat list: its data (an AdResponse.RecommendedApp) and the binder that shows it.
 */
public class AdItem extends ChatListAdapter.ChatRowItem {
	/**
	 * The row keeps the binder it was built with. Nothing checks that it fits the data.
	 */
	public final ChatListAdapter.ViewBinder binder;

	public AdItem(Object data, ChatListAdapter.ViewBinder binder) {
		super(data);
		this.binder = binder;
	}
}
