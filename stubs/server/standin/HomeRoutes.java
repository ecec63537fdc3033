// Stand-in of the app's backend: home, doctor, vote and message paths.
package standin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.StandInServer.err;
import static standin.State.empty;

/** Messages: msgType 1 is a new report (extraValue holds its DocIndex as JSON text); isRead 0/1. */
final class HomeRoutes {
    private HomeRoutes() {
    }

    static void register(StandInServer s) {
        s.on("/app/getNotice", r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject n : r.state.rows("notices")) {
                if (!newer(n.getString("minVersion"), r.p("version"))) out.add(withUrl(r, n, "url", "/page/notice?noticeId=" + n.getString("noticeId")));
            }
            return out;
        });
        s.on("/app/getAdvert", r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject a : r.state.where("adverts", "locationCode", r.p("locationCode"))) {
                JSONObject v = withUrl(r, a, "picUrl", "/app/get_image?imageName=" + a.getString("image"));
                out.add(withUrl(r, v, "targetUrl", a.getString("targetUrl")));
            }
            return out;
        });
        s.on("/app/hospital_service/all", r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject sv : r.state.rows("services")) {
                boolean carded = empty(sv.getString("hospitalNo"));
                for (JSONObject c : MemberRoutes.cards(r, r.p("pid"))) carded |= c.getString("hospitalNo").equals(sv.getString("hospitalNo"));
                if (carded) out.add(withUrl(r, withUrl(r, sv, "iconUrl", "/app/get_image?imageName=" + sv.getString("image")), "targetUrl", sv.getString("targetUrl")));
            }
            return out;
        });
        s.on("/app/service/items", r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject i : r.state.rows("items")) {
                if (newer(i.getString("minVersion"), r.p("appVersion"))) continue;
                JSONObject v = withUrl(r, i, "iconUrl", "/app/get_image?imageName=" + i.getString("image"));
                out.add(empty(i.getString("targetUrl")) ? v : withUrl(r, v, "targetUrl", i.getString("targetUrl")));
            }
            return out;
        });
        s.on("/app/drug_task/get_drug_msg", r -> {
            JSONObject m = r.state.find("drugMessages", "drugMsgId", r.p("drugMsgId"));
            if (m == null) return err(18, "未找到此提醒");
            JSONObject v = State.copy(m);
            JSONObject p = r.state.patient(m.getString("pid"));
            v.put("name", p == null ? "" : p.getString("name"));
            return v;
        });
        s.on("/app/doctor/clinic_list", r -> {
            Map<String, JSONObject> doctors = new LinkedHashMap<>();
            for (JSONObject v : RecordRoutes.visitsOf(r, r.p("pid"))) {
                if (empty(v.getString("doctorId")) || (!r.p("disease").isEmpty() && !(v.getString("disease") + "," + v.getString("diagnosis")).contains(r.p("disease")))) continue;
                JSONObject d = doctors.get(v.getString("doctorId"));
                if (d == null) {
                    JSONObject seed = r.state.find("doctors", "doctorId", v.getString("doctorId"));
                    doctors.put(v.getString("doctorId"), d = State.copy(seed != null ? seed : v));
                    d.put("lastVisitDate", v.getString("startDateTime"));
                    d.put("visitCount", 0);
                }
                d.put("visitCount", d.getIntValue("visitCount") + 1);
            }
            return State.page(new ArrayList<>(doctors.values()), r.page(), r.state.setting("pageSize", 10));
        });
        s.on("/api/vote/get_waiting_vote_clinics", r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject vote : r.state.rows("votes")) {
                JSONObject v = r.state.find("visits", "visitId", vote.getString("visitId"));
                if (v == null || !r.p("pid").equals(v.getString("pid")) || vote.getIntValue("status") != 0) continue;
                JSONObject d = new JSONObject(new LinkedHashMap<String, Object>());
                for (String f : new String[]{"visitId", "hospitalNo", "patientId", "doctorId", "doctorName"}) d.put(f, v.getString(f));
                out.add(d);
            }
            return out;
        });
        s.on("/app/message/p_list", r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject m : messages(r)) {
                JSONObject v = State.copy(m, "docIds");
                if (m.getJSONArray("docIds") != null && !m.getJSONArray("docIds").isEmpty()) {
                    JSONObject d = r.state.find("docs", "docId", m.getJSONArray("docIds").getString(0));
                    if (d != null) v.put("extraValue", RecordRoutes.docView(r, d).toJSONString());
                }
                out.add(v);
            }
            return State.page(out, r.page(), r.state.setting("pageSize", 10));
        });
        s.on("/app/message/set_read_state", r -> {
            JSONObject m = r.state.find("messages", "msgId", r.p("msgId"));
            if (m == null) return err(18, "操作失败，请重试");
            m.put("isRead", Integer.parseInt(r.p("isRead")));
            return "";
        });
        s.on("/app/message/single_delete", r -> {
            JSONObject m = r.state.find("messages", "msgId", r.p("msgId"));
            if (m == null) return err(18, "操作失败，请重试");
            r.state.rows("messages").remove(m);
            return "";
        });
        s.on("/app/message/clear", r -> {
            r.state.rows("messages").removeAll(messages(r));
            return "";
        });
    }

    /** The user's messages, of one member when pid is given, newest first. */
    private static List<JSONObject> messages(StandInServer.Req r) {
        JSONObject u = AccountRoutes.user(r);
        List<JSONObject> out = new ArrayList<>();
        if (u == null) return out;
        for (JSONObject m : r.state.where("messages", "userId", u.getString("userId"))) {
            if (r.p("pid").isEmpty() || r.p("pid").equals(m.getString("pid"))) out.add(m);
        }
        out.sort((a, b) -> b.getString("date").compareTo(a.getString("date")));
        return out;
    }

    /** A copy with an absolute URL field: a path of this server gets the request's base. */
    static JSONObject withUrl(StandInServer.Req r, JSONObject o, String field, String url) {
        JSONObject c = State.copy(o);
        c.put(field, url == null ? "" : url.startsWith("/") ? r.base + url : url);
        return c;
    }

    /** Whether version a is newer than b (dotted numbers; an empty one is oldest). */
    static boolean newer(String a, String b) {
        if (empty(a)) return false;
        if (empty(b)) return false;
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) return p > q;
        }
        return false;
    }
}
