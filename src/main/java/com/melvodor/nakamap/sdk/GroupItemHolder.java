/*
 * Finds a group row's icon, title, time and member count views by resource name once, so that
 * CommunityListAdapter.getView can fill a recycled row from the holder in its tag without
 * searching again.
 */
package com.melvodor.nakamap.sdk;

import android.view.View;
import android.widget.TextView;

import com.melvodor.libnakamap.components.FramedImageLoader;

/**
 * The views of a group's row (layout lobi_group_public_list_item).
 */
public final class GroupItemHolder {
	public final FramedImageLoader icon;
	public final TextView name;
	public final TextView time;
	public final TextView memberCount;

	public GroupItemHolder(View view) {
		icon = (FramedImageLoader) view.findViewById(ResourceLookup.getId("id", "lobi_group_list_icon"));
		name = (TextView) view.findViewById(ResourceLookup.getId("id", "lobi_group_title"));
		time = (TextView) view.findViewById(ResourceLookup.getId("id", "lobi_group_list_time"));
		memberCount = (TextView) view.findViewById(ResourceLookup.getId("id", "lobi_group_list_member_number"));
	}
}
