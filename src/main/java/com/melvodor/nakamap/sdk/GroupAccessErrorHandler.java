/*
 * Reacts to a failed group request by clearing cached group data and returning to the root route.
 * A 404 removes this user's group entry and the group detail for every session user, then shows a
 * toast and navigates on the UI thread. A 403 clears only this user's entries and navigates on the
 * calling thread.
 */
package com.melvodor.nakamap.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.melvodor.libnakamap.value.UserValue;

import java.util.List;

public final class GroupAccessErrorHandler {

    public static final void handleGroupAccessError(final Activity activity, int statusCode,
            final String userId, final String groupId) {
        // Other status codes, and a 404 with an empty or null group id, do nothing.
        if (statusCode == 404 && !TextUtils.isEmpty(groupId)) {
            CacheStore.removeGroup(groupId, userId);

            List<UserValue> users = UserSession.getUsers();
            for (UserValue user: users) {
                CacheStore.removeGroupDetail(groupId, user.getUid());
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity,
                            com.melvodor.nakamap.sdk.ResourceLookup.getIdentifier("string", "lobi_this_group"),
                            Toast.LENGTH_SHORT).show();
                    Navigator.navigate("/");
                }
            });
        } else
        if (statusCode == 403) {
            CacheStore.removeGroup(groupId, userId);
            CacheStore.removeGroupDetail(groupId, userId);
            Navigator.navigate("/");
        }
    }
}
