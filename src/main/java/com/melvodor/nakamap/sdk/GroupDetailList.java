package com.melvodor.nakamap.sdk;

import com.melvodor.libnakamap.value.GroupDetailValue;

import java.io.Serializable;
import java.util.List;

/**
 * A list of groups of one kind ("private": the user's own, "public"), as CacheStore keeps it.
 */
public class GroupDetailList implements Serializable {
	/**
	 * Matches the kind that CacheStore.loadGroupList is asked with, such as GroupListFragment's
	 * "private".
	 */
	public final String kind;
	public final List<GroupDetailValue> groups;

	public GroupDetailList(String kind, List<GroupDetailValue> groups) {
		this.kind = kind;
		this.groups = groups;
	}
}
