/*
 * Drives the user search, contact deletion and recommended friends screens through Navigator and
 * checks what they show against the JSON state of a CommunityServer started for each test. Tests
 * edit server.state() directly (a user's contacts, a group's members) before or while a screen
 * runs. launch() puts the path and extras in a Bundle, navigates, and builds the activity from the
 * intent that was started. Rows are read by asking the list's adapter for fresh views, so the
 * assertions see the adapter's data rather than the views on screen. settle() follows every action
 * that reaches the server, and the main looper is idled by a set amount where a delay matters.
 */
package com.melvodor.libnakamap.activity.group;

import static com.melvodor.nakamap.sdk.CommunityDriver.confirm;
import static com.melvodor.nakamap.sdk.CommunityDriver.find;
import static com.melvodor.nakamap.sdk.CommunityDriver.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.ListRow;
import com.melvodor.libnakamap.components.SearchBox;
import com.melvodor.libnakamap.components.UIEditText;
import com.melvodor.libnakamap.value.UserContactValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.ApiResponses;
import com.melvodor.nakamap.sdk.CacheStore;
import com.melvodor.nakamap.sdk.CommunityDriver;
import com.melvodor.nakamap.sdk.LoadingDialog;
import com.melvodor.nakamap.sdk.NakamapApi;
import com.melvodor.nakamap.sdk.Navigator;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.UserSession;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.CommunityServer;
import server.StandInServerRunner;

/**
 * The user search, the contacts' deletion and the recommended friends, opened by their Navigator
 * paths, with the stand-in server's users (Aki u1, Ben u2, Chie u3).
 */
@RunWith(StandInServerRunner.class)
public class ContactScreensTest {

    /**
     * Server whose state() JSON the tests read and edit directly; edits made there change what the
     * screens later load.
     */
    private CommunityServer server;
    private Application app;
    /**
     * Uid of the session's current user, read after the server starts; me() and the profile intent
     * checks are keyed by it.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        server = CommunityServer.start();
        app = RuntimeEnvironment.getApplication();
        uid = UserSession.getCurrentUser().getUid();
    }

    @Test
    public void userSearchSearchesAfterThePauseAndOpensAProfileToAddTheUserToTheGroup() throws Exception {
        // The "gid" extra is expected to come back on the profile intent as
        // EXTRA_GROUP_UID_TO_ADD.
        Activity activity = launch("/friend/search", "gid", "g1");
        UIEditText field = ((SearchBox) find(activity, "lobi_search_box")).getEditText();
        // Two edits in a row: only the last text, "ch", is expected to be searched for, and only
        // once the pause has passed.
        field.setText("b");
        field.setText("ch");
        settle();
        ListView list = (ListView) find(activity, "lobi_search_friend_list");
        // After settle() alone the list is still empty, which shows the search has not run yet.
        assertEquals(0, list.getAdapter().getCount());
        // Moving the main looper clock on by 200 ms lets the delayed search run; the following
        // settle() waits for its answer, which matches only u3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        settle();
        assertEquals(Arrays.asList("Chie"), names(list));

        // Tapping the only row starts the profile screen, carrying the current user, the tapped
        // user u3 and the group to add.
        row(list, 0).performClick();
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals("/profile", profile.getStringExtra("path"));
        assertEquals(uid, ((UserValue) profile.getParcelableExtra("EXTRA_CURRENT_USER")).getUid());
        assertEquals("u3", ((UserValue) profile.getParcelableExtra("EXTRA_TARGET_USER")).getUid());
        assertEquals("g1", profile.getStringExtra("EXTRA_GROUP_UID_TO_ADD"));
    }

    @Test
    public void deletingContactsRemovesTheCheckedOnesAndAnEmptyListClosesTheScreen() throws Exception {
        // The contacts are put in as u3, u1, u2, but the list is asserted in name order.
        me().put("contacts", new JSONObject().put("u3", 1).put("u1", 1).put("u2", 1));
        Activity activity = launch("/contacts/delete");
        ListView list = (ListView) find(activity, "lobi_group_contacts_list");
        assertEquals(Arrays.asList("Aki", "Ben", "Chie"), names(list));
        // The trash button is the action bar's child at index 1.
        ActionBar.Button trash = (ActionBar.Button) ((ActionBar) find(activity, "lobi_action_bar")).getChildAt(1);
        // Checking rows 0, 1 and 2 and then row 1 again unchecks Ben, which leaves two rows
        // checked: the title shows "2 selected" and the trash icon switches to its enabled
        // drawable.
        check(list, 0);
        check(list, 1);
        check(list, 2);
        check(list, 1);
        assertEquals("2 selected", title(activity));
        assertEquals("lobi_action_bar_button_trash_enabled", icon(trash));

        // Trash plus confirm() deletes u1 and u3. The list, the server's contacts and the
        // CacheStore copy all keep only u2, and with nothing checked the title and icon go back to
        // their defaults.
        trash.performClick();
        confirm();
        assertEquals(Arrays.asList("Ben"), names(list));
        assertEquals("[\"u2\"]", me().getJSONObject("contacts").names().toString());
        assertEquals("Ben", CacheStore.getContacts(uid, com.melvodor.nakamap.sdk.ContactSorting.Sort.SortField.NAME).get(0).getName());
        assertEquals("Delete friends", title(activity));
        assertEquals("lobi_action_bar_button_trash_selector", icon(trash));

        // Deleting the last remaining contact empties the list, and the screen finishes itself.
        check(list, 0);
        trash.performClick();
        confirm();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theContactListComesFromTheCacheUntilItIsTenMinutesOldOrEmpty() throws Exception {
        // The first launch fetches [u2] and caches it; u3 is added on the server only after that,
        // so contacts() still shows the cached list.
        me().put("contacts", new JSONObject().put("u2", 1));
        launch("/contacts/delete").finish();
        me().getJSONObject("contacts").put("u3", 1);
        assertEquals(Arrays.asList("Ben"), names(contacts()));

        // Back-dating the GET_ME_CONTACTS stamp by exactly ten minutes makes the cache count as
        // old, so the next launch fetches again and shows u2 and u3.
        UserSession.putValue("UPDATE_AT", "GET_ME_CONTACTS", System.currentTimeMillis() - 10 * 60 * 1000);
        assertEquals(Arrays.asList("Ben", "Chie"), names(contacts()));

        me().getJSONObject("contacts").put("u1", 1);
        // An empty cached list forces a fetch as well, so u1, added on the server, now appears.
        CacheStore.saveContacts(new ArrayList<UserContactValue>(), uid);
        assertEquals(Arrays.asList("Aki", "Ben", "Chie"), names(contacts()));
    }

    @Test
    public void recommendedFriendsShowTheirReasonAddAfterAskingAndOpenTheirProfile() throws Exception {
        // Adding the user to g1's members gives the server something to recommend from.
        server.state().getJSONObject("groups").getJSONObject("g1").getJSONArray("members").put(uid);
        Activity activity = launch("/contacts/recommended");
        ListView list = (ListView) find(activity, "lobi_group_contacts_recommended_list");
        // Rows come in the asserted order Ben, Aki, Chie, which is not name order.
        assertEquals(Arrays.asList("Ben", "Aki", "Chie"), names(list));
        // Only row 0 shows the section label. Row 1 has no label, and its second line shows a
        // group name as the reason.
        assertEquals("Members of your groups", label(row(list, 0)));
        assertNull(label(row(list, 1)));
        assertEquals("Beginners' lounge", ((ListRow.TwoLine) row(list, 1).getContent(1)).getTextView(1).getText().toString());

        // Content 2 of a row is its add button; confirm() accepts the question dialog that it
        // opens.
        row(list, 1).getContent(2).performClick();
        confirm();
        assertTrue(me().getJSONObject("contacts").has("u1"));
        assertEquals("Added to your friends.", ShadowToast.getTextOfLatestToast());
        // After an add, the contacts stamp is set to -1, far older than ten minutes, so the next
        // contact list read fetches again.
        assertEquals(-1L, UserSession.getValue("UPDATE_AT", "GET_ME_CONTACTS", null));
        // Once the user is added, the row's image is shown and its add button is hidden but still
        // takes up its space.
        View added = row(list, 1).getContent(2);
        assertEquals(View.VISIBLE, added.findViewById(ResourceLookup.getId("id", "lobi_list_row_content_button_image")).getVisibility());
        assertEquals(View.INVISIBLE, added.findViewById(ResourceLookup.getId("id", "lobi_list_row_content_button_button")).getVisibility());
        // A row's view used again for the added user opens that user's profile.
        list.getAdapter().getView(1, row(list, 0), list).performClick();
        assertEquals("u1", ((UserValue) shadowOf(app).getNextStartedActivity().getParcelableExtra("EXTRA_TARGET_USER")).getUid());

        // Row 0 opens u2's profile. This screen was launched without "gid", so the intent has no
        // group to add.
        row(list, 0).performClick();
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals("/profile", profile.getStringExtra("path"));
        assertEquals("u2", ((UserValue) profile.getParcelableExtra("EXTRA_TARGET_USER")).getUid());
        assertFalse(profile.hasExtra("EXTRA_GROUP_UID_TO_ADD"));
    }

    @Test
    public void anAddAnsweredAfterAReloadMarksItsUsersRow() throws Exception {
        server.state().getJSONObject("groups").getJSONObject("g1").getJSONArray("members").put(uid);
        // Built through an ActivityController rather than launch() so that the test can pause and
        // resume the screen.
        Navigator.navigate("/contacts/recommended");
        ActivityController<ContactRecommendedActivity> screen = Robolectric.buildActivity(ContactRecommendedActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        settle();
        ListView list = (ListView) find(screen.get(), "lobi_group_contacts_recommended_list");
        // Ben became a friend elsewhere; the list reloads and its answer comes before that of Chie's add.
        me().put("contacts", new JSONObject().put("u2", 1));
        // The completed-task count is recorded before the resume that starts the reload. The loop
        // then polls until at least one more task has finished and none is running, so the
        // reload's answer has arrived before the add is tapped.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) NakamapApi.getExecutor();
        long done = pool.getCompletedTaskCount();
        screen.pause().resume();
        while (pool.getCompletedTaskCount() == done || pool.getActiveCount() > 0) {
            Thread.sleep(10);
        }
        // Row 2 is Chie in the order Ben, Aki, Chie that the screen showed before the reload.
        row(list, 2).getContent(2).performClick();
        // The dialog's positive button is clicked directly by its id.
        ShadowDialog.getLatestDialog().findViewById(ResourceLookup.getId("id", "lobi_custom_dialog_positive")).performClick();
        settle();
        // Ben has left the list, so Chie moved from row 2 to row 1. The hidden add button follows
        // Chie to the new position, and Aki's row keeps its button.
        assertEquals(Arrays.asList("Aki", "Chie"), names(list));
        int add = ResourceLookup.getId("id", "lobi_list_row_content_button_button");
        assertEquals(View.VISIBLE, row(list, 0).findViewById(add).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(add).getVisibility());
    }

    @Test
    public void aRefusedAddTakesTheLoadingDialogAway() throws Exception {
        ContactRecommendedActivity activity = (ContactRecommendedActivity) launch("/contacts/recommended");
        // The callback is built by hand with the activity, and a refused answer is fed to it
        // without any request being made.
        ContactRecommendedActivity.AddContactCallback callback = activity.new AddContactCallback(activity);
        LoadingDialog loading = new LoadingDialog(activity);
        loading.show();
        callback.attachProgress(loading);
        // A response parsed from {success: false} is expected to close the attached loading dialog
        // and show no toast.
        callback.onResponse(ApiResponses.AddContactParser.getInstance().parse(new JSONObject("{success: false}")));
        // Runs the work that the callback posted to the main looper before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * The current user's object inside the server state; a put on it changes what later requests
     * see.
     */
    private JSONObject me() throws Exception {
        return server.state().getJSONObject("users").getJSONObject(uid);
    }

    /**
     * Extras are read as key/value pairs. An odd count makes extras[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private Activity launch(String path, String... extras) throws Exception {
        Bundle args = new Bundle();
        args.putString("path", path);
        for (int i = 0; i < extras.length; i += 2) {
            args.putString(extras[i], extras[i + 1]);
        }
        Navigator.navigate(args);
        // Takes the intent started by Navigator from the shadow application and has
        // CommunityDriver.launch bring it up as a running activity.
        return CommunityDriver.launch(shadowOf(app).getNextStartedActivity());
    }

    private ListView contacts() throws Exception {
        // Each call opens a new delete screen, so the list reflects the cache-or-fetch rule at
        // that moment.
        return (ListView) find(launch("/contacts/delete"), "lobi_group_contacts_list");
    }

    private static String title(Activity activity) {
        return ((android.widget.TextView) find(activity, "lobi_action_bar_title")).getText().toString();
    }

    private static String icon(ActionBar.Button button) {
        ImageView icon = (ImageView) button.getChildAt(0);
        // Gives the name of the resource the drawable was created from, so icons are compared by
        // resource name.
        return icon.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** A row as the list's adapter makes it. */
    private static ListRow row(ListView list, int position) {
        // A null convertView makes the adapter build a new row on each call, showing the adapter's
        // current data.
        return (ListRow) list.getAdapter().getView(position, null, list);
    }

    private static void check(ListView list, int position) {
        // Clicks the item with its position also used as its id, which toggles its check on the
        // delete screen.
        list.performItemClick(row(list, position), position, position);
    }

    private static String label(ListRow row) {
        View index = row.findViewById(ResourceLookup.getId("id", "lobi_list_row_index"));
        // Null unless the index view is VISIBLE, so a GONE or INVISIBLE label counts as no label.
        return index.getVisibility() == View.VISIBLE ? ((android.widget.TextView) index).getText().toString() : null;
    }

    /** The first lines of the list's rows. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Component 1 of each row is a TwoLine, and its first text view holds the user's name.
            names.add(((ListRow.TwoLine) row(list, i).getComponent(1)).getTextView(0).getText().toString());
        }
        return names;
    }
}
