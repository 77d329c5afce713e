package com.melvodor.nakamap.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times as the community screens show them.
 */
public final class TimeFormatter {

	/** The date and time, such as "2024/05/01 18:30". */
	public static String formatDate(long time) {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date(time));
	}

	/** The short form of a list's row, such as "05/01 18:30". */
	public static String format(long time) {
		return new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault()).format(new Date(time));
	}
}
