/*
 * Shows a user's groups fetched page by page. loadNextPage appends each page to the shared groups
 * list and stores the next cursor, and the scroll listener calls it whenever the last row is in
 * view. The loading flag and the cursor guard the calls together, so at most one request is on its
 * way and none is sent after the last page. Tapping a row fetches that group and hands the reply
 * to ProfileActivity's chat-opening callback.
 */
package com.melvodor.libnakamap.activity.profile;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.nakamap.sdk.ActionBarHelper;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.ApiResponses;
import com.melvodor.nakamap.sdk.GroupItemHolder;
import com.melvodor.nakamap.sdk.LoadingDialog;
import com.melvodor.nakamap.sdk.NakamapApi;
import com.melvodor.nakamap.sdk.NameFormatter;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.TimeFormatter;
import com.melvodor.nakamap.sdk.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A user's public groups, Navigator's path "/profile/public_groups" (extras "EXTRA_USER_UID",
 * "EXTRA_USER_NAME"): a page from the server, the next one (the reply's cursor) once the list's end
 * shows. A group's row opens its chat as the profile's rows do.
 */
public class PublicGroupsActivity extends Activity {
    private final ActivityLifecycleHelper lifecycleHelper = new ActivityLifecycleHelper(this);
    /**
     * Backs the adapter directly; it only grows by whole pages on the UI thread, so a row's
     * position stays valid for open.
     */
    final List<GroupDetailValue> groups = new ArrayList<GroupDetailValue>();
    private BaseAdapter adapter;
    /** The next page's cursor: null before the first page, "0" after the last. */
    String cursor;
    /**
     * True from the moment a request is sent until its page is stored; onScroll fires repeatedly
     * while the end is in view, and this flag keeps those calls from asking for the same page
     * again.
     */
    boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getId("layout", "lobi_profile_public_groups_activity"));
        ActionBar.BackableContent title = ActionBarHelper.backableTitle(this);
        title.setText(getString(ResourceLookup.getId("string", "lobi_profile_public_groups_of"), getIntent().getStringExtra("EXTRA_USER_NAME")));
        // Resource id 0 is passed because getView inflates its own row layout and never uses the
        // adapter's.
        adapter = new ArrayAdapter<GroupDetailValue>(this, 0, groups) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // A recycled row already carries its GroupItemHolder as its tag, so inflation and
                // the view lookups happen once per row view.
                if (view == null) {
                    view = LayoutInflater.from(PublicGroupsActivity.this).inflate(ResourceLookup.getId("layout", "lobi_group_public_list_item"), null);
                    view.setTag(new GroupItemHolder(view));
                }
                GroupDetailValue group = getItem(position);
                GroupItemHolder holder = (GroupItemHolder) view.getTag();
                holder.icon.loadImage(group.getIcon());
                holder.name.setText(NameFormatter.format(PublicGroupsActivity.this, group.getName()));
                holder.time.setText(TimeFormatter.format(group.getLastUpdatedAt()));
                holder.memberCount.setText(String.valueOf(group.getMemberCount()));
                return view;
            }
        };
        ListView list = (ListView) findViewById(ResourceLookup.getId("id", "lobi_profile_public_groups_list"));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(groups.get(position));
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen. With an empty list the counts are 0 + 0 ==
                // 0, so this also fires before the first page arrives, and the loading flag
                // absorbs it.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    loadNextPage();
                }
            }
        });
        lifecycleHelper.register();
        // The first request is sent here without waiting for a scroll, while cursor is still null.
        loadNextPage();
    }

    @Override
    protected void onDestroy() {
        lifecycleHelper.unregister();
        super.onDestroy();
    }

    /** Asks for the next page unless one is on its way or the last one came. */
    void loadNextPage() {
        if (loading || "0".equals(cursor)) {
            return;
        }
        loading = true;
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", UserSession.getCurrentUser().getToken());
        params.put("uid", getIntent().getStringExtra("EXTRA_USER_UID"));
        // The first request sends no cursor at all; later requests send the value from the
        // previous reply.
        if (cursor != null) {
            params.put("cursor", cursor);
        }
        NakamapApi.getUserVisibleGroups(params, new NakamapApi.BaseCallback<ApiResponses.UserVisibleGroupsResponse>(this) {
            @Override
            public void onResponse(final ApiResponses.UserVisibleGroupsResponse response) {
                super.onResponse(response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        groups.addAll(response.groups);
                        // Example: replies with cursors "20" and then "0" lead to a second request
                        // with cursor "20", and after that every call returns at once.
                        cursor = response.nextCursor;
                        loading = false;
                        // The list grows and is laid out again; if the new rows still fit on
                        // screen, the end can be in view again, and the next page is asked for
                        // right away.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /** Fetches the group and opens its chat, as the profile's group rows do. */
    void open(GroupDetailValue group) {
        LoadingDialog progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getString(ResourceLookup.getId("string", "lobi_loading_loading")));
        progressDialog.show();
        // The dialog shown above goes to ProfileActivity's callback, which receives the group
        // call's reply.
        ProfileActivity.OpenChatCallback callback = new ProfileActivity.OpenChatCallback(this);
        callback.setProgressDialog(progressDialog);
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", UserSession.getCurrentUser().getToken());
        // The tapped group's uid is sent, not the uid of the profile's owner.
        params.put("uid", group.getUid());
        NakamapApi.getGroup(params, callback);
    }
}
