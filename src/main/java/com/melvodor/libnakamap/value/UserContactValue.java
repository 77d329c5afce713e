package com.melvodor.libnakamap.value;

import java.io.Serializable;

/**
 * One of the user's contacts, as the contact list keeps it.
 */
public class UserContactValue implements Serializable {

	private final String uid;
	private final String name;
	private final String description;
	private final String icon;
	private final int contactsCount;
	/**
	 * There is no equals or hashCode, so two values for the same uid are distinct objects in a set
	 * or list lookup.
	 */
	private final long contactedDate;

	/**
	 * The sixth argument (1 at every call) is not kept: nothing reads it.
	 */
	public UserContactValue(String uid, String name, String description, String icon, int contactsCount, int status, long contactedDate) {
		this.uid = uid;
		this.name = name;
		this.description = description;
		this.icon = icon;
		this.contactsCount = contactsCount;
		this.contactedDate = contactedDate;
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getIcon() {
		return icon;
	}

	public int getContactsCount() {
		return contactsCount;
	}

	public long getContactedDate() {
		return contactedDate;
	}
}
