package com.melvodor.nakamap.sdk;

import android.content.Context;

/**
 * Hands the install's uuid, the one that InstallState keeps, to the callback.
 */
final class UuidFetcher {

    private final UuidProvider.UuidCallback callback;

    UuidFetcher(Context context, UuidProvider.UuidCallback callback) {
        this.callback = callback;
    }

    void fetch() {
        callback.onUuidLoaded(InstallState.getInstallId());
    }
}
