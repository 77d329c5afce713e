/*
 * Lets the user pick a stamp and post it to a group chat. startStamp puts the path, the group and
 * the chat text into a Bundle for Navigator, and post reads the group and the text back from the
 * intent extras under the same keys. onCreate fills the grid once from getStamps on the UI thread.
 * A tap calls post, which shows a loading dialog, sends the stamp's image with image_type "stamp"
 * through postGroupChat, and closes the screen when the post succeeds.
 */
package com.melvodor.libnakamap.activity.stamp;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.ImageLoaderView;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.nakamap.sdk.ActionBarHelper;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.ApiResponses;
import com.melvodor.nakamap.sdk.LoadingDialog;
import com.melvodor.nakamap.sdk.NakamapApi;
import com.melvodor.nakamap.sdk.Navigator;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stamp picker, Navigator's path "/stamp": the server's stamps in a grid. The one tapped is
 * posted to the group ("GroupDetailValue") with the text ("text") that the chat box held, and the
 * picker closes.
 */
public class StampActivity extends Activity {
    private final ActivityLifecycleHelper lifecycleHelper = new ActivityLifecycleHelper(this);
    /**
     * The grid's backing list, filled once by the getStamps response; tap positions index into it.
     */
    final List<ApiResponses.StampsResponse.Stamp> stamps = new ArrayList<ApiResponses.StampsResponse.Stamp>();
    private BaseAdapter adapter;

    /** Opens the picker; fromChat is true at the only call (the chat's stamp button) and changes nothing. */
    public static void startStamp(GroupDetailValue groupDetail, String text, boolean fromChat) {
        // The "path" value selects this screen in Navigator; the other two keys are read back by
        // post.
        Bundle args = new Bundle();
        args.putString("path", "/stamp");
        args.putParcelable("GroupDetailValue", groupDetail);
        args.putString("text", text);
        Navigator.navigate(args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getId("layout", "lobi_stamp_activity"));
        ActionBar.BackableContent title = ActionBarHelper.backableTitle(this);
        title.setText(ResourceLookup.getId("string", "lobi_chat_stamps"));
        adapter = new ArrayAdapter<ApiResponses.StampsResponse.Stamp>(this, 0, stamps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are refilled; a new cell is inflated from lobi_stamp_item, which
                // must hold the lobi_stamp_image loader view and the lobi_stamp_name text.
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(StampActivity.this).inflate(ResourceLookup.getId("layout", "lobi_stamp_item"), parent, false);
                }
                ((ImageLoaderView) view.findViewById(ResourceLookup.getId("id", "lobi_stamp_image"))).loadImage(getItem(position).image);
                ((TextView) view.findViewById(ResourceLookup.getId("id", "lobi_stamp_name"))).setText(getItem(position).name);
                return view;
            }
        };
        GridView grid = (GridView) findViewById(ResourceLookup.getId("id", "lobi_stamp_grid"));
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                post(stamps.get(position));
            }
        });
        lifecycleHelper.register();

        Map<String, String> params = new HashMap<String, String>();
        params.put("token", UserSession.getCurrentUser().getToken());
        NakamapApi.getStamps(params, new NakamapApi.BaseCallback<ApiResponses.StampsResponse>(this) {
            @Override
            public void onResponse(final ApiResponses.StampsResponse response) {
                super.onResponse(response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs once per onCreate, so appending to the empty list gives the
                        // server's stamps in order.
                        stamps.addAll(response.stamps);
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

    void post(ApiResponses.StampsResponse.Stamp stamp) {
        // Each tap builds and shows its own dialog before the request goes out; setProgress below
        // hands it to the callback.
        LoadingDialog dialog = new LoadingDialog(this);
        dialog.setMessage(getString(ResourceLookup.getId("string", "lobi_loading_loading")));
        dialog.show();
        // Requires the "GroupDetailValue" extra that startStamp puts; its uid names the group the
        // stamp is posted to.
        GroupDetailValue groupDetail = getIntent().getParcelableExtra("GroupDetailValue");
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", UserSession.getCurrentUser().getToken());
        params.put("uid", groupDetail.getUid());
        // The chat box's text goes along as the message, so the stamp and that text are sent in
        // one post.
        params.put("message", getIntent().getStringExtra("text"));
        params.put("image", stamp.image);
        params.put("image_type", "stamp");
        NakamapApi.BaseCallback<ApiResponses.PostChatResponse> callback = new NakamapApi.BaseCallback<ApiResponses.PostChatResponse>(this) {
            @Override
            public void onResponse(ApiResponses.PostChatResponse response) {
                super.onResponse(response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Closing only on success leaves the picker open after a failure, so
                        // another stamp can be tapped.
                        finish();
                    }
                });
            }
        };
        // The dialog is attached before postGroupChat sends, so it is in place before any response
        // can reach the callback.
        callback.setProgress(dialog);
        NakamapApi.postGroupChat(params, callback);
    }
}
