package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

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

	private static final Map<String, String> SCREENS = new HashMap<String, String>();

	static {
		SCREENS.put("/", "com.melvodor.libnakamap.activity.group.GroupListActivity");
		SCREENS.put("/community", "com.melvodor.libnakamap.activity.community.CommunityActivity");
		SCREENS.put("/community/search", "com.melvodor.libnakamap.activity.community.SearchCommunityActivity");
		SCREENS.put("/profile", "com.melvodor.libnakamap.activity.profile.ProfileActivity");
		SCREENS.put("/chat", "com.melvodor.libnakamap.activity.chat.ChatActivity");
		SCREENS.put("/stamp", "com.melvodor.libnakamap.activity.stamp.StampActivity");
		SCREENS.put("/friend/search", "com.melvodor.libnakamap.activity.friend.SearchFriendActivity");
		SCREENS.put("/contacts/delete", "com.melvodor.libnakamap.activity.group.ContactDeleteListActivity");
		SCREENS.put("/contacts/recommended", "com.melvodor.libnakamap.activity.group.ContactRecommendedActivity");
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
		String screen = SCREENS.get(args.getString("path"));
		if (screen == null) {
			return;
		}
		Context context = Nakamap.getContext();
		try {
			Intent intent = new Intent(context, Class.forName(screen)).putExtras(args);
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | flags));
		} catch (ClassNotFoundException e) {
			// The path's screen is not in the app.
		}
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
