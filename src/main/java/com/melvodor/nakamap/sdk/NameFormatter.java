package com.melvodor.nakamap.sdk;

import android.content.Context;

/**
 * Names and descriptions of users and groups as the community screens show them.
 */
public final class NameFormatter {

	/** The text as it is given; none gives an empty text. */
	public static CharSequence format(Context context, String text) {
		return text != null ? text : "";
	}
}
