package com.melvodor.nakamap.sdk;

import com.melvodor.libnakamap.value.GroupDetailValue;

import java.util.List;

/**
 * A topic of the community: a titled set of groups with their icons.
 */
public class TopicValue {
	public String id;
	public String title;
	public String description;
	public String type;
	public List<String> icons;
	public List<GroupDetailValue> groups;
}
