package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import jp.quavalor.popinfo.sdk.data.PopinfoCategoryData;

import org.json.JSONArray;

/**
 * Forwards SDK events to one app-supplied callback, loaded once and cached.
 */
final class CallbackDispatcher {

	private static PopinfoBaseCallback callback = null;

	/**
	 * ポップインフォメッセージ受信時のコールバックを呼び出します。
	 * @param context コンテキスト
	 * @param intent 受信したメッセージのIntent
	 */
	static void notifyPushMessageReceived(Context context, Intent intent) {
		getCallback(context).onReceivedPushMessage(context, intent);
	}
	
	/**
	 * メッセージ一覧画面を開始する前にコールバックを呼び出します。
	 * @param context コンテキスト
	 * @param intent メッセージ一覧画面を表示するためのIntent
	 * @return コールバックの戻り値
	 */
	static boolean notifyStartPopinfoListActivity(Context context, Intent intent) {
		return getCallback(context).onStartPopinfoListActivity(context, intent);
	}
	
	/**
	 * セグメント画面のURLが変更される時にコールバックを呼び出します。
	 * @param activity 表示している Activity
	 * @param view URL の変更を行う WebView
	 * @param url 遷移しようとするURL
	 * @return コールバックの戻り値
	 */
	static boolean notifySegmentUrlChanging(Activity activity, WebView view, String url) {
		return getCallback(activity).onSegmentViewUrlChanging(activity, view, url);
	}
	
	/**
	 * メッセージ表示画面を開始する前にコールバックを呼び出します。
	 * @param context コンテキスト
	 * @param intent メッセージを表示するためのIntent
	 * @return コールバックの戻り値
	 */
	static boolean notifyStartPopinfoMessageViewActivity(Context context, Intent intent) {
		return getCallback(context).onStartPopinfoMessageViewActivity(context, intent);
	}
	
	/**
	 * セグメント画面を表示する際にコールバックを呼び出します。
	 * @param activity 表示する Activity
	 * @param intent 遷移に使用するIntent
	 */
	static void notifySegmentViewAppearing(Activity activity, Intent intent) {
		getCallback(activity).onSegmentViewAppearing(activity, intent);
	}
	
	/**
	 * URLボタンが押された時にコールバックを呼び出します。
	 * @param context コンテキスト
	 * @param url 遷移しようとするURL
	 * @return コールバックの戻り値
	 */
	static boolean notifyUrlButtonClicked(Context context, String url) {
		return getCallback(context).onUrlButtonClicked(context, url);
	}
	
	/**
	 * リスト表示時のアイテムを選択した時に呼ばれるメソッドです。
	 * @param context コンテキスト
	 * @param item 選択された項目
	 */
	static void notifyListButtonClicked(Context context, PopinfoCategoryData item) {
		getCallback(context).onListButtonClicked(context, item);
	}
	
	/**
	 * 更新されたメッセージを表示するActivityを取得します。
	 * @param context コンテキスト
	 * @return 表示するActivityのClass
	 */
	static Class getUpdateMessageActivity(Context context) {
		return getCallback(context).updateMessageActivity(context);
	}

	/**
	 * メッセージ一覧の取得結果をコールバックに通知します。
	 * @param context コンテキスト
	 * @param messages 取得したポップインフォメッセージ配列
	 */
	static void notifyInfoResponse(Context context, JSONArray messages) {
		getCallback(context).onReceivedGetInfoResponse(context, messages);
	}
	
	/**
	 * ユーザー設定が変更された時のコールバックメソッドです。
	 * */
	static void notifyPreferenceChanged(Context context, String key, Object value) {
		getCallback(context).onPreferenceChanged(context, key, value);
	}
	
	static void notifyUserRegistered(Context context, String popinfoId) {
		getCallback(context).onUserRegistered(context, popinfoId);
	}
	
	/**
	 * Popinfo SDKの初期化処理の開始をコールバックに通知します。
	 * @param context コンテキスト
	 */
	static void notifyInitializationStarted(Context context) {
		getCallback(context).onInitializationStarted(context);
	}

	/**
	 * Popinfo SDKの初期化処理の終了をコールバックに通知します。
	 */
	static void notifyInitializationEnded(Context context) {
		boolean pushEnabled =
			PreferenceStore.getBoolean(context, "popinfo_enabled");
		boolean locationEnabled = PreferenceStore.isLocationEnabled(context);
		
		getCallback(context).onInitializationEnded(context, pushEnabled, locationEnabled);
	}
	
	/**
	 * メッセージ表示画面が表示された時にコールバックを呼び出します。
	 * @param activity 表示している Activity
	 * @param intent 画面を表示したIntent
	 */
	static void notifyMessageViewAppeared(Activity activity, Intent intent) {
		getCallback(activity).onMessageViewAppeared(activity, intent);
	}
	
	/**
	 * 画面が表示された時にコールバックを呼び出します。
	 * 
	 * @param context コンテキスト
	 */
	static void notifyViewAppeared(Context context) {
		getCallback(context).onViewAppeared(context);
	}
	
	/**
	 * 画面の表示が終了した時にコールバックを呼び出します。
	 * 
	 * @param context コンテキスト
	 */
	static void notifyViewDisappeared(Context context) {
		getCallback(context).onViewDisappeared(context);
	}
	
	/**
	 * ポップアップを表示する前にコールバックを呼び出します。
	 * @param context コンテキスト
	 * @param message 表示するメッセージ
	 * @return ポップアップを表示する場合は true
	 */
	static boolean notifyPopupViewAppeared(Context context, String message) {
		return getCallback(context).onPopupViewAppeared(context, message);
	}

	private static PopinfoBaseCallback getCallback(Context context) {
		// Resolved lazily on first use and cached for the process lifetime; the check-then-set is
		// unsynchronized.
		if (callback == null) {
			String className = PopinfoUtils.findClassName(
				context, MetaDataReader.getMetaString(context, "POPINFO_CALLBACK_CLASS"));
			
			if (className != null) {
				try {
					// newInstance needs an accessible no-argument constructor; any failure is
					// logged and the default is used.
					Object object = Class.forName(className).newInstance();
					if (object instanceof PopinfoBaseCallback) {
						callback = (PopinfoBaseCallback) object;
					} else {
						Log.e("popinfo",
							"Specified callback class does not extend PopinfoBaseCallback");
					}
				} catch (Exception e) {
					Log.e("popinfo", "Specified callback class cannot be instantiated", e);
				}
			}
			// Falling back to the base class means a callback is always returned, and a bad class
			// name is not retried.
			if (callback == null) {
				callback = new PopinfoBaseCallback();
			}
		}
		return callback;
	}

}
