/*
 * Checks the static Notifier helpers against a GameActivity built by Robolectric, reading the
 * results from the shadowed NotificationManager and from ShadowToast. The first test shows that
 * each post takes the slot read back by getNotification(0). It also shows that a new post replaces
 * the old one, that the URL argument decides the tap intent's data, and that clearNotify empties
 * the manager. The second test shows how the boolean argument picks the toast length.
 */
package jp.altevik.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;

import game.GameActivity;
import server.StandInServerRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(StandInServerRunner.class)
public class NotifierTest {

    @Test
    public void notificationZeroIsReplacedAndCleared() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The shadow records every notification the activity posts, so the counts and contents
        // below can be read back from it.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

        Notifier.addNotify(activity, "Stamina", "Full again", "http://127.0.0.1/event");
        // The second post replaces the first one rather than adding a second entry, which is why
        // the size stays 1.
        Notifier.addNotify(activity, "Stamina", "Full", "");
        assertEquals(1, notifications.size());
        Notification shown = notifications.getNotification(0);
        // The ticker is the title and the text joined by a newline, taken from the latest post.
        assertEquals("Stamina\nFull", shown.tickerText.toString());
        assertNotEquals(0, shown.icon);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // An empty URL still gives a VIEW intent, just one with no data Uri.
        assertNull(open.getData());

        Notifier.addNotify(activity, "Event", "Starts", "http://127.0.0.1/event");
        // A non-empty URL becomes the intent's data, parsed with Uri.parse.
        assertEquals(Uri.parse("http://127.0.0.1/event"), shadowOf(notifications.getNotification(0).contentIntent).getSavedIntent().getData());

        Notifier.clearNotify(activity);
        assertEquals(0, notifications.size());
    }

    @Test
    public void toastShortOrLong() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        Notifier.toast(activity, "Saved", true);
        // Runs the work queued on the main looper, so the toast has been shown before ShadowToast
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        Notifier.toast(activity, "Hi", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }
}
