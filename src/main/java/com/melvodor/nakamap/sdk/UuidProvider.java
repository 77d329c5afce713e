/*
 * Delivers a device UUID. It reads the value from private shared preferences when one is stored;
 * otherwise it fetches one through UuidFetcher and saves it before passing it on.
 */
package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class UuidProvider {

    public interface UuidCallback {
        void onUuidLoaded(String uuid);
    }

    public static void fetchUuid(final Context context, final UuidCallback callback) {
        final SharedPreferences prefs = context.getSharedPreferences("uuid_prefs", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        // An empty stored string counts as missing, so a fetch runs.
        if (!TextUtils.isEmpty(uuid)) {
            callback.onUuidLoaded(uuid);
            return;
        }

        UuidCallback uuidCallback = new UuidCallback() {

            @Override
            public void onUuidLoaded(String uuid) {
                // commit writes synchronously, so the value is already saved when the caller is
                // notified, and later calls take the stored path.
                prefs.edit().putString("uuid", uuid).commit();
                callback.onUuidLoaded(uuid);
            }
        };

        new UuidFetcher(context, uuidCallback).fetch();
    }
}
