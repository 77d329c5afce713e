package com.melvodor.nakamap.sdk;

import com.melvodor.libnakamap.value.UserValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The accounts on this device and the current one, kept in CacheStore's "SESSION" space, and the
 * session's values (kept in CacheStore; the forms without a space use "SESSION").
 */
public final class UserSession {

	private static final String SESSION = "SESSION";

	/** Null until a user is set. */
	public static UserValue getCurrentUser() {
		return findUser((String) CacheStore.getValue(SESSION, "CURRENT_USER_UID", null));
	}

	public static UserValue getCurrent() {
		return getCurrentUser();
	}

	/** The user becomes the current one and replaces its older copy among the accounts. */
	public static void setCurrentUser(UserValue user) {
		updateUser(user);
		CacheStore.setValue(SESSION, "CURRENT_USER_UID", user.getUid());
	}

	public static void setCurrent(UserValue user) {
		setCurrentUser(user);
	}

	@SuppressWarnings("unchecked")
	public static List<UserValue> getUsers() {
		return (List<UserValue>) CacheStore.getValue(SESSION, "USERS", new ArrayList<UserValue>());
	}

	public static List<UserValue> getMyUsers() {
		return getUsers();
	}

	/** The account with the uid; null when there is none. */
	public static UserValue findUser(String uid) {
		for (UserValue user : getUsers()) {
			if (user.getUid().equals(uid)) {
				return user;
			}
		}
		return null;
	}

	/** The account of the app; null when there is none. */
	public static UserValue findUserByAppUid(String appUid) {
		for (UserValue user : getUsers()) {
			if (appUid.equals(user.getApp().getUid())) {
				return user;
			}
		}
		return null;
	}

	/** Replaces the account with the user's uid, or adds the user to the accounts. */
	public static void updateUser(UserValue user) {
		List<UserValue> users = getUsers();
		int index = users.indexOf(user);
		if (index < 0) {
			users.add(user);
		} else {
			users.set(index, user);
		}
		CacheStore.setValue(SESSION, "USERS", users);
	}

	public static Object getValue(String key, Object defaultValue) {
		return CacheStore.getValue(SESSION, key, defaultValue);
	}

	public static void putValue(String key, Serializable value) {
		CacheStore.setValue(SESSION, key, value);
	}

	public static Object getValue(String space, String key, Object defaultValue) {
		return CacheStore.getValue(space, key, defaultValue);
	}

	public static void putValue(String space, String key, Object value) {
		CacheStore.setValue(space, key, value);
	}

	public static void setValue(String space, String key, Object value) {
		putValue(space, key, value);
	}

	public static void removeValue(String space, String key) {
		CacheStore.removeValue(space, key);
	}
}
