/*
 * Stand-in for the community part's API server (the real one can't be had). It serves every call
 * of NakamapApi and NakamapApi2 at http://127.0.0.1:18081, the manifest's nakamap_api_base_url,
 * from state kept in memory and seeded from stubs/server/community.json: users and tokens,
 * contacts, blocked users, reports, public-group categories and groups, groups with members, chats
 * and replies (unread until a member opens the group), invitations, stamps, rankings and scores, app
 * data, ad records, notifications and settings. Every call but sign-up needs a user's token.
 * Uploaded files are counted, not kept or served; request hashes are not checked.
 */
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityServer extends StandInServer {

    public static final int PORT = 18081;
    private static final List<String> ID_RESOURCES = Arrays.asList("app", "user", "group", "invitation", "stamp", "ranking");
    private static final List<String> LITERALS = Arrays.asList("join", "members", "kick", "part", "remove", "transfer");
    private static final String[] SETTINGS = {"searchable", "receive_friends_notice", "receive_news_notice"};
    private static final String[] GROUP_KEYS = {"uid", "name", "description", "created_date", "icon", "join_type", "category_id",
            "wallpaper", "notice", "extra_info", "topic", "stream_host", "is_official", "is_authorized", "is_notice", "push_enabled", "ex_id"};
    private static final String[] CATEGORY_KEYS = {"id", "name", "description", "type", "parent_id"};
    private static final int PAGE_SIZE = 10;
    private static final String[] RANKING_KEYS = {"id", "name", "order"};

    private static CommunityServer instance;

    private JSONObject db;
    private int nextId;

    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Starts the server once per JVM, seeded. */
    public static synchronized CommunityServer start() throws IOException {
        if (instance == null) {
            instance = new CommunityServer();
            instance.reset();
            instance.start(PORT);
        }
        return instance;
    }

    /** Puts the seed data back. */
    public synchronized void reset() throws IOException {
        try {
            db = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/community.json")), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        nextId = 100;
    }

    /** The state as it stands. */
    public synchronized JSONObject state() {
        return db;
    }

    @Override
    protected Response handle(Request r) throws Exception {
        try {
            return route(r);
        } catch (Refusal e) {
            return Response.json(e.status, new JSONObject().put("error", new JSONArray().put(e.getMessage())).toString());
        }
    }

    private Response route(Request r) throws Exception {
        // The id in a path such as /1/group/{uid}/kick becomes "*"; a call on a fixed path names it as uid.
        String[] s = r.path.split("/");
        String id = r.param("uid");
        if (s.length > 3 && ID_RESOURCES.contains(s[2]) && !LITERALS.contains(s[3])) {
            id = s[3];
            s[3] = "*";
        }
        String route = r.method + " " + String.join("/", s);
        if (route.equals("POST /2/signup/free")) {
            JSONObject user = new JSONObject().put("uid", "u" + nextId++).put("token", UUID.randomUUID().toString())
                    .put("name", r.param("name") == null ? "Guest" : r.param("name")).put("app", r.param("client_id"));
            db.getJSONObject("users").put(user.getString("uid"), user);
            return reply("user", userJson(user, user));
        }
        JSONObject me = null;
        for (JSONObject user : values(db.getJSONObject("users")))
            if (user.getString("token").equals(r.param("token")))
                me = user;
        if (me == null)
            throw new Refusal(401, "Your session has expired. Please sign in again.");
        String uid = me.getString("uid");
        switch (route) {
        // account
        case "GET /1/me":
            return reply("user", userJson(me, me));
        case "POST /1/me/profile":
            copy(r, me, "name", "description");
            return reply("user", userJson(me, me));
        case "POST /1/me/ex_id":
            me.put("ex_id", r.param("ex_id"));
            return ok();
        case "GET /1/me/settings":
            return reply("settings", settings(me));
        case "POST /1/me/settings/searchable":
        case "POST /1/me/settings/receive_friends_notice":
        case "POST /1/me/settings/receive_news_notice":
            settings(me).put(s[4], "1".equals(r.param(s[4])) || "true".equals(r.param(s[4])));
            return ok();
        case "POST /1/me/icon":
        case "POST /1/me/cover":
            me.put(s[3], upload(r, s[3]));
            return reply(s[3], me.getString(s[3]));
        // users
        case "GET /1/user/*":
            return reply("user", userJson(user(id), me));
        case "GET /2/user/*": {
            // The first page of the user's groups, and the next page's cursor ("0" when there is none).
            JSONArray groups = visibleGroups(user(id), me), page = new JSONArray();
            for (int i = 0; i < Math.min(PAGE_SIZE, groups.length()); i++)
                page.put(groups.get(i));
            return reply("profile", new JSONObject().put("user", userJson(user(id), me)).put("public_groups", page)
                    .put("next_cursor", groups.length() > PAGE_SIZE ? String.valueOf(PAGE_SIZE) : "0"));
        }
        case "GET /1/user/*/visible_groups": {
            // A page of the user's groups from the cursor on, and the next page's cursor ("0" after the last).
            JSONArray groups = visibleGroups(user(id), me), page = new JSONArray();
            int from = r.param("cursor") == null ? 0 : Integer.parseInt(r.param("cursor"));
            for (int i = from; i < Math.min(from + PAGE_SIZE, groups.length()); i++)
                page.put(groups.get(i));
            return Response.json(200, new JSONObject().put("groups", page)
                    .put("next_cursor", from + PAGE_SIZE < groups.length() ? String.valueOf(from + PAGE_SIZE) : "0").toString());
        }
        case "GET /1/users/search": {
            JSONArray users = new JSONArray();
            for (JSONObject user : values(db.getJSONObject("users")))
                if (user != me && settings(user).getBoolean("searchable") && !contains(list(me, "blocking"), user.getString("uid"))
                        && matches(user, r.param("q")))
                    users.put(userJson(user, me));
            return reply("users", users);
        }
        // contacts
        case "POST /1/me/contacts":
            for (String other : ids(r.param("users"))) {
                JSONObject user = user(other);
                if (user != me && !child(me, "contacts").has(other)) {
                    child(me, "contacts").put(other, System.currentTimeMillis());
                    if (settings(user).getBoolean("receive_friends_notice"))
                        notify(user, me.getString("name") + " added you as a friend.");
                }
            }
            return ok();
        case "GET /1/me/contacts":
            return reply("contacts", users(keys(child(me, "contacts")), me));
        case "GET /1/me/contacts/recommended": {
            JSONArray users = new JSONArray();
            Set<String> seen = new HashSet<String>(keys(child(me, "contacts")));
            seen.add(uid);
            for (JSONObject group : values(db.getJSONObject("groups")))
                for (String member : strings(members(group)))
                    if (contains(members(group), uid) && !contains(list(me, "blocking"), member) && seen.add(member))
                        users.put(new JSONObject().put("user", userJson(user(member), me)).put("reason", group.getString("name")));
            JSONArray sections = new JSONArray();
            if (users.length() > 0)
                sections.put(new JSONObject().put("label", "Members of your groups").put("users", users));
            return reply("contacts", sections);
        }
        case "POST /1/me/contacts/remove":
            for (String other : ids(r.param("user")))
                child(me, "contacts").remove(other);
            return ok();
        // blocking and reporting
        case "POST /1/me/blocking_users":
            for (String other : ids(r.param("users")))
                add(list(me, "blocking"), user(other).getString("uid"));
            return ok();
        case "POST /1/me/blocking_users/remove":
            for (String other : ids(r.param("users")))
                remove(list(me, "blocking"), other);
            return ok();
        case "GET /1/me/blocking_users":
            return reply("users", users(strings(list(me, "blocking")), me));
        case "POST /1/accusations":
            user(r.param("user"));
            db.getJSONArray("accusations").put(new JSONObject().put("reporter", uid).put("user", r.param("user")).put("reason", r.param("reason")));
            return ok();
        // public groups
        case "GET /1/public_groups/tree": {
            JSONObject category = db.getJSONObject("categories").optJSONObject(r.param("category") == null ? "0" : r.param("category"));
            if (category == null)
                throw new Refusal(404, "This category does not exist.");
            return reply("category", category(category, me, r.param("cursor"), true));
        }
        case "GET /1/public_groups/search": {
            JSONArray groups = new JSONArray();
            for (JSONObject group : values(db.getJSONObject("groups")))
                if (isPublic(group) && matches(group, r.param("q")) && (r.param("category") == null || inCategory(group, r.param("category"))))
                    groups.put(groupJson(group, me));
            return reply("groups", groups);
        }
        case "POST /1/public_groups":
            return reply("group", groupJson(newGroup(r, uid, "public"), me));
        case "GET /1/public_groups":
        case "GET /1/me/profile/visible_groups": {
            int count = r.param("count") == null ? Integer.MAX_VALUE : Integer.parseInt(r.param("count"));
            JSONArray items = new JSONArray();
            for (JSONObject group : values(db.getJSONObject("groups")))
                if (isPublic(group) && items.length() < count && (route.endsWith("/public_groups") || contains(members(group), uid)))
                    items.put(new JSONObject().put("group", groupJson(group, me)).put("visibility", visibility(me, group)));
            return reply("items", items);
        }
        case "POST /1/group/*/visibility":
            memberOf(id, uid);
            child(me, "visibility").put(id, r.param("visibility"));
            return ok();
        // groups and chat
        case "POST /1/groups":
        case "POST /1/group": {
            JSONObject group = newGroup(r, uid, "private");
            for (String other : ids(r.param("users")))
                add(members(group), user(other).getString("uid"));
            return reply("group", groupJson(group, me));
        }
        case "POST /1/groups/1on1s": {
            String other = user(r.param("user")).getString("uid");
            for (JSONObject group : values(db.getJSONObject("groups")))
                if ("1on1".equals(group.optString("kind")) && contains(members(group), uid) && contains(members(group), other))
                    return reply("group", groupJson(group, me));
            JSONObject group = newGroup(r, uid, "1on1");
            add(members(group), other);
            return reply("group", groupJson(group, me));
        }
        case "GET /1/group/*":
        case "GET /2/group/*":
        case "GET /2/group": {
            // A member who opens the group has read its chats.
            JSONObject group = readable(id, uid);
            if (contains(members(group), uid))
                child(group, "read").put(uid, System.currentTimeMillis());
            return reply("group", groupJson(group, me).put("chats", chats(list(group, "chats"), me)));
        }
        case "GET /2/groups":
        case "GET /3/groups": {
            JSONArray groups = new JSONArray();
            for (JSONObject group : values(db.getJSONObject("groups")))
                if (contains(members(group), uid))
                    groups.put(groupJson(group, me));
            return reply("groups", groups);
        }
        case "POST /1/group/join":
        case "POST /2/group/*/join":
            if (!isPublic(group(id)))
                throw new Refusal(403, "This group is private.");
            add(members(group(id)), uid);
            return ok();
        case "POST /1/group/*/members":
        case "POST /1/group/members":
            for (String other : ids(r.param("users")))
                add(members(memberOf(id, uid)), user(other).getString("uid"));
            return ok();
        case "POST /1/group/*/kick":
        case "POST /1/group/kick":
            for (String other : ids(r.param("target_user")))
                remove(members(ownedBy(id, uid)), other);
            return ok();
        case "POST /1/group/*/part":
        case "POST /1/group/part":
            for (String group : ids(id)) {
                if (uid.equals(memberOf(group, uid).getString("owner")))
                    throw new Refusal(403, "The owner can't leave the group. Transfer it first.");
                remove(members(group(group)), uid);
            }
            return ok();
        case "POST /1/group/*/remove":
        case "POST /1/group/remove":
            for (String group : ids(id))
                db.getJSONObject("groups").remove(ownedBy(group, uid).getString("uid"));
            return ok();
        case "POST /1/group/*":
            copy(r, ownedBy(id, uid), "name", "description", "notice", "topic", "extra_info", "join_type");
            return reply("group", groupJson(group(id), me));
        case "POST /1/group/*/icon":
        case "POST /1/group/*/wallpaper":
            ownedBy(id, uid).put(s[4], upload(r, s[4]));
            return reply(s[4], group(id).getString(s[4]));
        case "POST /1/group/*/wallpaper/remove":
            ownedBy(id, uid).put("wallpaper", "");
            return ok();
        case "POST /1/group/transfer":
            if (!contains(members(ownedBy(id, uid)), r.param("user")))
                throw new Refusal(400, "The new owner must be a member of the group.");
            group(id).put("owner", r.param("user"));
            return ok();
        case "POST /1/group/*/chats": {
            JSONObject group = memberOf(id, uid);
            JSONObject chat = new JSONObject().put("id", "m" + nextId++).put("user", uid).put("message", r.param("message"))
                    .put("image", r.files.containsKey("image") ? upload(r, "image") : r.param("image")).put("image_type", r.param("image_type"))
                    .put("created_date", System.currentTimeMillis());
            if (r.param("reply_to") == null)
                list(group, "chats").put(chat);
            else
                list(chat(group, r.param("reply_to")), "replies").put(chat);
            return reply("chat", chats(new JSONArray().put(chat), me).getJSONObject(0));
        }
        case "GET /1/group/*/chats/replies": {
            // The chat comes with its replies, as the first of its thread.
            JSONObject chat = chats(new JSONArray().put(chat(readable(id, uid), r.param("chat"))), me).getJSONObject(0);
            return Response.json(200, new JSONObject().put("chat", chat).put("chats", chat.getJSONArray("replies")).toString());
        }
        case "POST /1/group/*/chats/remove": {
            JSONObject group = memberOf(id, uid);
            JSONObject chat = chat(group, r.param("chat"));
            if (!uid.equals(chat.getString("user")) && !uid.equals(group.getString("owner")))
                throw new Refusal(403, "Only the writer or the group's owner can remove a chat.");
            remove(list(group, "chats"), chat);
            return ok();
        }
        // invitations
        case "POST /1/invitations": {
            memberOf(r.param("group"), uid);
            JSONObject invitation = new JSONObject().put("uid", "i" + nextId++).put("group", r.param("group")).put("sender", uid)
                    .put("message", r.param("message")).put("recipients", new JSONArray());
            db.getJSONObject("invitations").put(invitation.getString("uid"), invitation);
            return reply("invitation", invitation);
        }
        case "POST /1/invitation/*/recipients": {
            JSONObject invitation = db.getJSONObject("invitations").optJSONObject(id);
            if (invitation == null)
                throw new Refusal(404, "This invitation does not exist.");
            for (String other : ids(r.param("users"))) {
                add(list(invitation, "recipients"), user(other).getString("uid"));
                notify(user(other), me.getString("name") + " invited you to a group.");
            }
            return ok();
        }
        // stamps
        case "GET /1/stamps": {
            JSONArray stamps = new JSONArray();
            for (int i = 0; i < db.getJSONArray("stamps").length(); i++) {
                JSONObject stamp = db.getJSONArray("stamps").getJSONObject(i);
                stamps.put(new JSONObject(stamp.toString()).put("unlocked", contains(list(me, "stamps"), stamp.getString("uid"))));
            }
            return reply("stamps", stamps);
        }
        case "POST /1/stamp/*/unlock":
            add(list(me, "stamps"), stamp(id).getString("uid"));
            return ok();
        case "GET /1/stamp/*/unlocked":
            return reply("unlocked", contains(list(me, "stamps"), stamp(id).getString("uid")));
        // rankings
        case "GET /1/rankings": {
            JSONArray rankings = new JSONArray();
            for (JSONObject ranking : values(db.getJSONObject("rankings")))
                rankings.put(new JSONObject(ranking, RANKING_KEYS));
            return reply("rankings", rankings);
        }
        case "GET /1/ranking/*": {
            final JSONObject scores = child(ranking(id), "scores");
            final int sign = "desc".equals(ranking(id).getString("order")) ? -1 : 1;
            List<String> users = keys(scores);
            Collections.sort(users, (a, b) -> sign * Long.compare(scores.optLong(a), scores.optLong(b)));
            JSONArray ranks = new JSONArray();
            for (String user : users)
                ranks.put(new JSONObject().put("rank", ranks.length() + 1).put("user", userJson(user(user), me)).put("score", scores.getLong(user)));
            return reply("ranking", new JSONObject(ranking(id), RANKING_KEYS).put("ranks", ranks));
        }
        case "POST /1/ranking/*/score": {
            long score = Long.parseLong(r.param("score"));
            JSONObject scores = child(ranking(id), "scores");
            boolean higherIsBetter = "desc".equals(ranking(id).getString("order"));
            if (!scores.has(uid) || (higherIsBetter ? score > scores.getLong(uid) : score < scores.getLong(uid)))
                scores.put(uid, score);
            return reply("score", scores.getLong(uid));
        }
        // app data
        case "GET /1/appdata":
            return reply("appdata", r.param("keys") == null ? child(me, "app_data")
                    : new JSONObject(child(me, "app_data"), ids(r.param("keys")).toArray(new String[0])));
        case "POST /1/appdata":
            child(me, "app_data").put(r.param("key"), r.param("value"));
            return reply("appdata", child(me, "app_data"));
        case "POST /1/appdata/remove":
            for (String key : ids(r.param("ids")))
                child(me, "app_data").remove(key);
            return ok();
        // ads and tracking
        case "GET /1/ad/recommends":
            return reply("apps", db.getJSONArray("ads"));
        case "GET /1/ad/new_ad": {
            long since = r.param("last_accessed_epoch") == null ? 0 : Long.parseLong(r.param("last_accessed_epoch"));
            JSONObject updates = db.getJSONObject("ad_updates");
            return reply("ad_version", new JSONObject().put("new_game_ranking_available", updates.getLong("game_ranking") > since)
                    .put("new_reservation_available", updates.getLong("reservation") > since)
                    .put("new_perk_available", updates.getLong("perk") > since).put("last_fetched_at", System.currentTimeMillis()));
        }
        case "POST /1/ad/tracking/imp":
        case "POST /1/ad/tracking/click":
        case "POST /1/ad/tracking/conversion":
            if (find(db.getJSONArray("ads"), "ad_id", r.param("ad_id")) == null)
                throw new Refusal(404, "This ad does not exist.");
            db.getJSONArray("tracking").put(new JSONObject().put("kind", s[4]).put("ad_id", r.param("ad_id"))
                    .put("tracking_token", r.param("tracking_token")).put("user", uid));
            return ok();
        // notifications and the rest
        case "GET /2/notifications":
            return reply("notifications", list(me, "notifications"));
        case "POST /1/notify_contacts":
            for (String other : keys(child(me, "contacts")))
                if (settings(user(other)).getBoolean("receive_news_notice"))
                    notify(user(other), r.param("message"));
            return ok();
        case "GET /1/terms":
            return reply("terms", db.getString("terms"));
        case "GET /1/sdk/report": {
            int groups = 0;
            for (JSONObject group : values(db.getJSONObject("groups")))
                groups += contains(members(group), uid) ? 1 : 0;
            return reply("report", new JSONObject().put("contacts", child(me, "contacts").length()).put("groups", groups)
                    .put("notifications", list(me, "notifications").length()));
        }
        case "POST /1/bind/start":
            me.put("bind_token", UUID.randomUUID().toString());
            return reply("bind_token", me.getString("bind_token"));
        case "GET /1/app/*":
            if (!db.getJSONObject("apps").has(id))
                throw new Refusal(404, "This app does not exist.");
            return reply("app", db.getJSONObject("apps").getJSONObject(id));
        case "POST /oauth/access_token":
            return reply("access_token", me.getString("token"));
        case "GET /1/nonce":
            me.put("nonce", UUID.randomUUID().toString());
            return reply("nonce", me.getString("nonce"));
        case "GET /1/ping":
            return ok();
        default:
            return new Response(404, "text/plain; charset=utf-8", "Not found: " + r.path);
        }
    }

    private JSONObject userJson(JSONObject user, JSONObject viewer) throws JSONException {
        JSONObject json = new JSONObject(user, new String[] {"uid", "name", "description", "icon", "cover", "is_registered"})
                .put("contacts_count", child(user, "contacts").length())
                .put("contacted_date", child(viewer, "contacts").optLong(user.getString("uid"), -1))
                .put("app", db.getJSONObject("apps").optJSONObject(user.optString("app")));
        return user == viewer ? json.put("token", user.getString("token")) : json;
    }

    private JSONArray users(List<String> uids, JSONObject viewer) throws Exception {
        JSONArray users = new JSONArray();
        for (String other : uids)
            users.put(userJson(user(other), viewer));
        return users;
    }

    /**
     * The group as the viewer sees it: "mine" when the viewer owns it, the viewer's permissions, and
     * the chats of others since the viewer last opened it as unread.
     */
    private JSONObject groupJson(JSONObject group, JSONObject viewer) throws Exception {
        String uid = viewer.getString("uid");
        boolean owner = uid.equals(group.getString("owner"));
        boolean member = contains(members(group), uid);
        JSONArray chats = list(group, "chats");
        long updatedAt = chats.length() == 0 ? group.getLong("created_date") : chats.getJSONObject(chats.length() - 1).getLong("created_date");
        long readAt = group.has("read") ? group.getJSONObject("read").optLong(uid) : 0;
        int unread = 0;
        for (int i = 0; i < chats.length(); i++)
            if (!uid.equals(chats.getJSONObject(i).getString("user")) && chats.getJSONObject(i).getLong("created_date") > readAt)
                unread++;
        return new JSONObject(group, GROUP_KEYS).put("owner", userJson(user(group.getString("owner")), viewer))
                .put("total_users", members(group).length()).put("type", owner ? "mine" : group.getString("kind"))
                .put("visibility", visibility(viewer, group)).put("is_public", isPublic(group))
                .put("is_open", "open".equals(group.optString("join_type"))).put("updated_at", updatedAt).put("last_chat_at", updatedAt)
                .put("unread_count", member ? unread : 0)
                .put("permission", new JSONObject().put("add_members", member).put("invite", member).put("join", !member && isPublic(group))
                        .put("kick", owner).put("part", member && !owner).put("peek", isPublic(group)).put("remove", owner).put("shout", member)
                        .put("update_description", owner).put("update_icon", owner).put("update_name", owner).put("update_wallpaper", owner));
    }

    /** The chats as the viewer reads them: each with its writer and replies; a chat's type is "normal" unless it names one. */
    private JSONArray chats(JSONArray chats, JSONObject viewer) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < chats.length(); i++) {
            JSONObject chat = new JSONObject(chats.getJSONObject(i).toString());
            if (!chat.has("type"))
                chat.put("type", "normal");
            chat.put("user", userJson(user(chat.getString("user")), viewer));
            out.put(chat.put("replies", chats(list(chat, "replies"), viewer)));
        }
        return out;
    }

    /** The user's public groups that the viewer may see on the user's profile. */
    private JSONArray visibleGroups(JSONObject user, JSONObject viewer) throws Exception {
        JSONArray groups = new JSONArray();
        for (JSONObject group : values(db.getJSONObject("groups"))) {
            String visibility = visibility(user, group);
            if (isPublic(group) && contains(members(group), user.getString("uid")) && (user == viewer || "2".equals(visibility)
                    || "1".equals(visibility) && child(user, "contacts").has(viewer.getString("uid"))))
                groups.put(groupJson(group, viewer));
        }
        return groups;
    }

    /**
     * The category with a page of its public groups from the cursor on (PAGE_SIZE a page) and the
     * next page's cursor, "-1" after the last. The first page begins with its sub-categories, each
     * with its own first page when nested.
     */
    private JSONObject category(JSONObject category, JSONObject me, String cursor, boolean nested) throws Exception {
        JSONArray items = new JSONArray();
        int from = cursor == null ? 0 : Integer.parseInt(cursor);
        for (String sub : from == 0 ? strings(list(category, "categories")) : new ArrayList<String>()) {
            JSONObject subCategory = db.getJSONObject("categories").getJSONObject(sub);
            items.put(new JSONObject().put("type", "category")
                    .put("category", nested ? category(subCategory, me, null, false) : new JSONObject(subCategory, CATEGORY_KEYS)));
        }
        List<JSONObject> groups = new ArrayList<JSONObject>();
        for (JSONObject group : values(db.getJSONObject("groups")))
            if (isPublic(group) && category.getString("id").equals(group.optString("category_id")))
                groups.add(group);
        for (JSONObject group : groups.subList(Math.min(from, groups.size()), Math.min(from + PAGE_SIZE, groups.size())))
            items.put(new JSONObject().put("type", "group").put("group", groupJson(group, me)));
        return new JSONObject(category, CATEGORY_KEYS).put("cursor", from + PAGE_SIZE < groups.size() ? String.valueOf(from + PAGE_SIZE) : "-1")
                .put("items", items);
    }

    /** The group is in the category or in one of its sub-categories, at any depth. */
    private boolean inCategory(JSONObject group, String category) throws JSONException {
        JSONObject categories = db.getJSONObject("categories");
        for (String id = group.optString("category_id"); categories.has(id); id = categories.getJSONObject(id).optString("parent_id"))
            if (id.equals(category))
                return true;
        return false;
    }

    private JSONObject newGroup(Request r, String owner, String kind) throws Exception {
        JSONObject group = new JSONObject().put("uid", "g" + nextId++).put("name", r.param("name") == null ? "" : r.param("name"))
                .put("description", r.param("description") == null ? "" : r.param("description")).put("created_date", System.currentTimeMillis())
                .put("kind", kind).put("join_type", r.param("join_type") == null ? "open" : r.param("join_type"))
                .put("category_id", r.param("category")).put("owner", owner).put("members", new JSONArray().put(owner))
                .put("stream_host", "127.0.0.1:" + PORT);
        db.getJSONObject("groups").put(group.getString("uid"), group);
        return group;
    }

    private JSONObject user(String uid) throws Exception {
        JSONObject user = uid == null ? null : db.getJSONObject("users").optJSONObject(uid);
        if (user == null)
            throw new Refusal(404, "This user does not exist.");
        return user;
    }

    private JSONObject group(String uid) throws Exception {
        JSONObject group = uid == null ? null : db.getJSONObject("groups").optJSONObject(uid);
        if (group == null)
            throw new Refusal(404, "This group does not exist.");
        return group;
    }

    private JSONObject memberOf(String group, String uid) throws Exception {
        if (!contains(members(group(group)), uid))
            throw new Refusal(403, "You are not a member of this group.");
        return group(group);
    }

    private JSONObject readable(String group, String uid) throws Exception {
        return isPublic(group(group)) ? group(group) : memberOf(group, uid);
    }

    private JSONObject ownedBy(String group, String uid) throws Exception {
        if (!uid.equals(group(group).getString("owner")))
            throw new Refusal(403, "Only the group's owner can do this.");
        return group(group);
    }

    private static JSONObject chat(JSONObject group, String id) throws Exception {
        JSONObject chat = find(list(group, "chats"), "id", id);
        if (chat == null)
            throw new Refusal(404, "This chat does not exist.");
        return chat;
    }

    private JSONObject stamp(String id) throws Exception {
        JSONObject stamp = find(db.getJSONArray("stamps"), "uid", id);
        if (stamp == null)
            throw new Refusal(404, "This stamp does not exist.");
        return stamp;
    }

    private JSONObject ranking(String id) throws Exception {
        JSONObject ranking = db.getJSONObject("rankings").optJSONObject(id);
        if (ranking == null)
            throw new Refusal(404, "This ranking does not exist.");
        return ranking;
    }

    private static JSONObject settings(JSONObject user) throws JSONException {
        JSONObject settings = child(user, "settings");
        for (String name : SETTINGS)
            if (!settings.has(name))
                settings.put(name, true);
        return settings;
    }

    /** The user's profile visibility of the group: "0" private, "1" friends, "2" public (the default). */
    private static String visibility(JSONObject user, JSONObject group) throws JSONException {
        return child(user, "visibility").optString(group.getString("uid"), "2");
    }

    private String upload(Request r, String field) throws Exception {
        if (!r.files.containsKey(field))
            throw new Refusal(400, "No file was sent.");
        String name = field + "-" + nextId++;
        child(db, "files").put(name, r.files.get(field).length);
        return "http://127.0.0.1:" + PORT + "/files/" + name;
    }

    private void notify(JSONObject user, String message) throws JSONException {
        list(user, "notifications").put(new JSONObject().put("id", "n" + nextId++).put("message", message)
                .put("created_date", System.currentTimeMillis()));
    }

    private static boolean isPublic(JSONObject group) {
        return "public".equals(group.optString("kind"));
    }

    private static boolean matches(JSONObject item, String query) {
        String q = query == null ? "" : query.toLowerCase();
        return item.optString("name").toLowerCase().contains(q) || item.optString("description").toLowerCase().contains(q);
    }

    private static void copy(Request r, JSONObject into, String... names) throws JSONException {
        for (String name : names)
            if (r.param(name) != null)
                into.put(name, r.param(name));
    }

    private static Response reply(String name, Object value) throws JSONException {
        return Response.json(200, new JSONObject().put(name, value).toString());
    }

    private static Response ok() {
        return Response.json(200, "{\"success\":true}");
    }

    /** The ids of a comma-separated list, such as "a,b,c,". */
    private static List<String> ids(String list) {
        List<String> ids = new ArrayList<String>();
        for (String id : list == null ? new String[0] : list.split(","))
            if (!id.isEmpty())
                ids.add(id);
        return ids;
    }

    private static List<JSONObject> values(JSONObject map) {
        List<JSONObject> values = new ArrayList<JSONObject>();
        for (String key : keys(map))
            values.add(map.optJSONObject(key));
        return values;
    }

    private static List<String> keys(JSONObject map) {
        List<String> keys = new ArrayList<String>();
        for (Iterator<String> i = map.keys(); i.hasNext(); )
            keys.add(i.next());
        return keys;
    }

    private static List<String> strings(JSONArray array) {
        List<String> strings = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++)
            strings.add(array.optString(i));
        return strings;
    }

    private static JSONObject child(JSONObject parent, String name) throws JSONException {
        if (parent.optJSONObject(name) == null)
            parent.put(name, new JSONObject());
        return parent.getJSONObject(name);
    }

    private static JSONArray list(JSONObject parent, String name) throws JSONException {
        if (parent.optJSONArray(name) == null)
            parent.put(name, new JSONArray());
        return parent.getJSONArray(name);
    }

    private static JSONArray members(JSONObject group) throws JSONException {
        return list(group, "members");
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++)
            if (array.optJSONObject(i).optString(key).equals(value))
                return array.optJSONObject(i);
        return null;
    }

    private static boolean contains(JSONArray array, String value) {
        return strings(array).contains(value);
    }

    private static void add(JSONArray array, String value) {
        if (!contains(array, value))
            array.put(value);
    }

    private static void remove(JSONArray array, Object value) {
        for (int i = 0; i < array.length(); i++)
            if (value.equals(array.opt(i))) {
                array.remove(i);
                return;
            }
    }
}
