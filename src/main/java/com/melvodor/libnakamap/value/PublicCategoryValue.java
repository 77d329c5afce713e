package com.melvodor.libnakamap.value;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvodor.nakamap.sdk.CategoryValue;
import com.melvodor.nakamap.sdk.ContactItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of the community's public groups. Each item is keyed "category" (a
 * PublicCategoryValue) or "group" (a GroupDetailValue); a sub-category fresh from its parent has
 * no items yet. The type of the top category is "root"; a parent id of "-1" or "" means none.
 */
public class PublicCategoryValue implements Parcelable, CategoryValue {

	public static final Parcelable.Creator<PublicCategoryValue> CREATOR = new Parcelable.Creator<PublicCategoryValue>() {
		@Override
		public PublicCategoryValue createFromParcel(Parcel in) {
			return new PublicCategoryValue(in);
		}

		@Override
		public PublicCategoryValue[] newArray(int size) {
			return new PublicCategoryValue[size];
		}
	};

	private final String id;
	private final String name;
	private final String description;
	private final String type;
	private final String parentId;
	private final String cursor;
	/**
	 * Each key is paired with its value: "category" with a PublicCategoryValue, "group" with a
	 * group value.
	 */
	private final List<ContactItem<String, CategoryValue>> items;

	/**
	 * The icon is not kept: nothing reads it. The cursor is where the next page of items starts.
	 */
	public PublicCategoryValue(String id, String name, String description, String type, String parentId, String icon,
			String cursor, List items) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.type = type;
		this.parentId = parentId;
		this.cursor = cursor;
		this.items = items;
	}

	private PublicCategoryValue(Parcel in) {
		id = in.readString();
		name = in.readString();
		description = in.readString();
		type = in.readString();
		parentId = in.readString();
		cursor = in.readString();
		// A category read from a Parcel always gets a new ArrayList, even when it has no items.
		items = new ArrayList<ContactItem<String, CategoryValue>>();
		// First the count, then that many key and value pairs, as writeToParcel writes them. A
		// count of 0 gives an empty list.
		for (int i = in.readInt(); i > 0; i--)
			items.add(new ContactItem<String, CategoryValue>(in.readString(),
					(CategoryValue) in.readParcelable(PublicCategoryValue.class.getClassLoader())));
	}

	@Override
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

	public String getParentId() {
		return parentId;
	}

	public String getCursor() {
		return cursor;
	}

	public List<ContactItem<String, CategoryValue>> getItems() {
		return items;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order must match the Parcel constructor.
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(type);
		dest.writeString(parentId);
		dest.writeString(cursor);
		dest.writeInt(items.size());
		for (ContactItem<String, CategoryValue> item : items) {
			dest.writeString(item.first);
			// Each value is cast to Parcelable, so an item whose value is not Parcelable throws
			// ClassCastException here.
			dest.writeParcelable((Parcelable) item.second, flags);
		}
	}
}
