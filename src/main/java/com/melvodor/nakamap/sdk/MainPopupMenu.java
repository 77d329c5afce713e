package com.melvodor.nakamap.sdk;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * The home screen's popup: a content layout whose list (lobi_main_popup_menu_list) shows an
 * adapter's rows and a footer.
 */
public class MainPopupMenu extends PopupWindow {
	private final Activity activity;
	private ListView listView;
	private ListAdapter adapter;

	public MainPopupMenu(Activity activity) {
		super(activity);
		this.activity = activity;
		setFocusable(true);
	}

	public void setContentLayout(int layoutRes) {
		setContentView(LayoutInflater.from(activity).inflate(layoutRes, null));
		listView = (ListView) getContentView().findViewById(ResourceLookup.getId("id", "lobi_main_popup_menu_list"));
	}

	public void addFooterView(View view) {
		listView.addFooterView(view);
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		listView.setAdapter(adapter);
	}

	/** The adapter as it was set, not the list's wrapper around it and the footer. */
	public ListAdapter getAdapter() {
		return adapter;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}
}
