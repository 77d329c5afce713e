package com.melvodor.nakamap.sdk;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.melvodor.libnakamap.value.UserValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's accounts, for the home screen's account popup. The accounts and the selection are
 * kept for every adapter; a row that is touched becomes the selection, so the popup's click reads
 * the account that was picked.
 */
public class AccountListAdapter extends BaseAdapter {

	public static final class Item {
		public final UserValue user;

		Item(UserValue user) {
			this.user = user;
		}
	}

	/**
	 * Static, so every adapter shows the same list, and reload changes them all.
	 */
	private static final List<Item> items = new ArrayList<Item>();
	private static Item selectedItem;

	public static void reload() {
		// Reload makes new Items, while getView compares the selection by identity. Call
		// syncSelection afterwards, or no row shows as checked.
		items.clear();
		for (UserValue user : UserSession.getUsers()) {
			items.add(new Item(user));
		}
	}

	/** The current account is selected. */
	public static void initSelection() {
		// Null if the current user is not among the loaded accounts, for example before any
		// reload.
		selectedItem = find(UserSession.getCurrentUser());
	}

	/** After a reload, the selection is the new item of the same account. */
	public static void syncSelection() {
		if (selectedItem != null) {
			selectedItem = find(selectedItem.user);
		}
	}

	public static Item getSelectedItem() {
		return selectedItem;
	}

	public static void clearSelection() {
		selectedItem = null;
	}

	private static Item find(UserValue user) {
		for (Item item : items) {
			// UserValue.equals compares uids, so a refetched copy of the same account still
			// matches.
			if (item.user.equals(user)) {
				return item;
			}
		}
		return null;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Item getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView row = (CheckedTextView) convertView;
		if (row == null) {
			row = (CheckedTextView) LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
		}
		final Item item = getItem(position);
		// An unregistered user is shown by their app's name.
		row.setText(item.user.isRegistered() ? item.user.getName() : item.user.getApp().getName());
		row.setChecked(item == selectedItem);
		row.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The touch sets the selection before the click is handled. Returning false lets
				// the click still happen.
				selectedItem = item;
				return false;
			}
		});
		return row;
	}
}
