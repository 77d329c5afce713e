package jp.callator.googleplay.ra0001_test;

import static com.melvodor.nakamap.sdk.CommunityDriver.launch;
import static com.melvodor.nakamap.sdk.CommunityDriver.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import jp.quavalor.popinfo.sdk.PushDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.melvodor.libnakamap.activity.profile.ProfileActivity;
import com.melvodor.libnakamap.components.SearchBox;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.Navigator;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.UserSession;

import server.CommunityServer;
import server.StandInServerRunner;

/**
 * The app's start under Robolectric (README): starts the stand-in servers, creates the Application from
 * the manifest, launches the launcher activity, the activity named by -Dstart (string extras after "?",
 * joined by "&") or the community screen of a path (-Dstart=/community), follows the activities it
 * opens (and, with -Dtap=<view id>, what tapping that view opens), prints the visible screen's views
 * and writes target/screen.png. The push-messages part's stand-in server starts with a few messages,
 * the device registering through the consent (PushDriver.start); its background work runs after the
 * launch, and -Dpush=<text> sends a push (PushDriver.background).
 */
@RunWith(StandInServerRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Push registration starts before anything is launched. Its background work runs only
        // after the launch.
        PushDriver.start(app);
        if (System.getProperty("user") != null) {
            // -Duser=<uid>: the start acts as that account of the stand-in server.
            UserSession.setCurrentUser(new UserValue(CommunityServer.start().state().getJSONObject("users").getJSONObject(System.getProperty("user"))));
        }
        // Null when no account is set, and then printed as "none".
        UserValue user = UserSession.getCurrentUser();
        System.out.println("community user: " + (user == null ? "none" : user.getUid() + " " + user.getName()));
        String name = System.getProperty("start", "");
        // /chat and /profile start their screens with arguments, and other paths start by path
        // alone. The started intent is picked up below.
        if (name.equals("/chat")) {
            // The chat of the stand-in's group with chats, which the new user is put in.
            CommunityServer.start().state().getJSONObject("groups").getJSONObject("g-guild").getJSONArray("members").put(user.getUid());
            Bundle args = new Bundle();
            args.putString("path", name);
            args.putString("gid", "g-guild");
            // -Dchat=<id>: that chat's thread (the chat, then its replies).
            args.putString("chatId", System.getProperty("chat"));
            Navigator.navigate(args);
        } else if (name.equals("/profile")) {
            // The user's own profile as the side menu opens it, or -Dtarget=<uid>'s as a user's row opens it.
            String target = System.getProperty("target");
            if (target == null) {
                ProfileActivity.startProfileFromMenu(user, user);
            } else {
                ProfileActivity.startProfile(user, new UserValue(CommunityServer.start().state().getJSONObject("users").getJSONObject(target)));
            }
        } else if (name.startsWith("/")) {
            Navigator.navigate(name);
        }
        // Splits at the first "?" only: "a.B?x=1&y=2" gives "a.B" and "x=1&y=2".
        String[] activityName = name.split("\\?", 2);
        // An empty name gives the launcher activity, and a path gives the activity its navigation
        // started. Anything else is the class named before "?".
        Intent intent = name.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : name.startsWith("/") ? shadowOf(app).getNextStartedActivity() : new Intent(app, Class.forName(activityName[0]));
        // Null when a navigation started nothing or the package has no launcher activity.
        if (intent == null) {
            System.out.println("no screen for " + name + " in the app yet");
            return;
        }
        // Extras apply only to class names. Each pair splits at its first "=", so "u=a=b" sets "u"
        // to "a=b", and a pair without "=" throws.
        for (String extra : name.startsWith("/") || activityName.length == 1 ? new String[0] : activityName[1].split("&")) {
            intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        }
        Activity activity = launch(intent);
        PushDriver.background(app);
        // Each launched activity may start another. This follows them until none is pending and
        // keeps the last one.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            activity = launch(next);
        }
        if (System.getProperty("menu") != null) {
            // -Dmenu=<a row's label, or Settings>: opens the side menu, taps the row or the header's
            // button, and follows what it opens once the menu has closed.
            activity.findViewById(ResourceLookup.getId("id", "lobi_action_bar_menu_button")).performClick();
            // A second of main-looper time lets the drawer open before its rows are searched.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            ListView menu = (ListView) activity.findViewById(ResourceLookup.getId("id", "menu_drawer"));
            View row = findText(menu, System.getProperty("menu"));
            // A clickable view, such as the header's button, is clicked directly. A label is
            // walked up to the list's direct child and clicked through the list, so the list's
            // item listener runs.
            if (row.isClickable()) {
                row.performClick();
            } else {
                while (row.getParent() != menu) {
                    row = (View) row.getParent();
                }
                menu.performItemClick(row, menu.getPositionForView(row), 0);
            }
            // Another second lets the menu close before what it started is followed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                activity = launch(next);
            }
        }
        if (System.getProperty("tap") != null) {
            // -Dtap=<view id>[/<id of a view inside it>...]: taps the screen's view of that id (a link in its
            // text, where it has one: touched there), and follows the activities that it opens.
            View view = activity.getWindow().getDecorView();
            // Each id is looked up inside the view found for the id before it.
            for (String id : System.getProperty("tap").split("/")) {
                view = view.findViewById(ResourceLookup.getId("id", id));
            }
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : "";
            ClickableSpan[] links = text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class) : new ClickableSpan[0];
            if (links.length == 0) {
                view.performClick();
            } else {
                TextView textView = (TextView) view;
                Layout layout = textView.getLayout();
                // One character past the link's start keeps the touch off its edge, and y sits one
                // pixel above that line's baseline. Adding the padding turns layout coordinates
                // into view coordinates.
                int offset = ((Spanned) text).getSpanStart(links[0]) + 1;
                float x = textView.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
                float y = textView.getTotalPaddingTop() + layout.getLineBaseline(layout.getLineForOffset(offset)) - 1;
                long now = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            }
            settle();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                activity = launch(next);
            }
        }
        if (System.getProperty("type") != null) {
            // -Dtype=<text>: types the text into the screen's search box, and waits for what that starts.
            ((SearchBox) activity.findViewById(ResourceLookup.getId("id", "lobi_search_box"))).getEditText().setText(System.getProperty("type"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
        System.out.println("screen: " + activity.getClass().getName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed. Only a showing one is printed and drawn.
        if (dialog != null && !dialog.isShowing()) {
            dialog = null;
        }
        print(activity.getWindow().getDecorView(), "");
        if (dialog != null) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), "");
        }
        writePng(activity, dialog, new File("target/screen.png"));
    }

    /** The view in the tree that shows the text. */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // Searches depth first in child order, and the first match wins. Returns null when no view
        // shows the text.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Prints one line per visible view, indented two spaces per level. A view that is not VISIBLE
     * is skipped along with its whole subtree.
     */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // Ids without a resource entry make the lookup throw, so the number is printed
            // instead.
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /** Draws the activity's window and, centred over it, the dialog's window. */
    static void writePng(Activity activity, Dialog dialog, File file) throws Exception {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        View decor = activity.getWindow().getDecorView();
        // The view is measured and laid out at full screen size here, so the picture does not rely
        // on an earlier layout pass.
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        decor.draw(canvas);
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            // The dialog is at most nine tenths of the width: 972 px on a 1080 px screen, which
            // centres it at x 54.
            top.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels * 9 / 10, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
            top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
            // Half-transparent black dims the activity under the dialog.
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.translate((metrics.widthPixels - top.getMeasuredWidth()) / 2f, (metrics.heightPixels - top.getMeasuredHeight()) / 2f);
            top.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png: " + file.getAbsolutePath());
    }
}
