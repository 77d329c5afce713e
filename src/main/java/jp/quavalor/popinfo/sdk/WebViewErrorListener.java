/*
 * Finishes the activity once the non-cancelable web view error dialog, code 13, is acknowledged.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.DialogInterface;

final class WebViewErrorListener implements DialogInterface.OnClickListener {
   private final Activity activity;

   WebViewErrorListener(Activity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.activity.finish();
   }
}
