/*
 * Tests the chat screen end to end against a local test server whose state is a JSON object the
 * tests read and change directly. setUp adds the signed-in user to the g-guild group with a final
 * chat of their own, and each chat is reached by tapping its group in a home screen tab, as
 * openFrom does. Rows are read by asking the chat's adapter for every view, and after settle() the
 * server's state shows what a tap or post sent. The tests cover row layout and types, replies,
 * joining a public group, removing a member, app links, posting text, pictures and stamps, the
 * recommended app row, and leaving a group that is gone or closed.
 */
package com.melvodor.libnakamap.activity.chat;

import static com.melvodor.nakamap.sdk.CommunityDriver.confirm;
import static com.melvodor.nakamap.sdk.CommunityDriver.launch;
import static com.melvodor.nakamap.sdk.CommunityDriver.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.libnakamap.activity.group.GroupListActivity;
import com.melvodor.libnakamap.activity.profile.ProfileActivity;
import com.melvodor.libnakamap.activity.stamp.StampActivity;
import com.melvodor.nakamap.sdk.BaseGroupListFragment;
import com.melvodor.nakamap.sdk.CacheStore;
import com.melvodor.nakamap.sdk.ChatListItem;
import com.melvodor.nakamap.sdk.Navigator;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.UserSession;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import game.GameEngine;
import server.CommunityServer;
import server.StandInServerRunner;

/** The chat screen at path "/chat", opened from the home screen's group rows, with the stand-in server's groups. */
@RunWith(StandInServerRunner.class)
public class ChatActivityTest {

    private CommunityServer server;
    private Application app;
    private String uid;

    @Before
    public void setUp() throws Exception {
        // Each test gets fresh server state, so changes made in one test do not reach the next.
        server = CommunityServer.start();
        app = RuntimeEnvironment.getApplication();
        // The signed-in user's uid, used for membership, ownership and the cache lookups.
        uid = UserSession.getCurrentUser().getUid();
        // The new user is in the seeded guild, and has written there last.
        JSONObject guild = group("g-guild");
        // Membership is what lists the guild in the home screen's first tab.
        guild.getJSONArray("members").put(uid);
        guild.getJSONArray("chats").put(new JSONObject().put("id", "c-" + uid).put("user", uid).put("message", "On my way").put("created_date", 1));
    }

    @Test
    public void aGroupsChatShowsItsChatsAndAReplyOpensTheReplies() throws Exception {
        ChatActivity chat = openFromHome(0, "Guild hall");
        assertEquals("Guild hall", text(chat.getWindow().getDecorView(), "lobi_action_bar_title"));
        List<View> rows = rows(chat);
        assertEquals("Puzzle Garden", text(rows.get(0), "lobi_ad_title"));
        // Row 1 is a system notice and not a user chat.
        assertEquals(ChatListItem.ViewType.CHAT_SYSTEM.ordinal(), chat.adapter.getItemViewType(1));
        assertEquals("Chie joined the group.", text(rows.get(1), "lobi_chat_message"));

        // Another's chat: at the right with its writer, and two of its three replies.
        View raid = rows.get(2);
        // The mask keeps only the horizontal bits, so vertical gravity flags cannot change the
        // result.
        assertEquals(Gravity.RIGHT, ((LinearLayout) raid).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals("Ben", text(raid, "lobi_chat_name"));
        // Only the first two of the chat's three replies are drawn in the row.
        assertEquals(Arrays.asList("I'm in", "Meet at the gate"), Arrays.asList(text(find(raid, "lobi_chat_first_reply"), "lobi_chat_reply_message"),
                text(find(raid, "lobi_chat_second_reply"), "lobi_chat_reply_message")));
        LinearLayout refers = (LinearLayout) find(rows.get(3), "lobi_chat_refers");
        // The first refer's title is the first child of the first ChatReferLayout.
        assertEquals("Guild rules", ((TextView) ((ChatReferLayout) refers.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, find(rows.get(4), "lobi_chat_image").getVisibility());
        assertEquals(View.GONE, find(rows.get(4), "lobi_chat_message").getVisibility());

        // The user's own chat: at the left, without the writer.
        View own = rows.get(rows.size() - 1);
        assertEquals("On my way", text(own, "lobi_chat_message"));
        assertEquals(Gravity.LEFT, ((LinearLayout) own).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(View.GONE, find(own, "lobi_chat_name").getVisibility());
        assertEquals(View.GONE, find(own, "lobi_chat_replies").getVisibility());

        // Tapping a reply opens a new chat screen for that chat, with the parent first and then
        // all its replies.
        find(raid, "lobi_chat_first_reply").performClick();
        ChatActivity replies = (ChatActivity) launch(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList("Raid tonight at nine!", "I'm in", "Meet at the gate", "Bring potions"), messages(replies));
        // In the replies screen the parent keeps the right-hand chat type and each reply takes the
        // reply type.
        assertEquals(ChatListItem.ViewType.CHAT_RIGHT.ordinal(), replies.adapter.getItemViewType(0));
        assertEquals(ChatListItem.ViewType.CHAT_REPLY.ordinal(), replies.adapter.getItemViewType(1));
    }

    @Test
    public void aReplyInAPublicGroupJoinsItFirst() throws Exception {
        // Tab 1 lists the public groups, where the user is not yet a member.
        ChatActivity chat = openFromHome(1, "Beginners' lounge");
        View welcome = rows(chat).get(1);
        assertEquals("Thanks", text(find(welcome, "lobi_chat_first_reply"), "lobi_chat_reply_message"));
        find(welcome, "lobi_chat_first_reply").performClick();
        // A dialog shows while joining; settle() then lets the join and the reply screen complete.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        settle();
        // Searching for the quoted uid matches a whole array element and not part of another id.
        assertTrue(group("g1").getJSONArray("members").toString().contains("\"" + uid + "\""));
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The opened screen is for the tapped chat, m1.
        assertEquals("m1", opened.getStringExtra("chatId"));
        assertEquals("Thanks", messages((ChatActivity) launch(opened)).get(1));
    }

    @Test
    public void theGroupsOwnerRemovesAWriterFromTheWritersProfile() throws Exception {
        // Making the user owner before opening is what offers the removal action on a writer's
        // profile.
        group("g-guild").put("owner", uid);
        ChatActivity chat = openFromHome(0, "Guild hall");
        // The icon of row 4's writer opens that writer's profile.
        find(rows(chat).get(4), "lobi_chat_icon").performClick();
        ProfileActivity profile = (ProfileActivity) launch(shadowOf(app).getNextStartedActivity());
        profile.getActionBarButtonTrash().performClick();
        // The dialog's content holds one ListView of actions as its first child.
        ListView items = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(ResourceLookup.getId("id", "lobi_custom_dialog_content"))).getChildAt(0);
        assertEquals("Remove from the group", items.getAdapter().getItem(0));
        items.performItemClick(null, 0, 0);
        // confirm() accepts the confirmation that follows the choice.
        confirm();
        // Afterwards the members are exactly u2 and the user.
        assertEquals("[\"u2\",\"" + uid + "\"]", group("g-guild").getJSONArray("members").toString());
    }

    @Test
    public void aRefersAppLinkReachesTheGame() throws Exception {
        // The recorded calls are static and outlive a test, so they are cleared first.
        GameEngine.received.clear();
        LinearLayout refers = (LinearLayout) find(rows(openFromHome(0, "Guild hall")).get(3), "lobi_chat_refers");
        refers.getChildAt(0).performClick();
        refers.getChildAt(1).performClick();
        // Idling the main looper runs the work the taps posted before the record is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The record holds one onAppLinkData entry for the refer's link.
        assertEquals("{onAppLinkData=stage=raid}", GameEngine.received.toString());
    }

    @Test
    public void theBoxPostsATextAPictureAndAStamp() throws Exception {
        ChatActivity chat = openFromHome(0, "Guild hall");
        TextView box = (TextView) find(chat.getWindow().getDecorView(), "lobi_chat_edit_text");
        box.setText("Hello guild");
        find(chat.getWindow().getDecorView(), "lobi_chat_edit_send").performClick();
        settle();
        assertEquals("Hello guild", lastChat().getString("message"));
        // The box is emptied once the post succeeds, and the chat joins the list's end.
        assertEquals("", box.getText().toString());
        assertEquals("Hello guild", messages(chat).get(messages(chat).size() - 1));

        // A picked picture waits on the button as a thumbnail, and goes with the next post.
        ChatEditPictureButton button = (ChatEditPictureButton) find(chat.getWindow().getDecorView(), "lobi_chat_edit_picture");
        button.performClick();
        // The picture button asks for any content through a result-returning start.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = File.createTempFile("picture", ".png");
        // A real 64 × 48 PNG file, so the returned Uri can be decoded into a thumbnail.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Child 1 of the button is the thumbnail, shown only while a picture waits.
        ImageView thumbnail = (ImageView) button.getChildAt(1);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertNotNull(thumbnail.getDrawable());
        find(chat.getWindow().getDecorView(), "lobi_chat_edit_send").performClick();
        // The toast shows at send time, before settle() lets the upload finish.
        assertEquals("Uploading the picture…", ShadowToast.getTextOfLatestToast());
        settle();
        // The stored chat points at the uploaded file on the test server.
        assertTrue(lastChat().getString("image").startsWith("http://127.0.0.1:18081/files/image-"));
        // The thumbnail hides once the picture has gone with a post.
        assertEquals(View.GONE, thumbnail.getVisibility());

        // The stamp picker posts the chosen stamp with the box's text.
        box.setText("GG");
        find(chat.getWindow().getDecorView(), "lobi_chat_edit_stamp").performClick();
        StampActivity picker = (StampActivity) launch(shadowOf(app).getNextStartedActivity());
        GridView grid = (GridView) find(picker.getWindow().getDecorView(), "lobi_stamp_grid");
        // The picker offers two stamps; position 1 is the one posted.
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        settle();
        assertEquals("stamp-victory", lastChat().getString("image"));
        assertEquals("stamp", lastChat().getString("image_type"));
        assertEquals("GG", lastChat().getString("message"));
        // The picker closes itself after a stamp is chosen.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void aRecommendedAppsRowRecordsTheClickAndOpensItsLink() throws Exception {
        ChatActivity chat = openFromHome(0, "Guild hall");
        // Row 0 is the recommended app row.
        View ad = rows(chat).get(0);
        assertEquals("A calm puzzle game", text(ad, "lobi_ad_description"));
        assertEquals("Recommended app", text(ad, "lobi_ad_label"));
        assertEquals("Install", text(ad, "lobi_ad_install"));
        find(ad, "lobi_ad_install").performClick();
        settle();
        // The server must hold exactly this click record, with the ad's tracking token and the
        // user.
        assertTrue(server.state().getJSONArray("tracking").toString()
                .contains(new JSONObject().put("kind", "click").put("ad_id", "ad1").put("tracking_token", "tt-ad1").put("user", uid).toString()));
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // After recording the click the row opens the app's store link.
        assertEquals("market://details?id=puzzle.garden", link.getDataString());
    }

    @Test
    public void aGroupThatIsGoneOrForbiddenIsForgottenAndTheHomeOpens() throws Exception {
        // Two private groups, each ending in the user's uid and holding u2 and the user, so both
        // list in tab 0.
        for (String name : new String[] {"gone", "shut"}) {
            server.state().getJSONObject("groups").put("g-" + name + uid, new JSONObject().put("uid", "g-" + name + uid).put("name", name)
                    .put("created_date", 1).put("kind", "private").put("owner", "u2").put("members", new JSONArray().put("u2").put(uid)));
        }
        // The home screen is loaded while both groups still exist, so their rows are there to tap.
        GroupListActivity home = home();
        // Removing the group only now leaves home showing a group the server no longer has.
        server.state().getJSONObject("groups").remove("g-gone" + uid);
        assertGoesHome(openFrom(home, 0, "gone"), "g-gone" + uid, "This group no longer exists.");
        // Index 1 is the user, so the user is no longer a member of the shut group.
        group("g-shut" + uid).getJSONArray("members").remove(1);
        assertGoesHome(openFrom(home, 0, "shut"), "g-shut" + uid, "You are not a member of this group.");
    }

    /**
     * Checks the shared outcome: the toast, the group gone from both caches, the home path opened
     * and the chat finishing.
     */
    private void assertGoesHome(ChatActivity chat, String gid, String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(CacheStore.getGroupDetail(gid, uid));
        assertFalse(CacheStore.loadGroupList("private", uid).groups.toString().contains(gid));
        assertEquals("/", shadowOf(app).getNextStartedActivity().getStringExtra("path"));
        assertTrue(chat.isFinishing());
    }

    private JSONObject group(String id) throws Exception {
        return server.state().getJSONObject("groups").getJSONObject(id);
    }

    private JSONObject lastChat() throws Exception {
        JSONArray chats = group("g-guild").getJSONArray("chats");
        return chats.getJSONObject(chats.length() - 1);
    }

    /**
     * Navigator.navigate starts an intent, and launch builds the activity it names.
     */
    private GroupListActivity home() throws Exception {
        Navigator.navigate("/");
        return (GroupListActivity) launch(shadowOf(app).getNextStartedActivity());
    }

    private ChatActivity openFromHome(int tab, String name) throws Exception {
        return openFrom(home(), tab, name);
    }

    /** Taps the group's row in the home screen's tab (0 the user's groups, 1 the public ones). */
    private ChatActivity openFrom(GroupListActivity home, int tab, String name) throws Exception {
        // The tab's fragment is found by the view pager's tag form, "android:switcher:" + pager id
        // + ":" + tab.
        ListView list = ((BaseGroupListFragment) home.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + ResourceLookup.getId("id", "lobi_sample_view_pager") + ":" + tab)).listView;
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Every row whose group name matches is clicked; rows that are not group items are
            // skipped.
            if (item instanceof BaseGroupListFragment.GroupListItem && ((BaseGroupListFragment.GroupListItem) item).group.getName().equals(name)) {
                list.performItemClick(null, i, i);
            }
        }
        return (ChatActivity) launch(shadowOf(app).getNextStartedActivity());
    }

    /** Each row's view, as the chat's list draws it. */
    private static List<View> rows(ChatActivity chat) {
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < chat.adapter.getCount(); i++) {
            // Passing null as the convert view builds a fresh view for each row, including rows
            // not on screen.
            rows.add(chat.adapter.getView(i, null, (ListView) find(chat.getWindow().getDecorView(), "lobi_chat_list")));
        }
        return rows;
    }

    private static List<String> messages(ChatActivity chat) {
        List<String> messages = new ArrayList<String>();
        for (View row : rows(chat)) {
            // Rows without a message view, such as the recommended app row, are left out.
            if (find(row, "lobi_chat_message") != null) {
                messages.add(text(row, "lobi_chat_message"));
            }
        }
        return messages;
    }

    private static View find(View view, String id) {
        // Ids are looked up by resource name at run time.
        return view.findViewById(ResourceLookup.getId("id", id));
    }

    private static String text(View view, String id) {
        return ((TextView) find(view, id)).getText().toString();
    }
}
