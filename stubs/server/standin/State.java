// Stand-in of the app's backend: its in-memory state, seeded from seed.json, and the helpers that read it.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in's state: the seed's lists (users, patients, cards, hospitals, dicts, doctors, visits, docs,
 * dcmSeries, checkups, notices, adverts, services, items, messages, drugMessages, tags, votes, shares,
 * feedbacks) and objects (settings, images, pages, urls, version, reportTypes), plus the sessions.
 */
public class State {
    public final Set<String> tokens = new HashSet<>();
    /** ticket → {userId, device, time, replaced}. */
    public final Map<String, JSONObject> tickets = new HashMap<>();
    /** mobile → {code, content, type, time}. */
    public final Map<String, JSONObject> sms = new HashMap<>();
    /** image name → bytes uploaded by the app (avatars, record photos). */
    public final Map<String, byte[]> uploads = new HashMap<>();
    private JSONObject db;
    private int seq;

    State() {
        load();
    }

    void load() {
        String path = System.getProperty("standin.seed", "stubs/server/standin/seed.json");
        try {
            db = JSON.parseObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in seed " + new File(path).getAbsolutePath() + ": " + e, e);
        }
        for (JSONObject u : rows("users")) u.put("password", md5(u.getString("password")));
        tickets.clear();
        sms.clear();
        uploads.clear();
        seq = 1000;
    }

    /** A live list of the state (created empty when the seed has none). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<JSONObject> rows(String name) {
        JSONArray a = db.getJSONArray(name);
        if (a == null) db.put(name, a = new JSONArray());
        return (List) a;
    }

    /** A live object of the state (settings, images, pages, urls, version, reportTypes). */
    public JSONObject object(String name) {
        JSONObject o = db.getJSONObject(name);
        if (o == null) db.put(name, o = new JSONObject());
        return o;
    }

    /** The last SMS code sent to a phone, or null. */
    public String smsCode(String mobile) {
        JSONObject s = sms.get(mobile);
        return s == null ? null : s.getString("code");
    }

    int setting(String name, int dflt) {
        Integer v = object("settings").getInteger(name);
        return v == null ? dflt : v;
    }

    String newId(String prefix) {
        return prefix + (++seq);
    }

    /** The first row of the list whose key holds value, or null (also read by the tests). */
    public JSONObject find(String list, String key, String value) {
        for (JSONObject o : rows(list)) if (value != null && value.equals(o.getString(key))) return o;
        return null;
    }

    List<JSONObject> where(String list, String key, String value) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : rows(list)) if (value.equals(o.getString(key))) out.add(o);
        return out;
    }

    JSONObject user(String userId) {
        return find("users", "userId", userId);
    }

    JSONObject patient(String pid) {
        return find("patients", "pid", pid);
    }

    JSONObject hospital(String hospitalNo) {
        return find("hospitals", "hospitalNo", hospitalNo);
    }

    // ---------------------------------------------------------------- tickets

    String issueTicket(String userId, String device) {
        String device0 = device == null ? "" : device;
        for (JSONObject t : tickets.values()) {
            if (userId.equals(t.getString("userId")) && !device0.isEmpty() && !device0.equals(t.getString("device"))) {
                t.put("replaced", true);
            }
        }
        String ticket = "T" + newId("") + Long.toHexString(System.nanoTime());
        JSONObject t = new JSONObject();
        t.put("userId", userId);
        t.put("device", device0);
        t.put("time", System.currentTimeMillis());
        tickets.put(ticket, t);
        return ticket;
    }

    /** null when the ticket is good, else the error answer (44 unknown, 45 expired, 58 logged in elsewhere). */
    StandInServer.Res checkTicket(String ticket) {
        JSONObject t = tickets.get(ticket);
        if (t == null) return StandInServer.err(44, "登录已失效");
        if (t.getBooleanValue("replaced")) return StandInServer.err(58, "您的账号已在其他设备登录，如非本人操作，请及时修改密码");
        long age = System.currentTimeMillis() - t.getLongValue("time");
        if (age > setting("ticketDays", 30) * 86400000L) return StandInServer.err(45, "登录已过期");
        return null;
    }

    // ---------------------------------------------------------------- helpers

    /** A copy of a row without the given fields. */
    static JSONObject copy(JSONObject o, String... drop) {
        JSONObject c = new JSONObject(new java.util.LinkedHashMap<String, Object>());
        c.putAll(o);
        for (String d : drop) c.remove(d);
        return c;
    }

    /** The page object the app reads: content, pageCount, currentPage, count. */
    static JSONObject page(List<?> all, int page, int size) {
        JSONObject o = new JSONObject(new java.util.LinkedHashMap<String, Object>());
        int from = Math.min(all.size(), (page - 1) * size);
        o.put("content", new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
        o.put("pageCount", (all.size() + size - 1) / size);
        o.put("currentPage", page);
        o.put("count", all.size());
        return o;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
