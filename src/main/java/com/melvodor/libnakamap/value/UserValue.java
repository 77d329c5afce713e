/*
 * Holds one user and can be made in three ways that must agree: parsed from the server's JSON,
 * rebuilt from a Parcel through CREATOR and Builder, or copied and edited through
 * Builder(UserValue). The JSON and Parcel paths fill the same fields, and writeToParcel emits them
 * in exactly the order CREATOR reads them. Identity rests on the uid alone, through equals and
 * hashCode.
 */
package com.melvodor.libnakamap.value;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.melvodor.nakamap.sdk.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One user as the server describes it. Two values are equal when their uids are, so a list of
 * contacts holds a user however the two copies were fetched. A contacted date of -1 means "not a
 * friend"; a NaN latitude or longitude means "no location".
 */
public class UserValue implements Parcelable, Serializable {

	/** The app that a user who has not registered belongs to. */
	public static class App implements Serializable {
		private final String uid;
		private final String name;

		App(String uid, String name) {
			this.uid = uid;
			this.name = name;
		}

		public String getUid() {
			return uid;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Mutable mirror of the fields, with the app split into appUid and appName. A new Builder()
	 * leaves strings null and numbers 0, unlike the JSON defaults of "", -1 and NaN, so set
	 * contactedDate and the coordinates when those markers matter.
	 */
	public static class Builder {
		public String uid;
		String token;
		public String name;
		public String description;
		public String icon;
		String cover;
		String appUid;
		String appName;
		public boolean isDefault;
		boolean registered;
		public int contactsCount;
		public long contactedDate;
		public float latitude;
		public float longitude;

		public Builder() {
		}

		/**
		 * Copies every field, so calling build() after changing some gives an edited copy.
		 * from.app is never null, because both constructors set it.
		 */
		public Builder(UserValue from) {
			uid = from.uid;
			token = from.token;
			name = from.name;
			description = from.description;
			icon = from.icon;
			cover = from.cover;
			appUid = from.app.getUid();
			appName = from.app.getName();
			isDefault = from.isDefault;
			registered = from.registered;
			contactsCount = from.contactsCount;
			contactedDate = from.contactedDate;
			latitude = from.latitude;
			longitude = from.longitude;
		}

		public UserValue build() {
			return new UserValue(this);
		}
	}

	public static final Parcelable.Creator<UserValue> CREATOR = new Parcelable.Creator<UserValue>() {
		@Override
		public UserValue createFromParcel(Parcel in) {
			// Reads fields in the order writeToParcel writes them. A field added to one must be
			// added at the same place in the other, or every later read shifts.
			Builder builder = new Builder();
			builder.uid = in.readString();
			builder.token = in.readString();
			builder.name = in.readString();
			builder.description = in.readString();
			builder.icon = in.readString();
			builder.cover = in.readString();
			builder.appUid = in.readString();
			builder.appName = in.readString();
			// writeToParcel stores booleans as bytes 1 or 0, so any positive byte reads as true.
			builder.isDefault = in.readByte() > 0;
			builder.registered = in.readByte() > 0;
			builder.contactsCount = in.readInt();
			builder.contactedDate = in.readLong();
			builder.latitude = in.readFloat();
			builder.longitude = in.readFloat();
			return builder.build();
		}

		@Override
		public UserValue[] newArray(int size) {
			return new UserValue[size];
		}
	};

	private final String uid;
	private final String token;
	private final String name;
	private final String description;
	private final String icon;
	private final String cover;
	private final App app;
	private final boolean isDefault;
	private final boolean registered;
	private final int contactsCount;
	private final long contactedDate;
	private final float latitude;
	private final float longitude;

	UserValue(Builder builder) {
		uid = builder.uid;
		token = builder.token;
		name = builder.name;
		description = builder.description;
		icon = builder.icon;
		cover = builder.cover;
		// A fresh App is made from the two builder strings, which are null when the Builder left
		// them unset.
		app = new App(builder.appUid, builder.appName);
		isDefault = builder.isDefault;
		registered = builder.registered;
		contactsCount = builder.contactsCount;
		contactedDate = builder.contactedDate;
		latitude = builder.latitude;
		longitude = builder.longitude;
	}

	/** Reads the server's user object; the token is there only for the user that asked. */
	public UserValue(JSONObject json) {
		uid = JsonUtils.optStringOrDefault(json, "uid", "");
		token = JsonUtils.optStringOrDefault(json, "token", "");
		name = JsonUtils.optStringOrDefault(json, "name", "");
		description = JsonUtils.optStringOrDefault(json, "description", "");
		icon = JsonUtils.optStringOrDefault(json, "icon", "");
		cover = JsonUtils.optStringOrDefault(json, "cover", "");
		JSONObject appJson = json.optJSONObject("app");
		// Without an "app" object both app fields are "", so getApp never returns null.
		app = appJson == null ? new App("", "") : new App(JsonUtils.optStringOrDefault(appJson, "uid", ""), JsonUtils.optStringOrDefault(appJson, "name", ""));
		isDefault = json.optBoolean("is_default");
		registered = json.optBoolean("is_registered");
		contactsCount = json.optInt("contacts_count");
		// The fallback is given explicitly as -1 here, whereas contactsCount falls back to
		// optInt's 0.
		contactedDate = json.optLong("contacted_date", -1L);
		// A missing coordinate stays NaN through the float cast. Test it with Float.isNaN, since
		// NaN never equals itself.
		latitude = (float) json.optDouble("latitude", Double.NaN);
		longitude = (float) json.optDouble("longitude", Double.NaN);
	}

	public String getUid() {
		return uid;
	}

	public String getToken() {
		return token;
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

	public String getCover() {
		return cover;
	}

	public App getApp() {
		return app;
	}

	public boolean isRegistered() {
		return registered;
	}

	public int getContactsCount() {
		return contactsCount;
	}

	public long getContactedDate() {
		return contactedDate;
	}

	public float getLatitude() {
		return latitude;
	}

	@Override
	public boolean equals(Object o) {
		// TextUtils.equals treats two null uids as equal. Two values with the same uid are equal
		// even when their other fields differ, for example a stale and a fresh copy of one user.
		return o instanceof UserValue && TextUtils.equals(uid, ((UserValue) o).uid);
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing only the uid, with 0 for a null uid, so equal values share a
		// hash.
		return uid == null ? 0 : uid.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as CREATOR reads.
		dest.writeString(uid);
		dest.writeString(token);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(icon);
		dest.writeString(cover);
		dest.writeString(app.getUid());
		dest.writeString(app.getName());
		dest.writeByte((byte) (isDefault ? 1 : 0));
		dest.writeByte((byte) (registered ? 1 : 0));
		dest.writeInt(contactsCount);
		dest.writeLong(contactedDate);
		dest.writeFloat(latitude);
		dest.writeFloat(longitude);
	}
}
