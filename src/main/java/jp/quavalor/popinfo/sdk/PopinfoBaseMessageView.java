/*
 * Shows one message by id. loadMessage reads the row from the provider, copies its columns into
 * intent extras and a PopinfoListData, notifies the callback, marks it read, tracks the view, and
 * hands the data to onInitialized. If the row is missing, initialize shows an error when messages
 * were received before; otherwise it syncs in the background and retries. The category extras are
 * kept across recreation through the saved state.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import jp.quavalor.popinfo.sdk.data.PopinfoListData;

/**
 * Popinfoのメッセージ本文ビューのデフォルト実装です.
 */
public class PopinfoBaseMessageView extends PopinfoActivity {
    /**
     * This class's own copy, separate from the private category in PopinfoActivity that
     * loadMessage sets through setCategory.
     */
    private String category = null;
    private Boolean categoryAll = null;

    /**
     * Set to this in onCreate and used by the background task's callback.
     */
    Activity activity = null;

    /**
     * Returns false when no row has this id; the cursor is closed on both paths.
     */
    final boolean loadMessage() {
        String selection = "_id = " + getMessageId();
        final Cursor c = getContentResolver().query(Popinfo.MessageColumns.getContentUri(PopinfoBaseMessageView.this), null,
                selection, null, null);
        if (c.moveToFirst()) {
            PopinfoListData data = new PopinfoListData();
            Intent intent = getIntent();

            data.id = Long.toString(getMessageId());
            data.icon = c.getString(c.getColumnIndex("icon"));
            data.shop = c.getString(c.getColumnIndex("shop"));
            data.title = c.getString(c.getColumnIndex("title"));
            data.contentType = c.getString(c.getColumnIndex("content_type"));
            data.content = c.getString(c.getColumnIndex("content"));
            data.url = c.getString(c.getColumnIndex("url"));
            data.category = c.getString(c.getColumnIndex("category"));
            data.sentTime = c.getLong(c.getColumnIndex("sent"));

            intent.putExtra("icon", data.icon);
            intent.putExtra("shop", data.shop);
            intent.putExtra("title", data.title);
            intent.putExtra("content-type", data.contentType);
            intent.putExtra("content", data.content);
            // setUrl runs before the extra is added so the field and the "url" extra match; an
            // empty URL then disables the open_url button.
            setUrl(data.url);
            intent.putExtra("url", getUrl());
            intent.putExtra("time", data.sentTime);
            intent.putExtra("category", data.category);
            // Feeds PopinfoActivity.showListView with the message's category.
            setCategory(data.category);

            // コールバックインターフェース呼び出し
            CallbackDispatcher.notifyMessageViewAppeared(this, intent);

            // 既読化
            PopinfoMessageProvider.updateReadFlag(this, data.id, 1);
            EventSender.trackEvent(this, "_view", data.id);

            // Subclass hook, empty here, called while the cursor is still open.
            onInitialized(data);
            c.close();
            return true;

        } else {
            c.close();
            return false;
        }
    }

    protected void initialize() {
        if (loadMessage()) return;

        // When messages have been received before, a missing id is reported as not found without
        // syncing again.
        if (PreferenceStore.getBoolean(PopinfoBaseMessageView.this, "popinfo_messages_received")) {
            // ポップアップが受信されているにも関わらず、指定されたIDのメッセージが見つからない場合
            if (Popinfo.isDebugMode(PopinfoBaseMessageView.this)) {
                Log.e("popinfo", "Message not found with id: " + getMessageId());
            }
            DialogFactory.createDialog(PopinfoBaseMessageView.this, 8);

        } else {
            // Put in the shared dialog slot so onPause and onResume manage it, and dismissDialog
            // clears it.
            setDialog(DialogFactory.createDialog(PopinfoBaseMessageView.this, 4));
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    return PopinfoUtils.syncMessages(PopinfoBaseMessageView.this) != null;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    dismissDialog();

                    if (result) {

                        // Retries the lookup after the sync has filled the provider.
                        if (!loadMessage()) {
                            if (Popinfo.isDebugMode(activity)) {
                                Log.e("popinfo", "Message not found with id: " + getMessageId());
                            }
                            DialogFactory.createDialog(activity, 8);
                        }

                        // Rebinds the buttons so they use the url just loaded, not the null seen
                        // by the earlier onStart.
                        attachEvents();

                    } else {
                        // 追加取得失敗
                        DialogFactory.createDialog(PopinfoBaseMessageView.this, 7);
                    }
                }
            };
            task.execute((Void) null);
        }
    }

    protected void onInitialized(PopinfoListData data) {
    }

    /**
     * PopinfoMessageViewの生成処理です。<br>
     * このメソッドを継承している場合は、処理内に super.onCreate(savedInstanceState) を追加してください。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        // On first creation the extras are read, notifications cleared and popups told to close;
        // on recreation only the category state is restored.
        if (savedInstanceState == null) {
            category = getIntent().getStringExtra("category");
            // Defaults to false when the extra is absent.
            categoryAll = getIntent().getBooleanExtra("category_all", false);
            setDispListAll(categoryAll);

            // 全ての通知を消去する
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();

            // ポップアップを閉じるよう通知する
            Intent intent = new Intent("jp.quavalor.popinfo.sdk.intent.FINISH_POPUP");
            // Limits the broadcast to receivers inside this app's package.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);

        } else {
            category = savedInstanceState.getString("category");
            categoryAll = savedInstanceState.getBoolean("category_all", false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("category", category);
        // categoryAll is always set in onCreate from a primitive boolean, so unboxing here cannot
        // meet null.
        outState.putBoolean("category_all", categoryAll);
    }
}
