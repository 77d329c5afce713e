package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        PushDriver.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void emptyBadgeStillNotifies() {
        PreferenceStore.setEnabled(app, true);
        PreferenceStore.putBoolean(app, "popinfo_notification_enabled", true);
        PushReceiver.handleMessage(app, new Intent().putExtra("id", "9").putExtra("badge", "")
                .putExtra("message", Base64.encodeToString("Sale starts now".getBytes(), Base64.DEFAULT)));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Sale starts now", notification.tickerText.toString());
        assertEquals(0, notification.number);
    }
}
