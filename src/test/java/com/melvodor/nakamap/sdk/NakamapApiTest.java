/*
 * Exercises each callback-style NakamapApi call and each synchronous NakamapApi2 call against
 * CommunityServer, then reads the server's JSON state back to check what the call changed. Most
 * calls go through call(), which builds a parameter map carrying Aki's token unless the test names
 * another one. It hands over a Result callback, waits up to ten seconds on its latch, and fails on
 * any error callback. setUp starts and resets the server before each test, so the ids the tests
 * assert (u1 for Aki, u100 and g100 for the first new user and group) rest on that reset state.
 * Error paths instead use Shown, which keeps BaseCallback's default handling so that the toasts
 * and the dismissal of the progress dialog can be checked.
 */
package com.melvodor.nakamap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvodor.libnakamap.value.ChatValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.libnakamap.value.PublicCategoryValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.data.LobiGroupData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.CommunityServer;
import server.StandInServerRunner;

/** The community API calls against the stand-in server, as Nakamap.setup installs the client. */
@RunWith(StandInServerRunner.class)
public class NakamapApiTest {

    /**
     * Its state() JSON is what every assertion below reads to see what a call changed.
     */
    private CommunityServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The reset comes right after start, so each test begins from the same users, groups and
        // counters whichever test ran before; the fixed ids and counts asserted below depend on
        // it.
        server = CommunityServer.start();
        server.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void accountCalls() throws Exception {
        // Passing null for "token" overwrites the token-u1 that params() puts in first, so the
        // sign-up is made with no token at all; the new account appears in the server state as
        // u100.
        call(NakamapApi::signupFree, "token", null, "name", "Eri", "client_id", "app1");
        JSONObject eri = users().getJSONObject("u100");
        assertEquals("Eri", eri.getString("name"));
        // The call is made with Eri's token read from the server record, so the returned user must
        // match that record in uid, name and token.
        UserValue me = call(NakamapApi::getMe, "token", eri.getString("token")).user;
        assertEquals("u100 Eri " + eri.getString("token"), me.getUid() + " " + me.getName() + " " + me.getToken());

        // From here on, calls run as Aki (token-u1), and their combined effect is read back from
        // record u1 at the end of the test.
        assertEquals("Raids on Fridays", call(NakamapApi::updateProfile, "name", "Aki K", "description", "Raids on Fridays").user.getDescription());
        call(NakamapApi::setExternalId, "ex_id", "player-7");
        // The settings go in as "0" and "1" strings and come back from getSettings as booleans, so
        // 0, 0, 1 reads as "false false true".
        call(NakamapApi::updateSearchable, "searchable", "0");
        call(NakamapApi::updateReceiveFriendsNotice, "receive_friends_notice", "0");
        call(NakamapApi::updateReceiveNewsNotice, "receive_news_notice", "1");
        ApiResponses.SettingsResponse settings = call(NakamapApi::getSettings);
        assertEquals("false false true", settings.searchable + " " + settings.receiveFriendsNotice + " " + settings.receiveNewsNotice);
        // image() writes a fresh file for each upload; the icon URL returned here must equal the
        // one stored on u1.
        String icon = call(NakamapApi::uploadIcon, "icon", image()).icon;
        call(NakamapApi::uploadCover, "cover", image());
        JSONObject aki = users().getJSONObject("u1");
        assertEquals("Aki K", aki.getString("name"));
        assertEquals("player-7", aki.getString("ex_id"));
        assertEquals("{\"searchable\":false,\"receive_friends_notice\":false,\"receive_news_notice\":true}", aki.getJSONObject("settings").toString());
        assertEquals(icon, aki.getString("icon"));
        // Only the prefix is compared, because the name after "cover-" is not fixed by the test.
        assertTrue(aki.getString("cover").startsWith("http://127.0.0.1:18081/files/cover-"));
    }

    @Test
    public void userCalls() throws Exception {
        UserValue ben = call(NakamapApi::getUser, "uid", "u2").user;
        assertEquals("Ben", ben.getName());
        assertEquals(1700000000000L, ben.getContactedDate());
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(ben, 0);
        parcel.setDataPosition(0);
        UserValue copy = parcel.readParcelable(UserValue.class.getClassLoader());
        // The equality after the round trip, together with the description check, shows that
        // writeParcelable and readParcelable keep the fields that equals and getDescription use.
        assertEquals(ben, copy);
        assertEquals("Guild leader", copy.getDescription());

        ProfileData chie = call(NakamapApi::getUserV2, "uid", "u3").profile;
        assertEquals(-1L, chie.user.getContactedDate());
        assertEquals("[g1, g2]", uids(chie.publicGroups));
        assertEquals("0", chie.nextCursor);
        // Dai may not be found, and Aki does not find herself.
        assertEquals("Ben, Chie", names(call(NakamapApi::searchUsers, "q", "").users));
        // "CHI" finds "Chie", so the match ignores case.
        assertEquals("Chie", names(call(NakamapApi::searchUsers, "q", "CHI").users));
    }

    @Test
    public void contactCalls() throws Exception {
        // Each section pairs a heading (first) with a list of users, and each user is paired with
        // the name of the group that led to the recommendation.
        List<ContactItem<String, List<ContactItem<UserValue, String>>>> sections = call(NakamapApi::getRecommendedContacts).contacts;
        assertEquals("Members of your groups", sections.get(0).first);
        assertEquals("Chie", sections.get(0).second.get(0).first.getName());
        assertEquals("Beginners' lounge", sections.get(0).second.get(0).second);

        assertTrue(call(NakamapApi::uploadContacts, "users", "u3").success);
        call(NakamapApi::uploadContacts2, "users", "u4");
        // Three contacts means one was there before: u2 plus u3 and u4 added just above. Removing
        // "u3,u4," (the trailing comma is tolerated) leaves u2, and removeContacts2 then takes the
        // count to zero.
        assertEquals(3, call(NakamapApi::getContacts).contacts.size());
        assertEquals("Aki added you as a friend.", users().getJSONObject("u3").getJSONArray("notifications").getJSONObject(0).getString("message"));
        assertTrue(call(NakamapApi::removeContacts, "user", "u3,u4,").success);
        call(NakamapApi::removeContacts2, "user", "u2");
        assertEquals(0, call(NakamapApi::getContacts).contacts.size());
        // Once every contact is removed, the first recommendation section holds two users.
        assertEquals(2, call(NakamapApi::getRecommendedContacts).contacts.get(0).second.size());
    }

    @Test
    public void blockingAndReportingCalls() throws Exception {
        call(NakamapApi::addBlockingUsers, "users", "u3");
        assertEquals("Chie", names(call(NakamapApi::getBlockingUsers).users));
        // While u3 is blocked, Chie drops out of Aki's search results; unblocking brings her back.
        assertEquals("Ben", names(call(NakamapApi::searchUsers, "q", "").users));
        call(NakamapApi::removeBlockingUsers, "users", "u3");
        assertEquals("Ben, Chie", names(call(NakamapApi::searchUsers, "q", "").users));

        assertTrue(call(NakamapApi::postAccusation, "user", "u2", "reason", "spam").success);
        // The reporter is taken from the token (u1), not from the params.
        assertEquals("[{\"reporter\":\"u1\",\"user\":\"u2\",\"reason\":\"spam\"}]", server.state().getJSONArray("accusations").toString());
    }

    @Test
    public void publicGroupCalls() throws Exception {
        PublicCategoryValue root = call(NakamapApi::getPublicGroupTree).category;
        assertEquals("root", root.getType());
        // Tree items are pairs of a kind string ("category" or "group") and the value, so callers
        // must cast second by that kind.
        assertEquals("category", root.getItems().get(0).first);
        assertEquals("Strategy", ((PublicCategoryValue) root.getItems().get(0).second).getName());
        PublicCategoryValue strategy = call(NakamapApi::getPublicGroupTree, "category", "c1").category;
        GroupDetailValue lounge = (GroupDetailValue) strategy.getItems().get(0).second;
        assertTrue(lounge.isOpenGroup());
        assertEquals(3, lounge.getMemberCount());
        // The parcelled copy must keep both the item order and each item's kind string.
        PublicCategoryValue copy = parcelled(strategy, PublicCategoryValue.class);
        assertEquals("g1", copy.getItems().get(0).second.getId());
        assertEquals("group", copy.getItems().get(0).first);

        assertEquals("[g2]", uids(call(NakamapApi::searchPublicGroups, "q", "RAID").groups));
        // The same word, restricted to category c1, finds nothing, so the category filter applies
        // on top of the text match.
        assertEquals("[]", uids(call(NakamapApi::searchPublicGroups, "q", "raid", "category", "c1").groups));
        GroupValue speedrunners = call(NakamapApi::createPublicGroup, "name", "Speedrunners", "category", "c1").group;
        assertEquals("g100 Speedrunners c1 Aki", speedrunners.getUid() + " " + speedrunners.getName() + " " + speedrunners.getCategoryId() + " " + speedrunners.getOwner().getName());
        call(NakamapApi::updateGroupVisibility, "uid", "g1", "visibility", "0");
        List<ContactItem<GroupDetailValue, String>> mine = call(NakamapApi::getMyVisibleGroups, "count", "6").items;
        // Each item pairs a group with its visibility as a string: g1 shows the 0 just set, and
        // the new g100 shows 2 without having been set.
        assertEquals("g1 0, g100 2", mine.get(0).first.getUid() + " " + mine.get(0).second + ", " + mine.get(1).first.getUid() + " " + mine.get(1).second);
        assertEquals("mine", mine.get(1).first.getType());
        assertEquals("[g1, g100]", uids(call(NakamapApi::getUserVisibleGroups, "uid", "u1").groups));
        assertEquals("[g100]", uids(call(NakamapApi::getUserV2, "token", "token-u2", "uid", "u1").profile.publicGroups));
    }

    @Test
    public void groupAndChatCalls() throws Exception {
        GroupValue party = call(NakamapApi::createGroup, "name", "Party", "users", "u2").group;
        // The total of 2 counts Aki as owner plus u2 from "users".
        assertEquals("g100 Party Aki 2", party.getUid() + " " + party.getName() + " " + party.getOwner().getName() + " " + party.getTotalUsers());
        call(NakamapApi::postGroup, "name", "Crafting");
        String oneOnOne = call(NakamapApi::create1on1Group, "user", "u3").group.getUid();
        // A second 1on1 request for the same user must return the existing group instead of making
        // a new one.
        assertEquals(oneOnOne, call(NakamapApi::create1on1Group, "user", "u3").group.getUid());
        assertEquals("mine", call(NakamapApi::getGroup, "uid", "g100").group.getType());
        assertEquals("127.0.0.1:18081", call(NakamapApi::getGroupV2, "uid", "g1").group.getStreamHost());
        assertEquals("Boss raid schedule", call(NakamapApi::getGroupList, "uid", "g2").group.getName());
        call(NakamapApi::getGroups);
        call(NakamapApi::joinGroup, "uid", "g2");
        call(NakamapApi::joinGroupV2, "token", "token-u4", "uid", "g2");
        // Members are appended in join order: u3 was already there, then Aki, then Dai joining
        // with her own token.
        assertEquals("[\"u3\",\"u1\",\"u4\"]", group("g2").getJSONArray("members").toString());

        // The image param is a local path; the stored chat gets a server URL under /files with an
        // "image-" prefix.
        ChatValue look = call(NakamapApi::postGroupChat, "uid", "g1", "message", "Look", "image", image()).chat;
        call(NakamapApi::postGroupChat, "uid", "g1", "message", "Nice", "reply_to", "m1", "image", "s1", "image_type", "stamp");
        call(NakamapApi::getGroupChatReplies, "uid", "g1", "chat", "m1");
        JSONArray chats = group("g1").getJSONArray("chats");
        // Index 1 is the new chat, so g1's existing chat m1 stays at index 0 and new chats are
        // added after it.
        assertTrue(chats.getJSONObject(1).getString("image").startsWith("http://127.0.0.1:18081/files/image-"));
        assertEquals(chats.getJSONObject(1).getString("id") + " Look Aki " + chats.getJSONObject(1).getString("image"),
                look.getId() + " " + look.getMessage() + " " + look.getUser().getName() + " " + look.getImage());
        // The stamp reply is stored inside m1's replies at index 1, with the stamp id s1 kept as
        // given rather than turned into a URL.
        assertEquals("s1", chats.getJSONObject(0).getJSONArray("replies").getJSONObject(1).getString("image"));
        call(NakamapApi::removeGroupChat, "uid", "g1", "chat", chats.getJSONObject(1).getString("id"));
        assertEquals(1, group("g1").getJSONArray("chats").length());

        assertTrue(call(NakamapApi::addGroupMembers, "uid", "g100", "users", "u3").success);
        call(NakamapApi::addMembers, "uid", "g100", "users", "u4");
        call(NakamapApi::kickGroupMember, "uid", "g100", "target_user", "u4");
        call(NakamapApi::kickGroupMembers, "uid", "g100", "target_user", "u3");
        // After adding u3 and u4 and kicking both, only Aki and Ben remain.
        assertEquals("[\"u1\",\"u2\"]", group("g100").getJSONArray("members").toString());
        call(NakamapApi::updateGroup, "uid", "g100", "name", "Party!");
        call(NakamapApi::uploadGroupIcon, "uid", "g100", "icon", image());
        call(NakamapApi::uploadGroupWallpaper, "uid", "g100", "wallpaper", image());
        call(NakamapApi::removeGroupWallpaper, "uid", "g100");
        assertEquals("Party!", group("g100").getString("name"));
        assertTrue(group("g100").getString("icon").startsWith("http://127.0.0.1:18081/files/icon-"));
        // Removing the wallpaper leaves an empty string rather than dropping the key.
        assertEquals("", group("g100").getString("wallpaper"));
        call(NakamapApi::transferGroup, "uid", "g100", "user", "u2");
        assertEquals("u2", group("g100").getString("owner"));

        call(NakamapApi::leaveGroup, "uid", "g1");
        call(NakamapApi::leaveGroups, "uid", "g2,g100");
        call(NakamapApi::deleteGroup, "uid", "g101");
        call(NakamapApi::deleteGroups, "uid", oneOnOne);
        // g101 is the "Crafting" group from postGroup, since "Party" took g100. Leaving g1, g2 and
        // g100 and deleting g101 and the 1on1 leaves Aki in g3 only.
        assertEquals("[g3]", String.valueOf(memberships("u1")));
    }

    @Test
    public void invitationAndStampCalls() throws Exception {
        ApiResponses.InvitationResponse invitation = call(NakamapApi::createInvitation, "group", "g1", "message", "Come");
        assertEquals("g1 u1 Come", invitation.group + " " + invitation.sender + " " + invitation.message);
        call(NakamapApi::addInvitationRecipients, "uid", invitation.uid, "users", "u4");
        // The server numbered this invitation i100, the same way as the first new user and group.
        assertEquals("[\"u4\"]", server.state().getJSONObject("invitations").getJSONObject("i100").getJSONArray("recipients").toString());
        assertEquals("Aki invited you to a group.", users().getJSONObject("u4").getJSONArray("notifications").getJSONObject(0).getString("message"));

        call(NakamapApi::getStamps);
        // s2 reads as locked until unlockStamp, after which it is added to Aki's stamps after s1.
        assertFalse(call(NakamapApi::getUnlockedStamp, "uid", "s2").unlocked);
        call(NakamapApi::unlockStamp, "uid", "s2");
        assertTrue(call(NakamapApi::getUnlockedStamp, "uid", "s2").unlocked);
        assertEquals("[\"s1\",\"s2\"]", users().getJSONObject("u1").getJSONArray("stamps").toString());
    }

    @Test
    public void rankingAppDataAndAdCalls() throws Exception {
        assertEquals("High score", call(NakamapApi::getRankings).rankings.get(0).name);
        ApiResponses.RankingResponse.Rank best = call(NakamapApi::getRanking, "ranking_id", "r1").ranks.get(0);
        assertEquals("1 Ben 1200", best.rank + " " + best.user.getName() + " " + best.score);
        // App data is written through the synchronous API; fetching the key "level" returns that
        // key alone and leaves out "coins".
        NakamapApi2.postAppData(params("key", "level", "value", "3"));
        NakamapApi2.postAppData(params("key", "coins", "value", "20"));
        assertEquals("{level=3}", String.valueOf(call(NakamapApi::getAppData, "keys", "level").appData));
        call(NakamapApi::removeAppData, "ids", "level");
        call(NakamapApi::getAdRecommends);
        call(NakamapApi::trackAdImpression, "ad_id", "ad1", "tracking_token", "tt-ad1");
        call(NakamapApi::trackAdClick, "ad_id", "ad1", "tracking_token", "tt-ad1");
        call(NakamapApi::trackAdConversion, "ad_id", "ad1", "tracking_token", "tt-ad1");
        // Each of the three tracking calls (impression, click, conversion) adds one record.
        assertEquals(3, server.state().getJSONArray("tracking").length());
        ApiResponses.NewAdResponse.AdVersion version = call(NakamapApi::getNewAd, "last_accessed_epoch", "1700000100000").adVersion;
        assertFalse(version.newGameRankingAvailable);
        assertTrue(version.newPerkAvailable);
        // lastFetchedAt is checked against a fixed bound, not against the epoch passed in.
        assertTrue(version.lastFetchedAt > 1700000500000L);
    }

    @Test
    public void notificationTermsReportBindAndAppCalls() throws Exception {
        call(NakamapApi::notifyContacts, "message", "Raid tonight");
        // Reading with Ben's token shows that the message Aki sent to her contacts reached u2.
        call(NakamapApi::getNotifications, "token", "token-u2");
        assertEquals("Raid tonight", users().getJSONObject("u2").getJSONArray("notifications").getJSONObject(0).getString("message"));
        assertEquals(server.state().getString("terms"), call(NakamapApi::getTerms).terms);
        ApiResponses.SdkReportResponse report = call(NakamapApi::getSdkReport);
        assertEquals("1 2 0", report.contacts + " " + report.groups + " " + report.notifications);
        String bindToken = call(NakamapApi::startBind).bindToken;
        // startBind returns the same token the server saved on u1.
        assertEquals(users().getJSONObject("u1").getString("bind_token"), bindToken);
        assertEquals("ra0001_test", call(NakamapApi::getApp, "uid", "app1").name);
    }

    @Test
    public void errorsReachTheCallbacks() throws Exception {
        Shown expired = new Shown();
        // A stale token makes the server answer 401; the default handling dismisses the progress
        // dialog and shows the session-expired toast.
        NakamapApi.getMe(params("token", "stale"), expired);
        expired.await();
        assertEquals(401, expired.status);
        assertTrue(expired.dismissed);
        assertEquals("Your session has expired. Please sign in again.", ShadowToast.getTextOfLatestToast());

        String generic = app.getString(ResourceLookup.getId("string", "lobi_something_wrong"));
        Shown failed = new Shown();
        // "six" is not a count, and the server answers 500; anything other than the expired
        // session gets the generic text.
        NakamapApi.getMyVisibleGroups(params("count", "six"), failed);
        failed.await();
        assertEquals(500, failed.status);
        assertEquals(generic, ShadowToast.getTextOfLatestToast());

        Shown unreadable = new Shown();
        // The slash in the uid sends the request to another path; its 404 body is not JSON, and it
        // still produces the generic toast, the third of the test.
        NakamapApi.getUser(params("uid", "u2/friends"), unreadable);
        unreadable.await();
        assertEquals(404, unreadable.status);
        assertFalse(unreadable.body.startsWith("{"));
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(generic, ShadowToast.getTextOfLatestToast());

        Shown lost = new Shown();
        // A missing file fails before any server answer, so the Throwable path runs, yet the
        // dialog is still dismissed.
        NakamapApi.uploadIcon(params("icon", new File("target/no-such-image.png").getPath()), lost);
        lost.await();
        assertNotNull(lost.error);
        assertTrue(lost.dismissed);
        assertEquals(generic, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void synchronousCalls() throws Exception {
        Map<String, String> params = params("uid", "g1", "count", "1", "members_count", "1");
        assertEquals("g1", NakamapApi2.getGroupV2(params).group.getUid());
        // getGroupV2 takes "uid" out of the caller's map, so a map cannot be passed to it twice
        // unchanged.
        assertFalse(params.containsKey("uid"));
        assertEquals("Beginners' lounge", NakamapApi2.getGroup(params("uid", "g1")).group.getName());
        assertEquals(1, NakamapApi2.getVisibleGroups(params()).items.size());
        assertEquals(13, NakamapApi2.getPublicGroups(params()).items.size());
        // Both sides are lists of ids in the order their own code builds them, so the ordering
        // must match as well as the membership.
        assertEquals(memberships("u1").toString(), uids(NakamapApi2.getGroups(params()).groups));
        NakamapApi2.signUp(params("name", "Eri"));
        assertEquals("Eri", users().getJSONObject("u100").getString("name"));
        assertEquals("token-u1", NakamapApi2.requestAccessToken(params()).accessToken);
        // The nonce is stored on u1, and it is compared with what the call returned.
        assertEquals(NakamapApi2.getNonce(params()).nonce, users().getJSONObject("u1").getString("nonce"));
        NakamapApi2.ping(params());
        assertEquals("3", NakamapApi2.postAppData(params("key", "level", "value", "3")).appData.get("level"));
        assertEquals("3", users().getJSONObject("u1").getJSONObject("app_data").getString("level"));
        NakamapApi2.postRankingScore(params("ranking_id", "r1", "score", "1500"));
        // The best score is kept: 1500 then 900 returns 1500, and the stored score stays 1500.
        assertEquals(1500, NakamapApi2.postRankingScore(params("ranking_id", "r1", "score", "900")).score);
        assertEquals(1500, server.state().getJSONObject("rankings").getJSONObject("r1").getJSONObject("scores").getLong("u1"));
        try {
            NakamapApi2.getGroup(params("uid", "g9"));
            fail();
        } catch (NakamapApi2.ApiException e) {
            assertEquals(404, e.getErrorCode());
            assertEquals("{\"error\":[\"This group does not exist.\"]}", e.getErrorMessage());
        }
    }

    @Test
    public void groupDataKeepsItsValuesThroughAParcel() throws Exception {
        GroupDetailValue lounge = call(NakamapApi::searchPublicGroups, "q", "lounge").groups.get(0);
        // LobiGroupData is built from a parcelled GroupDetailValue and is then parcelled itself;
        // matching toString against one built from the original shows that neither trip drops a
        // field that LobiGroupData reads.
        LobiGroupData data = new LobiGroupData(parcelled(lounge, GroupDetailValue.class));
        LobiGroupData copy = parcelled(data, LobiGroupData.class);
        assertEquals(new LobiGroupData(lounge).toString(), copy.toString());
        assertEquals(data, copy);
        assertEquals("Beginners' lounge", copy.name);
        assertEquals(3, copy.totalUsers);
        assertTrue(copy.isOfficial && copy.isPublic && copy.canPart && copy.canShout);
        assertFalse(copy.canKick || copy.canJoin);
    }

    /** A default callback that records its outcome and the dismissal of its progress dialog. */
    static final class Shown extends NakamapApi.BaseCallback {
        /**
         * Counted down on either error path only after super has run, so the default handling has
         * been called by the time await returns.
         */
        final CountDownLatch done = new CountDownLatch(1);
        int status;
        String body;
        Throwable error;
        boolean dismissed;

        Shown() {
            super(RuntimeEnvironment.getApplication());
            // Stands in for the progress dialog so that dismissal can be seen without a real
            // dialog; cancel does nothing.
            setProgress(new DialogInterface() {
                @Override
                public void cancel() {
                }

                @Override
                public void dismiss() {
                    dismissed = true;
                }
            });
        }

        @Override
        public void onError(int status, String body) {
            this.status = status;
            this.body = body;
            // super runs before countDown so that the toast and the dismissal are requested before
            // the waiting test thread continues.
            super.onError(status, body);
            done.countDown();
        }

        @Override
        public void onError(Throwable error) {
            this.error = error;
            super.onError(error);
            done.countDown();
        }

        void await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            // Idling the main looper runs anything BaseCallback posted, such as the toast, before
            // the test checks it.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Records whichever outcome arrives; failure holds "status body" or the Throwable's text, and
     * call() shows it as the assertion message.
     */
    static final class Result<T> implements NakamapApi.Callback<T> {
        final CountDownLatch done = new CountDownLatch(1);
        T response;
        String failure;

        @Override
        public void onResponse(T response) {
            this.response = response;
            done.countDown();
        }

        @Override
        public void onError(int status, String body) {
            failure = status + " " + body;
            done.countDown();
        }

        @Override
        public void onError(Throwable error) {
            failure = String.valueOf(error);
            done.countDown();
        }
    }

    /** Makes the call as Aki (token-u1, unless the params name another token) and returns its response. */
    static <T> T call(BiConsumer<Map<String, String>, NakamapApi.Callback<T>> api, String... params) throws Exception {
        Result<T> result = new Result<T>();
        api.accept(params(params), result);
        // Ten seconds without any callback fails the test instead of hanging it.
        assertTrue(result.done.await(10, TimeUnit.SECONDS));
        assertNull(result.failure, result.failure);
        return result.response;
    }

    static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new HashMap<String, String>();
        // The default token goes in first so a later pair can replace it; an odd number of
        // arguments throws on the last key.
        params.put("token", "token-u1");
        for (int i = 0; i < keysAndValues.length; i += 2)
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        return params;
    }

    static String image() throws Exception {
        // Each call makes a new temporary file, removed when the JVM exits, whose path the upload
        // calls take as their image param.
        File file = File.createTempFile("image", ".png");
        file.deleteOnExit();
        java.nio.file.Files.write(file.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        return file.getPath();
    }

    static <T extends Parcelable> T parcelled(T value, Class<T> type) {
        // Writes the value and rewinds to position 0 before reading, so the copy is built only
        // from the parcelled bytes.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(value, 0);
        parcel.setDataPosition(0);
        return parcel.readParcelable(type.getClassLoader());
    }

    static String uids(List<GroupDetailValue> groups) {
        List<String> uids = new ArrayList<String>();
        for (GroupDetailValue group : groups)
            uids.add(group.getUid());
        return uids.toString();
    }

    static String names(List<UserValue> users) {
        StringBuilder names = new StringBuilder();
        for (UserValue user : users)
            names.append(names.length() > 0 ? ", " : "").append(user.getName());
        return names.toString();
    }

    JSONObject users() {
        // optJSONObject returns null instead of throwing when the key is absent.
        return server.state().optJSONObject("users");
    }

    JSONObject group(String uid) {
        return server.state().optJSONObject("groups").optJSONObject(uid);
    }

    List<String> memberships(String uid) throws Exception {
        List<String> groups = new ArrayList<String>();
        JSONObject all = server.state().getJSONObject("groups");
        for (java.util.Iterator<String> i = all.keys(); i.hasNext(); ) {
            String group = i.next();
            // The uid is matched with its quotes inside the members array's JSON text, so "u1"
            // does not match "u10" or "u100".
            if (all.getJSONObject(group).getJSONArray("members").toString().contains("\"" + uid + "\""))
                groups.add(group);
        }
        return groups;
    }
}
