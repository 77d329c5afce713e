package com.melvodor.nakamap.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.melvodor.libnakamap.activity.profile.ProfileActivity;
import com.melvodor.libnakamap.components.MenuDrawer;
import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.exception.NakamapIllegalStateException;

import java.lang.ref.WeakReference;

/**
 * Checks on the state of the community part, and the home screen's hooks: the screen it runs in,
 * the invitation, the hints. The hooks setupActionBar, onCreateFinished, onResumed and refreshState
 * have nothing in the app that says what they do, and do nothing.
 */
public final class AppStateChecker {

	/**
	 * Held weakly so that a destroyed home screen can still be collected. It starts empty, so
	 * get() returns null before attach runs.
	 */
	private static WeakReference<Activity> attached = new WeakReference<Activity>(null);
	/**
	 * Only the last hint shown is kept, so removeTutorial can cancel only that one.
	 */
	private static Toast hint;

	/** Fails unless Nakamap.setup has run. */
	public static void check() {
		if (Nakamap.sharedClient() == null) {
			throw new NakamapIllegalStateException("call Nakamap.setup first");
		}
	}

	/** The community part has nothing to show: it is not set up, or has no current user. */
	public static boolean isUnavailable(Context context) {
		return Nakamap.sharedClient() == null || UserSession.getCurrentUser() == null;
	}

	/** The home screen runs in the activity, which the invitation starts from. */
	public static void attach(Activity activity) {
		attached = new WeakReference<Activity>(activity);
	}

	public static void onDestroyed() {
		// After this, openInvite falls back to the application context.
		attached.clear();
	}

	public static void trackActivity(Activity activity) {
		Analytics.track();
	}

	/** The community's root category was opened. */
	public static void recordRootOpen() {
		Analytics.track();
	}

	/** A topic's groups were opened. */
	public static void recordOpen() {
		Analytics.track();
	}

	/** The home screen opens on the user's own groups for a registered user, on the public ones otherwise. */
	public static boolean opensPrivateTab(Intent intent) {
		// The intent is not read. With no current user, which isUnavailable reports, this throws.
		return UserSession.getCurrentUser().isRegistered();
	}

	/** Offers an invitation to the community to the apps that share text. */
	public static void openInvite() {
		Activity activity = attached.get();
		Context context = activity != null ? activity : Nakamap.getContext();
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, context.getString(ResourceLookup.getId("string", "lobi_invite_message")));
		Intent chooser = Intent.createChooser(send, context.getString(ResourceLookup.getId("string", "lobi_invite")));
		// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or
		// Android refuses it.
		if (activity == null) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}

	/** Adds a free user of the app as the current account; the home screen and its account popup change to it. */
	public static void openAddAccount() {
		// The account is added first, so the reloaded list and the broadcast's receivers already
		// see it.
		Nakamap.addAccount();
		AccountListAdapter.reload();
		NakamapBroadcastManager.getInstance(Nakamap.getContext()).sendBroadcast(new Intent("com.melvodor.libnakamap.activity.group.ON_ACCOUNT_CHANGE"));
	}

	public static void setupActionBar() {
	}

	public static void onCreateFinished() {
	}

	public static void onResumed() {
	}

	public static void refreshState() {
	}

	public static void showLoginTutorial() {
		showHint("lobi_login_tutorial");
	}

	public static void showAccountChangeHint() {
		showHint("lobi_account_change_hint");
	}

	/** Once shown, the hint is marked shown (CacheStore "HINT"/"PUBLIC_GROUP_HINT_SHOWN"). */
	public static void showPublicGroupHint() {
		showHint("lobi_public_group_hint");
		// Marked only after the hint is shown. It is marked again each time this runs.
		CacheStore.setValue("HINT", "PUBLIC_GROUP_HINT_SHOWN", Boolean.TRUE);
	}

	/** Takes the hint shown last away. */
	public static void removeTutorial() {
		if (hint != null) {
			hint.cancel();
		}
	}

	private static void showHint(String name) {
		// This replaces the kept hint without cancelling one that is still on screen.
		hint = Toast.makeText(Nakamap.getContext(), ResourceLookup.getId("string", name), Toast.LENGTH_LONG);
		hint.show();
	}

	/**
	 * The side menu's choice: a tapped item or the settings button closes the drawer, and the
	 * chosen action runs once it has closed. The profile item opens the user's own profile, the home
	 * item the home screen, the settings button, stamp store and game ranking their screens; the
	 * reservations and perks belong to the ad service, which is not rebuilt, so they only close it.
	 */
	public static class MenuListener implements View.OnClickListener, AdapterView.OnItemClickListener {
		private final DrawerLayout drawer;
		private Runnable pendingAction;

		public MenuListener(DrawerLayout drawer, MenuDrawer.ContentFrame content) {
			this.drawer = drawer;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row's tag must be a MenuDrawer.BaseHolder, or the cast throws.
			choose(((MenuDrawer.BaseHolder) view.getTag()).menuId);
		}

		@Override
		public void onClick(View v) {
			choose(v.getId());
		}

		private void choose(int menuId) {
			// The user is taken at the tap, not when the action later runs, so profile opens for
			// that user.
			final UserValue user = UserSession.getCurrentUser();
			if (menuId == ResourceLookup.getId("id", "lobi_popup_menu_profile")) {
				pendingAction = new Runnable() {
					@Override
					public void run() {
						ProfileActivity.startProfileFromMenu(user, user);
					}
				};
			} else if (menuId == ResourceLookup.getId("id", "lobi_popup_menu_home")) {
				pendingAction = new Runnable() {
					@Override
					public void run() {
						Navigator.pushPath("/");
					}
				};
			} else if (menuId == ResourceLookup.getId("id", "lobi_popup_menu_setting")) {
				pendingAction = open("/settings");
			} else if (menuId == ResourceLookup.getId("id", "lobi_popup_menu_stamp_store")) {
				pendingAction = open("/stamp/store");
			} else if (menuId == ResourceLookup.getId("id", "lobi_popup_menu_game_ranking")) {
				pendingAction = open("/ranking");
			}
			// Closes only after pendingAction is set, so the action is ready once the drawer has
			// closed.
			drawer.closeDrawers();
		}

		private static Runnable open(final String path) {
			return new Runnable() {
				@Override
				public void run() {
					Navigator.navigate(path);
				}
			};
		}

		public boolean hasPendingAction() {
			return pendingAction != null;
		}

		public void runPendingAction() {
			Runnable action = pendingAction;
			// Cleared before running, so an action runs at most once, even if it leads back here.
			pendingAction = null;
			if (action != null) {
				action.run();
			}
		}
	}
}
