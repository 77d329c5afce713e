/*
 * Retargets each received intent, extras intact, to PopinfoService and starts it, then sets the
 * ordered-broadcast result to OK.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Popinfo GCM Messageを受け取るためのBroadcastReceiver。
 */
class PopinfoBaseGCMReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, PopinfoService.class);
        context.startService(intent);

        setResult(Activity.RESULT_OK, null, null);
    }
}
