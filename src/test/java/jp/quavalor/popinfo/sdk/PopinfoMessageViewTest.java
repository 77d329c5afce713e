/*
 * Checks the message screen against the local PushServer. Each test resets the server and the
 * static caches through PushDriver, registers the device, adds a message on the server and opens
 * PopinfoMessageView with its id through the open helper. Assertions then cover how plain and HTML
 * bodies are shown, that opening marks the stored row as read, where each button leads, and the
 * dialog for an id the server never received.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServerRunner;

import server.PushServer;

@RunWith(StandInServerRunner.class)
public class PopinfoMessageViewTest {
    private PushServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // reset has to come first, because it clears the static caches that outlive each test and
        // starts the server whose handle is used to add messages.
        server = PushDriver.reset();
        app = RuntimeEnvironment.getApplication();
        // register runs the queued registration service intents, so the device has a stored
        // popinfo id before any message is opened.
        PushDriver.register(app);
    }

    @Test
    public void showsTheMessageMarksItReadAndOpensItsUrl() throws Exception {
        // The link is added as a redirect, and the value addRedirect returns becomes the message's
        // link argument. The click below must still open the plain https address.
        String id = server.addMessage(System.currentTimeMillis(), "news", "Cafe", "Happy hour", "text/plain", "Half price",
                server.addRedirect("https://cafe.example/happy-hour"));
        PopinfoMessageView view = open(id);

        assertEquals("Cafe", PushDriver.text(view, "name"));
        assertEquals("Happy hour", PushDriver.text(view, "title"));
        assertEquals("Half price", PushDriver.text(view, "message"));
        // The row with that _id is read through the content provider, so the screen must have
        // written read=1 just by being opened.
        Cursor row = app.getContentResolver().query(Popinfo.MessageColumns.getContentUri(app), null, "_id=" + id, null, null);
        row.moveToFirst();
        assertEquals(1, row.getInt(row.getColumnIndex("read")));
        row.close();

        PushDriver.view(view, "open_url").performClick();
        // idle runs the work posted to the main looper before the started activity is read.
        PushDriver.idle();
        Intent browser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://cafe.example/happy-hour", browser.getDataString());
        // getNextStartedActivity takes intents off a queue in order, so each click is checked
        // right after it happens.
        PushDriver.view(view, "goto_list").performClick();
        assertEquals(PopinfoList.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
        PushDriver.view(view, "settings").performClick();
        assertEquals(PopinfoSettings.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void htmlMessageGoesToTheWebView() throws Exception {
        String html = "<html><body><b>Double rewards</b></body></html>";
        // The last argument is an empty link, and the open_url button is then expected to be
        // disabled.
        PopinfoMessageView view = open(server.addMessage(System.currentTimeMillis(), "news", "Game", "Weekend", "text/html", html, ""));
        WebView page = (WebView) PushDriver.view(view, "message_html");
        // The HTML body reaches loadDataWithBaseURL unchanged, while the plain message TextView is
        // hidden.
        assertEquals(html, shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertEquals(View.GONE, PushDriver.view(view, "message").getVisibility());
        assertEquals(false, PushDriver.view(view, "open_url").isEnabled());
        // A link that no installed app opens leaves the screen as it is.
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes startActivity fail for an intent that no activity resolves,
        // and shouldOverrideUrlLoading must still return true.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "nowhere:offer"));
    }

    @Test
    public void unknownIdShowsNotFound() throws Exception {
        // Id 99 was never added to the freshly reset server.
        open("99");
        assertEquals("The message was not found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * The id goes in as the string extra "id". setup runs the activity up to resume, and idle then
     * lets its posted loading finish.
     */
    private PopinfoMessageView open(String id) {
        PopinfoMessageView view = Robolectric.buildActivity(PopinfoMessageView.class,
                new Intent(app, PopinfoMessageView.class).putExtra("id", id)).setup().get();
        PushDriver.idle();
        return view;
    }
}
