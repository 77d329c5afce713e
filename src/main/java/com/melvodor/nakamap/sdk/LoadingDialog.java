package com.melvodor.nakamap.sdk;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The community screens' "loading" dialog: a spinner and a message.
 */
public class LoadingDialog extends ProgressDialog {

	public LoadingDialog(Context context) {
		super(context);
	}

	public void setLoadingMessage(String message) {
		setMessage(message);
	}
}
