package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.libnakamap.value.UserContactValue;
import com.melvodor.libnakamap.value.UserValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The community part's persistent store: values under a space and a key, kept serialized in the
 * app's preferences (a file for each space), among them the users, groups, group details, group
 * lists and contacts cached under the key of the user or category they belong to. UserSession,
 * SessionStore, PreferenceStore and ContactDbHelper keep their values here too.
 */
public final class CacheStore {

	private static SharedPreferences space(String space) {
		// Each space is its own file. For example, "USER" is kept in nakamap_USER.
		return Nakamap.getContext().getSharedPreferences("nakamap_" + space, Context.MODE_PRIVATE);
	}

	public static Object getValue(String space, String key, Object defaultValue) {
		String stored = space(space).getString(key, null);
		// Only a missing key gives defaultValue. A stored null reads back as null.
		if (stored == null) {
			return defaultValue;
		}
		try {
			// NO_WRAP must match the flag setValue encodes with.
			return new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP))).readObject();
		} catch (IOException e) {
			// A value that cannot be read back fails loudly instead of returning defaultValue.
			throw new IllegalStateException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Object get(String space, String key, Object defaultValue) {
		return getValue(space, key, defaultValue);
	}

	/** The value of each key, in the keys' order; defaultValue for a key that has none. */
	@SuppressWarnings("unchecked")
	public static <T> List<ContactItem<String, T>> getValues(String space, List<String> keys, T defaultValue) {
		List<ContactItem<String, T>> values = new ArrayList<ContactItem<String, T>>();
		for (String key : keys) {
			// The cast is unchecked, so a value of another type fails only where the caller uses
			// it.
			values.add(new ContactItem<String, T>(key, (T) getValue(space, key, defaultValue)));
		}
		return values;
	}

	/** The value must be Serializable. */
	public static void setValue(String space, String key, Object value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			// A value that is not Serializable throws NotSerializableException here, rethrown as
			// IllegalStateException.
			out.writeObject(value);
			out.close();
			// commit writes to disk before returning. Its result is not checked.
			space(space).edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void putValue(String space, String key, Object value) {
		setValue(space, key, value);
	}

	static void removeValue(String space, String key) {
		space(space).edit().remove(key).commit();
	}

	public static void saveUser(UserValue user) {
		setValue("USER", user.getUid(), user);
	}

	public static void saveGroup(GroupValue group, String key) {
		// The key is the owner's key, then the group uid, such as "cat1:g9". The same group under
		// two keys is stored twice.
		setValue("GROUP", key + ":" + group.getUid(), group);
	}

	/** Forgets the group under the key, and takes it out of the key's group lists. */
	public static void removeGroup(String groupUid, String key) {
		removeValue("GROUP", key + ":" + groupUid);
		// Both lists are rewritten, even when the group was in neither.
		for (String kind : new String[] {"private", "public"}) {
			GroupDetailList list = loadGroupList(kind, key);
			if (list != null) {
				for (Iterator<GroupDetailValue> i = list.groups.iterator(); i.hasNext(); ) {
					if (i.next().getUid().equals(groupUid)) {
						i.remove();
					}
				}
				saveGroupList(list, key);
			}
		}
	}

	public static void saveGroupDetail(GroupDetailValue detail, String key) {
		setValue("GROUP_DETAIL", key + ":" + detail.getUid(), detail);
	}

	/** Null when none is cached. */
	public static GroupDetailValue getGroupDetail(String groupUid, String key) {
		return (GroupDetailValue) getValue("GROUP_DETAIL", key + ":" + groupUid, null);
	}

	public static void removeGroupDetail(String groupUid, String key) {
		removeValue("GROUP_DETAIL", key + ":" + groupUid);
	}

	/** The list is kept under its kind and the key. */
	public static void saveGroupList(GroupDetailList list, String key) {
		// The kind comes first here, such as "private:cat1", unlike the group keys. loadGroupList
		// must build it the same way.
		setValue("GROUP_LIST", list.kind + ":" + key, list);
	}

	/** Null when none is cached. */
	public static GroupDetailList loadGroupList(String kind, String key) {
		return (GroupDetailList) getValue("GROUP_LIST", kind + ":" + key, null);
	}

	/** An empty list when none is cached. */
	public static GroupDetailList getGroupList(String kind, String key) {
		GroupDetailList list = loadGroupList(kind, key);
		// The empty list is not stored.
		return list != null ? list : new GroupDetailList(kind, new ArrayList<GroupDetailValue>());
	}

	/** The user's contacts replace the ones kept under the user's uid. */
	public static void saveContacts(List<UserContactValue> contacts, String userUid) {
		// Copied into an ArrayList, which is Serializable whatever kind of list came in.
		setValue("CONTACTS", userUid, new ArrayList<UserContactValue>(contacts));
	}

	/** The contacts kept under the user's uid, in the field's order; null when none are kept. */
	@SuppressWarnings("unchecked")
	public static List<UserContactValue> getContacts(String userUid, ContactSorting.Sort.SortField sortField) {
		List<UserContactValue> contacts = (List<UserContactValue>) getValue("CONTACTS", userUid, null);
		if (contacts != null) {
			// This sorts the freshly read copy. The stored order is unchanged until it is saved
			// again.
			Collections.sort(contacts, sortField.comparator);
		}
		return contacts;
	}

	/** Keeps the contact among the user's, in place of its older copy. */
	public static void saveContact(UserContactValue contact, String userUid) {
		// Saving writes the list back in name order, with the new contact last.
		List<UserContactValue> contacts = getContacts(userUid, ContactSorting.Sort.SortField.NAME);
		if (contacts == null) {
			contacts = new ArrayList<UserContactValue>();
		}
		// Removing first keeps a single entry for each uid.
		removeContact(contacts, contact.getUid());
		contacts.add(contact);
		saveContacts(contacts, userUid);
	}

	public static void removeContact(String userUid, String contactUid) {
		List<UserContactValue> contacts = getContacts(userUid, ContactSorting.Sort.SortField.NAME);
		if (contacts != null) {
			removeContact(contacts, contactUid);
			saveContacts(contacts, userUid);
		}
	}

	private static void removeContact(List<UserContactValue> contacts, String contactUid) {
		// This removes every entry with the uid, not only the first.
		for (Iterator<UserContactValue> i = contacts.iterator(); i.hasNext(); ) {
			if (i.next().getUid().equals(contactUid)) {
				i.remove();
			}
		}
	}
}
