/*
 * Records the answer to the location prompt and ends the consent chain. The positive button
 * enables both location and Wi-Fi, and any other button disables both. Either way, the location
 * agreement is marked as answered, and the analytics and Wi-Fi agreement flags copy the
 * POPINFO_USES_ANALYTICS and POPINFO_USES_WIFI settings. The end of initialization is then
 * announced and registration refreshed.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.DialogInterface;

final class LocationAgreementListener implements DialogInterface.OnClickListener {
   private final Activity activity;

   LocationAgreementListener(Activity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      PreferenceStore.setLocationEnabled(this.activity, which == DialogInterface.BUTTON_POSITIVE);
      PreferenceStore.setWifiEnabled(this.activity, which == DialogInterface.BUTTON_POSITIVE);
      PreferenceStore.putBoolean(this.activity, "popinfo_agreement_location", true);
      PreferenceStore.putBoolean(this.activity, "popinfo_agreement_analytics", MetaDataReader.getMetaBoolean(this.activity, "POPINFO_USES_ANALYTICS"));
      PreferenceStore.putBoolean(this.activity, "popinfo_agreement_wifi", MetaDataReader.getMetaBoolean(this.activity, "POPINFO_USES_WIFI"));
      CallbackDispatcher.notifyInitializationEnded(this.activity);
      Popinfo.refreshRegistration(this.activity);
   }
}
