/*
 * Checks the static PlayGamesBridge sign-in state across the GameActivity lifecycle. Calling stop
 * signs the bridge out, and calling restart signs it back in without another SignIn. Scores sent
 * for a leaderboard come back in a dialog, highest first. ChangeActivity moves later dialogs onto
 * another activity. A sign-in failure placed in GameHelper.signInFailure shows a dialog only after
 * an explicit SignIn, never after the automatic reconnect on restart.
 */
package jp.altevik.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.os.Looper;

import game.GameActivity;
import server.StandInServerRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(StandInServerRunner.class)
public class PlayGamesBridgeTest {

    @After
    public void signInWorksAgain() {
        // signInFailure is static, so it is cleared after each test; otherwise a failure set here
        // would break sign-in in later tests.
        GameHelper.signInFailure = null;
    }

    private static AlertDialog latestDialog() {
        // The dialog is built through the main looper's queue, so idling first lets the latest
        // dialog exist before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void signInScoresAndLeaderboardFromTheGame() throws Exception {
        java.lang.reflect.Field helper = PlayGamesBridge.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        // Clears the static mHelper by reflection, so the first IsSignedIn check is false no
        // matter what an earlier test left behind.
        helper.set(null, null);
        assertFalse(PlayGamesBridge.IsSignedIn());

        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        DialogTest.closeConsent();
        assertFalse(PlayGamesBridge.IsSignedIn());
        PlayGamesBridge.SignIn();
        assertTrue(PlayGamesBridge.IsSignedIn());
        PlayGamesBridge.SendScore("stage1", 300);
        PlayGamesBridge.SendScore("stage1", 1200);
        PlayGamesBridge.ShowLeaderBoard("stage1");
        // The two scores for stage1 are listed highest first: 1200 ranks 1 and 300 ranks 2.
        assertEquals("1. 1200\n2. 300\n", shadowOf(latestDialog()).getMessage().toString());

        game.stop();
        assertFalse(PlayGamesBridge.IsSignedIn());
        game.restart();
        assertTrue(PlayGamesBridge.IsSignedIn());

        Activity next = Robolectric.buildActivity(Activity.class).create().get();
        PlayGamesBridge.ChangeActivity(next);
        PlayGamesBridge.ShowLeaderBoard("stage1");
        // The dialog's context wraps the activity passed to ChangeActivity, which shows that later
        // dialogs use the new activity.
        assertEquals(next, ((ContextWrapper) latestDialog().getContext()).getBaseContext());

        PlayGamesBridge.SignOut();
        assertFalse(PlayGamesBridge.IsSignedIn());
    }

    @Test
    public void failedSignInShowsTheDialogOnlyWhenTheUserStartedIt() {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        DialogTest.closeConsent();
        PlayGamesBridge.SignIn();
        GameHelper.signInFailure = new GameHelper.SignInFailureReason(4);
        // The failure is set before the restart, so the reconnect on restart fails; because the
        // user did not start it, no dialog is shown.
        game.stop().restart();
        assertFalse(PlayGamesBridge.IsSignedIn());
        assertNull(latestDialog());

        PlayGamesBridge.SignIn();
        assertFalse(PlayGamesBridge.IsSignedIn());
        // An explicit SignIn that fails shows a message made of a fixed line followed by the
        // failure reason's text.
        assertEquals("Google+ へのサインインに失敗しました\nSignInFailureReason(serviceErrorCode:4)",
                shadowOf(latestDialog()).getMessage().toString());
    }
}
