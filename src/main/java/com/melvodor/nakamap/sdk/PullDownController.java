package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.melvodor.libnakamap.value.GroupDetailValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter of a pull-down list of groups. Pulled down at its top, the list opens its header
 * (the list's first row) by half the distance pulled; let go, FlingScroller brings the header back,
 * and a pull that opened it by the full lobi_pull_down_distance calls onPulled.
 */
public abstract class PullDownController extends BaseAdapter implements View.OnTouchListener, Runnable {
	private final Context context;
	private final ListView listView;
	private final View header;
	private final FlingScroller scroller;
	private final int pullDistance;
	private List<BaseGroupListFragment.GroupListItem> items = new ArrayList<BaseGroupListFragment.GroupListItem>();
	private float pullStart = -1;
	private int opened;

	public PullDownController(Context context, ListView listView, View header) {
		this.context = context;
		this.listView = listView;
		this.header = header;
		this.scroller = new FlingScroller(context);
		this.pullDistance = context.getResources().getDimensionPixelSize(ResourceLookup.getId("dimen", "lobi_pull_down_distance"));
		listView.setOnTouchListener(this);
		open(0);
	}

	protected abstract void onPulled();

	public void setItems(List<BaseGroupListFragment.GroupListItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public BaseGroupListFragment.GroupListItem getItem(int position) {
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
			view = LayoutInflater.from(context).inflate(ResourceLookup.getId("layout", "lobi_group_public_list_item"), parent, false);
			view.setTag(new GroupItemHolder(view));
		}
		GroupItemHolder holder = (GroupItemHolder) view.getTag();
		BaseGroupListFragment.GroupListItem item = getItem(position);
		GroupDetailValue group = item.group;
		holder.icon.loadImage(group.getIcon());
		holder.name.setText(group.getName());
		holder.time.setText(TimeFormatter.format(group.getLastUpdatedAt()));
		holder.memberCount.setText(String.valueOf(group.getMemberCount()));
		return view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			boolean atTop = listView.getFirstVisiblePosition() == 0
					&& (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= 0);
			// A pull starts where the finger is while the list is at its top, and not otherwise.
			if (opened == 0 && !atTop) {
				pullStart = -1;
			} else if (pullStart < 0) {
				pullStart = event.getY();
			}
			if (pullStart >= 0) {
				open(Math.max(0, Math.round((event.getY() - pullStart) / 2)));
				return opened > 0;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pullStart = -1;
			if (opened > 0) {
				if (opened >= pullDistance) {
					onPulled();
				}
				scroller.startScroll(opened);
				listView.post(this);
				return true;
			}
			return false;
		}
		return false;
	}

	/** A step of the header's way back. */
	@Override
	public void run() {
		if (scroller.computeScrollOffset()) {
			open(scroller.getCurrY());
			listView.postDelayed(this, 16);
		}
	}

	private void open(int height) {
		opened = height;
		// The list marks the header's own layout params as a header's, so they stay.
		ViewGroup.LayoutParams params = header.getLayoutParams();
		if (params == null) {
			header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
		} else {
			params.height = height;
			header.requestLayout();
		}
	}
}
