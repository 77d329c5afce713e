package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.melvodor.libnakamap.components.FramedImageLoader;
import com.melvodor.libnakamap.components.ListRow;
import com.melvodor.libnakamap.value.UserContactValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of contacts (layout lobi_contact_list_item): icon, name and description, the first row of
 * each initial of the items' keys under that initial, and, when the list is checkable, a check box
 * that shows the item's checked state. Each item's data pairs the contact with its key
 * (ListRow.toListItems).
 */
public class ContactListAdapter extends BaseAdapter implements AbsListView.RecyclerListener {

	public static final class ViewHolder {
		public final ListRow row;
		public final FramedImageLoader icon;
		public final ListRow.TwoLine text;
		public final CheckBox checkBox;

		ViewHolder(ListRow row) {
			this.row = row;
			icon = (FramedImageLoader) row.getComponent(0);
			text = (ListRow.TwoLine) row.getComponent(1);
			checkBox = (CheckBox) row.getComponent(2);
		}
	}

	private final LayoutInflater inflater;
	private final boolean checkable;
	/**
	 * setItems keeps the caller's list itself, so any change to it must be followed by
	 * notifyDataSetChanged or another setItems.
	 */
	private List<ListItem> items = new ArrayList<ListItem>();

	public ContactListAdapter(Context context, boolean checkable) {
		this.inflater = LayoutInflater.from(context);
		this.checkable = checkable;
	}

	public void setItems(List<ListItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(ResourceLookup.getId("layout", "lobi_contact_list_item"), parent, false);
			// The row layout's root is a ListRow whose components 0 to 2 are the icon, the two
			// lines and the check box.
			view.setTag(new ViewHolder((ListRow) view));
		}
		ViewHolder holder = (ViewHolder) view.getTag();
		ListItem item = items.get(position);
		UserContactValue contact = (UserContactValue) ((ContactItem) item.data).first;
		// Items must be sorted by key to get one label per initial. Keys "ann", "amy" and "bob"
		// label row 0 "a" and row 2 "b", and row 1 hides its label.
		String initial = initial(position);
		if (position == 0 || !initial.equals(initial(position - 1))) {
			holder.row.setIndexLabel(initial);
		} else {
			holder.row.setIndexVisibility(View.GONE);
		}
		holder.icon.loadImage(contact.getIcon());
		holder.text.setLineText(0, contact.getName());
		holder.text.setLineText(1, contact.getDescription());
		holder.checkBox.setVisibility(checkable ? View.VISIBLE : View.GONE);
		// The check state comes from the item on every bind, since rows are recycled.
		holder.checkBox.setChecked(item.checked);
		return view;
	}

	private String initial(int position) {
		String key = (String) ((ContactItem) items.get(position).data).second;
		// The first character is taken as it is, so "a" and "A" start separate groups; an empty
		// key gives "".
		return key.isEmpty() ? "" : key.substring(0, 1);
	}

	/** The icon of a row that leaves the screen lets go of its image. */
	@Override
	public void onMovedToScrapHeap(View view) {
		((ViewHolder) view.getTag()).icon.getImageLoaderView().release();
	}
}
