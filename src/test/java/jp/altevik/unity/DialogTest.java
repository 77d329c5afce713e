package jp.altevik.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import game.GameActivity;
import server.StandInServerRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(StandInServerRunner.class)
public class DialogTest {

    private GameActivity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        closeConsent();
        foreground(new ComponentName(activity, GameActivity.class));
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /** The launcher also starts the push-messages part, whose first run asks for consent: closed unanswered. */
    static void closeConsent() {
        for (android.app.Dialog consent : ShadowDialog.getShownDialogs()) {
            consent.dismiss();
        }
        ShadowDialog.reset();
        ShadowAlertDialog.reset();
    }

    /** What the device reports as the front task, which Dialog watches. */
    private void foreground(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Runs a plug-in call on a thread of its own, as the game's scripts do. */
    static <T> FutureTask<T> fromGame(Callable<T> call) {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        return task;
    }

    static AlertDialog awaitDialog() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog");
    }

    static <T> T await(FutureTask<T> task) throws Exception {
        for (int i = 0; i < 500 && !task.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        T result = task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private FutureTask<String> show(final String value) {
        return fromGame(new Callable<String>() {
            public String call() {
                return Dialog.Show(activity, "Name?", value, false);
            }
        });
    }

    @Test
    public void inputDialogReturnsTheTypedTextWithoutControlCharacters() throws Exception {
        FutureTask<String> result = show("player");
        AlertDialog dialog = awaitDialog();
        EditText edit = (EditText) shadowOf(dialog).getView();
        assertEquals("Name?", shadowOf(dialog).getMessage().toString());
        assertEquals(0, edit.getSelectionStart());
        assertEquals(6, edit.getSelectionEnd());
        edit.setText("new\tname\u0001");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("newname", await(result));
        assertTrue(Dialog.GetDialogResult());
    }

    @Test
    public void cancelReturnsEmptyAndFalse() throws Exception {
        FutureTask<String> result = show("player");
        awaitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("", await(result));
        assertFalse(Dialog.GetDialogResult());
    }

    @Test
    public void alarmRearmsWhileOpenAndTheDialogClosesWhenTheScreenGoesOff() throws Exception {
        FutureTask<String> result = show("player");
        AlertDialog dialog = awaitDialog();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals(1, alarms.getScheduledAlarms().size());

        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals("player", await(result));
        assertFalse(Dialog.GetDialogResult());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dialogClosesWhenAnotherAppComesToTheFront() throws Exception {
        FutureTask<String> result = show("player");
        AlertDialog dialog = awaitDialog();
        foreground(new ComponentName("other.app", "other.app.Main"));
        assertEquals("player", await(result));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void alarmWithoutDialogDoesNothing() {
        Dialog.Obj = null;
        activity.sendBroadcast(new Intent(activity, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void queryYesNoAndInfo() throws Exception {
        FutureTask<Boolean> yes = fromGame(new Callable<Boolean>() {
            public Boolean call() {
                return Dialog.QueryYN(activity, "Quit?");
            }
        });
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(yes));
        FutureTask<Boolean> no = fromGame(new Callable<Boolean>() {
            public Boolean call() {
                return Dialog.QueryYN(activity, "Quit?");
            }
        });
        awaitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(await(no));

        Dialog.showInfo(activity, "Saved");
        AlertDialog info = awaitDialog();
        assertEquals("Saved", ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        assertEquals("OK", info.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void clipboardAndDeviceId() {
        Dialog.CopyToClipboard(activity, "code-123");
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", Dialog.GetDeviceUId(activity));
    }
}
