/*
 * Finishes the activity once the non-cancelable network error dialog, code 7, is acknowledged.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.DialogInterface;

final class NetworkErrorListener implements DialogInterface.OnClickListener {
   private final Activity activity;

   NetworkErrorListener(Activity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.activity.finish();
   }
}
