/*
 * Checks what app start-up leaves behind and how the community layer reaches the game: the sign-up
 * at start, the unread badge and app links arriving in GameEngine.received, and the preference and
 * cache stores. Unlike NakamapApiTest, setUp does not reset the server; it only clears what the
 * game has received, so each test sees only its own messages.
 */
package com.melvodor.nakamap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.unity.NakamapBridge;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import game.GameActivity;
import game.GameEngine;
import server.CommunityServer;
import server.StandInServerRunner;

/** The community part as the app starts it: set-up and sign-up, the badge and app links to the game, the stores. */
@RunWith(StandInServerRunner.class)
public class NakamapSDKApplicationTest {

    private CommunityServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = CommunityServer.start();
        app = RuntimeEnvironment.getApplication();
        // Without this, a message left by an earlier test would satisfy awaitGame at once.
        GameEngine.received.clear();
    }

    @Test
    public void appStartSignsUpOnce() throws Exception {
        UserValue user = UserSession.getCurrentUser();
        JSONObject users = server.state().getJSONObject("users");
        assertEquals("Player", users.getJSONObject(user.getUid()).getString("name"));
        // The signed-up user is also found by the app uid app1 and marked as created in the
        // session.
        assertEquals(user, UserSession.findUserByAppUid("app1"));
        assertEquals(Boolean.TRUE, UserSession.getValue("hasCreatedUser", null));

        int count = users.length();
        // A second onCreate must neither create another user on the server nor change the current
        // one.
        app.onCreate();
        assertEquals(count, users.length());
        assertEquals(user, UserSession.getCurrentUser());
    }

    @Test
    public void unreadChatsReachTheGameAsItsBadge() throws Exception {
        String uid = UserSession.getCurrentUser().getUid();
        JSONObject groups = server.state().getJSONObject("groups");
        // Ben writes in a new 1on1 with the user; the official lounge, which the user joins, is left out.
        groups.put("g-" + uid, new JSONObject("{uid: 'g-" + uid + "', created_date: 1, kind: '1on1', owner: 'u2', members: ['u2', '" + uid
                + "'], chats: [{id: 'm-" + uid + "', user: 'u2', message: 'Hi', created_date: 2}]}"));
        groups.getJSONObject("g1").getJSONArray("members").put(uid);

        NakamapBridge.registerUnreadObserver(true);
        assertEquals("1", awaitGame("updateUnreadCount"));

        Map<String, String> params = new HashMap<String, String>();
        params.put("token", SessionStore.getToken());
        params.put("uid", "g-" + uid);
        // Reading the 1on1 through getGroup marks its chat as read, so the next badge update sent
        // to the game is 0.
        NakamapApi2.getGroup(params);
        assertEquals("0", awaitGame("updateUnreadCount"));
        // Unregistering stops the observer from sending badge updates into later tests.
        NakamapBridge.unregisterUnreadObserver();
    }

    @Test
    public void appLinkGoesToTheGameAndBringsItForward() {
        NakamapBroadcastManager.getInstance(app).sendBroadcast(new Intent("app_link_clicked").putExtra("app_link_data", "stage=3"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("stage=3", GameEngine.received.get("onAppLinkData"));
        // Besides passing the link data to the game, the broadcast brings GameActivity forward
        // with these three flags combined.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
    }

    @Test
    public void storesShareTheirValuesAndGroupCaches() throws Exception {
        PreferenceStore.put("UPDATE_AT", "GET_ME_CONTACTS", Long.valueOf(-1L));
        // A value put through PreferenceStore is read back through UserSession, and removing it
        // there brings back the caller's default of 0.
        assertEquals(-1L, UserSession.getValue("UPDATE_AT", "GET_ME_CONTACTS", 0L));
        UserSession.removeValue("UPDATE_AT", "GET_ME_CONTACTS");
        assertEquals(0L, UserSession.getValue("UPDATE_AT", "GET_ME_CONTACTS", 0L));

        CacheStore.putValue("LAST_CHAT_AT", "u1:g1", Long.valueOf(5L));
        List<ContactItem<String, Long>> times = CacheStore.getValues("LAST_CHAT_AT", Arrays.asList("u1:g1", "u1:g2"), 9L);
        assertEquals(Long.valueOf(5L), times.get(0).second);
        // A key with no stored value gets the default passed in, 9 here.
        assertEquals(Long.valueOf(9L), times.get(1).second);

        // Nothing is stored yet, yet getGroupList returns a list that can be filled.
        assertNull(CacheStore.loadGroupList("private", "u1"));
        GroupDetailList list = CacheStore.getGroupList("private", "u1");
        list.groups.add(new GroupDetailValue(new JSONObject("{uid: 'g3', name: 'Aki and Ben'}")));
        list.groups.add(new GroupDetailValue(new JSONObject("{uid: 'g4'}")));
        CacheStore.saveGroupList(list, "u1");
        CacheStore.saveGroupDetail(list.groups.get(0), "u1");
        assertEquals("Aki and Ben", CacheStore.getGroupDetail("g3", "u1").getName());

        CacheStore.removeGroup("g3", "u1");
        CacheStore.removeGroupDetail("g3", "u1");
        // After g3 is removed, g4 moves to the front of the cached private list, and the stored
        // copy holds that single group.
        assertEquals("g4", CacheStore.getGroupList("private", "u1").groups.get(0).getUid());
        assertEquals(1, CacheStore.loadGroupList("private", "u1").groups.size());
        assertNull(CacheStore.getGroupDetail("g3", "u1"));
        assertNull(CacheStore.loadGroupList("public", "u1"));
    }

    /** Runs the main looper, a poll interval at a time, until the game receives the message. */
    private static String awaitGame(String name) throws InterruptedException {
        // Waits up to 300 rounds, each sleeping 10 ms and moving the looper clock 30 seconds on;
        // the message is removed when read so the next wait needs a new one, and null comes back
        // if it never arrived.
        for (int i = 0; i < 300 && !GameEngine.received.containsKey(name); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        }
        return GameEngine.received.remove(name);
    }
}
