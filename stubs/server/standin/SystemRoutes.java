// Stand-in of the app's backend: system paths (get_url and its pages, versions and the APK, dictionaries, feedback, shares, images).
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static standin.StandInServer.err;
import static standin.State.empty;

/**
 * get_url answers every key of the seed's "urls" (a path of this server gets the base URL): the key is the
 * name of the app's constant in lower case (Constant.LAW_CLAUSE → "law_clause", PrefKeys.AD_URL → "ad_url",
 * Constants.URL_KEY_P → "url_key_p"), plus "ad_type". Pages are {@code <base>/page/<key>}; those the app
 * opens with a DES-encrypted "parameter" (key "12345678" or "your_key", ECB/PKCS5, Base64) read it, or plain
 * query params.
 */
final class SystemRoutes {
    private SystemRoutes() {
    }

    static void register(StandInServer s) {
        StandInServer.Route urls = r -> {
            JSONObject out = new JSONObject(new LinkedHashMap<String, Object>());
            for (Map.Entry<String, Object> e : r.state.object("urls").entrySet()) {
                String v = String.valueOf(e.getValue());
                out.put(e.getKey(), v.equals("/") ? r.base : v.startsWith("/") ? r.base + v : v);
            }
            out.put("ad_type", r.state.setting("adType", 0));
            return out;
        };
        s.onOpen("/app/system/get_url", urls);
        StandInServer.Route version = r -> {
            JSONObject v = State.copy(r.state.object("version"));
            v.put("url", r.base + "/app/system/download_apk?name=" + v.getString("apk"));
            v.put("version", v.getString("versionName")); // the current check (BaseActivity.checkUpdateInfo) reads "version"
            return v;
        };
        s.onOpen("/app/system/get_current_version", version);
        s.onOpen("/app/system/get_android_version", r -> { // the older login compares code with its versionCode
            JSONObject v = (JSONObject) version.handle(r);
            v.put("code", v.getString("versionCode"));
            return v;
        });
        s.onBinary("/app/system/download_apk", r -> {
            if (!r.p("name").equals(r.state.object("version").getString("apk"))) return StandInServer.status(404);
            byte[] apk = Images.apk(r.state.object("version").getString("versionName"));
            String range = r.headers.get("Range");
            int from = range == null ? 0 : Math.min(apk.length, Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1")));
            StandInServer.Res res = StandInServer.bytes(Arrays.copyOfRange(apk, from, apk.length), "application/vnd.android.package-archive");
            if (range != null) {
                res.status = 206;
                res.headers.put("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
            }
            return res;
        });
        s.onOpen("/app/system/partner_hospital_list", r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject h : r.state.rows("hospitals")) if (h.getIntValue("isPartner") == 1) out.add(h);
            return out;
        });
        s.onOpen("/app/dict/hospital_list", r -> r.state.rows("hospitals"));
        s.onOpen("/app/dict/getDicts", r -> {
            String type = r.p("dictType", "classCode", "dictCode");
            List<JSONObject> out = new ArrayList<>();
            Map<String, Integer> numbers = new LinkedHashMap<>();
            for (JSONObject d : r.state.rows("dicts")) {
                // dictId: the row's number inside its class (a child's pid names its parent's)
                int id = numbers.merge(d.getString("classCode"), 1, Integer::sum);
                if (!type.isEmpty() && !type.equals(d.getString("classCode"))) continue;
                JSONObject v = new JSONObject(new LinkedHashMap<String, Object>(d));
                v.put("dictId", id);
                v.put("diseaseName", d.getString("dictName"));
                v.put("diseaseInput", d.getString("dictInput"));
                out.add(v);
            }
            return out;
        });
        // {dictCode: update time in ms}, as DictUtil compares them; hospitals take the latest time
        s.onOpen("/app/dict/get_update_info", r -> {
            JSONObject out = new JSONObject(new LinkedHashMap<String, Object>());
            long latest = 0;
            for (Map.Entry<String, Object> e : r.state.object("dictUpdates").entrySet()) {
                long time = java.sql.Timestamp.valueOf(String.valueOf(e.getValue())).getTime();
                out.put(e.getKey(), time);
                latest = Math.max(latest, time);
            }
            out.put("hospital", latest);
            return out;
        });
        s.onOpen("/app/disease/list", r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject d : r.state.where("dicts", "classCode", "disease")) {
                JSONObject v = new JSONObject(new LinkedHashMap<String, Object>());
                v.put("diseaseName", d.getString("dictName"));
                v.put("diseaseInput", d.getString("dictInput"));
                v.put("orderNo", d.getIntValue("dictOrderNo"));
                out.add(v);
            }
            return out;
        });
        s.onOpen("/app/diagnosis/key_list", r -> {
            List<String> out = new ArrayList<>();
            String key = r.p("key", "keyword");
            for (JSONObject d : r.state.where("dicts", "classCode", "disease")) {
                if (d.getString("dictName").contains(key) || d.getString("dictInput").contains(key.toUpperCase())) out.add(d.getString("dictName"));
            }
            return out;
        });
        s.on("/app/system/feedback", r -> {
            if (empty(r.p("content")) && r.body.getJSONArray("files") == null) return err(8, "请填写意见反馈内容");
            JSONObject f = new JSONObject(new LinkedHashMap<String, Object>());
            f.put("feedbackId", r.state.newId("F"));
            for (String k : new String[]{"userId", "devicePlat", "contactMethod", "content"}) f.put(k, r.p(k));
            JSONArray files = new JSONArray();
            if (r.body.getJSONArray("files") != null) for (Object o : r.body.getJSONArray("files")) files.add(AccountRoutes.upload(r, (String) o, "feedback"));
            f.put("files", files);
            f.put("time", State.now());
            r.state.rows("feedbacks").add(f);
            return "";
        });
        s.on("/app/shareCtrl/add_share_record", r -> {
            JSONObject sh = new JSONObject(new LinkedHashMap<String, Object>());
            sh.put("shareId", r.p("share_id").isEmpty() ? r.state.newId("S") : r.p("share_id"));
            sh.put("userId", r.p("uid", "userId"));
            sh.put("pid", r.p("pid"));
            sh.put("docId", r.p("doc_index_id"));
            sh.put("shareUrl", r.p("share_url"));
            sh.put("sharePlat", r.p("share_plat"));
            sh.put("shareTime", State.now());
            sh.put("status", 1);
            r.state.rows("shares").add(sh);
            return sh;
        });
        s.on("/app/shareCtrl/get_share_record_list", r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject sh : r.state.where("shares", "userId", r.p("userId", "uid"))) {
                if (!r.p("pid").isEmpty() && !r.p("pid").equals(sh.getString("pid"))) continue;
                JSONObject v = State.copy(sh);
                JSONObject d = r.state.find("docs", "docId", sh.getString("docId"));
                JSONObject p = r.state.patient(sh.getString("pid"));
                v.put("reportName", d == null ? "" : d.getString("reportName"));
                v.put("patientName", p == null ? "" : p.getString("name"));
                out.add(0, v);
            }
            return State.page(out, r.page(), r.state.setting("pageSize", 10));
        });
        s.on("/app/shareCtrl/stop_share", r -> {
            JSONObject sh = r.state.find("shares", "shareId", r.p("share_id", "shareId"));
            if (sh == null) return err(18, "操作失败，请重试");
            sh.put("status", 0);
            return "";
        });
        s.onBinary("/app/get_image", r -> {
            byte[] img = RecordRoutes.image(r.state, r.p("imageName"));
            return img == null ? StandInServer.status(404) : StandInServer.bytes(img, Images.type(img));
        });
    }

    /** The plain HTML page of a get_url key, filled from the state. */
    static StandInServer.Res page(StandInServer.Req r, String key) {
        JSONObject seed = r.state.object("pages").getJSONObject(key);
        Map<String, String> q = new LinkedHashMap<>(r.query);
        q.putAll(decrypt(r.p("parameter")));
        StringBuilder b = new StringBuilder();
        if (key.equals("notice")) {
            JSONObject n = r.state.find("notices", "noticeId", q.get("noticeId"));
            if (n == null) return StandInServer.status(404);
            b.append("<h3>").append(n.getString("noticeTitle")).append("</h3><p>").append(n.getString("content")).append("</p>");
        } else {
            if (seed == null) return StandInServer.status(404);
            b.append("<h3>").append(seed.getString("title")).append("</h3><p>").append(seed.getString("body")).append("</p>");
        }
        JSONObject p = r.state.patient(q.get("pid"));
        if (key.startsWith("bind_card")) {
            b.append("<ul>");
            for (JSONObject h : r.state.rows("hospitals")) if (h.getIntValue("isPartner") == 1) b.append("<li>").append(h.getString("hospitalName")).append("</li>");
            b.append("</ul>");
            if (p != null) for (JSONObject c : MemberRoutes.cards(r, p.getString("pid"))) {
                b.append("<p>").append(c.getString("hospitalName")).append(' ').append(c.getString("cardNo")).append("</p>");
            }
        }
        if (key.equals("health_record") && p != null) {
            b.append("<p>").append(p.getString("name")).append("</p><p>").append(tagNames(p.getJSONArray("allergic"))).append("</p><p>")
                    .append(tagNames(p.getJSONArray("diseases"))).append("</p><p>").append(RecordRoutes.visitsOf(r, p.getString("pid")).size()).append("</p>");
        }
        if (key.startsWith("recipe_report")) {
            for (JSONObject d : r.state.where("docs", "visitId", String.valueOf(q.get("visitId")))) {
                if ("5".equals(d.getString("reportType")) && (!q.containsKey("reportNo") || q.get("reportNo").equals(d.getString("reportNo")))) b.append(RecordRoutes.reportHtml(d));
            }
        }
        if (key.equals("share_page") && q.containsKey("docrowkey")) {
            b.append("<img src=\"").append(r.base).append("/app/doc/stream?docrowkey=").append(q.get("docrowkey")).append("\"/>");
        }
        String title = seed != null ? seed.getString("title") : key;
        return StandInServer.html("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + b + "</body></html>");
    }

    private static String tagNames(JSONArray tags) {
        StringBuilder b = new StringBuilder();
        if (tags != null) for (Object o : tags) b.append(((JSONObject) o).getString("tagName")).append(' ');
        return b.toString().trim();
    }

    /** The app's DES "parameter" (a query string), or nothing when it is absent or not readable. */
    private static Map<String, String> decrypt(String parameter) {
        Map<String, String> out = new LinkedHashMap<>();
        if (parameter.isEmpty()) return out;
        for (String key : new String[]{"12345678", "your_key"}) { // the report pages' key, the health record's
            try {
                Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DES"));
                StandInServer.parseForm(new String(c.doFinal(Base64.getMimeDecoder().decode(parameter)), StandardCharsets.UTF_8), out);
                return out;
            } catch (Exception e) {
                out.clear();
            }
        }
        return out;
    }
}
