/*
 * Keeps shown dialogs by tag so they can be dismissed later, either by tag or all at once.
 */
package com.melvodor.nakamap.sdk;

import android.app.Dialog;

import java.util.HashMap;
import java.util.Map;

public final class TaskHelper {
	private final Map<String, Dialog> dialogs = new HashMap<String, Dialog>();

	public final void dismissAll () {
		// Dismisses without removing, so the map keeps every entry.
		for (Dialog dialog : dialogs.values()) {
			dialog.dismiss();
		}
	}
	
	public final void dismiss (String tag) {
		Dialog dialog = dialogs.remove(tag);
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	public final void show (String tag, Dialog dialog) {
		dialogs.put(tag, dialog);
		dialog.show();
	}
}
