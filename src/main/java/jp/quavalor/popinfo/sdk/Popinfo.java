package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

/**
 * Popinfo SDKの入口です.
 */
public final class Popinfo {
	private static final String VERSION_NAME = "2.1";

	/**
	 * メッセージのコンテントプロバイダのURIです.
	 */
	public static final class MessageColumns {
		public static Uri getContentUri(Context context) {
			return Uri.parse("content://" + context.getPackageName() + ".popinfo/messages");
		}
	}

	/**
	 * アプリの起動時にメインアクティビティから呼び出します.
	 * 初回は同意ダイアログ(案内、プッシュ、位置情報)を表示し、同意後に端末を登録します.
	 * 以降の起動では端末の登録を更新します.
	 * Once the device is registered, with meta-data POPINFO_SHOW_SEGMENT_SETTINGS on, the segment prompt
	 * comes once (again after the registration is reset).
	 */
	public static void start(Activity activity) {
		// Settings that the user has not set yet take the defaults of the settings screen.
		PreferenceManager.setDefaultValues(activity, PopinfoUtils.getResourceId(activity, "popinfo_prefs", "xml"), false);
		// While either agreement is still pending, the consent dialog shows and registration waits
		// for the user's answer.
		if (PreferenceStore.needsPushAgreement(activity) || PreferenceStore.needsLocationAgreement(activity)) {
			DialogFactory.createDialog(activity, 0);
		} else {
			refreshRegistration(activity);
			// The register request runs later in PopinfoService, so a device registered by this
			// call gets the segment prompt only on a later start.
			if (PreferenceStore.isRegistered(activity) && MetaDataReader.getMetaBoolean(activity, "POPINFO_SHOW_SEGMENT_SETTINGS")
					&& !PreferenceStore.getBoolean(activity, "popinfo_segment_initialized")) {
				DialogFactory.createDialog(activity, 3);
			}
		}
	}

	/**
	 * Meta-data POPINFO_DEBUG_MODE turns on the SDK's log output.
	 */
	static boolean isDebugMode(Context context) {
		return MetaDataReader.getMetaBoolean(context, "POPINFO_DEBUG_MODE");
	}

	/**
	 * 端末の登録をやり直します.
	 */
	static void refreshRegistration(Context context) {
		PopinfoUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.intent.REGISTER");
	}

	/**
	 * Fetches new messages into the provider off the UI thread; open lists follow the provider.
	 */
	static void updateListData(final Context context) {
		// Keeps the network sync off the calling thread; the returned messages are dropped here.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				PopinfoUtils.syncMessages(context);
				return null;
			}
		}.execute();
	}

	/**
	 * セグメント設定画面を開きます.
	 */
	static void showSegmentSettings(Activity activity) {
		activity.startActivity(new Intent(activity, PopinfoWebView.class));
	}

	static String getVersionName() {
		return VERSION_NAME;
	}
}
