/*
 * Base activity for the Popinfo screens that wires the shared buttons (main, settings, hint, list,
 * open URL, show message, close) on every onStart. The message id comes from the "id" extra in
 * onCreate and onNewIntent, and subclasses supply the url field. Opening a URL goes through
 * handleClickUrl. A tracker-redirect URL is resolved by a background request that reads its
 * Location header, and any other URL is launched directly. When url is still null, messages are
 * synced and the URL is reread from the content provider first. A static dialog field holds the
 * progress dialog, which onPause dismisses and onResume shows again.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.data.PopinfoCategoryData;

/**
 * Popinfo の各画面で共通のボタン処理を行うアクティビティ
 */
public class PopinfoActivity extends Activity {
    /**
     * -1 means no message; attachEvents disables the open_url and show buttons while this is
     * negative.
     */
    long messageId = -1;
    private String category = "";
    /**
     * Null means unset; showListView treats null the same as false.
     */
    private Boolean dispListAll = null;

    /**
     * Null means not loaded yet, and openMessageUrl then fetches it from the provider; an empty
     * string means the message has no URL and disables the open_url button.
     */
    String url;
    /**
     * Created and registered at most once by attachEvents, and unregistered in onDestroy.
     */
    private BroadcastReceiver wifiStateReceiver;
    /**
     * Static, so a single slot is shared by every PopinfoActivity instance; background tasks
     * dismiss it through the class rather than through a captured reference.
     */
    static AlertDialog dialog;

    /**
     * Offers the URL to the callback first; otherwise it starts ACTION_VIEW and, if no app handles
     * it, shows an error alert instead.
     */
    final void launchUrl(String url, boolean andFinish) {
        // A true result ends here: no activity is started and the screen is not finished.
        if (CallbackDispatcher.notifyUrlButtonClicked(this, url)) {
            // インテントによるURLの起動をライブラリ外部に任せるためURL起動処理は行わない。
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
            // Reached only if startActivity did not throw, so the screen never closes before the
            // URL actually opened.
            if (andFinish) {
                finish();
            }
        } catch (ActivityNotFoundException ex) {
            String message = PopinfoUtils.getFormattedString(this,
                    "popinfo_message_error_open_url", url);
            new AlertDialog.Builder(this).setTitle(
                    PopinfoUtils.getResourceId(this, "popinfo_error", "string"))
                    .setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // When closing is requested, the screen closes only after the user
                            // acknowledges the error.
                            if (andFinish) {
                                finish();
                            }
                        }
                    }).show();
        }
    }

    /**
     * Returns false only when url is null, which tells openMessageUrl to fetch it; for any
     * non-null URL, including an empty one, it starts opening and returns true.
     */
    private boolean handleClickUrl(final boolean andFinish) {
        boolean processed;
        if (url != null) {
            // URLs under the tracker redirect prefix are not opened as they are; their redirect
            // target is fetched first.
            if (url.startsWith("http://redirect.tracker.example/") ||
                    url.startsWith("https://redirect.tracker.example/")) {
                // Captures the URL at click time for the background thread, whose local URL
                // variable shadows the field.
                final String clickUrl = url;
                // Stored in the static slot so onPause and onResume manage it while the request
                // runs.
                dialog = DialogFactory.createDialog(this, 5);
                AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        try {
                            // The request goes to whatever address PopinfoUtils.toServerUrl
                            // derives from clickUrl.
                            URL url = new URL(PopinfoUtils.toServerUrl(PopinfoActivity.this, clickUrl));
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            // Redirects are not followed, so the Location header of the first
                            // response is read instead of loading the target.
                            conn.setInstanceFollowRedirects(false);
                            conn.connect();
                            // Yields null when the response carries no Location header, which is
                            // then handled like a failed request.
                            return conn.getHeaderField("Location");

                        } catch (Exception e) {
                            // Any failure (bad URL, I/O error) becomes null, which onPostExecute
                            // reports with an error dialog.
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // Checks the static field, because onPause may already have dismissed and
                        // cleared it.
                        if (PopinfoActivity.dialog != null && PopinfoActivity.dialog.isShowing()) {
                            PopinfoActivity.dialog.dismiss();
                        }
                        PopinfoActivity.dialog = null;

                        // A missing target opens no URL; dialog kind 7 is used when the screen
                        // should close and kind 6 otherwise, the same choice made for a failed
                        // sync.
                        if (result == null) {
                            // エラー
                            if (andFinish) {
                                DialogFactory.createDialog(PopinfoActivity.this, 7);
                            } else {
                                DialogFactory.createDialog(PopinfoActivity.this, 6);
                            }

                        } else {
                            // The resolved target goes through launchUrl, so the URL callback also
                            // sees it.
                            launchUrl(result, andFinish);
                        }
                    }
                };
                task.execute((Void) null);
            } else {
                launchUrl(url, andFinish);
            }
            // Counts as handled as soon as opening starts, even though the asynchronous open may
            // still fail.
            processed = true;
        } else {
            processed = false;
        }
        return processed;
    }

    /**
     * When url is null, syncs messages in the background, reads this message's url column, then
     * either handles a missing URL or calls handleClickUrl again.
     */
    final void openMessageUrl(final boolean andFinish) {
        if (!handleClickUrl(andFinish)) {
            // メッセージの再取得
            dialog = DialogFactory.createDialog(this, 4);
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    // Success only means syncMessages returned a non-null result.
                    return PopinfoUtils.syncMessages(PopinfoActivity.this) != null;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = null;

                    if (result) {
                        // messageId is a long, so the selection holds only digits, possibly with a
                        // leading minus sign.
                        String selection = "_id = " + messageId;
                        Cursor c = getContentResolver().query(
                                Popinfo.MessageColumns.getContentUri(PopinfoActivity.this), null, selection, null, null);
                        // With no matching row, url stays null, which TextUtils.isEmpty treats
                        // like an empty URL.
                        if (c.moveToFirst()) {
                            // Kept in the field so later clicks skip the sync; an empty value also
                            // keeps attachEvents disabling the button on the next onStart.
                            url = c.getString(c.getColumnIndex("url"));
                        }
                        c.close();

                        if (TextUtils.isEmpty(url)) {
                            // URLの指定が無い場合
                            if (andFinish) {
                                finish();

                            } else {
                                View view = findViewById(PopinfoUtils.getResourceId(PopinfoActivity.this,
                                        "open_url", "id"));
                                if (view != null) {
                                    // When the screen is not closing, the button is disabled so
                                    // the user is not sent through the sync again.
                                    view.setEnabled(false);
                                }
                            }
                            return;
                        }

                        // url is non-null here, so handleClickUrl returns true and control does
                        // not come back to the sync.
                        handleClickUrl(andFinish);

                    } else {
                        if (andFinish) {
                            DialogFactory.createDialog(PopinfoActivity.this, 7);

                        } else {
                            DialogFactory.createDialog(PopinfoActivity.this, 6);
                        }
                    }
                }
            };
            task.execute((Void) null);
        }
    }

    /**
     * A missing extra keeps the previous id, so onNewIntent without "id" reuses the old message; a
     * non-numeric value makes Long.parseLong throw NumberFormatException.
     */
    private void readMessageId() {
        Intent intent = getIntent();

        String id = intent.getStringExtra("id");
        if (id != null) {
            messageId = Long.parseLong(id);
        }
    }

    final void updateHintView() {
        View view = findViewById(PopinfoUtils.getResourceId(this, "hint", "id"));
        if (view != null) {
            // The hint button shows only when getHintItems finds something to fix.
            if (getHintItems() == null) {
                view.setVisibility(View.GONE);

            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns null when the SDK, location use or the hint option is off, or when nothing needs
     * fixing. Example: network provider present but disabled, GPS disabled but not in GPS mode,
     * Wi-Fi on gives [network hint, don't show again].
     */
    final String[] getHintItems() {
        if (!PreferenceStore.getBoolean(this, "popinfo_enabled") ||
                !PreferenceStore.isLocationEnabled(this) ||
                !PreferenceStore.getBoolean(this, "popinfo_location_hint_enabled")) {
            return null;
        }

        List<String> items = new ArrayList<>();
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // A provider the device does not have (getProvider returns null) never produces a hint.
        if (lm.getProvider(LocationManager.NETWORK_PROVIDER) != null &&
                !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            items.add(PopinfoUtils.getStringResource(this, "popinfo_hint_network"));
        }
        // The GPS hint also requires the GPS mode preference.
        if (lm.getProvider(LocationManager.GPS_PROVIDER) != null &&
                !lm.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                PreferenceStore.isGpsMode(this)) {
            items.add(PopinfoUtils.getStringResource(this, "popinfo_hint_gps"));
        }
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        if (!wm.isWifiEnabled()) {
            items.add(PopinfoUtils.getStringResource(this, "popinfo_hint_wifi"));
        }

        // The "don't show again" entry is added only when at least one real hint exists.
        if (items.size() == 0) {
            return null;

        } else {
            items.add(PopinfoUtils.getStringResource(this, "popinfo_hint_dont_show_again"));

            // A zero-length array makes toArray allocate a result of the right size.
            String[] itemArray = new String[0];
            return items.toArray(itemArray);
        }
    }

    /**
     * 画面に表示をする際に呼び出される。
     */
    protected void attachEvents() {
        // Runs on every onStart, and from subclasses after loading. Views missing from the layout
        // are skipped, so different layouts can share this class. setOnClickListener replaces any
        // earlier listener, so repeated calls do not stack handlers.
        View view = findViewById(PopinfoUtils.getResourceId(PopinfoActivity.this, "app_name", "id"));
        if (view instanceof TextView) {
            ((TextView) view).setText(PopinfoUtils.getAppLabel(this));
        }

        // メインアクティビティを呼び出すボタンのイベント登録
        view = findViewById(PopinfoUtils.getResourceId(this, "goto_main", "id"));
        if (view != null) {
                // Hidden when this activity is embedded as a child or no main activity class is
                // configured in the meta-data.
                if (isChild() ||
                MetaDataReader.getMetaString(this, "POPINFO_MAIN_ACTIVITY_CLASS") == null) {
                view.setVisibility(View.GONE);
            } else {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopinfoUtils.launchMainActivity(PopinfoActivity.this);
                    }
                });
            }
        }

        // 設定ボタンを作成
        view = findViewById(PopinfoUtils.getResourceId(this, "settings", "id"));
        if (view != null) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PopinfoActivity.this, PopinfoSettings.class);
                    PopinfoActivity.this.startActivity(intent);
                }
            });
        }

        // ヒント情報を更新
        view = findViewById(PopinfoUtils.getResourceId(this, "hint", "id"));
        if (view != null) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Items are rebuilt at click time, so the list reflects the current provider
                    // and Wi-Fi state.
                    final String[] items = getHintItems();
                    new AlertDialog.Builder(PopinfoActivity.this)
                            .setTitle(PopinfoUtils.getStringResource(PopinfoActivity.this,
                                    "popinfo_hint_title"))
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The tapped entry is identified by comparing its text with
                                    // the same string resources getHintItems used; anything that
                                    // is not network, GPS or Wi-Fi is the final "don't show again"
                                    // entry.
                                    String item = items[which];
                                    if (item.equals(PopinfoUtils
                                            .getStringResource(PopinfoActivity.this,
                                                    "popinfo_hint_network")) ||
                                            item.equals(PopinfoUtils
                                                    .getStringResource(PopinfoActivity.this,
                                                            "popinfo_hint_gps"))) {
                                        // GPS・ネットワークの場合、位置情報設定画面を開く
                                        Intent intent = new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        PopinfoActivity.this.startActivity(intent);

                                    } else if (item.equals(PopinfoUtils
                                            .getStringResource(PopinfoActivity.this,
                                                    "popinfo_hint_wifi"))) {
                                        // Wi-Fiの場合、Wi-Fiを有効にする
                                        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
                                        wm.setWifiEnabled(true);

                                    } else {
                                        // 次回から表示しない設定を行う
                                        PreferenceStore.putBoolean(PopinfoActivity.this,
                                                "popinfo_location_hint_enabled", false);
                                        // With the preference false, getHintItems returns null, so
                                        // this hides the hint button at once.
                                        updateHintView();
                                    }
                                }
                            }).show();
                }
            });

            // The guard keeps a single registration even though attachEvents runs on every
            // onStart.
            if (wifiStateReceiver == null) {
                wifiStateReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        updateHintView();
                    }
                };
                // Any Wi-Fi state change refreshes the hint button's visibility.
                registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            }
        }

        // ポップアップ一覧ボタン
        view = findViewById(PopinfoUtils.getResourceId(this, "goto_list", "id"));
        if (view != null) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showListView();
                }
            });
        }

        // URLを開くボタン
        view = findViewById(PopinfoUtils.getResourceId(this, "open_url", "id"));
        if (view != null) {
            // && binds tighter than ||. The button is disabled when there is no id or the URL is
            // known to be empty; a null URL keeps it enabled because openMessageUrl fetches it.
            if (messageId < 0 || url != null && url.length() == 0) {
                view.setEnabled(false);

            } else {
                view.setEnabled(true);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // トラッキング
                        EventSender.trackEvent(PopinfoActivity.this, "_openurl", Long.toString(messageId));
                        openMessageUrl(false);
                    }
                });
            }
        }

        // 本文表示ボタン
        view = findViewById(PopinfoUtils.getResourceId(this, "show", "id"));
        if (view != null) {
            if (messageId < 0) {
                view.setEnabled(false);

            } else {
                view.setEnabled(true);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 全ての通知を消去する
                        NotificationManager nm = (NotificationManager) getSystemService(
                                Context.NOTIFICATION_SERVICE);
                        // Clears every notification this app has posted, not only the one for this
                        // message.
                        nm.cancelAll();

                        // トラッキング
                        EventSender
                                .trackEvent(PopinfoActivity.this, "_push", Long.toString(messageId));

                        // メッセージビュー画面へ遷移
                        Class<?> cls = CallbackDispatcher.getUpdateMessageActivity(PopinfoActivity.this);
                        Intent intent = new Intent(PopinfoActivity.this, cls);
                        // CLEAR_TOP reuses an existing instance of the target lower in the task
                        // instead of stacking another one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Passed as a string because readMessageId reads "id" with getStringExtra
                        // and parses it.
                        intent.putExtra("id", String.valueOf(messageId));
                        // "src" records the caller: "_popup" for PopinfoPopup and its subclasses,
                        // otherwise this class's simple name.
                        if (PopinfoActivity.this instanceof PopinfoPopup) {
                            intent.putExtra("src", "_popup");

                        } else {
                            intent.putExtra("src",
                                    PopinfoActivity.this.getClass().getSimpleName());
                        }

                        PopinfoActivity.this.startActivity(intent);
                        finish();
                    }
                });
            }
        }

        // 閉じるボタンのイベントを登録
        view = findViewById(PopinfoUtils.getResourceId(this, "finish", "id"));
        if (view != null) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * 開いていたダイアログを閉じて解放する。
     */
    protected void dismissDialog() {
        // リリース
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so onResume does not show it again.
        dialog = null;
    }

    /**
     * メッセージのIDを取得する。
     *
     * @return メッセージのID
     */
    protected long getMessageId() {
        return this.messageId;
    }

    /**
     * メッセージのURLを返す。
     *
     * @return メッセージのURL
     */
    protected String getUrl() {
        return this.url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onStart, so attachEvents already sees the id from the launching intent.
        readMessageId();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (wifiStateReceiver != null) {
            unregisterReceiver(wifiStateReceiver);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent, and with it readMessageId, sees the new
        // extras.
        setIntent(intent);
        readMessageId();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // ダイアログを閉じる
        dismissDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ダイアログを表示中のときダイアログを再度開く。
        if (dialog != null && !dialog.isShowing()) dialog.show();
        updateHintView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebinds the buttons on each start so they reflect the current messageId and url.
        attachEvents();
    }

    /**
     * URLを開く。
     */
    protected void openUrl() {
        openMessageUrl(false);
    }

    /**
     * URLを開いて終了する。
     */
    protected void openUrlAndFinish() {
        openMessageUrl(true);
    }

    /**
     * Used by showListView for both the info category and, unless all categories are shown, the
     * list category.
     */
    protected void setCategory(String category) {
        this.category = category;
    }

    /**
     * 表示中のダイアログを設定する。
     *
     * @param dialog ダイアログ
     */
    protected void setDialog(AlertDialog dialog) {
        // Writes the shared static slot, so dismissDialog, onPause and onResume then manage this
        // dialog.
        PopinfoActivity.dialog = dialog;
    }

    /**
     * 一覧で全カテゴリを表示するかどうかを設定する。
     */
    protected void setDispListAll(boolean dispListAll) {
        this.dispListAll = dispListAll;
    }

    /**
     * メッセージのURLを設定する。
     *
     * @param url メッセージのURL
     */
    protected void setUrl(String url) {
        this.url = url;
    }

    /**
     * ポップアップ一覧へ遷移する。
     */
    protected void showListView() {
        // Builds the category data, hands it to CallbackDispatcher.notifyListButtonClicked, then
        // always finishes this screen.
        PopinfoCategoryData data = new PopinfoCategoryData();
        data.infoCategory = category;

        // 全カテゴリ表示の場合はリストカテゴリを指定しない
        if (dispListAll != null && dispListAll) {
            data.listCategory = null;
        } else {
            data.listCategory = category;
        }

        CallbackDispatcher.notifyListButtonClicked(this, data);

        finish();
    }
}
