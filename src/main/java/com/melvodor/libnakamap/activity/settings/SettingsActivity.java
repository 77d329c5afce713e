/*
 * Mirrors three server-side switches: searchable, friends notices and news notices. onCreate loads
 * their values with getSettings and sets them without firing the click listeners, because
 * setChecked does not call an OnClickListener. A click posts the switch's new value through
 * change(), and a ChangeCallback built in the same call remembers that value. If the request
 * fails, the callback sets the switch to the opposite value, so it again shows the state from
 * before the click.
 */
package com.melvodor.libnakamap.activity.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.nakamap.sdk.ActionBarHelper;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.ApiResponses;
import com.melvodor.nakamap.sdk.NakamapApi;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.UserSession;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's settings, Navigator's path "/settings" (the side menu's settings button): whether
 * other users find the user in their search, and whether the notices of friends and of news come.
 * Each switch posts its change; a refused change puts the switch back.
 */
public class SettingsActivity extends Activity {
    private final ActivityLifecycleHelper lifecycleHelper = new ActivityLifecycleHelper(this);
    /**
     * Set in onCreate, then read by the click listeners, the settings response and each
     * ChangeCallback.
     */
    private CompoundButton searchable;
    private CompoundButton receiveFriendsNotice;
    private CompoundButton receiveNewsNotice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getId("layout", "lobi_settings_activity"));
        ActionBar.BackableContent title = ActionBarHelper.backableTitle(this);
        title.setText(ResourceLookup.getId("string", "lobi_settings"));
        searchable = (CompoundButton) findViewById(ResourceLookup.getId("id", "lobi_settings_searchable"));
        receiveFriendsNotice = (CompoundButton) findViewById(ResourceLookup.getId("id", "lobi_settings_receive_friends_notice"));
        receiveNewsNotice = (CompoundButton) findViewById(ResourceLookup.getId("id", "lobi_settings_receive_news_notice"));
        searchable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CompoundButton toggles itself before its OnClickListener runs, so change() and
                // the ChangeCallback both read the value just chosen.
                NakamapApi.updateSearchable(change("searchable", searchable), new ChangeCallback<ApiResponses.SearchableResponse>(searchable));
            }
        });
        receiveFriendsNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NakamapApi.updateReceiveFriendsNotice(change("receive_friends_notice", receiveFriendsNotice),
                        new ChangeCallback<ApiResponses.ReceiveFriendsNoticeResponse>(receiveFriendsNotice));
            }
        });
        receiveNewsNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NakamapApi.updateReceiveNewsNotice(change("receive_news_notice", receiveNewsNotice),
                        new ChangeCallback<ApiResponses.ReceiveNewsNoticeResponse>(receiveNewsNotice));
            }
        });
        lifecycleHelper.register();

        Map<String, String> params = new HashMap<String, String>();
        params.put("token", UserSession.getCurrentUser().getToken());
        NakamapApi.getSettings(params, new NakamapApi.BaseCallback<ApiResponses.SettingsResponse>(this) {
            @Override
            public void onResponse(final ApiResponses.SettingsResponse response) {
                super.onResponse(response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The server's value overrides any switch flipped before this response
                        // came.
                        searchable.setChecked(response.searchable);
                        receiveFriendsNotice.setChecked(response.receiveFriendsNotice);
                        receiveNewsNotice.setChecked(response.receiveNewsNotice);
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

    /** The setting's new value, as the switch now stands. */
    private static Map<String, String> change(String name, CompoundButton button) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", UserSession.getCurrentUser().getToken());
        // For "searchable" turned on, the params are the token plus searchable=1; turned off,
        // searchable=0.
        params.put(name, button.isChecked() ? "1" : "0");
        return params;
    }

    /** After the error shown as BaseCallback shows it, the switch goes back to where it was. */
    private final class ChangeCallback<T> extends NakamapApi.BaseCallback<T> {
        private final CompoundButton button;
        /**
         * The value that was sent, captured when the callback is built; putBack inverts it.
         */
        private final boolean checked;

        /**
         * Must be built while the switch still holds the value sent, which the click listeners
         * ensure by building it in the same call as change().
         */
        ChangeCallback(CompoundButton button) {
            super(SettingsActivity.this);
            this.button = button;
            this.checked = button.isChecked();
        }

        @Override
        public void onError(int code, String message) {
            super.onError(code, message);
            // Both failure paths, a server error code and a thrown error, put the switch back; a
            // success leaves it as clicked.
            putBack();
        }

        @Override
        public void onError(Throwable t) {
            super.onError(t);
            putBack();
        }

        private void putBack() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Inverting the sent value gives the earlier state: switching news notices on
                    // sends "1" with checked true, and a refusal sets it back to false.
                    // runOnUiThread keeps this view change on the UI thread.
                    button.setChecked(!checked);
                }
            });
        }
    }
}
