// Stand-in of the app's backend: member paths (attentions, members, patient info, settings, tags, cards).
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static standin.StandInServer.err;
import static standin.State.empty;

/**
 * OperateType codes in tag and document edits: 1 add, 2 update, 3 delete. Tag types: 3 allergy, 4 main
 * disease. Card types: 1 就诊卡, 2 医保卡, 3 居民健康卡; a card's status is 1 bound, 0 removed.
 */
final class MemberRoutes {
    static final int ADD = 1, UPDATE = 2, DELETE = 3;
    private static final String[] FIELDS = {"name", "nickName", "idNo", "mobile", "aboBlood", "rhBlood", "weight",
            "height", "sex", "birthday", "medicalInstruanceNo", "relationship"};

    private MemberRoutes() {
    }

    static void register(StandInServer s) {
        s.on("/app/user/getAttentions", r -> {
            JSONObject u = AccountRoutes.user(r);
            if (u == null) return AccountRoutes.noUser();
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject p : members(r, u)) list.add(attention(r, u, p));
            return State.page(list, 1, Math.max(1, list.size()));
        });
        s.on("/app/user/change", r -> {
            JSONObject u = AccountRoutes.user(r);
            JSONObject p = member(r, u);
            if (p == null) return err(52, "操作失败，无法获取到成员信息，请重试");
            u.put("currentPid", p.getString("pid"));
            return attention(r, u, p);
        });
        StandInServer.Route add = r -> {
            JSONObject u = AccountRoutes.user(r);
            if (u == null) return AccountRoutes.noUser();
            if (empty(r.p("name"))) return err(8, "请填写成员姓名");
            if (members(r, u).size() >= r.state.setting("maxMembers", 10)) return err(8, "成员数量已达上限");
            JSONObject p = newPatient(r, u.getString("userId"), r.p("name"));
            fill(r, p);
            return attention(r, u, p);
        };
        s.on("/app/patient/create", add);
        s.on("/app/patient/add", add);
        s.on("/app/patient/update", r -> {
            JSONObject u = AccountRoutes.user(r);
            JSONObject p = member(r, u);
            if (p == null) return err(52, "操作失败，无法获取到成员信息，请重试");
            fill(r, p);
            return attention(r, u, p);
        });
        s.on("/app/patient/edit", r -> {
            JSONObject p = member(r, AccountRoutes.user(r));
            if (p == null) return err(52, "操作失败，无法获取到成员信息，请重试");
            fill(r, p);
            return info(r, p);
        });
        s.on("/app/patient/delete", r -> {
            JSONObject u = AccountRoutes.user(r);
            JSONObject p = member(r, u);
            if (p == null) return err(52, "操作失败，无法获取到成员信息，请重试");
            if (p.getIntValue("isSelf") == 1) return err(46, "该成员不可修改");
            r.state.rows("patients").remove(p);
            r.state.rows("cards").removeAll(r.state.where("cards", "pid", p.getString("pid")));
            if (p.getString("pid").equals(u.getString("currentPid"))) u.put("currentPid", members(r, u).get(0).getString("pid"));
            return "";
        });
        s.on("/app/patient/getInfos", r -> {
            JSONObject p = member(r, AccountRoutes.user(r));
            return p == null ? err(52, "操作失败，无法获取到成员信息，请重试") : info(r, p);
        });
        s.on("/app/patient/show", r -> {
            JSONObject u = AccountRoutes.user(r);
            for (Object o : r.body.getJSONArray("data")) {
                JSONObject item = (JSONObject) o;
                JSONObject p = r.state.patient(item.getString("pid"));
                if (p != null && p.getString("userId").equals(u.getString("userId"))) p.put("isShow", item.getIntValue("isShow"));
            }
            return "";
        });
        s.on("/app/patient/setting", r -> {
            JSONObject u = AccountRoutes.user(r);
            JSONObject config = u.getJSONObject("displayConfig");
            if (config == null) u.put("displayConfig", config = new JSONObject(new java.util.LinkedHashMap<String, Object>()));
            for (Object o : r.body.getJSONArray("data")) config.put(((JSONObject) o).getString("code"), ((JSONObject) o).getIntValue("isShow"));
            StringBuilder b = new StringBuilder();
            for (String k : config.keySet()) b.append(b.length() == 0 ? "" : ",").append(k).append(':').append(config.get(k));
            return b.toString();
        });
        s.on("/app/tags/stick", r -> {
            JSONObject p = r.state.patient(r.p("stickId", "pid"));
            if (p == null) return err(52, "操作失败，无法获取到成员信息，请重试");
            String list = r.body.getIntValue("tagType") == 4 ? "diseases" : "allergic";
            JSONArray tags = p.getJSONArray(list);
            if (tags == null) p.put(list, tags = new JSONArray());
            for (Object o : r.body.getJSONArray("tags")) {
                JSONObject t = (JSONObject) o;
                JSONObject old = null;
                for (Object e : tags) if (((JSONObject) e).getString("reId").equals(t.getString("reId"))) old = (JSONObject) e;
                int op = t.getIntValue("operateType");
                if (op == DELETE) tags.remove(old);
                else if (op == UPDATE && old != null) old.put("orderNo", t.getIntValue("orderNo"));
                else if (op == ADD) tags.add(tag(r, t.getString("tagName"), r.body.getIntValue("tagType"), t.getIntValue("orderNo")));
            }
            tags.sort(Comparator.comparingInt(o -> ((JSONObject) o).getIntValue("orderNo")));
            return tags;
        });
        s.on("/app/tags/statistic_tags", r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject t : r.state.where("tags", "userId", r.p("userId"))) {
                JSONObject c = State.copy(t);
                int uses = 0;
                for (JSONObject p : r.state.where("patients", "userId", r.p("userId"))) {
                    for (String list : new String[]{"allergic", "diseases"}) {
                        JSONArray a = p.getJSONArray(list);
                        if (a != null) for (Object o : a) if (t.getString("tagName").equals(((JSONObject) o).getString("tagName"))) uses++;
                    }
                }
                c.put("useCount", String.valueOf(uses));
                out.add(c);
            }
            return out;
        });
        s.on("/app/tags/delete_user_tag", r -> {
            JSONObject t = r.state.find("tags", "tagId", r.p("tagId"));
            if (t == null || !t.getString("userId").equals(r.p("userId"))) return err(18, "操作失败，请重试");
            r.state.rows("tags").remove(t);
            return "";
        });
        s.on("/app/patient/app_band", r -> {
            JSONObject p = member(r, AccountRoutes.user(r));
            if (p == null) return err(52, "操作失败，无法获取到成员信息，请重试");
            JSONObject h = r.state.hospital(r.p("hospitalNo"));
            if (h == null) return err(22, "绑定信息有误，请核对后重试");
            if (empty(r.p("cardNo"))) return err(16, "无效就诊卡");
            for (JSONObject c : r.state.where("cards", "hospitalNo", r.p("hospitalNo"))) {
                if (c.getString("cardNo").equals(r.p("cardNo")) && c.getIntValue("status") == 1) return err(14, "就诊卡已绑定");
            }
            if (!empty(p.getString("idNo")) && !empty(r.p("idNo")) && !p.getString("idNo").equals(r.p("idNo"))) return err(35, "身份证号码错误");
            JSONObject c = new JSONObject(new java.util.LinkedHashMap<String, Object>());
            c.put("cardId", r.state.newId("C"));
            c.put("pid", p.getString("pid"));
            c.put("hospitalNo", h.getString("hospitalNo"));
            c.put("hospitalName", h.getString("hospitalName"));
            c.put("cardType", r.p("cardType").isEmpty() ? "1" : r.p("cardType"));
            c.put("cardNo", r.p("cardNo"));
            c.put("patientId", r.p("cardNo"));
            c.put("name", r.p("name").isEmpty() ? p.getString("name") : r.p("name"));
            c.put("idNo", r.p("idNo").isEmpty() ? p.getString("idNo") : r.p("idNo"));
            c.put("status", 1);
            r.state.rows("cards").add(c);
            if (empty(p.getString("idNo"))) p.put("idNo", c.getString("idNo"));
            return cards(r, p.getString("pid"));
        });
        s.on("/app/patient/get_bind_card_list", r -> cards(r, r.p("pid")));
        s.on("/app/patient/remove_band_card", r -> cardStatus(r, 0));
        s.on("/app/patient/renew_band_card", r -> cardStatus(r, 1));
        s.on("/app/patient/delete_band_card", r -> {
            JSONObject c = r.state.find("cards", "cardId", r.p("cardId"));
            if (c == null) return err(18, "操作失败，请重试");
            r.state.rows("cards").remove(c);
            return cards(r, c.getString("pid"));
        });
        s.on("/app/patient/batch_del_bind_card", r -> {
            for (String id : r.p("cardIds", "cardId").replaceAll("[\\[\\]\" ]", "").split(",")) {
                r.state.rows("cards").remove(r.state.find("cards", "cardId", id));
            }
            return cards(r, r.p("pid"));
        });
        s.on("/app/patient/visit_hospital", r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject h : r.state.rows("hospitals")) {
                String no = h.getString("hospitalNo");
                boolean used = false;
                for (JSONObject v : r.state.where("visits", "pid", r.p("pid"))) used |= no.equals(v.getString("hospitalNo"));
                for (JSONObject c : r.state.where("cards", "pid", r.p("pid"))) used |= no.equals(c.getString("hospitalNo"));
                if (used) out.add(h);
            }
            return out;
        });
        s.on("/app/health/get_health_info", r -> {
            JSONObject p = member(r, AccountRoutes.user(r));
            return p == null ? err(52, "操作失败，无法获取到成员信息，请重试") : info(r, p);
        });
        s.on("/app/health/update_health_info", r -> {
            JSONObject p = member(r, AccountRoutes.user(r));
            if (p == null) return err(52, "操作失败，无法获取到成员信息，请重试");
            fill(r, p);
            return info(r, p);
        });
    }

    static JSONObject newPatient(StandInServer.Req r, String userId, String name) {
        JSONObject p = new JSONObject(new java.util.LinkedHashMap<String, Object>());
        p.put("pid", r.state.newId("P"));
        p.put("userId", userId);
        p.put("name", name);
        p.put("nickName", "");
        p.put("headIcon", "");
        p.put("isSelf", 0);
        p.put("isShow", 1);
        p.put("allergic", new JSONArray());
        p.put("diseases", new JSONArray());
        r.state.rows("patients").add(p);
        return p;
    }

    /** Copies the member fields the request carries; headIcon may be Base64 image bytes; allergic a tag list. */
    private static void fill(StandInServer.Req r, JSONObject p) {
        for (String f : FIELDS) if (r.query.containsKey(f) || r.body.containsKey(f)) p.put(f, r.p(f));
        if (!r.p("isAuthoRize").isEmpty()) p.put("isAuthorize", Integer.parseInt(r.p("isAuthoRize")));
        String icon = r.p("headIcon");
        if (icon.length() > 64) p.put("headIcon", AccountRoutes.upload(r, icon, "member_" + p.getString("pid")));
        JSONArray tags = r.body.getJSONArray(r.body.containsKey("allergic") ? "allergic" : "alergic");
        if (tags != null) {
            JSONArray a = new JSONArray();
            for (Object o : tags) {
                JSONObject t = o instanceof JSONObject ? (JSONObject) o : new JSONObject();
                a.add(tag(r, o instanceof JSONObject ? t.getString("tagName") : String.valueOf(o), 3, a.size()));
            }
            p.put("allergic", a);
        }
    }

    private static JSONObject tag(StandInServer.Req r, String name, int type, int orderNo) {
        JSONObject t = new JSONObject(new java.util.LinkedHashMap<String, Object>());
        t.put("reId", r.state.newId("R"));
        t.put("tagType", type);
        t.put("tagName", name);
        t.put("orderNo", orderNo);
        return t;
    }

    /** The user's members, self first. */
    static List<JSONObject> members(StandInServer.Req r, JSONObject u) {
        List<JSONObject> list = r.state.where("patients", "userId", u.getString("userId"));
        list.sort(Comparator.comparingInt(p -> -p.getIntValue("isSelf")));
        return list;
    }

    /** The member the request names (pid), of the request's user when known; the user's current one without pid. */
    static JSONObject member(StandInServer.Req r, JSONObject u) {
        String pid = r.p("pid");
        if (pid.isEmpty() && u != null) pid = u.getString("currentPid");
        JSONObject p = r.state.patient(pid);
        if (p == null || (u != null && !u.getString("userId").equals(p.getString("userId")))) return null;
        return p;
    }

    private static JSONObject attention(StandInServer.Req r, JSONObject u, JSONObject p) {
        JSONObject a = State.copy(p, "allergic", "diseases");
        a.put("showFlag", p.getString("pid").equals(u.getString("currentPid")) ? 1 : 0);
        a.put("cardCount", cards(r, p.getString("pid")).size());
        return a;
    }

    static List<JSONObject> cards(StandInServer.Req r, String pid) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : r.state.where("cards", "pid", pid)) if (c.getIntValue("status") == 1) out.add(c);
        return out;
    }

    private static Object cardStatus(StandInServer.Req r, int status) {
        JSONObject c = r.state.find("cards", "cardId", r.p("cardId"));
        if (c == null) return err(18, "操作失败，请重试");
        c.put("status", status);
        return r.state.where("cards", "pid", c.getString("pid"));
    }

    /** The member's summary (home.vo.Patient / common.entry.Patient): sex as text, age, cards, clinic visits (newest first) and last visit, last drugs, last checkup. */
    static JSONObject info(StandInServer.Req r, JSONObject p) {
        String pid = p.getString("pid");
        JSONObject info = State.copy(p);
        List<JSONObject> cards = cards(r, pid);
        info.put("cards", cards);
        info.put("cardCount", cards.size());
        info.put("sex", "1".equals(p.getString("sex")) ? "男" : "2".equals(p.getString("sex")) ? "女" : p.getString("sex"));
        if (!empty(p.getString("birthday"))) info.put("age", java.time.Period.between(java.time.LocalDate.parse(p.getString("birthday")), java.time.LocalDate.now()).getYears());
        List<JSONObject> clinicVisits = new ArrayList<>();
        info.put("clinicVisits", clinicVisits);
        List<JSONObject> visits = RecordRoutes.visitsOf(r, pid);
        for (JSONObject v : visits) {
            if (!"2".equals(v.getString("visitType"))) clinicVisits.add(RecordRoutes.visitView(r, v));
            if ("2".equals(v.getString("visitType")) && !info.containsKey("lastMedical")) {
                JSONObject m = new JSONObject(new java.util.LinkedHashMap<String, Object>());
                m.put("checkinTime", v.getString("startDateTime"));
                m.put("hospitalName", v.getString("hospitalName"));
                m.put("testAppointmentType", v.getString("diagnosis"));
                m.put("visitId", v.getString("visitId"));
                m.put("hospitalNo", v.getString("hospitalNo"));
                m.put("patientId", v.getString("patientId"));
                info.put("lastMedical", m);
            }
        }
        if (!clinicVisits.isEmpty()) info.put("lastClinicVisit", clinicVisits.get(0));
        JSONObject drug = RecordRoutes.lastRecipe(r, pid);
        if (drug != null) info.put("lastDrug", drug);
        return info;
    }
}
