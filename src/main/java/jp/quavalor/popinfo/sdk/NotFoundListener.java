/*
 * Finishes the activity once the not-found error dialog, code 8, is acknowledged.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.DialogInterface;

final class NotFoundListener implements DialogInterface.OnClickListener {
   private final Activity activity;

   NotFoundListener(Activity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.activity.finish();
   }
}
