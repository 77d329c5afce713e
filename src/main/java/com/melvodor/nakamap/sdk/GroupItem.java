package com.melvodor.nakamap.sdk;

import android.content.Context;

import com.melvodor.libnakamap.value.GroupDetailValue;

/**
 * A public group's row: the group and its name as shown.
 */
public final class GroupItem {
	public final GroupDetailValue detail;
	public final CharSequence title;

	public GroupItem(Context context, GroupDetailValue detail) {
		this.detail = detail;
		// Formatted once, so the row shows the name as it was when the item was made.
		this.title = NameFormatter.format(context, detail.getName());
	}
}
