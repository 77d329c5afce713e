package com.melvodor.nakamap.sdk;

import android.content.Context;

/**
 * Names and descriptions as the community screens show them.
 */
public final class NameFormatter {

	/** The text as it is: nothing in the app says that a name takes more. */
	public static CharSequence format(Context context, String text) {
		return text;
	}
}
