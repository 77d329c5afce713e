/*
 * Shows every stamp from getStamps with an unlocked or unlock label, and lets the user unlock a
 * locked one by tapping it. load() fetches the list and, on the UI thread, replaces the adapter's
 * backing list before redrawing. unlock() sends the stamp's uid to unlockStamp behind a loading
 * dialog and calls load() again on success, so the labels come from the server rather than from a
 * local flip. onCreate clears the cached new-stamps flag before the first load.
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
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.ImageLoaderView;
import com.melvodor.libnakamap.components.ListRow;
import com.melvodor.nakamap.sdk.ActionBarHelper;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.ApiResponses;
import com.melvodor.nakamap.sdk.CacheStore;
import com.melvodor.nakamap.sdk.LoadingDialog;
import com.melvodor.nakamap.sdk.NakamapApi;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stamp store, Navigator's path "/stamp/store" (the side menu's Stamp store): the server's
 * stamps, each marked unlocked or not; a locked one tapped is unlocked. Opening it takes the "new"
 * mark off the menu's row (CacheStore's "VERSION"/"NEW_STAMPS_AVAILAVLE", which the menu reads).
 */
public class StampStoreActivity extends Activity {
    private final ActivityLifecycleHelper lifecycleHelper = new ActivityLifecycleHelper(this);
    /**
     * Replaced as a whole by each load; the adapter is built over this list and tap positions
     * index into it.
     */
    final List<ApiResponses.StampsResponse.Stamp> stamps = new ArrayList<ApiResponses.StampsResponse.Stamp>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getId("layout", "lobi_stamp_store_activity"));
        ActionBar.BackableContent title = ActionBarHelper.backableTitle(this);
        title.setText(ResourceLookup.getId("string", "lobi_stamp_store"));
        adapter = new ArrayAdapter<ApiResponses.StampsResponse.Stamp>(this, 0, stamps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast needs lobi_stamp_store_item's root to be a ListRow whose components 0,
                // 1 and 2 are the image loader, the one-line name and the state text.
                ListRow row = (ListRow) convertView;
                if (row == null) {
                    row = (ListRow) LayoutInflater.from(StampStoreActivity.this).inflate(ResourceLookup.getId("layout", "lobi_stamp_store_item"), parent, false);
                }
                ApiResponses.StampsResponse.Stamp stamp = getItem(position);
                ((ImageLoaderView) row.getComponent(0)).loadImage(stamp.image);
                ((ListRow.OneLine) row.getComponent(1)).setText(stamp.name);
                TextView state = (TextView) row.getComponent(2);
                // An unlocked stamp gets the lobi_stamp_unlocked text on the lobi_added color; a
                // locked one gets lobi_stamp_unlock on lobi_action_bar.
                state.setText(stamp.unlocked ? ResourceLookup.getId("string", "lobi_stamp_unlocked") : ResourceLookup.getId("string", "lobi_stamp_unlock"));
                state.setBackgroundResource(ResourceLookup.getId("color", stamp.unlocked ? "lobi_added" : "lobi_action_bar"));
                return row;
            }
        };
        ListView list = (ListView) findViewById(ResourceLookup.getId("id", "lobi_stamp_store_list"));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on unlocked rows do nothing.
                if (!stamps.get(position).unlocked) {
                    unlock(stamps.get(position));
                }
            }
        });
        lifecycleHelper.register();
        // Cleared on every open, before the request is sent and whatever its outcome.
        CacheStore.setValue("VERSION", "NEW_STAMPS_AVAILAVLE", Boolean.FALSE);
        load();
    }

    @Override
    protected void onDestroy() {
        lifecycleHelper.unregister();
        super.onDestroy();
    }

    private void load() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", UserSession.getCurrentUser().getToken());
        NakamapApi.getStamps(params, new NakamapApi.BaseCallback<ApiResponses.StampsResponse>(this) {
            @Override
            public void onResponse(final ApiResponses.StampsResponse response) {
                super.onResponse(response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first keeps a reload from doubling the rows: with 5 stamps, the
                        // reload after an unlock leaves 5 rows, not 10.
                        stamps.clear();
                        stamps.addAll(response.stamps);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /** Once unlocked, the stamps load again. */
    void unlock(ApiResponses.StampsResponse.Stamp stamp) {
        // Each tap shows its own dialog, which setProgress hands to the callback before
        // unlockStamp sends.
        LoadingDialog dialog = new LoadingDialog(this);
        dialog.setMessage(getString(ResourceLookup.getId("string", "lobi_loading_loading")));
        dialog.show();
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", UserSession.getCurrentUser().getToken());
        // The stamp is named by its uid alone.
        params.put("uid", stamp.uid);
        NakamapApi.BaseCallback<ApiResponses.StampUnlockResponse> callback = new NakamapApi.BaseCallback<ApiResponses.StampUnlockResponse>(this) {
            @Override
            public void onResponse(ApiResponses.StampUnlockResponse response) {
                super.onResponse(response);
                // load() only sends a new request here; the list itself changes later on the UI
                // thread in load's own callback, so no runOnUiThread is needed at this point.
                load();
            }
        };
        callback.setProgress(dialog);
        NakamapApi.unlockStamp(params, callback);
    }
}
