/*
 * Checks the popup that a push opens. The open helper builds PopinfoPopup from an intent shaped
 * like a push: id "7", the icon string taken from the first message stored on the server, and the
 * Base64 text. The test checks the shown text and icon, that "show" starts the message screen and
 * finishes the popup, and that "finish" only closes it.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.PushServer;
import server.StandInServerRunner;

@RunWith(StandInServerRunner.class)
public class PopinfoPopupTest {
    private PushServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = PushDriver.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void showsThePushedTextAndIconShowOpensTheMessageCloseCloses() throws Exception {
        // This must be the first message after the reset, because open() reads the "icon" field of
        // messages.get(0).
        server.addMessage(System.currentTimeMillis(), "news", "Shop", "Sale", "text/plain", "Sale starts now", "", PushDriver.icon());
        PopinfoPopup popup = open();
        PushDriver.idle();
        assertEquals("Sale starts now", PushDriver.text(popup, "message"));
        // The first pixel of the decoded bitmap is compared with a fixed ARGB color, so the icon
        // bytes must arrive and decode intact.
        assertEquals(0xFF00897B, ((BitmapDrawable) ((ImageView) PushDriver.view(popup, "icon")).getDrawable()).getBitmap().getPixel(0, 0));
        PushDriver.view(popup, "show").performClick();
        Intent message = shadowOf(popup).getNextStartedActivity();
        assertEquals(PopinfoMessageView.class.getName(), message.getComponent().getClassName());
        // The message screen receives the push id and "_popup" as its src extra.
        assertEquals("7", message.getStringExtra("id"));
        assertEquals("_popup", message.getStringExtra("src"));
        assertTrue(popup.isFinishing());

        // A second popup is built for the close button, because the first one is already
        // finishing.
        popup = open();
        PushDriver.view(popup, "finish").performClick();
        assertTrue(popup.isFinishing());
    }

    private PopinfoPopup open() throws Exception {
        // Base64.DEFAULT adds a line break at the end, yet the popup is expected to show the exact
        // text.
        Intent push = new Intent(app, PopinfoPopup.class).putExtra("id", "7").putExtra("icon", server.messages.get(0).getString("icon"))
                .putExtra("message", Base64.encodeToString("Sale starts now".getBytes(), Base64.DEFAULT));
        return Robolectric.buildActivity(PopinfoPopup.class, push).setup().get();
    }
}
