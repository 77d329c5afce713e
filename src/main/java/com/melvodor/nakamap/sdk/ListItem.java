package com.melvodor.nakamap.sdk;

/**
 * An item of a list of rows: its data and whether its row is checked.
 */
public class ListItem {
	public final Object data;
	public Boolean checked = Boolean.FALSE;

	public ListItem(Object data) {
		this.data = data;
	}
}
