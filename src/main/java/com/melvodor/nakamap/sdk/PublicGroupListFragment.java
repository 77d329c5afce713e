package com.melvodor.nakamap.sdk;

import com.melvodor.libnakamap.value.GroupDetailValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home screen's tab of the public groups (NakamapApi2.getPublicGroups, on the API's executor),
 * shown and kept as GroupListFragment does. Once the reload flag is set, the next time the tab is
 * selected it refreshes.
 */
public class PublicGroupListFragment extends GroupListFragment {

	private static boolean reloadFlag;

	public PublicGroupListFragment() {
		kind = "public";
	}

	public static void setReloadFlag(boolean reload) {
		reloadFlag = reload;
	}

	@Override
	public void onPageSelected(int position) {
		// A page selected before its list is made (the home screen's start) keeps the flag for later.
		if (reloadFlag && adapter != null) {
			reloadFlag = false;
			setRefreshing(true);
		}
	}

	@Override
	protected void reload() {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("token", UserSession.getCurrentUser().getToken());
		final GroupsCallback callback = new GroupsCallback();
		NakamapApi.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					List<GroupDetailValue> groups = new ArrayList<GroupDetailValue>();
					for (ContactItem<GroupDetailValue, String> item : NakamapApi2.getPublicGroups(params).items) {
						groups.add(item.first);
					}
					callback.onResponse(new ApiResponses.GroupsResponse(groups));
				} catch (NakamapApi2.ApiException e) {
					// As NakamapApi's calls report: the server's refusal, or what failed.
					if (e.getErrorCode() != 0) {
						callback.onError(e.getErrorCode(), e.getErrorMessage());
					} else {
						callback.onError(e.getCause());
					}
				}
			}
		});
	}
}
