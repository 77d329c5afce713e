/*
 * Shows user notices. addNotify posts a status-bar notification that opens an optional URL through
 * a VIEW intent, clearNotify removes it, and toast shows a short or long message on the main
 * thread. Both notification methods use the fixed id 0, so at most one such notification is shown
 * at a time.
 */
package jp.altevik.unity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class Notifier {

	public static void addNotify(Context iContext, String iTitle, String iMessage, String iUrl)
	{
		Context appC = iContext.getApplicationContext();
		NotificationManager manager = (NotificationManager) appC.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With a null or empty URL the intent carries only the VIEW action and no data.
		if (iUrl != null && iUrl.length() > 0)
		{
			intent.setData(Uri.parse(iUrl));
		}

		PendingIntent pi = PendingIntent.getActivity(appC, 0, intent, 0);

		Notification n = new Notification(appC.getApplicationInfo().icon, iTitle + "\n" + iMessage, System.currentTimeMillis());
		n.flags = Notification.FLAG_AUTO_CANCEL;
		n.contentIntent = pi;
		n.setLatestEventInfo(appC, iTitle, iMessage, pi);
		// Id 0 is shared with clearNotify; the earlier notice is cancelled before the new one is
		// posted.
		manager.cancel(0);
		manager.notify(0, n);
	}

	public static void clearNotify(Context iContext)
	{
		Context appC = iContext.getApplicationContext();
		NotificationManager manager = (NotificationManager) appC.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(0);
	}

	public static void toast(final Context iContext, final String iMessage, final boolean iIsLong)
	{
		CallOnUIThread.call(iContext, new Runnable()
		{
			public void run()
			{
				Toast.makeText(iContext, iMessage, iIsLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}
	
}
