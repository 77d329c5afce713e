package jp.quavalor.popinfo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import game.GameActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.PushServer;

/**
 * Test side of the push-messages part: starts and empties the stand-in server, clears the part's
 * static caches (they outlive each test's Application), runs AsyncTasks in place, and runs the
 * recorded service intents and alarms as Android would.
 */
public final class PushDriver {

    /**
     * The statics are cleared before the server starts. Otherwise values from the previous test's
     * Application would be used.
     */
    public static PushServer reset() throws Exception {
        clear(PreferenceStore.class, "prefs");
        clear(PreferenceStore.class, "editor");
        clear(MetaDataReader.class, "metaData");
        clear(CallbackDispatcher.class, "callback");
        clear(WifiScanner.class, "instance");
        clear(EventSender.class, "retryPending");
        clear(EventSender.class, "retryCount");
        // These static dialogs would still point at the previous test's activity.
        PopinfoActivity.dialog = null;
        PopinfoSettings.progressDialog = null;
        // AsyncTasks then finish inside the call that starts them.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        return PushServer.start();
    }

    /** Registers the device as the part does when the app starts it after the first run. */
    static String register(Context context) {
        Popinfo.refreshRegistration(context);
        runServices(context);
        return PreferenceStore.getNullableString(context, "popinfo_id");
    }

    /** Runs the service intents that were started, one after another, as Android would. */
    static void runServices(Context context) {
        Application app = (Application) context.getApplicationContext();
        // Loops until the queue is empty, so services started while handling an intent are run as
        // well.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Started services other than PopinfoService are taken off the queue without running.
            if (intent.getComponent() != null && PopinfoService.class.getName().equals(intent.getComponent().getClassName())) {
                ServiceController<PopinfoService> service = Robolectric.buildService(PopinfoService.class, intent).create();
                // onHandleIntent is called directly, on this thread, between create and destroy.
                service.get().onHandleIntent(intent);
                service.destroy();
            }
        }
        // Runs what the services posted to the main looper.
        idle();
    }

    static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm set for the service action, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarm(Context context, String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(context).getScheduledAlarms()) {
            // The saved intent's action is the package prefix followed by the short action name.
            if (("jp.quavalor.popinfo.sdk.intent." + action).equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm of the service action and runs what it starts. */
    static void fire(Context context, String action) {
        // The alarm for the action must be set.
        alarms(context).fireAlarm(alarm(context, action));
        runServices(context);
    }

    /** Google's push service delivering an intent to the app's receiver. */
    static void deliver(Context context, Intent intent) {
        // The package and category address the app's own receiver, which is how GCM delivers. The
        // broadcast is ordered.
        context.sendOrderedBroadcast(intent.setPackage(context.getPackageName()).addCategory(context.getPackageName()), null);
        idle();
        runServices(context);
    }

    static Intent push(String id, String message) {
        // Base64.DEFAULT wraps lines and ends with a newline. "Sale starts now" is 15 bytes and
        // encodes to 20 characters plus "\n".
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", id)
                .putExtra("message", Base64.encodeToString(message.getBytes(), Base64.DEFAULT));
    }

    static void setMeta(Context context, String key, Object value) throws Exception {
        // Reading once fills the metaData cache, so the value added next is seen by later reads.
        MetaDataReader.getMetaString(context, key);
        Field field = MetaDataReader.class.getDeclaredField("metaData");
        field.setAccessible(true);
        ((Bundle) field.get(null)).putObject(key, value);
    }

    static View view(Activity activity, String idName) {
        return activity.findViewById(PopinfoUtils.getResourceId(activity, idName, "id"));
    }

    static String text(Activity activity, String idName) {
        return ((TextView) view(activity, idName)).getText().toString();
    }

    /** The operators' message icon (a PNG). */
    static byte[] icon() throws IOException {
        // The path is resolved against the working directory.
        return Files.readAllBytes(Paths.get("stubs/server/push_icon.png"));
    }

    /** Answers the open dialogs with OK, as the user would. */
    static void agree() {
        // Each OK may open the next dialog. The loop stops when the latest dialog is gone or not
        // showing.
        for (AlertDialog dialog; (dialog = ShadowAlertDialog.getLatestAlertDialog()) != null && dialog.isShowing(); ) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * For the start: the stand-in with a few messages from its operators, with icons, and a recent GPS
     * fix on the device (the host's clock stands still, so a fetch would never time out). The device
     * registers through the launcher's consent dialogs; a screen that -Dstart names opens as after a
     * first run in which the user agreed.
     */
    public static void start(Context context) throws Exception {
        PushServer server = reset();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.68);
        fix.setLongitude(139.77);
        fix.setAccuracy(10);
        // Timestamped now, so the fix counts as recent.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        long now = System.currentTimeMillis();
        // The messages are 3 days (259,200,000 ms), 26 hours, 2 hours and 10 minutes old.
        server.addMessage(now - 3 * 86400000L, "news", "Harbor Cafe", "Autumn menu is here", "text/plain",
                "Try the chestnut cake and the new roast, from today until the end of November.", "", icon());
        server.addMessage(now - 26 * 3600000L, "warning", "Operations", "Maintenance on Friday", "text/plain",
                "The servers will be down for maintenance on Friday from 02:00 to 04:00.", "", icon());
        server.addMessage(now - 2 * 3600000L, "news", "Game news", "Weekend event", "text/html",
                "<html><body><h3>Weekend event</h3><p>Double rewards on <b>Saturday</b> and <b>Sunday</b>.</p></body></html>", "", icon());
        server.addMessage(now - 10 * 60000L, "news", "Harbor Cafe", "Happy hour", "text/plain",
                "Half price on all drinks until 18:00.", server.addRedirect("https://cafe.example/happy-hour"), icon());
        String name = System.getProperty("start", "");
        // A name starting with "/" skips the first run.
        if (!name.isEmpty() && !name.startsWith("/")) {
            Robolectric.buildActivity(GameActivity.class).setup();
            agree();
            runServices(context);
        }
    }

    /**
     * For the start, after the launch: runs the service intents and due alarms, as Android would. With
     * -Dpush=<text> it first answers the first-run dialogs as the user would, then sends the text as
     * a push, as Google's push service would, and runs what that starts.
     */
    public static void background(Context context) throws Exception {
        String text = System.getProperty("push");
        if (text != null) {
            agree();
        }
        runDue(context);
        if (text != null) {
            PushServer server = PushServer.start();
            // The push carries an id that the server stores, so opening it finds the message.
            String id = server.addMessage(System.currentTimeMillis(), "news", "ra0001_test", text, "text/plain", text, "", icon());
            deliver(context, push(id, text).putExtra("icon", server.messages.get(0).getString("icon")));
            runDue(context);
        }
    }

    /** Runs the started services and the alarms that are due, until none is left. */
    static void runDue(Context context) {
        // At most 10 rounds, so alarms that keep re-arming as already due cannot loop forever.
        for (int round = 0; round < 10; round++) {
            runServices(context);
            ShadowAlarmManager.ScheduledAlarm due = null;
            // Only the last due alarm in the list is fired each round. The others wait for later
            // rounds.
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(context).getScheduledAlarms()) {
                if (alarm.triggerAtTime <= SystemClock.elapsedRealtime()) {
                    due = alarm;
                }
            }
            if (due == null) {
                return;
            }
            alarms(context).fireAlarm(due);
        }
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Setting null on an int field would throw, so int fields are set to 0 and all others to
        // null.
        field.set(null, field.getType() == int.class ? (Object) 0 : null);
    }
}
