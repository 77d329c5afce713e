/*
 * Fills two text fields from the extras, and on the save button posts both fields to the profile
 * update call. The token for that call comes from the extras, not from the session. A loading
 * dialog is shown first and handed to the callback. On success the response's user becomes the
 * session's current user, and then the screen finishes on the UI thread.
 */
package com.melvodor.libnakamap.activity.profile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.nakamap.sdk.ActionBarHelper;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.ApiResponses;
import com.melvodor.nakamap.sdk.LoadingDialog;
import com.melvodor.nakamap.sdk.NakamapApi;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.UserSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Editing one's profile, Navigator's path "/profile/edit": the name ("EXTRA_USER_NAME") and the
 * description ("EXTRA_USER_DESCRIPTION") in text fields. Saving posts them with the user's token
 * ("EXTRA_USER_TOKEN"), keeps the reply's user as the current user and closes.
 */
public class ProfileEditActivity extends Activity {
    private final ActivityLifecycleHelper lifecycleHelper = new ActivityLifecycleHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getId("layout", "lobi_profile_edit_activity"));
        ActionBar.BackableContent title = ActionBarHelper.backableTitle(this);
        title.setText(ResourceLookup.getId("string", "lobi_profile_edit"));
        final EditText name = (EditText) findViewById(ResourceLookup.getId("id", "lobi_profile_edit_name"));
        final EditText description = (EditText) findViewById(ResourceLookup.getId("id", "lobi_profile_edit_description"));
        name.setText(getIntent().getStringExtra("EXTRA_USER_NAME"));
        description.setText(getIntent().getStringExtra("EXTRA_USER_DESCRIPTION"));
        findViewById(ResourceLookup.getId("id", "lobi_profile_edit_save")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read at the moment of the tap, so whatever is typed then is sent,
                // including empty strings.
                save(name.getText().toString(), description.getText().toString());
            }
        });
        lifecycleHelper.register();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, pairing the register call made at the end of
        // onCreate.
        lifecycleHelper.unregister();
        super.onDestroy();
    }

    void save(String name, String description) {
        // Shown before the request starts and passed to the callback through setProgress below, so
        // it covers the whole call.
        LoadingDialog dialog = new LoadingDialog(this);
        dialog.setMessage(getString(ResourceLookup.getId("string", "lobi_loading_loading")));
        dialog.show();
        Map<String, String> params = new HashMap<String, String>();
        // The token comes from the intent rather than UserSession, so the opener decides which
        // token authorises the update.
        params.put("token", getIntent().getStringExtra("EXTRA_USER_TOKEN"));
        params.put("name", name);
        params.put("description", description);
        NakamapApi.BaseCallback<ApiResponses.UpdateProfileResponse> callback = new NakamapApi.BaseCallback<ApiResponses.UpdateProfileResponse>(this) {
            @Override
            public void onResponse(ApiResponses.UpdateProfileResponse response) {
                super.onResponse(response);
                // The session is updated on the callback's thread before the screen closes, so
                // whatever reads the current user after this screen sees the response's user.
                UserSession.setCurrentUser(response.user);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Closing happens only in onResponse, so the screen closes only after a
                        // reply with the saved profile.
                        finish();
                    }
                });
            }
        };
        callback.setProgress(dialog);
        NakamapApi.updateProfile(params, callback);
    }
}
