/*
 * Fills the placed widgets with the app's icon and label and a tap target that opens the app's
 * launch activity. It then starts the Popinfo service with the UPDATE_WIDGET action. A single
 * RemoteViews is built and applied to every id passed in.
 */
package jp.quavalor.popinfo.sdk;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Popinfoアプリウィジェット。
 *
 */
public final class PopinfoWidget extends AppWidgetProvider {

	/*==========================================================================
	 * パブリックメソッド(AppWidgetProvider)
	 *=========================================================================*/

	@Override
	public final void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
			final int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

		RemoteViews views = new RemoteViews(context.getPackageName(),
				PopinfoUtils.getResourceId(context, "popinfo_widget", "layout"));
		int iconResId = PopinfoUtils
				.getResourceId(context, "popinfo_default_icon", "drawable");
		// A result of 0 means no popinfo_default_icon drawable was resolved, so the application's
		// own icon is used.
		if (iconResId == 0) iconResId = context.getApplicationInfo().icon;

		views.setImageViewResource(
				PopinfoUtils.getResourceId(context, "icon", "id"), iconResId);
		views.setTextViewText(
				PopinfoUtils.getResourceId(context, "message", "id"),
				PopinfoUtils.getAppLabel(context));

		Intent launchIntent = context.getPackageManager().
				getLaunchIntentForPackage(context.getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on each update,
		// with its extras replaced by the current launch intent's.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(
				PopinfoUtils.getResourceId(context, "background", "id"), pendingIntent);

		// The one layout replaces the whole content of each widget id in appWidgetIds.
		widgetManager.updateAppWidget(appWidgetIds, views);

		// 書き換え実行
		PopinfoUtils.startPopinfoService(context,
				"jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET");
	}

}

// EOF
