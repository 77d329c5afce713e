/*
 * Shows a short popup with an icon and decoded message text, both taken from intent extras. A new
 * intent for a running instance replaces the shown message through onNewIntent. From onCreate
 * until onDestroy it listens for FINISH_POPUP broadcasts, accepted only from holders of the
 * package's C2D_MESSAGE permission, and closes on one.
 */
package jp.quavalor.popinfo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

//ポップアップ画面
public final class PopinfoPopup extends PopinfoActivity {
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 終了する
			if (!isFinishing()) {
				finish();
			}
		}
	};

	private void showMessage(Intent data) {
		ImageView icon = (ImageView)findViewById(PopinfoUtils.getResourceId(this, "icon", "id"));
		if (icon != null) {
			PopinfoUtils.showIcon(this, icon, data.getStringExtra("icon"));
		}
		
		TextView message = (TextView)findViewById(PopinfoUtils.getResourceId(this, "message", "id"));
		if (message != null) {
			message.setText(PopinfoUtils.decodeString(data.getStringExtra("message")));
		}
	}
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature is requested before setContentView, because Android needs window
		// features set before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(PopinfoUtils.getResourceId(this, "popinfo_popup", "layout"));
		showMessage(getIntent());
		
		registerReceiver(finishReceiver, new IntentFilter("jp.quavalor.popinfo.sdk.intent.FINISH_POPUP"), getPackageName() + ".permission.C2D_MESSAGE", null);
	}
	
	@Override
	protected final void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishReceiver);
	}

	@Override
	protected final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showMessage(intent);
	}
	
	@Override
	protected final void onPause() {
		super.onPause();
		// 本アクティビティ消隠蔽コールバックの呼び出し
		CallbackDispatcher.notifyViewDisappeared(this);
	}

	@Override
	protected final void onResume() {
		super.onResume();
		// 本アクティビティ表示コールバックの呼び出し
		CallbackDispatcher.notifyViewAppeared(this);
	}
}
