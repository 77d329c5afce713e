/*
 * Exercises the home screen GroupListActivity, and the screens its side menu opens, against the
 * JSON state of a CommunityServer started for each test. setUp adds a private group that the
 * current user owns and belongs to, so the user's own tab starts with one entry. Tests then edit
 * server.state() or UserSession, act through taps, touch gestures or broadcasts, and read group
 * names from the tab fragments' adapters. launch() navigates to "/" and builds the activity from
 * the started intent. openFromMenu opens the drawer, taps a row and launches the screen that is
 * started once the drawer closes. Main-looper idling moves time on for animations, and settle()
 * follows server calls.
 */
package com.melvodor.libnakamap.activity.group;

import static com.melvodor.nakamap.sdk.CommunityDriver.find;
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
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.libnakamap.activity.community.CommunityActivity;
import com.melvodor.libnakamap.components.CustomDialog;
import com.melvodor.libnakamap.components.FixedTab;
import com.melvodor.libnakamap.components.ListRow;
import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.BaseGroupListFragment;
import com.melvodor.nakamap.sdk.CommunityDriver;
import com.melvodor.nakamap.sdk.Navigator;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.UserSession;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

/** The home screen at path "/" as Navigator opens it, with the stand-in server's groups. */
@RunWith(StandInServerRunner.class)
public class GroupListActivityTest {

    /**
     * Server whose state() JSON the tests read and edit directly.
     */
    private CommunityServer server;
    private Application app;
    /**
     * Uid of the user current when the test starts; the setUp group's id and owner and the me()
     * helper are keyed by it.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        server = CommunityServer.start();
        app = RuntimeEnvironment.getApplication();
        uid = UserSession.getCurrentUser().getUid();
        // The new user's own group.
        addGroup("g-" + uid, "Lunch club");
    }

    @Test
    public void homeShowsTheUsersAndThePublicGroupsInTabs() throws Exception {
        GroupListActivity activity = launch();
        // An unregistered user is named by the app and starts on the public groups.
        assertEquals("ra0001_test", text(activity, "lobi_action_bar_title"));
        // Pager item 1 is the public groups tab and item 0 is the user's own groups.
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(Arrays.asList("Beginners' lounge", "Boss raid schedule", "Spring festival", "Summer cup", "Autumn cup", "Winter festival",
                "New Year party", "Halloween night", "Fan art contest", "Anniversary party", "Photo contest", "Quiz night", "Weekend tournament"),
                names(activity, 1));
        assertEquals(Arrays.asList("Lunch club"), names(activity, 0));

        FixedTab tab = (FixedTab) find(activity, "lobi_sample_fixed_tab");
        // Tapping tab 0 switches the pager. The footer then shows the invite icon, and its tap
        // starts an intent that wraps an ACTION_SEND intent in EXTRA_INTENT.
        tab.getChildAt(0).performClick();
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertTrue(tab.getChildAt(0).isSelected());
        assertEquals("lobi_btn_home_invite", footerIcon(activity));
        find(activity, "lobi_group_list_footer_container").performClick();
        Intent invite = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());

        // Moving the pager directly also moves the tab selection, so the tabs follow the pager and
        // not only taps. On the public tab the footer opens CommunityActivity.
        activity.viewPager.setCurrentItem(1);
        assertTrue(tab.getChildAt(1).isSelected());
        assertFalse(tab.getChildAt(0).isSelected());
        assertEquals("lobi_btn_home_search", footerIcon(activity));
        find(activity, "lobi_group_list_footer_container").performClick();
        assertEquals(CommunityActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pullingTheListDownReloadsItAndStampsTheTime() throws Exception {
        GroupListActivity activity = launch();
        // The group is added after launch, so it appears only once a reload fetches it.
        addGroup("g2-" + uid, "Night raids");
        ListView list = listView(activity, 0);
        // A 300 px pull reloads. The 60 px pull further down does not, so the trigger distance
        // lies somewhere between those two.
        pull(list, 300);
        settle();
        assertEquals(Arrays.asList("Lunch club", "Night raids"), names(activity, 0));
        TextView update = (TextView) list.findViewById(ResourceLookup.getId("id", "lobi_pull_down_over_scroll_update"));
        assertTrue(update.getText().toString().startsWith("Last updated: "));
        // The loading dialog that the reload showed has been dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The header goes back; a short pull reloads nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of looper time collapse the header's parent to height 0.
        assertEquals(0, ((View) update.getParent()).getLayoutParams().height);
        addGroup("g3-" + uid, "Crafting");
        pull(list, 60);
        settle();
        // Crafting was added on the server but not fetched, so the tab still holds two groups.
        assertEquals(2, names(activity, 0).size());
    }

    @Test
    public void notificationsButtonCountsAndListsTheNotifications() throws Exception {
        GroupListActivity activity = launch();
        // With no notifications, the dialog's second text (after the title) is the empty message.
        activity.textButton.performClick();
        settle();
        assertEquals("You have no notifications.", dialogTexts().get(1));

        // One notification is added on the server. The next tap lists its message under the title,
        // and the button's second child shows the count "1".
        server.state().getJSONObject("users").getJSONObject(uid).put("notifications",
                new org.json.JSONArray().put(new JSONObject("{id: 'n1', message: 'Ben added you as a friend.', created_date: 1}")));
        activity.textButton.performClick();
        settle();
        assertEquals(Arrays.asList("Notifications", "Ben added you as a friend."), dialogTexts());
        assertEquals("1", ((TextView) activity.textButton.getChildAt(1)).getText().toString());
    }

    @Test
    public void sideMenuShowsTheUserAndBadgesAndRunsTheChoiceOnceClosed() throws Exception {
        // The menu asks the server for news at most once in 3 s, wall-clock time, whichever screen asked last.
        Thread.sleep(3000);
        GroupListActivity activity = launch();
        View newMark = find(activity, "lobi_action_bar_new_mark");
        // The new mark shows at launch and hides once the menu is opened.
        assertEquals(View.VISIBLE, newMark.getVisibility());
        find(activity, "lobi_action_bar_menu_button").performClick();
        // One second of looper time lets the drawer finish opening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.drawerLayout.isDrawerVisible(GravityCompat.START));
        assertEquals(View.GONE, newMark.getVisibility());

        ListView menu = (ListView) find(activity, "menu_drawer");
        assertEquals("Player", text(activity, "lobi_menu_drawer_user_name"));
        // The stand-in has news of rankings and perks, none of reservations.
        assertEquals(View.VISIBLE, menuRow(menu, "Game ranking").getComponent(2).getVisibility());
        assertEquals(View.VISIBLE, menuRow(menu, "Perks").getComponent(2).getVisibility());
        assertEquals(View.GONE, menuRow(menu, "Reservations").getComponent(2).getVisibility());

        // Tapping Home starts nothing while the drawer is open. After one second the drawer has
        // closed, and an intent for path "/" opening GroupListActivity has been started.
        ListRow home = menuRow(menu, "Home");
        menu.performItemClick(home, menu.getPositionForView(home), 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.drawerLayout.isDrawerVisible(GravityCompat.START));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("/", started.getStringExtra("path"));
        assertEquals(GroupListActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void menuSettingsShowTheServersAndPostAChangeWhichARefusalPutsBack() throws Exception {
        // The server starts with news notices turned off, which the settings screen shows as an
        // unchecked box.
        me().put("settings", new JSONObject().put("receive_news_notice", false));
        Activity settings = openFromMenu(launch(), null);
        CheckBox searchable = (CheckBox) find(settings, "lobi_settings_searchable");
        CheckBox friendsNotice = (CheckBox) find(settings, "lobi_settings_receive_friends_notice");
        assertTrue(searchable.isChecked());
        assertFalse(((CheckBox) find(settings, "lobi_settings_receive_news_notice")).isChecked());

        // The click posts the change. Both the server's setting and the checkbox end up false.
        searchable.performClick();
        settle();
        assertFalse(me().getJSONObject("settings").getBoolean("searchable"));
        assertFalse(searchable.isChecked());

        // A revoked token makes the post fail with the expired-session toast. The checkbox is put
        // back to checked and the server value stays true; the real token is restored before the
        // test ends.
        String token = me().getString("token");
        me().put("token", "revoked");
        friendsNotice.performClick();
        settle();
        assertEquals("Your session has expired. Please sign in again.", ShadowToast.getTextOfLatestToast());
        assertTrue(friendsNotice.isChecked());
        me().put("token", token);
        assertTrue(me().getJSONObject("settings").getBoolean("receive_friends_notice"));
    }

    @Test
    public void menuStampStoreUnlocksALockedStampAndTakesTheRowsNewMarkAway() throws Exception {
        // The user already owns stamp s1.
        me().put("stamps", new org.json.JSONArray().put("s1"));
        Navigator.navigate("/");
        // Built through an ActivityController so that the home screen can be paused and resumed
        // after the store closes.
        ActivityController<GroupListActivity> home = Robolectric.buildActivity(GroupListActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        settle();
        ListView menu = (ListView) find(home.get(), "menu_drawer");
        Activity store = openFromMenu(home.get(), "Stamp store");
        ListView stamps = (ListView) find(store, "lobi_stamp_store_list");
        assertEquals(Arrays.asList("Hello Unlocked", "Victory Unlock"), stamps(stamps));

        // Tapping position 1 unlocks s2. The server array gains it, and the row's state text
        // changes.
        stamps.performItemClick(null, 1, 1);
        settle();
        assertEquals("[\"s1\",\"s2\"]", me().getJSONArray("stamps").toString());
        assertEquals(Arrays.asList("Hello Unlocked", "Victory Unlocked"), stamps(stamps));

        // Once the store closes and the home screen resumes, the Stamp store row's component 2,
        // its new mark, is gone.
        store.finish();
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, menuRow(menu, "Stamp store").getComponent(2).getVisibility());
    }

    @Test
    public void menuGameRankingShowsARankingsRanksWhenItsRowIsTapped() throws Exception {
        // Gives the user 1000 points in ranking r1, which places them second between 1200 and 800.
        server.state().getJSONObject("rankings").getJSONObject("r1").getJSONObject("scores").put(uid, 1000);
        Activity rankings = openFromMenu(launch(), "Game ranking");
        ListView list = (ListView) find(rankings, "lobi_ranking_list");
        ListRow.TwoLine row = (ListRow.TwoLine) ((ListRow) list.getAdapter().getView(0, null, list)).getComponent(0);
        assertEquals("High score", row.getTextView(0).getText().toString());

        // Tapping the row loads its ranks into the second text as lines of the form "rank. name
        // (score)".
        list.performItemClick(null, 0, 0);
        settle();
        row = (ListRow.TwoLine) ((ListRow) list.getAdapter().getView(0, null, list)).getComponent(0);
        assertEquals("1. Ben (1200)\n2. Player (1000)\n3. Chie (800)", row.getTextView(1).getText().toString());
    }

    @Test
    public void anAccountChangeRelabelsAndReloadsTheScreen() throws Exception {
        GroupListActivity activity = launch();
        JSONObject aki = server.state().getJSONObject("users").getJSONObject("u1");
        // The UserValue is built from only four keys copied out of u1's server object.
        UserSession.setCurrentUser(new UserValue(new JSONObject(aki, new String[] {"uid", "token", "name", "is_registered"})));
        // The account-change broadcast relabels the title and reloads tab 0 for u1.
        NakamapBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.melvodor.libnakamap.activity.group.ON_ACCOUNT_CHANGE"));
        settle();
        assertEquals("Aki", text(activity, "lobi_action_bar_title"));
        assertEquals(Arrays.asList("Beginners' lounge", "Aki and Ben"), names(activity, 0));
        // The tabs are the new account's fragments: the public tab, opened again after its first tap, reloads its list.
        server.state().getJSONObject("groups").getJSONObject("g-" + uid).put("kind", "public");
        FixedTab tab = (FixedTab) find(activity, "lobi_sample_fixed_tab");
        // Taps public, own, public: the second tap on the public tab makes the new account's
        // fragment reload.
        for (int i : new int[] {1, 0, 1}) {
            tab.getChildAt(i).performClick();
        }
        settle();
        assertTrue(names(activity, 1).contains("Lunch club"));
    }

    @Test
    public void anAccountIsAddedAndPickedFromTheBar() throws Exception {
        GroupListActivity activity = launch();
        // Tapping the account area shows the popup. Tapping its list-row item adds a new account
        // and makes it current; the server gets a user named "Player" with no groups.
        activity.selectAccountContent.performClick();
        assertTrue(activity.popupMenu.isShowing());
        activity.popupMenu.getContentView().findViewById(ResourceLookup.getId("id", "lobi_group_user_accounts_list_item_listrow")).performClick();
        settle();
        assertFalse(activity.popupMenu.isShowing());
        String added = UserSession.getCurrentUser().getUid();
        assertEquals("Player", server.state().getJSONObject("users").getJSONObject(added).getString("name"));
        assertEquals(0, names(activity, 0).size());

        activity.selectAccountContent.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView accounts = (ListView) activity.popupMenu.getContentView().findViewById(ResourceLookup.getId("id", "lobi_main_popup_menu_list"));
        // The popup's list now holds three child views.
        assertEquals(3, accounts.getChildCount());
        View first = accounts.getChildAt(0);
        first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        accounts.performItemClick(first, 0, 0);
        settle();
        // Picking the first row switches back to the original uid, and tab 0 reloads its group.
        assertEquals(uid, UserSession.getCurrentUser().getUid());
        assertEquals(Arrays.asList("Lunch club"), names(activity, 0));
    }

    @Test
    public void aRegisteredUserSeesTheKeptListsAndARefusedReloadKeepsThem() throws Exception {
        // The first launch, as an unregistered user, leaves lists that the registered launch shows
        // without fetching Night raids.
        launch().finish();
        UserValue user = UserSession.getCurrentUser();
        JSONObject me = server.state().getJSONObject("users").getJSONObject(uid);
        UserSession.setCurrentUser(new UserValue(me.put("is_registered", true)));
        addGroup("g2-" + uid, "Night raids");
        GroupListActivity activity = launch();
        assertEquals(Arrays.asList("Lunch club"), names(activity, 0));

        // With the token revoked, a pull on each tab fails. It shows the expired-session toast,
        // leaves the names as they were and closes the dialog.
        me.put("token", "revoked");
        for (int tab = 0; tab < 2; tab++) {
            List<String> kept = names(activity, tab);
            pull(listView(activity, tab), 300);
            settle();
            assertEquals("Your session has expired. Please sign in again.", ShadowToast.getTextOfLatestToast());
            assertEquals(kept, names(activity, tab));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // Puts back the token saved at the start of the test.
        me.put("token", user.getToken());
    }

    @Test
    public void pathBroadcastsCloseTheScreensAboveTheHome() throws Exception {
        GroupListActivity home = launch();
        // A plain activity with path "/community" is registered so that Navigator's path handling
        // covers it. resetTo("/") finishes it and leaves the home screen open.
        Activity above = Robolectric.buildActivity(Activity.class, new Intent().putExtra("path", "/community")).setup().get();
        new ActivityLifecycleHelper(above).register();
        Navigator.resetTo("/");
        assertTrue(above.isFinishing());
        assertFalse(home.isFinishing());
        // A synchronous ACTION_PATH_CLOSE broadcast then finishes the home screen as well.
        NakamapBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(Navigator.ACTION_PATH_CLOSE));
        assertTrue(home.isFinishing());
    }

    private JSONObject me() throws Exception {
        return server.state().getJSONObject("users").getJSONObject(uid);
    }

    /** Opens the side menu, taps the row with the label (or the settings button, for null), and starts the screen that it opens once closed. */
    private Activity openFromMenu(GroupListActivity home, String label) throws Exception {
        find(home, "lobi_action_bar_menu_button").performClick();
        // One second of looper time lets the drawer open before the menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView menu = (ListView) find(home, "menu_drawer");
        if (label == null) {
            find(home, "lobi_popup_menu_setting").performClick();
        } else {
            ListRow row = menuRow(menu, label);
            menu.performItemClick(row, menu.getPositionForView(row), 0);
        }
        // A second idle lets the drawer close, which is when the chosen screen is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return CommunityDriver.launch(shadowOf(app).getNextStartedActivity());
    }

    /** Each stamp's name and state as the store's rows show them. */
    private static List<String> stamps(ListView list) {
        List<String> stamps = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ListRow row = (ListRow) list.getAdapter().getView(i, null, list);
            // Each entry is the name (component 1) and the state text (component 2), joined by a
            // space.
            stamps.add(((ListRow.OneLine) row.getComponent(1)).getTextView(0).getText() + " " + ((TextView) row.getComponent(2)).getText());
        }
        return stamps;
    }

    /**
     * A private group owned by the current user, with that user as its only member. Reusing an id
     * replaces the group.
     */
    private void addGroup(String id, String name) throws Exception {
        server.state().getJSONObject("groups").put(id, new JSONObject().put("uid", id).put("name", name).put("created_date", 1)
                .put("kind", "private").put("owner", uid).put("members", new org.json.JSONArray().put(uid)));
    }

    private GroupListActivity launch() throws Exception {
        Navigator.navigate("/");
        GroupListActivity activity = Robolectric.buildActivity(GroupListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        settle();
        return activity;
    }

    /**
     * All three events share one timestamp, and distance is the y offset of the move and the
     * release from the press at y = 10.
     */
    private static void pull(ListView list, int distance) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 10 + distance, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10 + distance, 0));
    }

    private static String text(GroupListActivity activity, String id) {
        return ((TextView) find(activity, id)).getText().toString();
    }

    private static String footerIcon(GroupListActivity activity) {
        ImageView icon = (ImageView) find(activity, "lobi_group_list_footer_icon");
        // Compares icons by the name of the resource the drawable was created from.
        return app().getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ListView listView(GroupListActivity activity, int tab) {
        // Finds the tab's fragment by the tag FragmentPagerAdapter gives it,
        // "android:switcher:<pager id>:<position>".
        return ((BaseGroupListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + activity.viewPager.getId() + ":" + tab)).listView;
    }

    /** The names of the groups that a tab lists. */
    private static List<String> names(GroupListActivity activity, int tab) {
        List<String> names = new ArrayList<String>();
        Adapter adapter = listView(activity, tab).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Adapter items of any other type are left out.
            if (adapter.getItem(i) instanceof BaseGroupListFragment.GroupListItem) {
                names.add(((BaseGroupListFragment.GroupListItem) adapter.getItem(i)).group.getName());
            }
        }
        return names;
    }

    private static ListRow menuRow(ListView menu, String label) {
        // Only rows attached as child views are searched. A label that has no attached row throws
        // an AssertionError.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (row instanceof ListRow && label.equals(((ListRow.OneLine) ((ListRow) row).getComponent(1)).getTextView(0).getText().toString())) {
                return (ListRow) row;
            }
        }
        throw new AssertionError("no menu row " + label);
    }

    /** The texts of the dialog shown last: its title, then its text or its list's rows. */
    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialog && dialog.isShowing());
        List<String> texts = new ArrayList<String>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Non-empty TextViews are added depth-first in view-tree order, which puts the title
        // before the body.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
