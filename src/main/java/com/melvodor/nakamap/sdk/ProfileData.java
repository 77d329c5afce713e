package com.melvodor.nakamap.sdk;

import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.UserValue;

import java.util.List;

/**
 * A user's profile: the user, the public groups shown on it, and the cursor of the next page of
 * groups ("0" when there is none).
 */
public class ProfileData {
	public final UserValue user;
	public final List<GroupDetailValue> publicGroups;
	public final String nextCursor;

	public ProfileData(UserValue user, List<GroupDetailValue> publicGroups, String nextCursor) {
		this.user = user;
		this.publicGroups = publicGroups;
		this.nextCursor = nextCursor;
	}
}
