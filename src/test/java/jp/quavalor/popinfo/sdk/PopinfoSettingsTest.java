/*
 * Checks the settings screen of a registered device. setUp resets, registers, keeps the popinfo id
 * and builds PopinfoSettings. The click helper calls Preference.onClick by reflection, so the
 * check box's change listener decides whether the value changes. It then idles the looper so that
 * the save, run inline by reset's executor, and its dialogs complete. The tests cover a saved
 * switch, a refused one, recreation during a save, the id dialog and the segment form.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import server.StandInServerRunner;

import server.PushServer;

@RunWith(StandInServerRunner.class)
public class PopinfoSettingsTest {
    private PushServer server;
    private Application app;
    private String id;
    private PopinfoSettings settings;

    @Before
    public void setUp() throws Exception {
        server = PushDriver.reset();
        app = RuntimeEnvironment.getApplication();
        id = PushDriver.register(app);
        settings = Robolectric.buildActivity(PopinfoSettings.class).setup().get();
    }

    @Test
    public void switchUpdatesTheServer() throws Exception {
        // The location box is checked after the click, and the server records location_enabled for
        // the user.
        CheckBoxPreference location = click("popinfo_location_enabled");
        assertTrue(location.isChecked());
        assertTrue(server.users.get(id).getBoolean("location_enabled"));
    }

    @Test
    public void refusalShowsTheErrorAndKeepsTheOldValue() throws Exception {
        // After server.reset the save is refused, so the box keeps its old unchecked value and the
        // error dialog shows.
        server.reset();
        CheckBoxPreference wifi = click("popinfo_wifi_enabled");
        assertFalse(wifi.isChecked());
        assertEquals("The setting could not be saved.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aScreenRecreatedWhileSavingDoesNotShowTheGoneScreensDialog() throws Exception {
        List<Runnable> saving = new ArrayList<Runnable>();
        // Save tasks are only collected, never run, so the save is still pending when the screen
        // is recreated.
        ShadowPausedAsyncTask.overrideExecutor(saving::add);
        ActivityController<PopinfoSettings> screen = Robolectric.buildActivity(PopinfoSettings.class).setup();
        settings = screen.get();
        click("popinfo_location_enabled");
        screen.recreate();
        // The dialog that belonged to the destroyed screen must not be showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void tokenEntryShowsThePopinfoId() {
        Preference token = settings.findPreference("popinfo_about_token");
        token.getOnPreferenceClickListener().onPreferenceClick(token);
        // The dialog's custom view holds the EditText with the id as its first child.
        ViewGroup custom = (ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom);
        assertEquals(id, ((EditText) custom.getChildAt(0)).getText().toString());
    }

    @Test
    public void segmentEntryLoadsTheFormOfThisDevice() {
        Preference segment = settings.findPreference("popinfo_segment_settings");
        segment.getOnPreferenceClickListener().onPreferenceClick(segment);
        // The segment entry starts an activity, and that intent is used to build PopinfoWebView.
        Intent form = shadowOf(settings).getNextStartedActivity();
        PopinfoWebView web = Robolectric.buildActivity(PopinfoWebView.class, form).setup().get();
        PushDriver.idle();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) PushDriver.view(web, "webView1")).getLastLoadDataWithBaseURL();
        // The base URL is the server address, the API path, "android" and the device id with a
        // trailing slash. The form action uses the same path.
        assertEquals("http://127.0.0.1:18080/api/2.1/users/segment_form/android/" + id + "/", page.baseUrl);
        assertTrue(page.data.contains("<form method=\"post\" action=\"/api/2.1/users/segment_form/android/" + id + "/\">"));
        // A link that no installed app opens leaves the form as it is.
        shadowOf(app).checkActivities(true);
        WebView view = (WebView) PushDriver.view(web, "webView1");
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "nowhere:offer"));
    }

    /** A tap on a check box: its change listener decides, as in TwoStatePreference.onClick. */
    private CheckBoxPreference click(String key) throws Exception {
        CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(key);
        // onClick is looked up on Preference and made accessible because it is not public there.
        Method onClick = Preference.class.getDeclaredMethod("onClick");
        onClick.setAccessible(true);
        onClick.invoke(box);
        PushDriver.idle();
        return box;
    }
}
