/*
 * Stand-in for the push-messages part's servers (accounts, info, location, wlan, tracking, cdn, the
 * segment form and the click redirector; the real ones can't be had). Plain HTTP on 127.0.0.1:18080,
 * which the app's meta-data POPINFO_BASE_URL puts in place of each URL's scheme and host. It keeps the
 * registered users with their flags, the message store, the Wi-Fi delivery areas, and the location,
 * SSID and event reports it receives. Operators put messages (with an icon that it serves itself, the
 * app fetching a message's icon URL as given), areas and redirects in with its calls.
 */
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushServer extends StandInServer {
    public static final int PORT = 18080;
    /** Seconds between a device's location reports, handed out with each report. */
    public static final long LOCATION_INTERVAL = 600;
    /** Seconds between fetches of the SSID list. */
    public static final long WIFI_LIST_INTERVAL = 3600;

    private static final PushServer instance = new PushServer();
    private static final Pattern API = Pattern.compile("/api/2\\.[01]/([a-z_]+/[a-z_]+)/android/(?:([^/]+)/)?");

    /** Users by popinfo id; each holds the fields it registered and updated. */
    public final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    /** Newest first. */
    public final List<JSONObject> messages = new ArrayList<JSONObject>();
    public final List<JSONObject> areas = new ArrayList<JSONObject>();
    public final List<JSONObject> locations = new ArrayList<JSONObject>();
    public final List<JSONObject> ssidReports = new ArrayList<JSONObject>();
    public final List<JSONObject> events = new ArrayList<JSONObject>();
    /** Events taken per upload; the rest are refused for a later try. */
    public int eventCapacity = 1000;
    /** Calls (such as "info/list") answered "OK" without a result object. */
    public final Set<String> okWithoutResult = new HashSet<String>();
    private final Map<String, String> redirects = new HashMap<String, String>();
    /** The messages' icons (PNG data) by path. */
    private final Map<String, byte[]> icons = new HashMap<String, byte[]>();
    private final Map<String, Set<String>> areasSent = new HashMap<String, Set<String>>();
    private int nextId;

    /** Starts the server once per JVM. */
    public static PushServer start() throws IOException {
        instance.start(PORT);
        return instance;
    }

    /** Empties every store. */
    public synchronized PushServer reset() {
        users.clear();
        messages.clear();
        areas.clear();
        locations.clear();
        ssidReports.clear();
        events.clear();
        redirects.clear();
        icons.clear();
        areasSent.clear();
        eventCapacity = 1000;
        okWithoutResult.clear();
        nextId = 0;
        return this;
    }

    /** An operator's message for every device; sent is its time in epoch milliseconds. Returns its id. */
    public synchronized String addMessage(long sent, String category, String shop, String title, String contentType, String content, String url) throws Exception {
        return addMessage(sent, category, shop, title, contentType, content, url, null);
    }

    /** The same with an icon (PNG data, or null for none), which this server serves. */
    public synchronized String addMessage(long sent, String category, String shop, String title, String contentType, String content, String url, byte[] icon) throws Exception {
        String id = String.valueOf(messages.size() + 1);
        String iconUrl = "";
        if (icon != null) {
            icons.put("/icons/" + id + ".png", icon);
            iconUrl = "http://127.0.0.1:" + PORT + "/icons/" + id + ".png";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        JSONObject message = new JSONObject().put("id", id).put("type", "info").put("test", "0")
                .put("shop", shop).put("icon", iconUrl).put("title", title).put("content-type", contentType).put("content", content)
                .put("url", url).put("category", category).put("time", format.format(new Date(sent)))
                .put("added", System.currentTimeMillis());
        messages.add(0, message);
        return message.getString("id");
    }

    /** A delivery area around one access point, open from start to end (epoch ms). While retryAfter
     * (seconds) is above 0 the area is held back and devices are told to report it again later. */
    public synchronized String addArea(String essid, String bssid, int level, long start, long end, int retryAfter) throws Exception {
        JSONObject area = new JSONObject().put("info_id", "area" + (++nextId)).put("essid", essid).put("bssid", bssid)
                .put("level", level).put("start", start).put("end", end).put("retryafter", retryAfter);
        areas.add(area);
        return area.getString("info_id");
    }

    /** A tracked link to target, as it goes into a message's url. */
    public synchronized String addRedirect(String target) {
        String path = "/click/" + (++nextId);
        redirects.put(path, target);
        return "https://redirect.tracker.example" + path;
    }

    @Override
    protected Response handle(Request request) throws Exception {
        if (redirects.containsKey(request.path)) {
            return Response.redirect(redirects.get(request.path));
        }
        if (icons.containsKey(request.path)) {
            // Not image/png: the JVM that hosts the app here would hand the app an AWT image for that
            // type where Android hands it the stream.
            return new Response(200, "application/octet-stream", icons.get(request.path));
        }
        String type = request.headers.containsKey("Content-Type") ? request.headers.get("Content-Type").get(0) : "";
        JSONObject body = type.startsWith("application/json") ? new JSONObject(new String(request.body, StandardCharsets.UTF_8)) : null;
        Matcher api = API.matcher(request.path);
        if (!api.matches()) {
            return Response.json(404, "{}");
        }
        String call = api.group(1);
        String id = api.group(2);
        JSONObject user = id == null ? null : users.get(id);
        if (okWithoutResult.contains(call)) {
            return Response.json(200, "{\"status\":\"OK\"}");
        } else if ("users/insert".equals(call)) {
            return insertUser(body);
        } else if ("users/update".equals(call)) {
            if (user == null) {
                return error("E22001", "unknown popinfo id");
            }
            for (Iterator<String> names = body.keys(); names.hasNext(); ) {
                String name = names.next();
                user.put(name, body.get(name));
            }
            return ok(new JSONObject());
        } else if ("info/list".equals(call)) {
            return user == null ? error("E25001", "unknown popinfo id") : infoList(request.param("time_from"));
        } else if ("ssid/list".equals(call)) {
            return ok(new JSONObject().put("timeinterval", String.valueOf(WIFI_LIST_INTERVAL)).put("infos", new JSONArray(areas)));
        } else if (user == null) {
            return Response.json(404, "{}");
        } else if ("location/upsert".equals(call)) {
            locations.add(body.put("popinfo_id", id));
            return ok(new JSONObject().put("interval", LOCATION_INTERVAL));
        } else if ("ssid/send".equals(call)) {
            return sendSsids(id, body.getJSONArray("ssids"));
        } else if ("event/log".equals(call)) {
            return logEvents(id, body.getJSONArray("events"));
        } else if ("users/segment_form".equals(call)) {
            if ("POST".equals(request.method)) {
                user.put("segments", new JSONObject(request.params));
            }
            return segmentForm(id, user.optJSONObject("segments"));
        }
        return Response.json(404, "{}");
    }

    private Response insertUser(JSONObject body) throws Exception {
        for (Map.Entry<String, JSONObject> entry : users.entrySet()) {
            if (entry.getValue().getString("token").equals(body.getString("token"))) {
                return ok(new JSONObject().put("popinfo_id", entry.getKey()));
            }
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        users.put(id, body);
        return ok(new JSONObject().put("popinfo_id", id));
    }

    private Response infoList(String timeFrom) throws Exception {
        long from = timeFrom == null ? 0 : Long.parseLong(timeFrom);
        long now = System.currentTimeMillis();
        JSONArray list = new JSONArray();
        for (JSONObject message : messages) {
            if (message.getLong("added") >= from) {
                list.put(message);
            }
        }
        return ok(new JSONObject().put("time", String.valueOf(now)).put("info_list", list));
    }

    private Response sendSsids(String id, JSONArray ssids) throws Exception {
        if (!areasSent.containsKey(id)) {
            areasSent.put(id, new HashSet<String>());
        }
        JSONArray infos = new JSONArray();
        for (int i = 0; i < ssids.length(); i++) {
            JSONObject ssid = ssids.getJSONObject(i).put("popinfo_id", id);
            ssidReports.add(ssid);
            JSONObject area = null;
            for (JSONObject candidate : areas) {
                if (candidate.getString("info_id").equals(ssid.getString("info_id"))) {
                    area = candidate;
                }
            }
            JSONObject info = new JSONObject().put("info_id", ssid.getString("info_id"));
            if (area == null) {
                info.put("status", "ignored");
            } else if (area.getInt("retryafter") > 0) {
                info.put("status", "retry").put("retryafter", area.getInt("retryafter"));
            } else {
                info.put("status", areasSent.get(id).add(area.getString("info_id")) ? "sent" : "ignored");
            }
            infos.put(info);
        }
        return ok(new JSONObject().put("infos", infos));
    }

    private Response logEvents(String id, JSONArray sent) throws Exception {
        JSONArray failures = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject event = sent.getJSONObject(i);
            if (i < eventCapacity) {
                events.add(event.put("popinfo_id", id));
            } else {
                failures.put(new JSONObject().put("id", event.getInt("id")).put("to_retry", true).put("ecode", "E29002"));
            }
        }
        return ok(new JSONObject().put("failures", failures));
    }

    private static Response segmentForm(String id, JSONObject segments) {
        String age = segments == null ? "" : segments.optString("age");
        StringBuilder html = new StringBuilder("<html><body><form method=\"post\" action=\"/api/2.1/users/segment_form/android/")
                .append(id).append("/\"><p>Age group</p><select name=\"age\">");
        for (String option : new String[] {"", "10s", "20s", "30s", "40s", "50s+"}) {
            html.append("<option").append(option.equals(age) ? " selected" : "").append('>').append(option).append("</option>");
        }
        return new Response(200, "text/html; charset=utf-8", html.append("</select><input type=\"submit\" value=\"Save\"></form></body></html>").toString());
    }

    private static Response ok(JSONObject result) throws Exception {
        return Response.json(200, new JSONObject().put("status", "OK").put("result", result).toString());
    }

    private static Response error(String ecode, String text) throws Exception {
        JSONObject result = new JSONObject().put("ecode", ecode).put("error", new JSONObject().put("en", text));
        return Response.json(200, new JSONObject().put("status", "NG").put("result", result).toString());
    }
}
