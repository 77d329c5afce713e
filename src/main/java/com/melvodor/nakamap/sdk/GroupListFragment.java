package com.melvodor.nakamap.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melvodor.libnakamap.activity.group.GroupListActivity;
import com.melvodor.libnakamap.components.PullDownOverScrollComponent;
import com.melvodor.libnakamap.value.GroupDetailValue;

import java.util.HashMap;
import java.util.Map;

/**
 * The home screen's tab of the user's own groups. It shows the list that CacheStore keeps for the
 * current user, and loads it from the server (reload) when the home screen asks for that, when none
 * is kept, when it comes back from a pause and when the list is pulled down (refreshing, with the
 * loading dialog). A tapped group opens its chat.
 */
public class GroupListFragment extends BaseGroupListFragment {

	/** The kind of the list that CacheStore keeps. */
	protected String kind = "private";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		listView = new ListView(context);
		pullDownComponent = new PullDownOverScrollComponent(context);
		// The header goes in before setAdapter, which older ListViews require; false keeps it from
		// being selected.
		listView.addHeaderView(pullDownComponent, null, false);
		addFooterSpace();
		adapter = new PullDownController(context, listView, pullDownComponent) {
			@Override
			protected void onPulled() {
				refreshLastUpdated();
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition counts the header, so the position maps to the right group.
				openChat(((GroupListItem) parent.getItemAtPosition(position)).group);
			}
		});
		return listView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A kept list is shown at once, before any answer from the server.
		GroupDetailList list = CacheStore.loadGroupList(kind, UserSession.getCurrentUser().getUid());
		if (list != null) {
			adapter.setItems(createGroupItems(context, wrapGroups(list.groups), kind));
		}
		// The activity must be a GroupListActivity. Its shouldLoadFromNetwork forces a reload even
		// when a list is kept.
		if (list == null || ((GroupListActivity) getActivity()).shouldLoadFromNetwork()) {
			reload();
		}
	}

	@Override
	protected void reload() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", UserSession.getCurrentUser().getToken());
		NakamapApi.getGroups(params, new GroupsCallback());
	}

	@Override
	protected void setRefreshing(boolean refreshing) {
		if (refreshing) {
			showProgressDialog();
			// This shows the dialog and starts the load; the response's setRefreshing(false) hides
			// it.
			reload();
		} else {
			hideProgressDialog();
		}
	}

	final void openChat(GroupDetailValue group) {
		// The group's detail is kept under the current user before the chat screen opens.
		CacheStore.saveGroupDetail(group, UserSession.getCurrentUser().getUid());
		Bundle args = new Bundle();
		args.putString("path", "/chat");
		args.putString("gid", group.getUid());
		args.putString("streamHost", group.getStreamHost());
		Navigator.navigate(args);
	}

	/** Keeps the groups that come for the user who asked, and shows them; an error is shown and ends the refreshing. */
	final class GroupsCallback extends NakamapApi.BaseCallback<ApiResponses.GroupsResponse> {
		/**
		 * Taken when the request starts, so the response is kept for the user who asked even if
		 * the current user changes.
		 */
		private final String uid = UserSession.getCurrentUser().getUid();

		GroupsCallback() {
			super(getActivity());
		}

		@Override
		public void onResponse(final ApiResponses.GroupsResponse response) {
			super.onResponse(response);
			CacheStore.saveGroupList(new GroupDetailList(kind, response.groups), uid);
			// The list is kept on the callback's thread; the adapter is changed only on the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.setItems(createGroupItems(context, wrapGroups(response.groups), kind));
					setRefreshing(false);
				}
			});
		}

		@Override
		public void onError(int statusCode, String responseBody) {
			super.onError(statusCode, responseBody);
			hideProgressDialog();
		}

		@Override
		public void onError(Throwable t) {
			super.onError(t);
			hideProgressDialog();
		}
	}
}
