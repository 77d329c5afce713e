/*
 * Lazily creates a random UUID install id and persists it in UserSession. Also records a newly
 * created user as current and sets the hasCreatedUser flag.
 */
package com.melvodor.nakamap.sdk;

import android.text.TextUtils;

import com.melvodor.libnakamap.value.UserValue;

import java.util.UUID;

public final class InstallState {
    public final static String getInstallId() {
        String id = (String)UserSession.getValue("installId", "");
        // A null or empty stored value counts as unset, so a new id is generated.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            UserSession.putValue("installId", id);
        }
        return id;
    }
    
    public static void saveCreatedUser(UserValue value) {
        UserSession.setCurrentUser(value);
        UserSession.putValue("hasCreatedUser", Boolean.TRUE);
    }
}
