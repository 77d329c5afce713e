/*
 * Drives the push service's background work end to end: registration after the consent dialogs,
 * GCM id updates, push handling, polling, location and Wi-Fi reports, event sending with retries,
 * boot alarms and the widget. Each test starts from PushDriver.reset and acts as the system would.
 * It launches GameActivity for the dialogs, runs the queued service intents with runServices,
 * fires recorded alarms by action with fire, and sends C2DM broadcasts with deliver. Results are
 * read from the server's recorded users, locations, reports and events, and from the device's
 * preferences, provider rows, notifications and alarms.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import game.GameActivity;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.ManagementFactory;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServerRunner;

import server.PushServer;

@RunWith(StandInServerRunner.class)
public class PopinfoServiceTest {
    /**
     * One hour in milliseconds, used to place message times and area windows around now.
     */
    private static final long HOUR = 3600000L;
    private PushServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = PushDriver.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstRunAsksConsentThenRegistersWithTheAgreedFlags() throws Exception {
        // As in the start, whose seed leaves the registration to the consent.
        PushDriver.start(app);
        // Launching the activity shows the three consent dialogs one after another. Each OK click
        // is followed by idle so that the next dialog appears.
        Robolectric.buildActivity(GameActivity.class).setup();
        for (String title : new String[] {"Information", "Messages", "Location"}) {
            assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            PushDriver.idle();
        }
        // The agreed flags reach the server only once the queued service intents run.
        PushDriver.runServices(app);
        // The server's users are keyed by the popinfo id stored on the device.
        JSONObject user = server.users.get(PreferenceStore.getNullableString(app, "popinfo_id"));
        assertTrue(user.getBoolean("push_enabled") && user.getBoolean("location_enabled") && user.getBoolean("wifi_enabled"));
        // c2dm is false here because no GCM framework resolves, unlike in registerWithGcm.
        assertFalse(user.getBoolean("c2dm"));

        // reset clears the latest dialog, so the next lookup sees only what the second launch
        // shows.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(GameActivity.class).setup();
        assertEquals("Your profile", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The second launch shows the profile prompt instead of consent and also starts the
        // REGISTER service action.
        assertEquals("jp.quavalor.popinfo.sdk.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void segmentPromptComesOnceAfterRegistrationAndAgainAfterAReset() throws Exception {
        // agree presses OK on each showing dialog until none is left.
        Robolectric.buildActivity(GameActivity.class).setup();
        PushDriver.agree();
        PushDriver.runServices(app);
        Robolectric.buildActivity(GameActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PushDriver.idle();
        // OK on the profile prompt opens PopinfoWebView.
        assertEquals(PopinfoWebView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(GameActivity.class).setup();
        // Once the prompt has been answered, a further launch shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The server no longer knows the device: the registration starts over, and the prompt comes again.
        server.users.clear();
        // Syncing against a server that no longer knows the id starts a new registration, and
        // runServices then completes it.
        PopinfoUtils.syncMessages(app);
        PushDriver.runServices(app);
        Robolectric.buildActivity(GameActivity.class).setup();
        assertEquals("Your profile", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PushDriver.idle();
        // A negative answer starts no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void registersTheGcmIdAndUpdatesItWhenItChanges() throws Exception {
        registerWithGcm("gcm-1");
        String id = PreferenceStore.getNullableString(app, "popinfo_id");
        assertEquals("gcm-1", server.users.get(id).getString("token"));
        assertTrue(server.users.get(id).getBoolean("c2dm"));

        PushDriver.deliver(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-2"));
        // A new id from the same device updates the existing user, so there is still exactly one
        // user.
        assertEquals(1, server.users.size());
        assertEquals("gcm-2", server.users.get(id).getString("token"));
        assertTrue(PreferenceStore.isRegistered(app));

        PushDriver.deliver(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        // A REGISTRATION intent carrying an error sets a C2DM_RETRY alarm.
        assertNotNull(PushDriver.alarm(app, "C2DM_RETRY"));
    }

    @Test
    public void pushNotifiesPopsUpRefreshesDropsRepeatsAndMagicSwitchesToPolling() throws Exception {
        // Popup and notification are both enabled, so one push exercises both paths.
        PreferenceStore.setEnabled(app, true);
        PreferenceStore.putBoolean(app, "popinfo_popup_enabled", true);
        PreferenceStore.putBoolean(app, "popinfo_notification_enabled", true);
        registerWithGcm("gcm-1");
        // The widget exists before the push, so the push's refresh reaches it.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(PopinfoWidget.class,
                PopinfoUtils.getResourceId(app, "popinfo_widget", "layout"));

        // With an empty badge extra, the notification number is expected to be 0.
        PushDriver.deliver(app, PushDriver.push("31", "Sale starts now").putExtra("badge", ""));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Sale starts now", shadowOf(notifications).getNotification(0).tickerText.toString());
        assertNotEquals(0, shadowOf(notifications).getNotification(0).icon);
        assertEquals(0, shadowOf(notifications).getNotification(0).number);
        assertEquals(PopinfoPopup.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Any of the recorded broadcasts may be the list refresh with the UPDATE_LIST action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> "jp.quavalor.popinfo.sdk.intent.UPDATE_LIST".equals(sent.getAction())));
        assertEquals("Sale starts now", widgetText(widget));
        // A tap on the notification opens the message through the service.
        shadowOf(notifications).getNotification(0).contentIntent.send();
        PushDriver.runServices(app);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PopinfoMessageView.class.getName(), opened.getComponent().getClassName());
        assertEquals("31", opened.getStringExtra("id"));

        PushDriver.deliver(app, PushDriver.push("31", "Sale starts now"));
        // A second push with the same id starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A push with the magic extra turns off C2DM availability and sets GET_INFO_ALARM, so the
        // device polls from then on.
        PushDriver.deliver(app, PushDriver.push("32", "").putExtra("magic", "TILTOWAITO"));
        assertFalse(PreferenceStore.getBoolean(app, "popinfo_c2dm_available"));
        assertNotNull(PushDriver.alarm(app, "GET_INFO_ALARM"));
    }

    @Test
    public void pollingStoresNewMessagesOnItsAlarm() throws Exception {
        // Enabled is set before registering so that registration sets GET_INFO_ALARM, which fire
        // looks up by action.
        PreferenceStore.setEnabled(app, true);
        PushDriver.register(app);
        server.addMessage(System.currentTimeMillis(), "news", "Cafe", "Happy hour", "text/plain", "Half price", "");
        PushDriver.fire(app, "GET_INFO_ALARM");
        Cursor row = app.getContentResolver().query(Popinfo.MessageColumns.getContentUri(app), null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("Happy hour", row.getString(row.getColumnIndex("title")));
        // A newly stored message is unread.
        assertEquals(0, row.getInt(row.getColumnIndex("read")));
        row.close();
        // The sync closed its cursors: each watches the messages until it is closed.
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Popinfo.MessageColumns.getContentUri(app)).isEmpty());
    }

    @Test
    public void callsAnsweredOkWithoutAResultFailAlsoWhereTheExceptionHasNoMessage() throws Exception {
        PushDriver.register(app);
        PushDriver.setMeta(app, "POPINFO_DEBUG_MODE", true);
        // The server answers these API paths with success but no result. Each call must then
        // report failure, as null or false.
        server.okWithoutResult.addAll(Arrays.asList("info/list", "users/migrate", "users/status"));
        // As on Dalvik (the app runs from API 8 on), a NullPointerException carries no message.
        HotSpotDiagnosticMXBean vm = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
        // With this HotSpot option off, a NullPointerException's getMessage() is null. The finally
        // block turns it back on for the later tests in the same VM.
        vm.setVMOption("ShowCodeDetailsInExceptionMessages", "false");
        try {
            assertNull(PopinfoApi.getInfoList(app));
            assertNull(PopinfoApi.migrateUser(app, "old-token", "new-token"));
            assertFalse(PopinfoApi.getPushStatus(app));
        } finally {
            vm.setVMOption("ShowCodeDetailsInExceptionMessages", "true");
        }
    }

    @Test
    public void locationIsSentOnItsAlarmAndTheNextFollowsTheServersInterval() throws Exception {
        PreferenceStore.setLocationEnabled(app, true);
        PushDriver.register(app);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The enabled GPS provider gets a recent fix at fixed coordinates, which the location
        // alarm sends.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.68);
        fix.setLongitude(139.77);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        PushDriver.fire(app, "LOCATION_ALARM");
        assertEquals(35.68, server.locations.get(0).getDouble("latitude"), 0.001);
        // The next alarm is expected at elapsed realtime plus LOCATION_INTERVAL, which is in
        // seconds and so is multiplied by 1000. The clock stands still during the test, so the sum
        // matches exactly.
        assertEquals(SystemClock.elapsedRealtime() + PushServer.LOCATION_INTERVAL * 1000, PushDriver.alarm(app, "LOCATION_ALARM").triggerAtTime);
    }

    @Test
    public void wifiAreasAreFetchedMatchedSentAndRetriesWait() throws Exception {
        long now = System.currentTimeMillis();
        // All three areas are valid from an hour ago to an hour ahead. One is matched by SSID, one
        // by a BSSID written in capitals while the scan reports it in lower case, and one has an
        // SSID that no scan shows.
        server.addArea("CafeWiFi", "", -80, now - HOUR, now + HOUR, 0);
        server.addArea("", "AA:BB:CC:DD:EE:FF", -80, now - HOUR, now + HOUR, 120);
        server.addArea("Elsewhere", "", -80, now - HOUR, now + HOUR, 0);
        PreferenceStore.setEnabled(app, true);
        PreferenceStore.setWifiEnabled(app, true);
        PushDriver.register(app);
        // WIFI_LIST_ALARM fetches the areas, and WIFI_SCAN_ALARM then starts the scan whose
        // results are broadcast below.
        PushDriver.fire(app, "WIFI_LIST_ALARM");
        PushDriver.fire(app, "WIFI_SCAN_ALARM");

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("CafeWiFi", "11:22:33:44:55:66"), scan("Office", "aa:bb:cc:dd:ee:ff")));
        // The same scan results are broadcast twice. Two reports in all are expected, and the
        // first must be for CafeWiFi.
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            PushDriver.idle();
            PushDriver.runServices(app);
        }
        assertEquals(2, server.ssidReports.size());
        assertEquals("CafeWiFi", server.ssidReports.get(0).getString("essid"));
    }

    @Test
    public void eventsAreSentAndFailuresRetriedUpToTheLimit() throws Exception {
        PushDriver.register(app);
        for (String name : new String[] {"_receive", "_popup", "_view"}) {
            EventSender.trackEvent(app, name, "31");
        }
        // The server accepts only one event per send, and the one accepted out of the three
        // tracked is the last, _view.
        server.eventCapacity = 1;
        PushDriver.fire(app, "DAILY_ALARM");
        assertEquals("_view", server.events.get(0).getString("name"));
        // With capacity 0 every send fails. After two retries no retry alarm remains, so retries
        // stop at their limit.
        server.eventCapacity = 0;
        PushDriver.fire(app, "SEND_TRACKED_EVENT_RETRY");
        PushDriver.fire(app, "SEND_TRACKED_EVENT_RETRY");
        assertNull(PushDriver.alarm(app, "SEND_TRACKED_EVENT_RETRY"));
        assertEquals(1, server.events.size());
        SQLiteDatabase db = EventStore.openDatabase(app);
        // The two events that were not accepted stay in the local events table.
        assertEquals(2, db.rawQuery("SELECT name FROM events", null).getCount());
        db.close();
    }

    @Test
    public void anEventWithoutANameSendsNothingAndKeepsTheEvents() throws Exception {
        PushDriver.register(app);
        EventSender.trackEvent(app, "_view", "31");
        // With an empty-named event present, the daily send leaves both events stored.
        EventSender.trackEvent(app, "", "31");
        PushDriver.fire(app, "DAILY_ALARM");
        SQLiteDatabase db = EventStore.openDatabase(app);
        assertEquals(2, db.rawQuery("SELECT name FROM events", null).getCount());
        db.close();
    }

    @Test
    public void bootResetsTheAlarmsAndTheDailyRunRearmsThem() throws Exception {
        PreferenceStore.setEnabled(app, true);
        PreferenceStore.setLocationEnabled(app, true);
        PushDriver.register(app);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Every alarm set by registration is cancelled, so only the boot handling can create
        // alarms again.
        for (ShadowAlarmManager.ScheduledAlarm alarm : PushDriver.alarms(app).getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        PushDriver.idle();
        assertNotNull(PushDriver.alarm(app, "DAILY_ALARM"));
        assertNotNull(PushDriver.alarm(app, "COMPLETE_CHECK"));
        // Boot sets DAILY_ALARM and COMPLETE_CHECK but not LOCATION_ALARM. The polling and
        // location alarms come back only after runServices processes the service intents that the
        // boot handling started.
        assertNull(PushDriver.alarm(app, "LOCATION_ALARM"));
        PushDriver.runServices(app);
        assertNotNull(PushDriver.alarm(app, "GET_INFO_ALARM"));
        assertNotNull(PushDriver.alarm(app, "LOCATION_ALARM"));
    }

    @Test
    public void widgetShowsTheLatestMessageAndOpensTheApp() throws Exception {
        PushDriver.register(app);
        // The two messages are an hour apart, and the widget must show the newer one.
        server.addMessage(System.currentTimeMillis() - HOUR, "news", "Cafe", "Autumn menu", "text/plain", "Chestnut cake", "");
        server.addMessage(System.currentTimeMillis(), "news", "Cafe", "Happy hour", "text/plain", "Half price", "");
        PopinfoUtils.syncMessages(app);
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(PopinfoWidget.class,
                PopinfoUtils.getResourceId(app, "popinfo_widget", "layout"));
        // Running the started services draws the widget.
        PushDriver.runServices(app);
        assertEquals("Happy hour", widgetText(widget));
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)
                .findViewById(PopinfoUtils.getResourceId(app, "background", "id")).performClick();
        // Tapping the widget background launches the app's GameActivity.
        assertEquals(GameActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Registers as GCM does: the framework is found, and it answers the request with the id. */
    private void registerWithGcm(String registrationId) {
        // The package manager is made to resolve the REGISTER intent aimed at the gsf package, so
        // registration takes the GCM path. The REGISTRATION broadcast then hands over the id.
        ResolveInfo gsf = new ResolveInfo();
        gsf.serviceInfo = new ServiceInfo();
        gsf.serviceInfo.packageName = "com.google.android.gsf";
        gsf.serviceInfo.name = "com.google.android.gsf.Registrar";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf"), gsf);
        Popinfo.refreshRegistration(app);
        PushDriver.runServices(app);
        PushDriver.deliver(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", registrationId));
    }

    private String widgetText(int widget) {
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        // The widget's inflated view is searched for the "message" TextView, found by resource
        // name.
        return ((TextView) view.findViewById(PopinfoUtils.getResourceId(app, "message", "id"))).getText().toString();
    }

    private static ScanResult scan(String ssid, String bssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        // Every result has level -50, above the -80 given for each area.
        result.level = -50;
        return result;
    }
}
