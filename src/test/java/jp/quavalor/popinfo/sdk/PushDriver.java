package jp.quavalor.popinfo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.PushServer;

/**
 * Test side of the push-messages part: starts and empties the stand-in server, clears the part's
 * static caches (they outlive each test's Application), runs AsyncTasks in place, and registers the
 * device as the part does.
 */
public final class PushDriver {

    public static PushServer reset() throws Exception {
        clear(PreferenceStore.class, "prefs");
        clear(PreferenceStore.class, "editor");
        clear(MetaDataReader.class, "metaData");
        clear(CallbackDispatcher.class, "callback");
        clear(WifiScanner.class, "instance");
        clear(EventSender.class, "retryPending");
        clear(EventSender.class, "retryCount");
        PopinfoActivity.dialog = null;
        PopinfoSettings.progressDialog = null;
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        return PushServer.start().reset();
    }

    /** Registers the device with the stand-in server as the part's service does. */
    public static String register(Context context) {
        String id = PopinfoApi.registerUser(context, "device-token");
        PreferenceStore.setId(context, id);
        PreferenceStore.setServerRegisteredId(context, "device-token");
        return id;
    }

    static void setMeta(Context context, String key, String value) throws Exception {
        MetaDataReader.getMetaString(context, key);
        Field field = MetaDataReader.class.getDeclaredField("metaData");
        field.setAccessible(true);
        ((Bundle) field.get(null)).putString(key, value);
    }

    static View view(Activity activity, String idName) {
        return activity.findViewById(PopinfoUtils.getResourceId(activity, idName, "id"));
    }

    static String text(Activity activity, String idName) {
        return ((TextView) view(activity, idName)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** For the start: the stand-in with a few messages from its operators, and a registered device. */
    public static void start(Context context) throws Exception {
        PushServer server = reset();
        long now = System.currentTimeMillis();
        server.addMessage(now - 3 * 86400000L, "news", "Harbor Cafe", "Autumn menu is here", "text/plain",
                "Try the chestnut cake and the new roast, from today until the end of November.", "");
        server.addMessage(now - 26 * 3600000L, "warning", "Operations", "Maintenance on Friday", "text/plain",
                "The servers will be down for maintenance on Friday from 02:00 to 04:00.", "");
        server.addMessage(now - 2 * 3600000L, "news", "Game news", "Weekend event", "text/html",
                "<html><body><h3>Weekend event</h3><p>Double rewards on <b>Saturday</b> and <b>Sunday</b>.</p></body></html>", "");
        server.addMessage(now - 10 * 60000L, "news", "Harbor Cafe", "Happy hour", "text/plain",
                "Half price on all drinks until 18:00.", server.addRedirect("https://cafe.example/happy-hour"));
        register(context);
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, field.getType() == int.class ? (Object) 0 : null);
    }
}
