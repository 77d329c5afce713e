/*
 * Holds twelve yes/no permissions, filled from a JSON object or from a Parcel and written back to
 * a Parcel. Both paths go through one boolean array whose positions follow KEYS, so the key order,
 * the indices in the private constructor and the order in writeToParcel must stay in step.
 */
package com.melvodor.libnakamap.value;

import android.os.Parcel;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * What the asking user may do in a group.
 */
public class GroupPermissionValue implements Serializable {

	public final boolean canAddMembers;
	public final boolean canInvite;
	public final boolean canJoin;
	public final boolean canKick;
	public final boolean canPart;
	public final boolean canPeek;
	public final boolean canRemove;
	public final boolean canShout;
	public final boolean canUpdateDescription;
	public final boolean canUpdateIcon;
	public final boolean canUpdateName;
	public final boolean canUpdateWallpaper;

	/**
	 * Position i names the JSON key of can[i]. A new permission needs a key here and a matching
	 * index in both the constructor and writeToParcel.
	 */
	private static final String[] KEYS = {"add_members", "invite", "join", "kick", "part", "peek", "remove", "shout",
			"update_description", "update_icon", "update_name", "update_wallpaper"};

	GroupPermissionValue(JSONObject json) {
		this(read(json));
	}

	GroupPermissionValue(Parcel in) {
		this(in.createBooleanArray());
	}

	private GroupPermissionValue(boolean[] can) {
		canAddMembers = can[0];
		canInvite = can[1];
		canJoin = can[2];
		canKick = can[3];
		canPart = can[4];
		canPeek = can[5];
		canRemove = can[6];
		canShout = can[7];
		canUpdateDescription = can[8];
		canUpdateIcon = can[9];
		canUpdateName = can[10];
		canUpdateWallpaper = can[11];
	}

	private static boolean[] read(JSONObject json) {
		boolean[] can = new boolean[KEYS.length];
		for (int i = 0; i < KEYS.length; i++)
			can[i] = json.optBoolean(KEYS[i]);
		return can;
	}

	void writeToParcel(Parcel dest) {
		dest.writeBooleanArray(new boolean[] {canAddMembers, canInvite, canJoin, canKick, canPart, canPeek, canRemove, canShout,
				canUpdateDescription, canUpdateIcon, canUpdateName, canUpdateWallpaper});
	}
}
