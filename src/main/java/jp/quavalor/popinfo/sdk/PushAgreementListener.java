/*
 * Stores the push choice, enabled only for the positive button, and marks push agreement as
 * answered whichever button was pressed. It then continues the consent chain with the location
 * step, code 2.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.DialogInterface;

final class PushAgreementListener implements DialogInterface.OnClickListener {
   private final Activity activity;

   PushAgreementListener(Activity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      PreferenceStore.setEnabled(this.activity, which == DialogInterface.BUTTON_POSITIVE);
      PreferenceStore.putBoolean(this.activity, "popinfo_agreement_push", true);
      DialogFactory.createDialog(this.activity, 2);
   }
}
