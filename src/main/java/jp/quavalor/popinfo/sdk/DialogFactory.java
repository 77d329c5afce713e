/*
 * Builds and immediately shows one of the SDK's dialogs, chosen by an integer code, and returns
 * it. It returns null when the code is unknown, when no dialog is needed, or when the window
 * cannot take a dialog. Codes 0 and 1 either show their consent prompt or fall straight through to
 * the next code. Code 2 either shows the location prompt or ends the chain. The button listeners
 * in the other files resume the chain at the next code, so start-of-initialization is announced at
 * code 0 and the end is announced either at code 2 or by the location listener. The other codes
 * are standalone progress, error, notice and token dialogs.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.WindowManager;
import android.widget.EditText;

final class DialogFactory {
   /**
    * Each case catches WindowManager.BadTokenException and returns null instead. show() throws it
    * when the activity's window token is no longer valid, for example after the activity has
    * finished, so callers must accept null.
    */
   static AlertDialog createDialog(Activity activity, int what) {
      switch(what) {
      case 0:
         try {
            // Fired before deciding whether any prompt is needed, so it happens even when the
            // chain runs straight through to code 2 without showing anything.
            CallbackDispatcher.notifyInitializationStarted(activity);
            // The general agreement appears only when the app uses location and has not set
            // POPINFO_SKIP_INIT_AGREEMENT; otherwise control passes directly to the push step.
            if(MetaDataReader.usesLocation(activity) && !MetaDataReader.getMetaBoolean(activity, "POPINFO_SKIP_INIT_AGREEMENT")) {
               String message = "popinfo_init_agreement_message";
               // The resource key grows by suffix. With both the analytics and Wi-Fi flags set it
               // becomes popinfo_init_agreement_message_analytics_wifi; with only Wi-Fi it becomes
               // popinfo_init_agreement_message_wifi.
               if(MetaDataReader.getMetaBoolean(activity, "POPINFO_USES_ANALYTICS")) {
                  message = message + "_analytics";
               }

               if(MetaDataReader.getMetaBoolean(activity, "POPINFO_USES_WIFI")) {
                  message = message + "_wifi";
               }

               // Not cancelable, so the only way out is OK, whose listener continues the chain
               // with code 1.
               return (new AlertDialog.Builder(activity)).setTitle(PopinfoUtils.getResourceId(activity, "popinfo_information", "string")).setMessage(PopinfoUtils.getResourceId(activity, message, "string")).setIcon(android.R.drawable.ic_dialog_info).setCancelable(false).setPositiveButton(android.R.string.ok, new InitAgreementListener(activity)).show();
            }

            // Recursion continues the chain synchronously; the value returned is whichever later
            // step actually showed a dialog, or null.
            return createDialog(activity, 1);
         } catch (WindowManager.BadTokenException e) {
            return null;
         }
      case 1:
         try {
            // Asked only while the preference store reports that push agreement is still needed;
            // otherwise control falls through to the location step.
            if(PreferenceStore.needsPushAgreement(activity)) {
               String message = "popinfo_init_push_message";
               // When popups are turned off in preferences, the variant key without popup wording
               // is used instead.
               if(!PreferenceStore.getBoolean(activity, "popinfo_popup_enabled")) {
                  message = "popinfo_init_push_message_no_popup";
               }

               // One listener serves both buttons and tells them apart by its which argument,
               // enabling push only for the positive button.
               PushAgreementListener listener = new PushAgreementListener(activity);
               // The message resource is formatted with the app label as its argument, and the
               // negative button carries the "don't allow" text.
               return (new AlertDialog.Builder(activity)).setTitle(PopinfoUtils.getResourceId(activity, "popinfo_init_push_title", "string")).setMessage(PopinfoUtils.getFormattedString(activity, message, PopinfoUtils.getAppLabel(activity))).setIcon(android.R.drawable.ic_dialog_info).setCancelable(false).setPositiveButton(android.R.string.ok, listener).setNegativeButton(PopinfoUtils.getStringResource(activity, "popinfo_init_dont_allow"), listener).show();
            }

            return createDialog(activity, 2);
         } catch (WindowManager.BadTokenException e) {
            return null;
         }
      case 2:
         try {
            AlertDialog dialog = null;
            // Shown only while location agreement is still needed; the Wi-Fi flag swaps in the
            // Wi-Fi wording of the message.
            if(PreferenceStore.needsLocationAgreement(activity)) {
               LocationAgreementListener listener = new LocationAgreementListener(activity);
               String message = "popinfo_init_location_message";
               if(MetaDataReader.getMetaBoolean(activity, "POPINFO_USES_WIFI")) {
                  message = "popinfo_init_location_message_wifi";
               }

               return (new AlertDialog.Builder(activity)).setTitle(PopinfoUtils.getResourceId(activity, "popinfo_init_location_title", "string")).setMessage(PopinfoUtils.getFormattedString(activity, message, PopinfoUtils.getAppLabel(activity))).setIcon(android.R.drawable.ic_dialog_info).setCancelable(false).setPositiveButton(android.R.string.ok, listener).setNegativeButton(PopinfoUtils.getStringResource(activity, "popinfo_init_dont_allow"), listener).show();
            }

            // No location prompt is needed, so the chain ends here. The end is announced,
            // registration is refreshed, and null is returned because no dialog was shown.
            CallbackDispatcher.notifyInitializationEnded(activity);
            Popinfo.refreshRegistration(activity);
            return dialog;
         } catch (WindowManager.BadTokenException e) {
            return null;
         }
      case 3:
         try {
            // Written before show(), so the flag is set even when show() throws and null is
            // returned.
            PreferenceStore.putBoolean(activity, "popinfo_segment_initialized", true);
            // The Skip button has no listener and only dismisses; only OK opens the segment
            // settings.
            return (new AlertDialog.Builder(activity)).setTitle(PopinfoUtils.getResourceId(activity, "popinfo_init_segment_title", "string")).setMessage(PopinfoUtils.getFormattedString(activity, "popinfo_init_segment_message", PopinfoUtils.getAppLabel(activity))).setIcon(android.R.drawable.ic_dialog_info).setCancelable(false).setPositiveButton(android.R.string.ok, new SegmentSettingsListener(activity)).setNegativeButton(PopinfoUtils.getResourceId(activity, "popinfo_init_skip", "string"), null).show();
         } catch (WindowManager.BadTokenException e) {
            return null;
         }
      case 4:
         try {
            // Progress dialogs (codes 4, 5 and 9) have no title and are returned still open;
            // nothing here dismisses them, so the caller must.
            return ProgressDialog.show(activity, null, PopinfoUtils.getStringResource(activity, "popinfo_receiving"));
         } catch (WindowManager.BadTokenException e) {
            return null;
         }
      case 5:
         try {
            return ProgressDialog.show(activity, null, PopinfoUtils.getStringResource(activity, "popinfo_message_connecting"));
         } catch (WindowManager.BadTokenException e) {
            return null;
         }
      case 6:
         try {
            // Cancelable network error with no listener: pressing OK or Back just closes it.
            return (new AlertDialog.Builder(activity)).setTitle(PopinfoUtils.getResourceId(activity, "popinfo_error", "string")).setMessage(PopinfoUtils.getResourceId(activity, "popinfo_message_error_network", "string")).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, null).show();
         } catch (WindowManager.BadTokenException e) {
            return null;
         }
      case 7:
         try {
            // Same message as code 6, but not cancelable, and OK finishes the activity.
            return (new AlertDialog.Builder(activity)).setTitle(PopinfoUtils.getResourceId(activity, "popinfo_error", "string")).setMessage(PopinfoUtils.getResourceId(activity, "popinfo_message_error_network", "string")).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).setPositiveButton(android.R.string.ok, new NetworkErrorListener(activity)).show();
         } catch (WindowManager.BadTokenException e) {
            return null;
         }
      case 8:
         try {
            // Not cancelable; acknowledging the not-found error finishes the activity.
            return (new AlertDialog.Builder(activity)).setTitle(PopinfoUtils.getResourceId(activity, "popinfo_error", "string")).setMessage(PopinfoUtils.getResourceId(activity, "popinfo_message_not_found", "string")).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).setPositiveButton(android.R.string.ok, new NotFoundListener(activity)).show();
         } catch (WindowManager.BadTokenException e) {
            return null;
         }
      case 9:
         try {
            return ProgressDialog.show(activity, null, PopinfoUtils.getStringResource(activity, "popinfo_saving"));
         } catch (WindowManager.BadTokenException e) {
            return null;
         }
      case 10:
         try {
            // Cancelable saving error with no listener, so dismissing it leaves the activity
            // running.
            return (new AlertDialog.Builder(activity)).setTitle(PopinfoUtils.getResourceId(activity, "popinfo_error", "string")).setMessage(PopinfoUtils.getResourceId(activity, "popinfo_saving_failed", "string")).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, null).show();
         } catch (WindowManager.BadTokenException e) {
            return null;
         }
      case 11:
         try {
            return (new AlertDialog.Builder(activity)).setTitle(PopinfoUtils.getResourceId(activity, "popinfo_information", "string")).setMessage(PopinfoUtils.getResourceId(activity, "popinfo_not_registered", "string")).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.ok, null).show();
         } catch (WindowManager.BadTokenException e) {
            return null;
         }
      case 12:
         try {
            AlertDialog dialog = null;
            // The field is prefilled with the stored popinfo_id; when none is stored it stays
            // empty and shows the hint.
            EditText tokenView = new EditText(activity);
            tokenView.setText(PreferenceStore.getNullableString(activity, "popinfo_id"));
            tokenView.setHint(PopinfoUtils.getResourceId(activity, "popinfo_about_no_token", "string"));
            // Built with create() rather than show(), because the view with spacing is set on the
            // dialog itself. setView(view, 8, 0, 8, 0) adds 8 pixels of spacing on the left and
            // the right only.
            dialog = (new AlertDialog.Builder(activity)).setTitle(PopinfoUtils.getResourceId(activity, "popinfo_about_token_title", "string")).setMessage(PopinfoUtils.getResourceId(activity, "popinfo_about_token_message", "string")).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.ok, null).create();
            dialog.setView(tokenView, 8, 0, 8, 0);
            dialog.show();
            return dialog;
         } catch (WindowManager.BadTokenException e) {
            return null;
         }
      case 13:
         try {
            return (new AlertDialog.Builder(activity)).setTitle(PopinfoUtils.getResourceId(activity, "popinfo_error", "string")).setMessage(PopinfoUtils.getResourceId(activity, "popinfo_webview_error", "string")).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).setPositiveButton(android.R.string.ok, new WebViewErrorListener(activity)).show();
         } catch (WindowManager.BadTokenException e) {
            return null;
         }
      default:
         // Unknown codes show nothing.
         return null;
      }
   }
}
