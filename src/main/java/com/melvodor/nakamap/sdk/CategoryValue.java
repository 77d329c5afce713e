package com.melvodor.nakamap.sdk;

/**
 * An item of a community category: a sub-category or a group.
 */
public interface CategoryValue {
	/**
	 * A group's value is a GroupDetailValue and a sub-category's a PublicCategoryValue, as
	 * CommunityListAdapter casts them.
	 */
	public String getId();
}
