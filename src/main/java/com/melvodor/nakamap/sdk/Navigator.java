package com.melvodor.nakamap.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melvodor.libnakamap.activity.chat.ChatActivity;
import com.melvodor.libnakamap.activity.community.CommunityActivity;
import com.melvodor.libnakamap.activity.community.SearchCommunityActivity;
import com.melvodor.libnakamap.activity.friend.SearchFriendActivity;
import com.melvodor.libnakamap.activity.group.ContactDeleteListActivity;
import com.melvodor.libnakamap.activity.group.ContactRecommendedActivity;
import com.melvodor.libnakamap.activity.group.GroupListActivity;
import com.melvodor.libnakamap.activity.invitation.InvitationActivity;
import com.melvodor.libnakamap.activity.profile.ProfileActivity;
import com.melvodor.libnakamap.activity.profile.ProfileEditActivity;
import com.melvodor.libnakamap.activity.profile.PublicGroupsActivity;
import com.melvodor.libnakamap.activity.profile.PublicGroupsVisibilityActivity;
import com.melvodor.libnakamap.activity.ranking.RankingActivity;
import com.melvodor.libnakamap.activity.settings.SettingsActivity;
import com.melvodor.libnakamap.activity.stamp.StampActivity;
import com.melvodor.libnakamap.activity.stamp.StampStoreActivity;
import com.melvodor.libnakamap.utils.NakamapBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the community part's screens by path ("/" the home screen, "/community", "/profile"...):
 * the screen's activity starts with the Bundle as its extras, "path" among them. A path whose
 * screen is not in the app opens nothing.
 */
public final class Navigator {

	/** Sent with "path": the screens opened above that path close. */
	public static final String ACTION_PATH_BACK = "com.melvodor.nakamap.sdk.Navigator.ACTION_PATH_BACK";
	/** The screens close. */
	public static final String ACTION_PATH_CLOSE = "com.melvodor.nakamap.sdk.Navigator.ACTION_PATH_CLOSE";
	/** Sent by a screen with its "path" when it opens. */
	public static final String ACTION_PATH_OPENED = "com.melvodor.nakamap.sdk.Navigator.ACTION_PATH_OPENED";

	private static final Map<String, Class<? extends Activity>> SCREENS = new HashMap<String, Class<? extends Activity>>();

	static {
		SCREENS.put("/", GroupListActivity.class);
		SCREENS.put("/community", CommunityActivity.class);
		SCREENS.put("/community/search", SearchCommunityActivity.class);
		SCREENS.put("/profile", ProfileActivity.class);
		SCREENS.put("/chat", ChatActivity.class);
		SCREENS.put("/stamp", StampActivity.class);
		SCREENS.put("/friend/search", SearchFriendActivity.class);
		SCREENS.put("/contacts/delete", ContactDeleteListActivity.class);
		SCREENS.put("/contacts/recommended", ContactRecommendedActivity.class);
		SCREENS.put("/settings", SettingsActivity.class);
		SCREENS.put("/stamp/store", StampStoreActivity.class);
		SCREENS.put("/ranking", RankingActivity.class);
		SCREENS.put("/profile/edit", ProfileEditActivity.class);
		SCREENS.put("/profile/public_groups", PublicGroupsActivity.class);
		SCREENS.put("/profile/public_groups_visibility", PublicGroupsVisibilityActivity.class);
		SCREENS.put("/invitation", InvitationActivity.class);
	}

	public static void navigate(String path) {
		Bundle args = new Bundle();
		args.putString("path", path);
		navigate(args);
	}

	public static void openPath(String path) {
		navigate(path);
	}

	public static void navigate(Bundle args) {
		openWithFlags(args, 0);
	}

	public static void open(Bundle args) {
		navigate(args);
	}

	/** The screen starts in the app's task, with the flags added. */
	public static void openWithFlags(Bundle args, int flags) {
		Class<? extends Activity> screen = SCREENS.get(args.getString("path"));
		if (screen == null) {
			return;
		}
		Context context = Nakamap.getContext();
		Intent intent = new Intent(context, screen).putExtras(args);
		context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | flags));
	}

	/** Opens the path's screen on top, bringing an open one forward rather than opening another. */
	public static void pushPath(String path) {
		Bundle args = new Bundle();
		args.putString("path", path);
		openWithFlags(args, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

	/** Closes the screens opened above the path's. */
	public static void resetTo(String path) {
		NakamapBroadcastManager.getInstance(Nakamap.getContext()).sendBroadcastSync(new Intent(ACTION_PATH_BACK).putExtra("path", path));
	}
}
