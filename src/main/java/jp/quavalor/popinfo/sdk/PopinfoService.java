package jp.quavalor.popinfo.sdk;

import android.app.IntentService;
import android.content.Intent;

/**
 * Popinfoのバックグラウンド処理を行うサービス。
 */
public class PopinfoService extends IntentService {
	public PopinfoService() {
		super("PopinfoService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
