/*
 * Keeps one list of pairs whose first names the row's kind and whose second holds its value.
 * addItems turns each "group" pair into a GroupItem, so the group's name is formatted once.
 * getItemViewType and getView rely on that: a group is type 1 with the group layout and a
 * GroupItemHolder tag, and anything else is type 0 with the category layout.
 */
package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melvodor.libnakamap.components.ListRow;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.PublicCategoryValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a community category: its sub-categories (name and description) and its groups,
 * held as GroupItem (icon, name, time and member count, as the group search shows them).
 */
public class CommunityListAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Only a first of "group" gets special handling, and its second is then a GroupItem.
	 */
	private final List<ContactItem<String, ?>> items = new ArrayList<ContactItem<String, ?>>();

	public CommunityListAdapter(Context context) {
		this.context = context;
	}

	/** Adds the category's items after the rows there are, and tells the list. */
	public void addItems(List<ContactItem<String, CategoryValue>> items) {
		for (ContactItem<String, CategoryValue> item : items) {
			// The second of a "group" pair must be a GroupDetailValue. A pair of any other kind is
			// added unchanged.
			this.items.add("group".equals(item.first)
					? new ContactItem<String, GroupItem>(item.first, new GroupItem(context, (GroupDetailValue) item.second)) : item);
		}
		notifyDataSetChanged();
	}

	public void clearItems() {
		items.clear();
	}

	public ContactItem getItemAt(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two row kinds, 0 for categories and 1 for groups, as getItemViewType returns them.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return "group".equals(items.get(position).first) ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Object value = items.get(position).second;
		// The value's class is checked here, and addItems keeps it in step with the "group" kind
		// that sets the view type, so a recycled view fits the branch taken.
		if (value instanceof GroupItem) {
			if (view == null) {
				// Inflated with no parent. The holder is made once and kept as the view's tag.
				view = LayoutInflater.from(context).inflate(ResourceLookup.getId("layout", "lobi_group_public_list_item"), null);
				view.setTag(new GroupItemHolder(view));
			}
			GroupItem group = (GroupItem) value;
			GroupItemHolder holder = (GroupItemHolder) view.getTag();
			holder.icon.loadImage(group.detail.getIcon());
			holder.name.setText(group.title);
			holder.time.setText(TimeFormatter.format(group.detail.getLastUpdatedAt()));
			// The member count is shown as a plain decimal; for example, 12 becomes "12".
			holder.memberCount.setText(String.valueOf(group.detail.getMemberCount()));
		} else {
			if (view == null) {
				view = LayoutInflater.from(context).inflate(ResourceLookup.getId("layout", "lobi_community_category_list_item"), null);
			}
			PublicCategoryValue category = (PublicCategoryValue) value;
			// The category layout's root must be a ListRow whose first component is a TwoLine. Its
			// text 0 gets the name and its text 1 the description.
			ListRow.TwoLine lines = (ListRow.TwoLine) ((ListRow) view).getComponent(0);
			lines.setText(0, category.getName());
			lines.setText(1, category.getDescription());
		}
		return view;
	}
}
