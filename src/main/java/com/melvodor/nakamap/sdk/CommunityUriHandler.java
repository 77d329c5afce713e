/*
 * Opens the community screen from a URI unless AppStateChecker reports the app as unavailable. It
 * reads the category and app.uid query parameters and makes the matching account the session's
 * current user. It then broadcasts the account change and resets navigation to the root before
 * navigating with the community arguments.
 */
package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.libnakamap.value.UserValue;

public final class CommunityUriHandler {
    public static void openCommunity(final Context context, final Uri data) {
        if (!AppStateChecker.isUnavailable(context)) {
            final String category = data.getQueryParameter("category");
            final String appUid = data.getQueryParameter("app.uid");
            final Bundle arguments = new Bundle();
            arguments.putString("path", "/community");
            // A category of "0" counts as no category, so categoryId is left out; for example
            // ?category=5 gives categoryId "5".
            if (category != null && !category.equals("0")) {
                arguments.putString("categoryId", category);
            }
            Analytics.start();
            UserValue selectAccount;
            if (appUid != null) {
                selectAccount = UserSession.findUserByAppUid(appUid);
            }
            else {
                selectAccount = null;
            }
            // Fall back to the current user when no account matches the given uid
            if (selectAccount == null) {
                selectAccount = UserSession.getCurrentUser();
            }
            // The current user is set and the change is broadcast even when the selected account
            // is already current.
            UserSession.setCurrentUser(selectAccount);
            NakamapBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.melvodor.libnakamap.activity.group.ON_ACCOUNT_CHANGE"));
            // The stack is reset to the root and the root pushed before navigate runs with the
            // path and category arguments.
            Navigator.resetTo("/");
            Navigator.pushPath("/");
            Navigator.navigate(arguments);
        }
    }
}
