/*
 * Handles OK on the general agreement dialog by moving the consent chain on to the push step,
 * dialog code 1.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.DialogInterface;

final class InitAgreementListener implements DialogInterface.OnClickListener {
   private final Activity activity;

   InitAgreementListener(Activity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      DialogFactory.createDialog(this.activity, 1);
   }
}
