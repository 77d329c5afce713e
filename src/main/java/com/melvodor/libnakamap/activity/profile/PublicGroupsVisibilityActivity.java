/*
 * Lists the current user's groups, each paired with a visibility code held as a string, fetched
 * once when the screen opens. Each row turns its code into an index into three parallel arrays for
 * the icon, the colour and the label. Tapping a row opens a list dialog built from the same
 * labels, and the index of the tapped entry becomes the new code. That code is posted for the
 * group, and on success the row's item is replaced and the list redrawn. The row's position is
 * carried from the tap through choose and update into the callback.
 */
package com.melvodor.libnakamap.activity.profile;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.CustomDialog;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.nakamap.sdk.ActionBarHelper;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.ApiResponses;
import com.melvodor.nakamap.sdk.ContactItem;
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
 * One's own public groups with who sees them on one's profile, Navigator's path
 * "/profile/public_groups_visibility". A tapped group's visibility is chosen from a list and posted.
 */
public class PublicGroupsVisibilityActivity extends Activity {
    /** The names of the visibility codes "0" private, "1" friends and "2" public, in their order. */
    private static final String[] LABELS = {"lobi_visibility_private", "lobi_visibility_friends", "lobi_visibility_public"};
    /**
     * Indexed by the same code as LABELS, so all three arrays must keep the same length and order.
     */
    private static final String[] ICONS = {"lobi_icn_view_private", "lobi_icn_view_firend", "lobi_icn_view_public"};
    private static final String[] COLORS = {"lobi_gray", "lobi_blue_groups_visibility", "lobi_green_groups_visibility"};

    private final ActivityLifecycleHelper lifecycleHelper = new ActivityLifecycleHelper(this);
    /**
     * Each item pairs a group (first) with its visibility code (second); getView uses the code as
     * an array index, so it must be "0", "1" or "2".
     */
    final List<ContactItem<GroupDetailValue, String>> items = new ArrayList<ContactItem<GroupDetailValue, String>>();
    private BaseAdapter adapter;
    /**
     * Kept in a field so that the item listener, created before the dialog exists, can dismiss it.
     */
    CustomDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getId("layout", "lobi_profile_public_groups_activity"));
        ActionBar.BackableContent title = ActionBarHelper.backableTitle(this);
        title.setText(ResourceLookup.getId("string", "lobi_profile_public_groups_visibility"));
        adapter = new ArrayAdapter<ContactItem<GroupDetailValue, String>>(this, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(PublicGroupsVisibilityActivity.this).inflate(ResourceLookup.getId("layout", "lobi_group_public_list_item"), null);
                    view.setTag(new GroupItemHolder(view));
                    // The row's visibility part is made visible only once, when the row is
                    // inflated; recycled rows keep that state.
                    view.findViewById(ResourceLookup.getId("id", "lobi_group_list_visibility")).setVisibility(View.VISIBLE);
                }
                GroupDetailValue group = getItem(position).first;
                // Example: a code of "2" picks ICONS[2], COLORS[2] and LABELS[2]; a code that is
                // not a number from 0 to 2 throws here or at the array lookups.
                int visibility = Integer.parseInt(getItem(position).second);
                GroupItemHolder holder = (GroupItemHolder) view.getTag();
                holder.icon.loadImage(group.getIcon());
                holder.name.setText(NameFormatter.format(PublicGroupsVisibilityActivity.this, group.getName()));
                holder.time.setText(TimeFormatter.format(group.getLastUpdatedAt()));
                holder.memberCount.setText(String.valueOf(group.getMemberCount()));
                ((ImageView) view.findViewById(ResourceLookup.getId("id", "lobi_group_list_visibility_image")))
                        .setImageResource(ResourceLookup.getId("drawable", ICONS[visibility]));
                TextView text = (TextView) view.findViewById(ResourceLookup.getId("id", "lobi_group_list_visibility_text"));
                text.setTextColor(getResources().getColor(ResourceLookup.getId("color", COLORS[visibility])));
                text.setText(ResourceLookup.getId("string", LABELS[visibility]));
                return view;
            }
        };
        ListView list = (ListView) findViewById(ResourceLookup.getId("id", "lobi_profile_public_groups_list"));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(position);
            }
        });
        lifecycleHelper.register();

        // The list is fetched only here, once; later changes reach it through update instead of a
        // reload.
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", UserSession.getCurrentUser().getToken());
        NakamapApi.getMyVisibleGroups(params, new NakamapApi.BaseCallback<ApiResponses.PublicGroupsResponse>(this) {
            @Override
            public void onResponse(final ApiResponses.PublicGroupsResponse response) {
                super.onResponse(response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Appended, and onCreate sends this request once, so the list holds one
                        // copy of the server's items.
                        items.addAll(response.items);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        lifecycleHelper.unregister();
        super.onDestroy();
    }

    /** Offers the visibilities for the group at the position; the one tapped is posted. */
    void choose(final int position) {
        // The labels are built in LABELS order so that the index of the tapped dialog entry equals
        // the code to post.
        List<String> labels = new ArrayList<String>();
        for (String label : LABELS) {
            labels.add(getString(ResourceLookup.getId("string", label)));
        }
        dialog = CustomDialog.createListDialog(this, labels, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                // Example: tapping the second entry gives which 1, which is posted as the
                // visibility "1", friends; position is still the tapped group's row, captured in
                // choose.
                dialog.dismiss();
                update(position, String.valueOf(which));
            }
        });
        dialog.show();
    }

    void update(final int position, final String visibility) {
        LoadingDialog progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getString(ResourceLookup.getId("string", "lobi_loading_loading")));
        progressDialog.show();
        // Read before the request so the callback rebuilds the item with the same group object.
        final GroupDetailValue group = items.get(position).first;
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", UserSession.getCurrentUser().getToken());
        params.put("uid", group.getUid());
        params.put("visibility", visibility);
        NakamapApi.BaseCallback<ApiResponses.GroupVisibilityResponse> callback = new NakamapApi.BaseCallback<ApiResponses.GroupVisibilityResponse>(this) {
            @Override
            public void onResponse(ApiResponses.GroupVisibilityResponse response) {
                super.onResponse(response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The posted code, not anything read from the response, becomes the row's
                        // new value, and the group object is kept.
                        items.set(position, new ContactItem<GroupDetailValue, String>(group, visibility));
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };
        // The progress dialog is handed to the callback before the request is sent.
        callback.setProgress(progressDialog);
        NakamapApi.updateGroupVisibility(params, callback);
    }
}
