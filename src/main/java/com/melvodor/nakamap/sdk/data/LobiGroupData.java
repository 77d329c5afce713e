/*
 * Holds a snapshot of one group's permission flags and details. It is built either by copying from
 * a GroupDetailValue or by reading back from a Parcel. writeToParcel and the private Parcel
 * constructor must use the same field order and encodings, because the Parcel holds no field
 * names. Equality and hashing look only at uid, so two instances with the same uid but different
 * details count as equal.
 */
package com.melvodor.nakamap.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupPermissionValue;

public class LobiGroupData implements Parcelable {

	/**
	 * Permission flags copied one by one from the source's GroupPermissionValue; like every field
	 * here, they are final and never change after construction.
	 */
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

	public final long createdDate;
	public final String description;
	public final String iconURL;
	public final boolean isNotice;
	public final boolean isOfficial;
	public final boolean isOnline;
	public final boolean isPublic;
	public final long lastChatDate;
	public final String name;
	public final int onlineUsers;
	public final boolean pushEnabled;
	/**
	 * Filled from getMemberCount on the source, not from a getter named totalUsers.
	 */
	public final int totalUsers;
	public final String type;
	public final String uid;
	public final String exId;

	/**
	 * Rebuilds instances from a Parcel through the package-private two-argument constructor;
	 * newArray returns a LobiGroupData array of the requested size.
	 */
	public static final Parcelable.Creator<LobiGroupData> CREATOR = new Parcelable.Creator() {
		@Override
		public final Object createFromParcel(Parcel parcel) {
			return new LobiGroupData(parcel, (byte) 0);
		}

		@Override
		public final Object[] newArray(int size) {
			return new LobiGroupData[size];
		}
	};

	/**
	 * Constructor
	 */
	public LobiGroupData(GroupDetailValue from) {
		// If getPermission returns null, the first field read below throws NullPointerException.
		GroupPermissionValue perm = from.getPermission();
		this.canAddMembers = perm.canAddMembers;
		this.canInvite = perm.canInvite;
		this.canJoin = perm.canJoin;
		this.canKick = perm.canKick;
		this.canPart = perm.canPart;
		this.canPeek = perm.canPeek;
		this.canRemove = perm.canRemove;
		this.canShout = perm.canShout;
		this.canUpdateDescription = perm.canUpdateDescription;
		this.canUpdateIcon = perm.canUpdateIcon;
		this.canUpdateName = perm.canUpdateName;
		this.canUpdateWallpaper = perm.canUpdateWallpaper;

		this.createdDate = from.getCreatedDate();
		this.description = from.getDescription();
		this.iconURL = from.getIcon();
		this.isNotice = from.isNotice();
		this.isOfficial = from.isOfficial();
		this.isOnline = from.isOnline();
		this.isPublic = from.isPublic();
		this.lastChatDate = from.getLastChatDate();
		this.name = from.getName();
		this.onlineUsers = from.getOnlineUsers();
		this.pushEnabled = from.isPushEnabled();
		this.totalUsers = from.getMemberCount();
		this.type = from.getType();
		this.uid = from.getUid();
		this.exId = from.getExId();
	}

	/**
	 * Constructor for Parcelable
	 */
	private LobiGroupData(Parcel in) {
		// Reads fields in exactly the order writeToParcel writes them; each boolean arrives as
		// byte 1 or 0, so the > 0 test turns 1 into true and 0 into false.
		this.canAddMembers = in.readByte() > 0;
		this.canInvite = in.readByte() > 0;
		this.canJoin = in.readByte() > 0;
		this.canKick = in.readByte() > 0;
		this.canPart = in.readByte() > 0;
		this.canPeek = in.readByte() > 0;
		this.canRemove = in.readByte() > 0;
		this.canShout = in.readByte() > 0;
		this.canUpdateDescription = in.readByte() > 0;
		this.canUpdateIcon = in.readByte() > 0;
		this.canUpdateName = in.readByte() > 0;
		this.canUpdateWallpaper = in.readByte() > 0;

		// Longs, strings, bytes and ints are mixed in this stream, so moving or dropping one read
		// here shifts every later read onto the wrong data.
		this.createdDate = in.readLong();
		// Parcel.readString returns null for a string written as null, so a null description,
		// icon, name, type, uid or exId survives the round trip as null.
		this.description = in.readString();
		this.iconURL = in.readString();
		this.isNotice = in.readByte() > 0;
		this.isOfficial = in.readByte() > 0;
		this.isOnline = in.readByte() > 0;
		this.isPublic = in.readByte() > 0;
		this.lastChatDate = in.readLong();
		this.name = in.readString();
		this.onlineUsers = in.readInt();
		this.pushEnabled = in.readByte() > 0;
		this.totalUsers = in.readInt();
		this.type = in.readString();
		this.uid = in.readString();
		this.exId = in.readString();
	}

	/**
	 * Used by CREATOR; the byte argument is ignored.
	 */
	LobiGroupData(Parcel in, byte ignored) {
		this(in);
	}

	@Override
	public int describeContents() {
		// None of the fields is a file descriptor, so no content flags are reported.
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		// Compares uid alone; TextUtils.equals treats two null uids as equal.
		if (o != null && o instanceof LobiGroupData) {
			LobiGroupData data = (LobiGroupData) o;
			return TextUtils.equals(uid, data.uid);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes uid alone to stay consistent with equals, which ignores every other field.
		return uid.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Builds a multi-line debug string; %s prints booleans, longs and ints in their usual
		// string form, e.g. canJoin=true.
		builder.append(String.format("[LobiGroupData: canAddMembers=%s; canInvite=%s; canJoin=%s;", this.canAddMembers, this.canInvite, this.canJoin));
		builder.append(String.format("\n canKick=%s; canPart=%s; canPeek=%s; canRemove=%s;", this.canKick, this.canPart, this.canPeek, this.canRemove));
		builder.append(String.format("\n canShout=%s; canUpdateDescription=%s; canUpdateIcon=%s;", this.canShout, this.canUpdateDescription, this.canUpdateIcon));
		builder.append(String.format("\n canUpdateName=%s; canUpdateWallpaper=%s; createdDate=%s;", this.canUpdateName, this.canUpdateWallpaper, this.createdDate));
		builder.append(String.format("\n description=%s; iconURL=%s; isNotice=%s; isOfficial=%s;", this.description, this.iconURL, this.isNotice, this.isOfficial));
		builder.append(String.format("\n isOnline=%s; isPublic=%s; lastChatDate=%s; name=%s;", this.isOnline, this.isPublic, this.lastChatDate, this.name));
		builder.append(String.format("\n onlineUsers=%s; pushEnabled=%s; totalUsers=%s; type=%s;", this.onlineUsers, this.pushEnabled, this.totalUsers, this.type));
		builder.append(String.format("\n uid=%s; exId=%s;]", this.uid, this.exId));
		return builder.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes each boolean as one byte, 1 for true and 0 for false; this order fixes the layout
		// that the Parcel constructor reads back, so the two must change together.
		dest.writeByte((byte) (this.canAddMembers ? 1 : 0));
		dest.writeByte((byte) (this.canInvite ? 1 : 0));
		dest.writeByte((byte) (this.canJoin ? 1 : 0));
		dest.writeByte((byte) (this.canKick ? 1 : 0));
		dest.writeByte((byte) (this.canPart ? 1 : 0));
		dest.writeByte((byte) (this.canPeek ? 1 : 0));
		dest.writeByte((byte) (this.canRemove ? 1 : 0));
		dest.writeByte((byte) (this.canShout ? 1 : 0));
		dest.writeByte((byte) (this.canUpdateDescription ? 1 : 0));
		dest.writeByte((byte) (this.canUpdateIcon ? 1 : 0));
		dest.writeByte((byte) (this.canUpdateName ? 1 : 0));
		dest.writeByte((byte) (this.canUpdateWallpaper ? 1 : 0));
		dest.writeLong(this.createdDate);
		dest.writeString(this.description);
		dest.writeString(this.iconURL);
		dest.writeByte((byte) (this.isNotice ? 1 : 0));
		dest.writeByte((byte) (this.isOfficial ? 1 : 0));
		dest.writeByte((byte) (this.isOnline ? 1 : 0));
		dest.writeByte((byte) (this.isPublic ? 1 : 0));
		// lastChatDate is written as a long between the four flag bytes and the name string,
		// matching the read order above.
		dest.writeLong(this.lastChatDate);
		dest.writeString(this.name);
		dest.writeInt(this.onlineUsers);
		dest.writeByte((byte) (this.pushEnabled ? 1 : 0));
		dest.writeInt(this.totalUsers);
		dest.writeString(this.type);
		dest.writeString(this.uid);
		dest.writeString(this.exId);
	}

}
