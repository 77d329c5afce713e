package com.melvodor.nakamap.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test side of the community part: launches the screens that Navigator starts, waits for the API
 * calls under way, and answers the screens' dialogs.
 */
public final class CommunityDriver {

    /** Creates the intent's activity as Android would start it, and waits for the API calls that it starts. */
    public static Activity launch(Intent intent) throws Exception {
        // The class is loaded from the intent's component, so the intent must name an explicit
        // component. An implicit intent has none and fails here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() creates, starts and resumes the activity, so its first API calls are already
        // under way when settle() begins.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Waits for the API calls under way, and those that their answers start, and runs what they posted back. */
    public static void settle() throws InterruptedException {
        // Two quiet rounds in a row are needed: an answer run on the main looper can queue a
        // follow-up call after one idle-looking round.
        for (int quiet = 0; quiet < 2; ) {
            Thread.sleep(50);
            // Runs the results that the executor's threads posted back to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            ThreadPoolExecutor pool = (ThreadPoolExecutor) NakamapApi.getExecutor();
            // Any running or queued task resets the count to zero.
            quiet = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() ? 0 : quiet + 1;
        }
    }

    /** Presses OK in the dialog shown last, and waits for what that starts. */
    public static void confirm() throws InterruptedException {
        // getLatestDialog() is null when no dialog has been shown, and this line then throws.
        ShadowDialog.getLatestDialog().findViewById(ResourceLookup.getId("id", "lobi_custom_dialog_positive")).performClick();
        settle();
    }

    public static View find(Activity activity, String id) {
        return activity.findViewById(ResourceLookup.getId("id", id));
    }
}
