package com.melvodor.nakamap.sdk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.melvodor.libnakamap.components.CustomDialog;
import com.melvodor.libnakamap.utils.NakamapBroadcastManager;

/**
 * Asks its message with OK and Cancel, and sends the answer as the local broadcast ACTION with
 * the dialog's request tag (EXTRA_REQUEST_TAG) and whether OK was pressed (EXTRA_ANSWER).
 */
public class ConfirmDialog extends DialogFragment {

	/**
	 * Receivers of ACTION tell one dialog's answer from another's by EXTRA_REQUEST_TAG.
	 */
	public static final String ACTION = "com.melvodor.nakamap.sdk.ConfirmDialog.ACTION";
	public static final String EXTRA_REQUEST_TAG = "requestTag";
	public static final String EXTRA_ANSWER = "answer";

	/** The last three arguments (false, false, 0 wherever it is called) change nothing that it shows. */
	public static ConfirmDialog newInstance(String requestTag, int messageResId, boolean arg2, boolean arg3, int arg4) {
		ConfirmDialog dialog = new ConfirmDialog();
		Bundle args = new Bundle();
		args.putString(EXTRA_REQUEST_TAG, requestTag);
		// Only the tag and the message are kept, in the arguments, which a recreated fragment gets
		// back.
		args.putInt("messageResId", messageResId);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		CustomDialog dialog = CustomDialog.createTextDialog(getActivity(), getString(getArguments().getInt("messageResId")));
		dialog.setPositiveButton(getString(android.R.string.ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(true);
			}
		});
		dialog.setNegativeButton(getString(android.R.string.cancel), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(false);
			}
		});
		return dialog;
	}

	/**
	 * OK sends true and Cancel false. Only these two buttons' listeners here call this, and the
	 * dialog is dismissed after the broadcast.
	 */
	private void answer(boolean yes) {
		Intent intent = new Intent(ACTION).putExtra(EXTRA_REQUEST_TAG, getArguments().getString(EXTRA_REQUEST_TAG)).putExtra(EXTRA_ANSWER, yes);
		NakamapBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		dismiss();
	}
}
