/*
 * Opens the segment settings screen when OK is pressed on the segment prompt, code 3; that
 * prompt's Skip button has no listener.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.DialogInterface;

final class SegmentSettingsListener implements DialogInterface.OnClickListener {
   private final Activity activity;

   SegmentSettingsListener(Activity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      Popinfo.showSegmentSettings(this.activity);
   }
}
