/*
 * Robolectric tests that open the profile screen through the app's own entry points and check what
 * it shows and what it starts. The entry points are a user's row, the side menu, a group's user
 * search and a profile start call with a group id. Before opening a screen, each test edits the
 * server's state() JSON (users, groups, visibility, contacts), so the screen loads that data.
 * Afterwards the tests read the same JSON, CacheStore, UserSession, toasts, dialogs and started
 * intents. Screens are reached by calling a start method and then launching the intent it queued,
 * so a start call must come before getNextStartedActivity.
 */
package com.melvodor.libnakamap.activity.profile;

import static com.melvodor.nakamap.sdk.CommunityDriver.confirm;
import static com.melvodor.nakamap.sdk.CommunityDriver.find;
import static com.melvodor.nakamap.sdk.CommunityDriver.launch;
import static com.melvodor.nakamap.sdk.CommunityDriver.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.libnakamap.components.CustomLargeButton;
import com.melvodor.libnakamap.components.SearchBox;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.CacheStore;
import com.melvodor.nakamap.sdk.ContactSorting;
import com.melvodor.nakamap.sdk.Navigator;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.UserSession;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.CommunityServer;
import server.StandInServerRunner;

/**
 * The profile screen, opened as the app opens it (a user's row, the side menu, the user search),
 * with the stand-in server's users (Aki u1, Ben u2, Chie u3) seen by the user that the app signed up,
 * and the screens that it hands off to.
 */
@RunWith(StandInServerRunner.class)
public class ProfileActivityTest {

    /**
     * Set before each test. Tests write to the JSONObject that state() returns and later read
     * server changes from it.
     */
    private CommunityServer server;
    private Application app;
    /**
     * The signed-up user, read after the server starts. Its uid is the key under "users" that me()
     * reads.
     */
    private UserValue me;
    private String uid;

    @Before
    public void setUp() throws Exception {
        // Started before every test, so each test opens its screens against this server.
        server = CommunityServer.start();
        app = RuntimeEnvironment.getApplication();
        me = UserSession.getCurrentUser();
        uid = me.getUid();
    }

    @Test
    public void anotherUsersProfileShowsTheUserAndPublicGroupsWithMoreOnAPageAndAFailedLoadClosesIt() throws Exception {
        // Ben (u2) is another user. His one public group g1 shows with its visibility label hidden
        // ("gone"), and the edit section stays hidden.
        ProfileActivity activity = open(user("u2"));
        assertEquals("Ben", text(activity, "lobi_profile_profile_cover_content_name"));
        assertEquals("Guild leader", text(activity, "lobi_profile_profile_cover_content_description"));
        assertEquals("Friends 1", text(activity, "lobi_profile_profile_cover_content_contacts_count"));
        assertEquals(Arrays.asList("Beginners' lounge:gone"), groups(activity));
        // With a single public group, the read-more row is hidden.
        assertEquals(View.GONE, find(activity, "lobi_profile_profile_cover_content_public_groups_area_read_more").getVisibility());
        assertEquals(View.GONE, find(activity, "lobi_profile_profile_cover_content_edit_section").getVisibility());

        // Each copy goes through toString() so it is a separate object, not g1 itself. That gives
        // g1 plus p0..p9, eleven public groups, of which the screen shows 10 and offers read-more.
        JSONObject groups = server.state().getJSONObject("groups");
        for (int i = 0; i < 10; i++) {
            groups.put("p" + i, new JSONObject(groups.getJSONObject("g1").toString()).put("uid", "p" + i));
        }
        // A second activity is opened so that it loads the eleven groups.
        activity = open(user("u2"));
        assertEquals(10, groups(activity).size());
        View readMore = find(activity, "lobi_profile_profile_cover_content_public_groups_area_read_more");
        assertEquals(View.VISIBLE, readMore.getVisibility());

        // A uid that has no entry in the server's users makes the load fail: the screen shows the
        // toast and finishes.
        activity = open(new UserValue(new JSONObject().put("uid", "nobody")));
        assertEquals("This user does not exist.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSideMenuOpensTheOwnProfileWithTheGroupsVisibility() throws Exception {
        // g9 is a copy of g2 renamed "Open hall", and the user joins g1, g2 and g9.
        JSONObject groups = server.state().getJSONObject("groups");
        groups.put("g9", new JSONObject(groups.getJSONObject("g2").toString()).put("uid", "g9").put("name", "Open hall"));
        for (String group : new String[] {"g1", "g2", "g9"}) {
            groups.getJSONObject(group).getJSONArray("members").put(uid);
        }
        // Visibility "0" for g1 and "1" for g2 while g9 has no entry. The asserts below map these
        // to Private, Friends and Public respectively.
        me().put("visibility", new JSONObject().put("g1", "0").put("g2", "1"));
        // The home screen's menu button opens the drawer. Each idleFor gives the main looper a
        // second of time before the next step reads views or intents.
        Activity home = launch(path("/"));
        find(home, "lobi_action_bar_menu_button").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView menu = (ListView) find(home, "menu_drawer");
        // Row 0 of the drawer is the profile entry; the intent it starts must carry
        // EXTRA_FROM_MENU.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("EXTRA_FROM_MENU", false));
        ProfileActivity activity = (ProfileActivity) launch(intent);

        assertEquals(me.getName(), text(activity, "lobi_profile_profile_cover_content_name"));
        // On one's own profile there is no alert-menu button and no start-chat button, but the
        // icon-change badge shows.
        assertNull(activity.getActionBarButtonTrash());
        assertEquals(View.GONE, find(activity, "lobi_profile_profile_cover_content_start_chat").getVisibility());
        assertEquals(View.VISIBLE, find(activity, "lobi_profile_cover_icon_change").getVisibility());
        assertEquals(Arrays.asList("Beginners' lounge:Private", "Boss raid schedule:Friends", "Open hall:Public"), groups(activity));
    }

    @Test
    public void addingAndRemovingAFriendFollowsTheServerAndLeavesNoLoadingDialog() throws Exception {
        // Chie (u3) is put into the contact cache first, so the removal below can be checked by
        // the cache turning empty.
        CacheStore.saveContact(ProfileActivity.ProfileFragment.toContactValue(user("u3")), uid);
        ProfileActivity activity = open(user("u3"));
        CustomLargeButton button = (CustomLargeButton) find(activity, "lobi_profile_profile_activity_add_friend_button");
        // Child 1 of the large button holds its label.
        assertEquals("Add to friends", ((TextView) button.getChildAt(1)).getText().toString());

        // The tap needs confirm() before the server's contacts gain u3. The button then turns on,
        // relabels and toasts, and the GET_ME_CONTACTS UPDATE_AT value is set to -1.
        button.performClick();
        confirm();
        assertTrue(me().getJSONObject("contacts").has("u3"));
        assertTrue(button.getIsOn());
        assertEquals("Friend", ((TextView) button.getChildAt(1)).getText().toString());
        assertEquals("Added to your friends.", ShadowToast.getTextOfLatestToast());
        assertEquals(-1L, UserSession.getValue("UPDATE_AT", "GET_ME_CONTACTS", null));

        // A second tap on the now-on button asks before removing.
        button.performClick();
        assertEquals("Remove this user from your friends?", dialogText());
        confirm();
        // Removal reaches both the server and the cache, closes the screen, and leaves no dialog
        // still showing.
        assertFalse(me().getJSONObject("contacts").has("u3"));
        assertTrue(CacheStore.getContacts(uid, ContactSorting.Sort.SortField.NAME).isEmpty());
        assertTrue(activity.isFinishing());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void aUserFoundInAGroupsUserSearchIsAddedToTheGroup() throws Exception {
        // The user joins g3 so the search can be opened for that group.
        server.state().getJSONObject("groups").getJSONObject("g3").getJSONArray("members").put(uid);
        Activity search = launch(path("/friend/search", "gid", "g3"));
        ((SearchBox) find(search, "lobi_search_box")).getEditText().setText("ch");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        settle();
        ListView list = (ListView) find(search, "lobi_search_friend_list");
        list.getAdapter().getView(0, null, list).performClick();
        ProfileActivity activity = (ProfileActivity) launch(shadowOf(app).getNextStartedActivity());
        // Opened from a group's search, the profile offers adding to the group instead of adding a
        // friend.
        View container = find(activity, "lobi_profile_profile_activity_add_friend_container");
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, find(activity, "lobi_profile_profile_activity_add_friend_button").getVisibility());

        // After the confirmation, u3 is in g3's members on the server and the container hides.
        container.performClick();
        confirm();
        assertTrue(server.state().getJSONObject("groups").getJSONObject("g3").getJSONArray("members").toString().contains("u3"));
        assertEquals(View.GONE, container.getVisibility());
        assertEquals("Added to the group.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startingAChatCreatesTheGroupKeepsItAndTheContactAndOpensTheChat() throws Exception {
        // Starting a chat with u3 must create a group of kind "1on1" on the server and open /chat
        // with its gid.
        ProfileActivity activity = open(user("u3"));
        find(activity, "lobi_profile_profile_cover_content_start_chat").performClick();
        settle();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals("/chat", chat.getStringExtra("path"));
        String gid = chat.getStringExtra("gid");
        assertEquals("1on1", server.state().getJSONObject("groups").getJSONObject(gid).getString("kind"));
        // The new group is kept as the last private group, as a cached detail, and u3 is cached as
        // a contact.
        List<GroupDetailValue> privateGroups = CacheStore.getGroupList("private", uid).groups;
        assertEquals(gid, privateGroups.get(privateGroups.size() - 1).getUid());
        assertEquals(gid, CacheStore.getGroupDetail(gid, uid).getUid());
        assertEquals("u3", CacheStore.getContacts(uid, ContactSorting.Sort.SortField.NAME).get(0).getUid());
    }

    @Test
    public void aPublicGroupOfTheUserIsKeptAndItsChatOpened() throws Exception {
        // Row 0 of Ben's public groups is g1. Tapping it caches g1's detail and opens its chat.
        ProfileActivity activity = open(user("u2"));
        groupList(activity).getChildAt(0).performClick();
        settle();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals("/chat", chat.getStringExtra("path"));
        assertEquals("g1", chat.getStringExtra("gid"));
        assertEquals("Beginners' lounge", CacheStore.getGroupDetail("g1", uid).getName());
    }

    @Test
    public void theAlertMenuKicksWhenTheGroupAllowsItBlocksAndReports() throws Exception {
        // The user owns g3 and both the user and u3 are members. The cached g3 detail grants
        // "kick", so a profile opened with gid g3 lists three alert items.
        JSONObject group = server.state().getJSONObject("groups").getJSONObject("g3").put("owner", uid);
        group.getJSONArray("members").put(uid).put("u3");
        CacheStore.saveGroupDetail(new GroupDetailValue(new JSONObject().put("uid", "g3").put("permission", new JSONObject().put("kick", true))), uid);
        ProfileActivity.startProfile(me, user("u3"), "g3");
        ProfileActivity activity = (ProfileActivity) launch(shadowOf(app).getNextStartedActivity());
        // Item 0 is the kick; after confirm() u3 leaves g3's members and the screen finishes.
        choose(activity, Arrays.asList("Remove from the group", "Block", "Report"), 0);
        confirm();
        assertFalse(group.getJSONArray("members").toString().contains("u3"));
        assertTrue(activity.isFinishing());

        // Opened without a group, the alert menu has only Block and Report.
        activity = open(user("u3"));
        choose(activity, Arrays.asList("Block", "Report"), 0);
        assertEquals("Are you sure you want to block this user?", dialogText());
        confirm();
        // Blocking stores u3 in the user's "blocking" array on the server and closes the screen.
        assertEquals("[\"u3\"]", me().getJSONArray("blocking").toString());
        assertTrue(activity.isFinishing());

        activity = open(user("u3"));
        choose(activity, Arrays.asList("Block", "Report"), 1);
        ((EditText) content(ShadowDialog.getLatestDialog())).setText("Spam");
        confirm();
        JSONObject report = server.state().getJSONArray("accusations").getJSONObject(0);
        assertEquals(uid + " u3 Spam", report.getString("reporter") + " " + report.getString("user") + " " + report.getString("reason"));
        assertEquals("Reported.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theIconIsChangedFromAPickedPictureAndAPictureThatCantBeReadSaysSorry() throws Exception {
        // Tapping the icon area on one's own profile asks before going on, then shows a list of
        // sources.
        ProfileActivity activity = open(me);
        find(activity, "lobi_profile_cover_icon_area").performClick();
        settle();
        assertEquals("Change the icon?", dialogText());
        confirm();
        ((ListView) content(ShadowDialog.getLatestDialog())).performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(20002, gallery.requestCode);
        // A real 1280x960 PNG is written to the cache dir so the returned Uri points to a readable
        // file.
        File picture = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent picked = new Intent().setData(Uri.fromFile(picture));
        // The result is handed back as if a picture were picked. The server's icon becomes an
        // uploaded "/files/icon-" path, and UserSession's copy of the user follows it.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
        settle();
        assertTrue(me().getString("icon").contains("/files/icon-"));
        assertEquals(me().getString("icon"), UserSession.findUser(uid).getIcon());

        // The same result again, now with the file deleted, makes the screen toast the apology
        // instead of uploading.
        picture.delete();
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
        assertEquals("Sorry, the picture could not be used.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editingTheOwnProfileSavesItAndTheProfileShowsItWhenItComesBack() throws Exception {
        // A controller is used here so the profile can be paused while the edit screen runs and
        // resumed afterwards.
        ActivityController<ProfileActivity> profile = ownProfile();
        find(profile.get(), "lobi_profile_profile_cover_content_edit_section").performClick();
        profile.pause();
        Activity edit = launch(shadowOf(app).getNextStartedActivity());
        EditText name = (EditText) find(edit, "lobi_profile_edit_name");
        assertEquals(me.getName(), name.getText().toString());
        // Both fields are edited before save, and the server's name and description must match
        // them.
        name.setText("Aki K");
        ((EditText) find(edit, "lobi_profile_edit_description")).setText("Raids on Fridays");
        find(edit, "lobi_profile_edit_save").performClick();
        settle();
        assertEquals("Aki K Raids on Fridays", me().getString("name") + " " + me().getString("description"));
        // The session's current user is updated too, and the edit screen finishes.
        assertEquals("Aki K", UserSession.getCurrentUser().getName());
        assertTrue(edit.isFinishing());

        // Resuming and settling must show the saved name and description, so the profile shows
        // fresh data when it comes back.
        profile.resume();
        settle();
        assertEquals("Aki K", text(profile.get(), "lobi_profile_profile_cover_content_name"));
        assertEquals("Raids on Fridays", text(profile.get(), "lobi_profile_profile_cover_content_description"));
    }

    @Test
    public void aPublicGroupsVisibilityChangedFromTheOwnProfileReachesTheServerAndShowsThere() throws Exception {
        // The user joins g1 and g2 with no visibility entries, so both start as Public.
        JSONObject groups = server.state().getJSONObject("groups");
        for (String group : new String[] {"g1", "g2"}) {
            groups.getJSONObject(group).getJSONArray("members").put(uid);
        }
        ActivityController<ProfileActivity> profile = ownProfile();
        // The section's sub image opens the visibility list while the profile is paused.
        find(profile.get(), "lobi_section_view_sub_image").performClick();
        profile.pause();
        Activity visibility = launch(shadowOf(app).getNextStartedActivity());
        ListView list = (ListView) find(visibility, "lobi_profile_public_groups_list");
        assertEquals(Arrays.asList("Beginners' lounge:Public", "Boss raid schedule:Public"), rows(list));

        // Row 1 is "Boss raid schedule" (g2). Its dialog's item 1 sets visibility "1", which shows
        // as Friends.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ((ListView) content(ShadowDialog.getLatestDialog())).performItemClick(null, 1, 1);
        settle();
        assertEquals("1", me().getJSONObject("visibility").getString("g2"));
        assertEquals(Arrays.asList("Beginners' lounge:Public", "Boss raid schedule:Friends"), rows(list));

        // Going back and resuming the profile must show g2 as Friends there as well.
        find(visibility, "lobi_action_bar_back_button").performClick();
        profile.resume();
        settle();
        assertEquals(Arrays.asList("Beginners' lounge:Public", "Boss raid schedule:Friends"), groups(profile.get()));
    }

    @Test
    public void seeMoreListsTheUsersPublicGroupsPagingInTheRestAtTheEndAndOpensOne() throws Exception {
        // Eleven copies of g1 named "Lounge 0".."Lounge 10" plus g1 make 12 public groups. Of
        // these, the first page shows 10.
        JSONObject groups = server.state().getJSONObject("groups");
        for (int i = 0; i < 11; i++) {
            groups.put("p" + i, new JSONObject(groups.getJSONObject("g1").toString()).put("uid", "p" + i).put("name", "Lounge " + i));
        }
        ProfileActivity activity = open(user("u2"));
        // The click goes to the row area inside the read-more view.
        find(activity, "lobi_profile_profile_cover_content_public_groups_area_read_more").findViewById(ResourceLookup.getId("id", "lobi_list_row_area"))
                .performClick();
        Activity all = launch(shadowOf(app).getNextStartedActivity());
        assertEquals("Ben's public groups", text(all, "lobi_action_bar_title"));
        ListView list = (ListView) find(all, "lobi_profile_public_groups_list");
        assertEquals(10, list.getAdapter().getCount());

        // All events share one timestamp. The drag starts at y 300 and moves in 100-pixel steps
        // from 200 up to -900, twelve moves, which reaches the list's end.
        long now = SystemClock.uptimeMillis();
        // Dragged up to the list's end.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        for (int y = 200; y >= -900; y -= 100) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, -900, 0));
        settle();
        // After the drag, rows 10 and 11 are the rest: "Lounge 9" and "Lounge 10", in list order.
        assertEquals(Arrays.asList("Lounge 9:gone", "Lounge 10:gone"), rows(list).subList(10, 12));

        // Row 11 is "Lounge 10", whose uid is p10, so its chat opens with that gid.
        list.performItemClick(list.getAdapter().getView(11, null, list), 11, 11);
        settle();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals("/chat p10", chat.getStringExtra("path") + " " + chat.getStringExtra("gid"));
    }

    @Test
    public void aLinkTappedInADescriptionOpensItsPage() throws Exception {
        // Ben's description gets a URL so the text view shows it as a link.
        server.state().getJSONObject("users").getJSONObject("u2").put("description", "Guild site: http://127.0.0.1:18081/guild");
        ProfileActivity activity = open(user("u2"));
        TextView description = (TextView) find(activity, "lobi_profile_profile_cover_content_description");
        Layout layout = description.getLayout();
        // The offset is three characters into the URL. x is that character's horizontal position
        // plus padding, and y is one pixel above its line's baseline, so the touch lands on the
        // link.
        int offset = description.getText().toString().indexOf("http") + 3;
        float x = description.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        float y = description.getTotalPaddingTop() + layout.getLineBaseline(layout.getLineForOffset(offset)) - 1;
        long now = SystemClock.uptimeMillis();
        // A down and up at the same point is a tap; the page it opens must load the URL into its
        // web view.
        description.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        description.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        Activity page = launch(shadowOf(app).getNextStartedActivity());
        assertEquals("http://127.0.0.1:18081/guild", shadowOf((WebView) find(page, "lobi_invitation_web_view")).getLastLoadedUrl());
    }

    /**
     * The user's own JSON object inside the server's state, so what the screens change there shows
     * on later reads.
     */
    private JSONObject me() throws Exception {
        return server.state().getJSONObject("users").getJSONObject(uid);
    }

    /**
     * Wraps the server's JSON for that uid. An unknown uid throws from getJSONObject.
     */
    private UserValue user(String uid) throws Exception {
        return new UserValue(server.state().getJSONObject("users").getJSONObject(uid));
    }

    /** The user's profile, as a user's row opens it. */
    private ProfileActivity open(UserValue user) throws Exception {
        // Each call opens a new activity from the intent the start call queued; earlier activities
        // are not closed here.
        ProfileActivity.startProfile(me, user);
        return (ProfileActivity) launch(shadowOf(app).getNextStartedActivity());
    }

    /** One's own profile, as the side menu opens it; its controller takes it away and brings it back. */
    private ActivityController<ProfileActivity> ownProfile() throws Exception {
        // setup() runs the activity through create, start and resume. settle() follows before the
        // controller is handed back.
        ProfileActivity.startProfileFromMenu(me, me);
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        settle();
        return profile;
    }

    /**
     * Extras come as key/value pairs, so path("/friend/search", "gid", "g3") puts path and gid in
     * the bundle. An odd count throws on extras[i + 1].
     */
    private Intent path(String path, String... extras) {
        Bundle args = new Bundle();
        args.putString("path", path);
        for (int i = 0; i < extras.length; i += 2) {
            args.putString(extras[i], extras[i + 1]);
        }
        // Navigator queues the start, and the next started intent is returned for launch.
        Navigator.navigate(args);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens the action bar's alert menu, checks its items and picks one. */
    private static void choose(ProfileActivity activity, List<String> items, int position) {
        // The action bar's trash button opens the alert menu as a dialog whose content is a
        // ListView.
        activity.getActionBarButtonTrash().performClick();
        ListView list = (ListView) content(ShadowDialog.getLatestDialog());
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add((String) list.getAdapter().getItem(i));
        }
        assertEquals(items, shown);
        // The click passes no view, and the position doubles as the id.
        list.performItemClick(null, position, position);
    }

    private static View content(Dialog dialog) {
        // Child 0 of the dialog's content container is what the tests read: a TextView, ListView
        // or EditText, depending on the dialog.
        return ((ViewGroup) dialog.findViewById(ResourceLookup.getId("id", "lobi_custom_dialog_content"))).getChildAt(0);
    }

    private static String dialogText() {
        return ((TextView) content(ShadowDialog.getLatestDialog())).getText().toString();
    }

    private static String text(Activity activity, String id) {
        return ((TextView) find(activity, id)).getText().toString();
    }

    private static LinearLayout groupList(Activity activity) {
        return (LinearLayout) find(activity, "lobi_profile_profile_cover_content_public_groups_list");
    }

    /** The rows of the public groups, each "name:visibility" ("gone" when it isn't shown), in name order. */
    private static List<String> groups(Activity activity) {
        List<String> rows = new ArrayList<String>();
        LinearLayout list = groupList(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(row(list.getChildAt(i)));
        }
        // Sorted so the asserts don't depend on the order in which the layout adds rows.
        Collections.sort(rows);
        return rows;
    }

    /** The rows of a list of groups, as groups() gives them, in the list's order. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built by the adapter, so rows not on screen are included too.
            rows.add(row(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static String row(View row) {
        // A row reads "title:label" when its visibility view shows, else "title:gone".
        boolean shown = row.findViewById(ResourceLookup.getId("id", "lobi_group_list_visibility")).getVisibility() == View.VISIBLE;
        TextView visibility = (TextView) row.findViewById(ResourceLookup.getId("id", "lobi_group_list_visibility_text"));
        return ((TextView) row.findViewById(ResourceLookup.getId("id", "lobi_group_title"))).getText() + ":" + (shown ? visibility.getText() : "gone");
    }
}
