/*
 * Builds the SDK's settings screen from the popinfo_prefs XML, strips items that the app's
 * metadata or stored state rule out, and wires listeners to the items that remain. The push,
 * location and Wi-Fi checkboxes share one flow for a registered device. The change is accepted at
 * once, and dialog 9 is kept in the static progressDialog. The value is sent through
 * PopinfoApi.updateUser on a background task. Back on the UI thread, the dialog is dismissed, the
 * checkbox is confirmed or reverted, and registration is refreshed. The lifecycle methods hide and
 * re-show that shared dialog across pause and resume, and drop it on destroy.
 */
package jp.quavalor.popinfo.sdk;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

/**
 * Popinfo設定画面。
 *
 */
public final class PopinfoSettings extends PreferenceActivity {

	/*==========================================================================
	 * フィールド
	 *=========================================================================*/

	/**
	 * 進捗ダイアログ。
	 */
	static AlertDialog progressDialog;


	/*==========================================================================
	 * メソッド(PreferenceActivity)
	 *=========================================================================*/

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every later step looks items up by key in this inflated hierarchy. findPreference
		// returns null for keys the XML lacks, which is why each use is null-checked.
		this.addPreferencesFromResource(PopinfoUtils
				.getResourceId(this, "popinfo_prefs", "xml"));

		// 受信の有効・無効
		Preference preference = this.findPreference("popinfo_enabled");
		if (preference != null) {
			preference
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								final Preference preference, final Object newValue) {
							boolean result = false;

							// An unregistered device may only switch reception on: the flag is
							// stored, listeners are told, registration is started, and true keeps
							// the tick. Switching off is refused with dialog 11, and returning
							// false leaves the box checked.
							if (PreferenceStore
									.isRegistered(PopinfoSettings.this) == false) {
								// 未登録のとき
								if ((Boolean) newValue) {
									// 設定値をtrueに書き換える。
									PreferenceStore.setEnabled(
											PopinfoSettings.this, true);

									// コールバックを呼び出す
									CallbackDispatcher.notifyPreferenceChanged(
											PopinfoSettings.this,
											preference.getKey(), true);

									// デバイス登録API呼び出し
									Popinfo.refreshRegistration(PopinfoSettings.this);

									result = true;
								} else {
									// 失敗ダイアログ表示
									DialogFactory.createDialog(
											PopinfoSettings.this,
											11);
								}
							} else {
								// 登録済みのとき
								// ダイアログ表示
								progressDialog = DialogFactory.createDialog(
										PopinfoSettings.this,
										9);

								// 設定更新API呼び出し
								(new AsyncTask<Void, Void, Boolean>() {
									@Override
									protected Boolean doInBackground(
											final Void... params) {
										// Runs off the UI thread and sends newValue, the Boolean
										// the checkbox proposes, under the field name
										// push_enabled.
										return PopinfoApi
												.updateUser(
														PopinfoSettings.this,
														"push_enabled",
														newValue);
									}

									@Override
									protected final void onPostExecute(
											final Boolean result) {
										// ダイアログを消す
										if (progressDialog != null
												&& progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
										// Clearing the static field once the task ends stops
										// onResume from showing a finished dialog again.
										progressDialog = null;
										// On failure the box is set to the opposite of newValue,
										// undoing the true already returned by the listener. Both
										// casts require this key to be a CheckBoxPreference in the
										// XML.
										if (result) {
											// 成功
											((CheckBoxPreference) preference)
													.setChecked((Boolean) newValue);

											// イベント通知
											CallbackDispatcher
													.notifyPreferenceChanged(
															PopinfoSettings.this,
															preference.getKey(),
															newValue);
										} else {
											// 失敗ダイアログ表示
											DialogFactory
													.createDialog(
															PopinfoSettings.this,
															10);

											// 設定値を以前のものに戻す
											((CheckBoxPreference) preference)
													.setChecked(!(Boolean) newValue);
										}

										// Registration is refreshed whether the update succeeded
										// or failed.
										Popinfo.refreshRegistration(PopinfoSettings.this);
									}
								}).execute((Void) null);

								// Returning true lets the Preference store and show the new value
								// before the server answers, and a failure later reverts it.
								// Example: unticking sends false and the box shows unticked; if
								// updateUser fails, the box is ticked again.
								result = true;
							}

							return result;
						}
					});
		}

		// 最新情報自動取得間隔の有効・無効
		PreferenceCategory preferenceCategory;
		if (PreferenceStore.getBoolean(this, "popinfo_c2dm_available")) {
			preference = this
					.findPreference("popinfo_getinfo_interval");
			preferenceCategory = (PreferenceCategory) this
					.findPreference("popinfo_settings");
			// The item must be removed from the category that directly holds it, so both lookups
			// have to succeed before anything is removed.
			if (preference != null && preferenceCategory != null) preferenceCategory
					.removePreference(preference);
		}

		// セグメント設定用プリファレンス
		preference = this.findPreference("popinfo_segment_settings");
		if (preference != null) {
			// With the POPINFO_SHOW_SEGMENT_SETTINGS flag, a click opens segment settings for a
			// registered device and shows dialog 11 otherwise. Without the flag, the item is taken
			// out of popinfo_settings.
			if (MetaDataReader.getMetaBoolean(this,
					"POPINFO_SHOW_SEGMENT_SETTINGS")) {
				preference
						.setOnPreferenceClickListener(new OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(
									final Preference preference) {
								if (PreferenceStore
										.isRegistered(PopinfoSettings.this)) {
									// 登録済みのとき

									// セグメント設定画面呼び出し
									Popinfo.showSegmentSettings(PopinfoSettings.this);
								} else {
									// 未登録のとき

									// 失敗ダイアログ表示
									DialogFactory.createDialog(
											PopinfoSettings.this,
											11);
								}
								// True marks the click as handled in both cases.
								return true;
							}
						});
			} else {
				preferenceCategory = (PreferenceCategory) this
						.findPreference("popinfo_settings");
				if (preferenceCategory != null) preferenceCategory
						.removePreference(preference);
			}
		}

		// プッシュ受信画面をユーザにコントロールさせないか
		if (MetaDataReader
				.getMetaBoolean(this, "POPINFO_POPUP_IS_OPTIONAL") == false) {
			// The popup switch stays only when metadata marks the popup as optional; otherwise it
			// is removed from the popinfo_receive category.
			preference = this.findPreference("popinfo_popup_enabled");
			preferenceCategory = (PreferenceCategory) this
					.findPreference("popinfo_receive");
			if (preference != null && preferenceCategory != null) preferenceCategory
					.removePreference(preference);
		}

		// 位置情報関連
		if (MetaDataReader.usesLocation(this)) {
			// 位置情報の有効・無効
			preference = this.findPreference("popinfo_location_enabled");
			if (preference != null) {
				preference
						.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(
									final Preference preference, final Object newValue) {
								boolean result;

								// Same flow as the push switch, except that an unregistered device
								// is refused in both directions and the field sent is
								// location_enabled.
								if (PreferenceStore
										.isRegistered(PopinfoSettings.this) == false) {
									// 未登録のとき
									// 失敗ダイアログ表示
									DialogFactory.createDialog(
											PopinfoSettings.this,
											11);

									result = false;
								} else {
									// 登録済みのとき
									// ダイアログ表示
									progressDialog = DialogFactory.createDialog(
											PopinfoSettings.this,
											9);

									// 設定更新API呼び出し
									(new AsyncTask<Void, Void, Boolean>() {
										@Override
										protected Boolean doInBackground(
												final Void... params) {
											return PopinfoApi
													.updateUser(
															PopinfoSettings.this,
															"location_enabled",
															newValue);
										}

										@Override
										protected final void onPostExecute(
												final Boolean result) {
											// ダイアログを消す
											if (progressDialog != null
													&& progressDialog.isShowing()) {
												progressDialog.dismiss();
											}
											progressDialog = null;

											if (result) {
												// 成功
												((CheckBoxPreference) preference)
														.setChecked((Boolean) newValue);

												// イベント通知
												CallbackDispatcher
														.notifyPreferenceChanged(
																PopinfoSettings.this,
																preference.getKey(),
																newValue);
											} else {
												// 失敗ダイアログ表示
												DialogFactory
														.createDialog(
																PopinfoSettings.this,
																10);

												// 設定値を以前のものに戻す
												((CheckBoxPreference) preference)
														.setChecked(!(Boolean) newValue);
											}

											Popinfo.refreshRegistration(PopinfoSettings.this);
										}
									}).execute((Void) null);

									result = true;
								}
								return result;
							}
						});
			}
		} else {
			// Without location use, the whole popinfo_location group is removed from the screen
			// root, taking all its items with it.
			preference = this.findPreference("popinfo_location");
			if (preference != null) this.getPreferenceScreen()
					.removePreference(preference);
		}

		// 無線LAN関連
		if (MetaDataReader
				.getMetaBoolean(this, "POPINFO_USES_WIFI")) {
			// 無線LANの有効・無効
			preference = this.findPreference("popinfo_wifi_enabled");
			if (preference != null) preference
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								final Preference preference, final Object newValue) {
							boolean result;

							// Mirrors the location switch and sends wifi_enabled. These items
							// exist only when POPINFO_USES_WIFI is set; otherwise popinfo_wifi is
							// removed from the screen root.
							if (PreferenceStore
									.isRegistered(PopinfoSettings.this) == false) {
								// 未登録のとき
								// 失敗ダイアログ表示
								DialogFactory.createDialog(
										PopinfoSettings.this,
										11);

								result = false;
							} else {
								// 登録済みのとき
								// ダイアログ表示
								progressDialog = DialogFactory.createDialog(
										PopinfoSettings.this,
										9);

								// 設定更新API呼び出し
								(new AsyncTask<Void, Void, Boolean>() {
									@Override
									protected Boolean doInBackground(
											final Void... params) {
										return PopinfoApi.updateUser(
												PopinfoSettings.this,
												"wifi_enabled", newValue);
									}

									@Override
									protected final void onPostExecute(
											final Boolean result) {
										// ダイアログを消す
										if (progressDialog != null
												&& progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
										progressDialog = null;

										if (result) {
											// 成功
											((CheckBoxPreference) preference)
													.setChecked((Boolean) newValue);

											// イベント通知
											CallbackDispatcher
													.notifyPreferenceChanged(
															PopinfoSettings.this,
															preference.getKey(),
															newValue);
										} else {
											// 失敗ダイアログ表示
											DialogFactory
													.createDialog(
															PopinfoSettings.this,
															10);

											// 設定値を以前のものに戻す
											((CheckBoxPreference) preference)
													.setChecked(!(Boolean) newValue);
										}

										Popinfo.refreshRegistration(PopinfoSettings.this);
									}
								}).execute((Void) null);

								result = true;
							}
							return result;
						}
					});
		} else {
			preference = this.findPreference("popinfo_wifi");
			if (preference != null) this.getPreferenceScreen()
					.removePreference(preference);
		}

		// トークン参照画面
		preference = this.findPreference("popinfo_about_token");
		if (preference != null) {
			preference
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(final Preference preference) {
							// ダイアログ表示
							DialogFactory.createDialog(PopinfoSettings.this,
									12);
							// Shows dialog 12 and reports the click as handled.
							return true;
						}
					});
		}

		// 項目が一つもないカテゴリを削除する
		for (int i = this.getPreferenceScreen().getPreferenceCount() - 1; i >= 0; --i) {
			// Runs after all removals above, so a category they emptied is dropped too. Counting
			// down keeps unvisited indexes stable: with three top-level items and an empty
			// category at index 1, removing it shifts index 2 to 1, which was already checked.
			// Only top-level categories are examined.
			preference = this.getPreferenceScreen().getPreference(i);
			if (preference instanceof PreferenceCategory) if (((PreferenceCategory) preference)
					.getPreferenceCount() == 0) this.getPreferenceScreen()
					.removePreference(preference);
		}
	}

	@Override
	protected final void onPause() {
		super.onPause();
		CallbackDispatcher.notifyViewDisappeared(this);

		// The dialog is dismissed but the field keeps it, so a request still running can have it
		// shown again on resume.
		if (progressDialog != null && progressDialog.isShowing()) progressDialog
				.dismiss();
	}

	@Override
	protected final void onResume() {
		super.onResume();
		// Paired with notifyViewDisappeared in onPause, so listeners see each visible period open
		// and close.
		CallbackDispatcher.notifyViewAppeared(this);

		// A dialog dismissed in onPause is shown again here as long as its request is still
		// running and this instance is not a new one.
		if (progressDialog != null && progressDialog.isShowing() == false) progressDialog
				.show();
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();

		// The dialog belongs to this instance's window, which goes; a new instance, as after a
		// rotation, must not show it.
		progressDialog = null;
	}

}

// EOF
