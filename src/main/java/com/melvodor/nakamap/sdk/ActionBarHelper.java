package com.melvodor.nakamap.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.CustomDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * The notifications button of a community screen's ActionBar: it shows the count of the current
 * user's notifications, and a tap on it shows them in a list. The bar's style is the app's colour;
 * a screen's title with a back button that closes it.
 */
public final class ActionBarHelper {

	public static void applyStyle(Context context, ActionBar actionBar) {
		// The background is looked up by resource name.
		actionBar.setBackgroundResource(ResourceLookup.getId("color", "lobi_action_bar"));
	}

	/** The back button is the bar's content's own: nothing in the app says that it takes more. */
	public static void applyBackButton(Context context, ActionBar actionBar) {
	}

	/** The screen's bar content: a title whose back button closes the screen. */
	public static ActionBar.BackableContent backableTitle(final Activity activity) {
		// The activity's layout must hold the action bar view with a BackableContent as its
		// content. Otherwise this cast or lookup throws.
		ActionBar.BackableContent title = (ActionBar.BackableContent) ((ActionBar) activity.findViewById(ResourceLookup.getId("id", "lobi_action_bar"))).getContent();
		title.setOnBackButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		return title;
	}

	public static ActionBar.TextButton addNotificationButton(final Context context, final ActionBar actionBar) {
		ActionBar.TextButton button = new ActionBar.TextButton(context);
		button.setIconImage(ResourceLookup.getId("drawable", "lobi_action_bar_notification"));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openNotifications(context, actionBar);
			}
		});
		// loadNotifications later finds this button by its type among the bar's children.
		actionBar.addButton(button);
		return button;
	}

	/** Asks the server for the notifications and shows their count on the button. */
	public static void updateNotifications(Context context, ActionBar actionBar) {
		// false only refreshes the count and shows no dialog.
		loadNotifications(context, actionBar, false);
	}

	/** Asks the server for the notifications and shows them. */
	public static void openNotifications(Context context, ActionBar actionBar) {
		loadNotifications(context, actionBar, true);
	}

	private static void loadNotifications(final Context context, final ActionBar actionBar, final boolean open) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", UserSession.getCurrentUser().getToken());
		NakamapApi.getNotifications(params, new NakamapApi.BaseCallback<ApiResponses.NotificationsResponse>(context) {
			@Override
			public void onResponse(final ApiResponses.NotificationsResponse response) {
				super.onResponse(response);
				// The views are changed only on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A count of 0 shows an empty label, not "0".
						int count = response.notifications.size();
						// Every TextButton in the bar gets the count, not only the notifications
						// button.
						for (int i = 0; i < actionBar.getChildCount(); i++) {
							if (actionBar.getChildAt(i) instanceof ActionBar.TextButton) {
								((ActionBar.TextButton) actionBar.getChildAt(i)).setText(count == 0 ? "" : String.valueOf(count));
							}
						}
						if (open) {
							// With no notifications, a text dialog says so instead of showing an
							// empty list.
							CustomDialog dialog = count == 0
									? CustomDialog.createTextDialog(context, context.getString(ResourceLookup.getId("string", "lobi_no_notifications")))
									: CustomDialog.createListDialog(context, response.notifications, null);
							dialog.setTitleText(context.getString(ResourceLookup.getId("string", "lobi_notifications")));
							dialog.show();
						}
					}
				});
			}
		});
	}
}
