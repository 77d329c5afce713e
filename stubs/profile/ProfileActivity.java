/*
 * Stand-in, for the build only, of the profile screen's entry points until the profile screen
 * (src/main/.../activity/profile/ProfileActivity.java, still in pom.xml's exclude list, which
 * would exclude this file too under that file's path, hence this folder) is brought in: the two
 * ways that the user search and the recommended friends open a profile, as that file writes them
 * (Navigator's path "/profile", the users as extras). It is no screen: delete this file when the
 * real one compiles.
 */
package com.melvodor.libnakamap.activity.profile;

import android.os.Bundle;

import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.Navigator;

public class ProfileActivity {

    private static Bundle createArguments(UserValue currentUser) {
        Bundle args = new Bundle();
        args.putString("path", "/profile");
        args.putParcelable("EXTRA_CURRENT_USER", currentUser);
        return args;
    }

    public static void startProfile(UserValue currentUser, UserValue user) {
        Bundle args = ProfileActivity.createArguments(currentUser);
        args.putParcelable("EXTRA_TARGET_USER", user);
        args.putBoolean("EXTRA_FROM_MENU", false);
        Navigator.open(args);
    }

    public static final void startProfileFromContactList(UserValue currentUser, UserValue user, String groupToAdd) {
        Bundle args = ProfileActivity.createArguments(currentUser);
        args.putParcelable("EXTRA_TARGET_USER", user);
        args.putBoolean("EXTRA_FROM_MENU", false);
        args.putString("EXTRA_GROUP_UID_TO_ADD", groupToAdd);
        Navigator.open(args);
    }
}
