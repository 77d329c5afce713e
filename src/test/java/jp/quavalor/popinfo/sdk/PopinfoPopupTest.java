package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.StandInServerRunner;

@RunWith(StandInServerRunner.class)
public class PopinfoPopupTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        PushDriver.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void showsThePushedTextShowOpensTheMessageCloseCloses() {
        PopinfoPopup popup = open();
        assertEquals("Sale starts now", PushDriver.text(popup, "message"));
        PushDriver.view(popup, "show").performClick();
        Intent message = shadowOf(popup).getNextStartedActivity();
        assertEquals(PopinfoMessageView.class.getName(), message.getComponent().getClassName());
        assertEquals("7", message.getStringExtra("id"));
        assertEquals("_popup", message.getStringExtra("src"));
        assertTrue(popup.isFinishing());

        popup = open();
        PushDriver.view(popup, "finish").performClick();
        assertTrue(popup.isFinishing());
    }

    private PopinfoPopup open() {
        Intent push = new Intent(app, PopinfoPopup.class).putExtra("id", "7")
                .putExtra("message", Base64.encodeToString("Sale starts now".getBytes(), Base64.DEFAULT));
        return Robolectric.buildActivity(PopinfoPopup.class, push).setup().get();
    }
}
