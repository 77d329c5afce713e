package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import jp.quavalor.popinfo.sdk.data.PopinfoCategoryData;

import org.json.JSONArray;

/**
 * Popinfoのコールバックインタフェースです.
 */
public class PopinfoBaseCallback {
    /**
     * Popinfoモジュールの初期化を開始した場合に呼び出されます.
     *
     * @param context コンテキスト
     */
    public void onInitializationStarted(Context context) {
    }

    /**
     * Popinfoモジュールの初期化が完了した場合に呼び出されます.
     *
     * @param context       コンテキスト
     */
    public void onInitializationEnded(Context context, boolean synchronizing,
                                      boolean configured) {
    }

    /**
     * ユーザー登録が完了した場合に呼び出されます.
     *
     * @param context コンテキスト
     */
    public void onUserRegistered(Context context, String userAgent) {
    }

    /**
     * Popinfoサーバからのメッセージ取得レスポンスを受信した場合に呼び出されます.
     *
     * @param context    コンテキスト
     * @param getInfoRet メッセージのJSONArray形式のデータ
     */
    public void onReceivedGetInfoResponse(Context context, JSONArray getInfoRet) {
    }

    /**
     * Popinfoのプリファレンスが変更された場合に呼び出されます.
     *
     * @param context コンテキスト
     * @param key     プリファレンスのキー
     * @param value   変更後の値
     */
    public void onPreferenceChanged(Context context, String key, Object value) {
    }

    /**
     * Popinfoにプッシュメッセージの受信した場合に呼び出されます.
     *
     * @param context コンテキスト
     */
    public void onReceivedPushMessage(Context context, Intent intent) {
    }

    /**
     * Popinfoのメッセージ本文ビュー(PopinfoMessageView)が開かれる時に呼び出されます.<br>
     * 開く前に独自の処理が必要な場合に利用します.
     *
     * @param context コンテキスト
     * @param intent  メッセージ本文ビューで利用するインテントのデータ
     * @return 本文ビュー画面を表示するかどうか(デフォルトはtrue)
     */
    public boolean onStartPopinfoMessageViewActivity(Context context, Intent intent) {
        // Returning false stops the message view from being shown.
        return true;
    }

    /**
     * Popinfoのポップアップ画面が開かれる時に呼び出されます.<br>
     * 開く前に独自の処理が必要な場合に利用します.
     *
     * @param context コンテキスト
     * @param url     表示したいメッセージのURL
     * @return ポップアップビュー画面を表示するかどうか(デフォルトはtrue)
     */
    public boolean onPopupViewAppeared(Context context, String url) {
        return true;
    }

    /**
     * PopinfoMessageView が Activity で表示されたことを通知します。
     *
     * @param activity 表示された PopinfoMessageView のActivity
     * @param intent   PopinfoMessageView 起動時に利用したインテント。
     */
    public void onMessageViewAppeared(Activity activity, Intent intent) {
    }

    /**
     * Popinfoのメッセージ一覧画面が開かれる時に呼び出されます.<br>
     * 開く前に独自の処理が必要な場合に利用します.
     *
     * @param context コンテキスト
     * @param intent  メッセージ一覧画面で利用するインテントのデータ
     * @return 一覧画面を表示するかどうか(デフォルトはtrue)
     */
    public boolean onStartPopinfoListActivity(Context context, Intent intent) {
        return true;
    }

    /**
     * 一覧ボタンが押された時に呼び出され、メッセージ一覧画面を開きます.
     *
     * @param context      コンテキスト
     * @param categoryData カテゴリ情報
     */
    public void onListButtonClicked(Context context, PopinfoCategoryData categoryData) {
        // A null listCategory sends no "category" extra, and the list then shows every category.
        // CLEAR_TOP reuses an existing list activity.
        Intent intent = new Intent(context, PopinfoList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // リストカテゴリが未指定は全カテゴリ表示
        if (categoryData.listCategory != null) {
            intent.putExtra("category", categoryData.listCategory);
        }
        context.startActivity(intent);
    }

    /**
     * 画面が表示された時に呼び出されます。
     *
     * @param context コンテキスト
     */
    public void onViewAppeared(Context context) {
    }

    /**
     * 画面が閉じられた時に呼び出されます。
     *
     * @param context コンテキスト
     */
    public void onViewDisappeared(Context context) {
    }

    /**
     * ＬＰビュー表示時のURLが遷移した場合に呼び出されます。<br>
     * http/https 以外のスキームは外部で開き、表示中と異なる http/https のURLの場合はＬＰビューを閉じます。
     *
     * @param context 呼び出し元Activity
     * @param view    ＬＰビュー
     * @param url     遷移するＵＲＬ
     * @return 表示中のURLと同じ場合はfalse、それ以外はtrue
     */
    public boolean onSegmentViewUrlChanging(Activity context, WebView view, String url) {
        // Returns false only when the URL equals the activity's "url" extra. Any other http/https
        // URL finishes the view, and any other scheme is handed to another app while the view
        // stays open. Both of those cases return true.
        Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();
        boolean finish = true;

        // The scheme is compared case-insensitively, so "HTTP" is treated the same as "http".
        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            // TextUtils.equals also treats two nulls as equal.
            if (TextUtils.equals(url, context.getIntent().getStringExtra("url"))) {
                finish = false;
            } else {
                context.finish();
            }
        } else {
            // http/https 以外のスキームの場合は外部URI起動
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app opens the link, which is then left as it is.
            }
        }

        return finish;
    }

    /**
     * ＬＰビュー表示時のイベントを通知します。
     *
     * @param activity 表示されたＬＰビューのActivity
     * @param intent   オリジナルのキック時に利用したインテント
     */
    public void onSegmentViewAppearing(Activity activity, Intent intent) {
    }

    /**
     * PopinfoActivity's "show" button starts the class returned here, with CLEAR_TOP and
     * "id"/"src" extras.
     */
    public Class updateMessageActivity(Context context) {
        return PopinfoMessageView.class;
    }

    /**
     * URLボタンが押された時に呼び出されます。
     *
     * @return デフォルトはfalse
     */
    public boolean onUrlButtonClicked(Context context, String url) {
        // Returning true tells PopinfoActivity.launchUrl to skip opening the URL itself.
        return false;
    }
}
