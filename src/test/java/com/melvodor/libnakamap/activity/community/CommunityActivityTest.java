/*
 * Tests the community screen against a local test server: browsing public categories, paging, a
 * category that fails to load, search, opening a group and the community link. setUp gives the
 * first category a sub-category and adds 12 public groups to the second, more than the first page
 * shows. Each screen is reached by an intent that Navigator or a tap starts; open builds the
 * activity from it and settles, and the helpers read titles and rows from the shown category's
 * fragment. Search results are read only after the main looper is advanced past the typing pause.
 */
package com.melvodor.libnakamap.activity.community;

import static com.melvodor.nakamap.sdk.CommunityDriver.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.libnakamap.components.SearchBox;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.PublicCategoryValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.CacheStore;
import com.melvodor.nakamap.sdk.CommunityListAdapter;
import com.melvodor.nakamap.sdk.GroupItem;
import com.melvodor.nakamap.sdk.GroupItemHolder;
import com.melvodor.nakamap.sdk.Navigator;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.TimeFormatter;
import com.melvodor.nakamap.sdk.UserSession;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.CommunityServer;
import server.StandInServerRunner;

/** The public groups' categories at "/community", their search at "/community/search", opening a group and the community link. */
@RunWith(StandInServerRunner.class)
public class CommunityActivityTest {

    private CommunityServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Fresh server state per test, so the added categories and groups do not carry over.
        server = CommunityServer.start();
        app = RuntimeEnvironment.getApplication();
        // Strategy gets a sub-category, Events more groups than a page holds.
        JSONObject categories = server.state().getJSONObject("categories");
        // c3 is a child of c1, so Strategy shows a sub-category above its groups.
        categories.put("c3", new JSONObject("{id: 'c3', name: 'Guilds', description: 'Find a guild', type: 'group', parent_id: 'c1'}"));
        // c1's list of children must name c3 as well for it to be shown.
        categories.getJSONObject("c1").put("categories", new JSONArray().put("c3"));
        // Twelve groups are more than the first page of 10, so a second page load is needed.
        for (int i = 0; i < 12; i++) {
            server.state().getJSONObject("groups").put("e" + i, new JSONObject().put("uid", "e" + i).put("name", "Event " + i).put("created_date", 1)
                    .put("kind", "public").put("category_id", "c2").put("owner", "u3").put("members", new JSONArray().put("u3")));
        }
    }

    @Test
    public void browsingOpensSubCategoriesGoesBackAndPagesInGroups() throws Exception {
        CommunityActivity activity = launch();
        assertEquals("Community", title(activity));
        assertEquals(Arrays.asList("Strategy", "Events"), rows(activity));
        // Strategy's rows came with the root's reply; Guilds' come from the server.
        click(activity, "Strategy");
        assertEquals("Strategy", title(activity));
        // A category lists its sub-categories before its groups.
        assertEquals(Arrays.asList("Guilds", "Beginners' lounge"), rows(activity));
        click(activity, "Guilds");
        assertEquals("Guilds", title(activity));
        // Guilds holds no groups and no sub-categories.
        assertEquals(0, rows(activity).size());

        // The action bar's back button and onBackPressed each step up one level.
        activity.findViewById(ResourceLookup.getId("id", "lobi_action_bar_back_button")).performClick();
        settle();
        assertEquals("Strategy", title(activity));
        activity.onBackPressed();
        settle();
        assertEquals("Community", title(activity));
        assertEquals(Arrays.asList("Strategy", "Events"), rows(activity));

        click(activity, "Events");
        // Only the first page of 10 rows is shown at first.
        assertEquals(10, rows(activity).size());
        ListView list = list(activity);
        long now = SystemClock.uptimeMillis();
        // Dragged up to the list's end.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        for (int y = 200; y >= -900; y -= 100) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, -900, 0));
        settle();
        // After the second page the list holds 20 rows.
        assertEquals(20, rows(activity).size());
        assertEquals("Event 7", rows(activity).get(19));
    }

    @Test
    public void aCategoryThatFailsToLoadBacksOutOfIt() throws Exception {
        CommunityActivity activity = launch();
        click(activity, "Strategy");
        // c3 is removed after Strategy has shown it, so its row remains but loading it fails.
        server.state().getJSONObject("categories").remove("c3");
        click(activity, "Guilds");
        assertEquals("This category does not exist.", ShadowToast.getTextOfLatestToast());
        // The loading dialog is dismissed on failure and the activity stays open on the parent.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertEquals("Strategy", title(activity));
        assertEquals(Arrays.asList("Guilds", "Beginners' lounge"), rows(activity));
        // Back still leads to the parent's parent.
        activity.onBackPressed();
        settle();
        assertFalse(activity.isFinishing());
        assertEquals("Community", title(activity));
        assertEquals(Arrays.asList("Strategy", "Events"), rows(activity));
    }

    @Test
    public void searchFindsGroupsAfterThePauseInTheCategoryOrEverywhere() throws Exception {
        CommunityActivity community = launch();
        SearchCommunityActivity search = openSearch(community, "raid");
        // Launched from the root, the search covers every category.
        assertEquals(Arrays.asList("Boss raid schedule"), results(search));
        ListView list = (ListView) search.findViewById(ResourceLookup.getId("id", "lobi_search_friend_list"));
        // Each row's holder is stored as the view's tag.
        GroupItemHolder row = (GroupItemHolder) list.getChildAt(0).getTag();
        assertEquals("Boss raid schedule", row.name.getText().toString());
        // The time text is the group's millisecond timestamp as TimeFormatter renders it.
        assertEquals(TimeFormatter.format(1700000000000L), row.time.getText().toString());
        assertEquals("1", row.memberCount.getText().toString());

        // From Strategy, only Strategy's groups.
        click(community, "Strategy");
        // Launched from Strategy, only Strategy's groups are searched, so "raid" finds none.
        search = openSearch(community, "raid");
        assertEquals(0, results(search).size());
        search = openSearch(community, "lounge");
        assertEquals(Arrays.asList("Beginners' lounge"), results(search));
        list = (ListView) search.findViewById(ResourceLookup.getId("id", "lobi_search_friend_list"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
        // Tapping a result opens the group's chat by gid.
        assertEquals("g1", shadowOf(app).getNextStartedActivity().getStringExtra("gid"));
    }

    @Test
    public void openingAGroupCachesItsDetailAndOpensItsChat() throws Exception {
        CommunityActivity activity = launch();
        click(activity, "Strategy");
        click(activity, "Beginners' lounge");
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals("/chat", chat.getStringExtra("path"));
        assertEquals("g1", chat.getStringExtra("gid"));
        // The chat intent carries path, gid and the group's type.
        assertEquals("Public", chat.getStringExtra("type"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Opening caches the group's detail under the current user's uid, name and member count
        // included.
        GroupDetailValue detail = CacheStore.getGroupDetail("g1", UserSession.getCurrentUser().getUid());
        assertEquals("Beginners' lounge", detail.getName());
        assertEquals(3, detail.getMemberCount());
    }

    @Test
    public void theCommunityLinkOpensTheCategoryForTheLinkedAccountOverAResetStack() throws Exception {
        // The signed-in user is linked to app2, the app the link names.
        UserSession.updateUser(new UserValue(new JSONObject("{uid: 'u1', token: 'token-u1', name: 'Aki', app: {uid: 'app2'}}")));
        CommunityActivity above = launch();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ra0001test://community?category=c2&app.uid=app2"));
        // The manifest must resolve the link's scheme to CommunityActivity.
        assertEquals(CommunityActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        CommunityActivity linked = Robolectric.buildActivity(CommunityActivity.class, link).setup().get();
        // The linked activity and the one already open both finish, clearing the stack.
        assertTrue(linked.isFinishing());
        assertTrue(above.isFinishing());
        assertEquals("u1", UserSession.getCurrentUser().getUid());
        // What opens next is a community screen on the linked category c2, Events.
        CommunityActivity community = open(CommunityActivity.class);
        assertEquals("Events", title(community));
        // The next started intent after it is the home path "/".
        assertEquals("/", shadowOf(app).getNextStartedActivity().getStringExtra("path"));
    }

    private CommunityActivity launch() throws Exception {
        Navigator.navigate("/community");
        return open(CommunityActivity.class);
    }

    private <T extends Activity> T open(Class<T> type) throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The next started intent must name the expected class, or the test fails here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs the full lifecycle to resumed before settle() lets loading finish.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Opens the search from the category's search box and types the text, which is searched after a pause. */
    private SearchCommunityActivity openSearch(CommunityActivity community, String text) throws Exception {
        ((SearchBox) community.findViewById(ResourceLookup.getId("id", "lobi_search_box"))).getEditText().performClick();
        // Tapping the search box opens the search screen.
        SearchCommunityActivity search = open(SearchCommunityActivity.class);
        ((SearchBox) search.findViewById(ResourceLookup.getId("id", "lobi_search_box"))).getEditText().setText(text);
        settle();
        // Right after typing nothing is found yet, as the search waits for a pause.
        assertEquals(0, results(search).size());
        // Advancing the main looper 200 ms passes the pause, and settle() lets the search finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        settle();
        return search;
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(ResourceLookup.getId("id", "lobi_action_bar_title"))).getText().toString();
    }

    private static CommunityActivity.CategoryFragment fragment(CommunityActivity activity) {
        // The shown category lives in the fragment tagged CATEGORY_FRAGMENT_TAG.
        return (CommunityActivity.CategoryFragment) activity.getSupportFragmentManager().findFragmentByTag(CommunityActivity.CATEGORY_FRAGMENT_TAG);
    }

    private static ListView list(CommunityActivity activity) {
        // The list is the fragment view's first child.
        return (ListView) ((ViewGroup) fragment(activity).getView()).getChildAt(0);
    }

    /** The names of the shown category's rows. */
    private static List<String> rows(CommunityActivity activity) {
        List<String> rows = new ArrayList<String>();
        CommunityListAdapter adapter = fragment(activity).adapter;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item pairs a key with either a group or a category, and the name is read from
            // whichever it holds.
            Object value = adapter.getItemAt(i).second;
            rows.add(value instanceof GroupItem ? ((GroupItem) value).title.toString() : ((PublicCategoryValue) value).getName());
        }
        return rows;
    }

    private static void click(CommunityActivity activity, String row) throws Exception {
        // A missing name gives index -1.
        list(activity).performItemClick(null, rows(activity).indexOf(row), 0);
        settle();
    }

    private static List<String> results(SearchCommunityActivity search) {
        List<String> results = new ArrayList<String>();
        // Reads the adapter's items, not drawn views, so every result is counted.
        for (int i = 0; i < search.groupAdapter.getCount(); i++) {
            results.add(search.groupAdapter.getGroupItem(i).title.toString());
        }
        return results;
    }
}
