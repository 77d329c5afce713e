package com.melvodor.nakamap.sdk;

import com.melvodor.libnakamap.value.UserValue;

/**
 * Keys of the values kept per user and group.
 */
public final class KeyUtils {

	/** "<current user's uid>:<group's uid>", as a group's last chat time is kept; null with no current user. */
	public static String groupKey(String groupUid) {
		UserValue user = UserSession.getCurrentUser();
		// Example: user "u1" and group "g9" give "u1:g9".
		return user == null ? null : user.getUid() + ":" + groupUid;
	}
}
