// Stand-in of the app's backend: medical record paths (visits, documents, report pages, DICOM series, checkups).
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.StandInServer.err;
import static standin.State.empty;

/**
 * Visit types: "0" 门诊, "1" 住院, "2" 体检, "3" 急诊; dataResoure 1 hospital, 2 the user's own. A document's
 * pages are its {@code docRowkey} (page 1) and {@code docRowkey_n}; a DICOM series' images are
 * {@code serialId_n}; a checkup's scans {@code <visitId>_scan_n}.
 */
final class RecordRoutes {
    private RecordRoutes() {
    }

    static void register(StandInServer s) {
        s.on("/app/doc/get_report_type", r -> {
            Map<String, JSONObject> types = new LinkedHashMap<>();
            JSONArray wanted = r.body.getJSONArray("reportTypes");
            for (JSONObject v : filtered(r)) {
                for (JSONObject d : r.state.where("docs", "visitId", v.getString("visitId"))) {
                    String type = d.getString("reportType");
                    if (wanted != null && !wanted.isEmpty() && !wanted.contains(type)) continue;
                    JSONObject t = types.get(type);
                    if (t == null) {
                        types.put(type, t = new JSONObject(new LinkedHashMap<String, Object>()));
                        t.put("reportType", type);
                        t.put("reportTypeName", r.state.object("reportTypes").getString(type));
                        t.put("reportTypeCount", 0);
                        t.put("reportClasses", new JSONArray());
                    }
                    t.put("reportTypeCount", t.getIntValue("reportTypeCount") + 1);
                    JSONObject c = null;
                    for (Object o : t.getJSONArray("reportClasses")) if (((JSONObject) o).getString("reportClass").equals(d.getString("reportClass"))) c = (JSONObject) o;
                    if (c == null) {
                        t.getJSONArray("reportClasses").add(c = new JSONObject(new LinkedHashMap<String, Object>()));
                        c.put("reportClass", d.getString("reportClass"));
                        c.put("reportName", d.getString("reportName"));
                        c.put("reportClassCount", 0);
                        c.put("existFlag", 1);
                        c.put("docIndexId", d.getString("docId"));
                    }
                    c.put("reportClassCount", c.getIntValue("reportClassCount") + 1);
                    if (d.getIntValue("existFlag") == 0) c.put("existFlag", 0);
                }
            }
            return State.page(new ArrayList<>(types.values()), r.page(), r.state.setting("pageSize", 10)).get("content");
        });
        StandInServer.Route list = r -> {
            List<JSONObject> views = new ArrayList<>();
            for (JSONObject v : filtered(r)) views.add(visitView(r, v));
            return State.page(views, r.page(), r.state.setting("pageSize", 10));
        };
        s.on("/app/clinic_visit/list", list);
        s.on("/app/doctor/p_visit_list", list);
        s.on("/app/doctor/statistic", RecordRoutes::statistic);
        s.on("/app/statistic/diagnosis_visit_record", RecordRoutes::statistic);
        s.on("/app/clinic_visit/show_diagnosis_list", r -> diseases(r, "disease"));
        s.on("/app/clinic_visit/diagnosis_list", r -> diseases(r, "diagnosis"));
        s.on("/app/doc/list", r -> {
            JSONObject out = new JSONObject(new LinkedHashMap<String, Object>());
            out.put("selfData", new JSONArray());
            out.put("hospitalData", new JSONArray());
            for (JSONObject d : r.state.where("docs", "visitId", r.p("visitId"))) {
                out.getJSONArray(d.getIntValue("dataResource") == 2 ? "selfData" : "hospitalData").add(docView(r, d));
            }
            return out;
        });
        s.on("/app/doc/select_by_visit", r -> {
            List<JSONObject> docs = new ArrayList<>();
            for (JSONObject d : r.state.where("docs", "visitId", r.p("visitId"))) {
                if (r.p("reportType").isEmpty() || r.p("reportType").equals(d.getString("reportType"))) docs.add(docView(r, d));
            }
            return State.page(docs, r.page(), r.state.setting("pageSize", 10));
        });
        s.on("/app/doc/select_by_report_type", r -> byDate(r, "reportType"));
        s.on("/app/doc/select_by_report_class", r -> byDate(r, "reportClass"));
        s.on("/app/doc/select_by_id", r -> {
            JSONObject d = r.state.find("docs", "docId", r.p("docId", "id"));
            return d == null ? err(18, "未找到此记录") : docView(r, d);
        });
        s.on("/app/message/get_docs", r -> {
            JSONObject m = r.state.find("messages", "msgId", r.p("msgId"));
            List<JSONObject> out = new ArrayList<>();
            if (m != null) for (Object id : m.getJSONArray("docIds")) out.add(docView(r, r.state.find("docs", "docId", (String) id)));
            return out;
        });
        s.on("/app/doc/stream_array", r -> {
            JSONObject d = r.state.find("docs", "docRowkey", r.p("docrowkey"));
            if (d == null) return err(18, "未找到此报告");
            List<JSONObject> pages = new ArrayList<>();
            for (int i = 0; i < Math.max(1, d.getIntValue("pageCount")); i++) {
                JSONObject page = new JSONObject();
                page.put("reportValue", Base64.getEncoder().encodeToString(image(r.state, i == 0 ? d.getString("docRowkey") : d.getString("docRowkey") + "_" + i)));
                pages.add(page);
            }
            if (d.getIntValue("existFlag") == 0) d.put("existFlag", 1);
            return pages;
        });
        s.onBinary("/app/doc/stream", RecordRoutes::stream);
        s.onBinary("/app/dcm/image/stream", RecordRoutes::stream);
        s.on("/app/doc/get_report_html", r -> {
            JSONObject d = null;
            for (JSONObject x : r.state.where("docs", "reportNo", r.p("reportNo"))) {
                if (x.getString("hospitalNo").equals(r.p("hospitalNo"))) d = x;
            }
            return d == null ? err(18, "未找到此报告") : reportHtml(d);
        });
        s.on("/app/dcm/getSerialIdGroup", r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject series : series(r)) {
                JSONObject g = new JSONObject(new LinkedHashMap<String, Object>());
                g.put("serialId", series.getString("serialId"));
                g.put("thumbnailRowkey", series.getString("serialId") + "_0");
                g.put("count", series.getIntValue("count"));
                g.put("orderNo", series.getIntValue("orderNo"));
                out.add(g);
            }
            return out;
        });
        StandInServer.Route dcmInfo = r -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject series : series(r)) {
                if (!r.p("serialId").isEmpty() && !r.p("serialId").equals(series.getString("serialId"))) continue;
                for (int i = 0; i < series.getIntValue("count"); i++) {
                    JSONObject f = new JSONObject(new LinkedHashMap<String, Object>());
                    JSONObject img = new JSONObject();
                    img.put("imgRowkey", series.getString("serialId") + "_" + i);
                    f.put("dcmFileName", series.getString("serialId") + "_" + i + ".dcm");
                    f.put("dcmImgs", new JSONArray(java.util.Collections.<Object>singletonList(img)));
                    f.put("tags", series.getJSONObject("tags"));
                    out.add(f);
                }
            }
            return out;
        };
        s.on("/app/dcm/getSerialIdDcmInfo", dcmInfo);
        s.on("/app/dcm/getInfo", dcmInfo);
        s.on("/app/clinic_visit/create", r -> {
            JSONObject v = new JSONObject(new LinkedHashMap<String, Object>());
            v.put("visitId", r.state.newId("V"));
            v.put("visitRecordId", v.getString("visitId"));
            v.put("dataResoure", 2);
            StandInServer.Res bad = editVisit(r, v);
            if (bad != null) return bad;
            r.state.rows("visits").add(v);
            return visitView(r, v);
        });
        s.on("/app/clinic_visit/update", r -> {
            JSONObject v = r.state.find("visits", "visitId", r.p("visitRecordId", "visitId"));
            if (v == null) return err(18, "未找到此记录");
            if (v.getIntValue("dataResoure") == 1) return err(23, "该病历不能被删除");
            StandInServer.Res bad = editVisit(r, v);
            return bad != null ? bad : visitView(r, v);
        });
        s.on("/app/clinic_visit/updateImgs", r -> {
            JSONObject v = r.state.find("visits", "visitId", r.p("visitId"));
            JSONArray docs = r.body.getJSONArray("doucuments");
            if (v == null && docs != null && !docs.isEmpty()) v = r.state.find("visits", "visitId", docs.getJSONObject(0).getString("visitId"));
            if (v == null) {
                v = new JSONObject(new LinkedHashMap<String, Object>());
                v.put("visitId", r.state.newId("V"));
                v.put("visitRecordId", v.getString("visitId"));
                v.put("dataResoure", 2);
                r.state.rows("visits").add(v);
            }
            r.body.remove("doucuments");
            editVisit(r, v);
            List<JSONObject> out = new ArrayList<>();
            if (docs != null) {
                for (Object o : docs) {
                    JSONObject in = (JSONObject) o;
                    if (empty(in.getString("doc"))) continue; // a photo the app could not read: no picture sent
                    JSONObject d = addDoc(r, v, in);
                    JSONObject info = State.copy(in, "doc");
                    info.put("reportNamePath", in.getString("reportName"));
                    info.put("docId", d.getString("docId"));
                    info.put("visitId", v.getString("visitId"));
                    out.add(info);
                }
            }
            return out;
        });
        s.on("/app/clinic_visit/updateImgReportType", r -> {
            JSONObject d = r.state.find("docs", "docId", r.p("docId"));
            if (d == null) return err(18, "未找到此记录");
            for (String f : new String[]{"reportType", "reportClass", "reportName"}) if (!r.p(f).isEmpty()) d.put(f, r.p(f));
            return docView(r, d);
        });
        s.on("/app/clinic_visit/deleteImg", r -> {
            JSONObject d = r.state.find("docs", "docId", r.p("docId"));
            if (d == null || d.getIntValue("dataResource") != 2) return err(18, "未找到此记录");
            r.state.rows("docs").remove(d);
            return "";
        });
        s.on("/app/clinic_visit/delete", r -> {
            JSONObject v = r.state.find("visits", "visitId", r.p("visitRecordId", "visitId"));
            if (v == null) return err(18, "未找到此记录");
            if (v.getIntValue("dataResoure") == 1) return err(23, "该病历不能被删除");
            r.state.rows("visits").remove(v);
            r.state.rows("docs").removeAll(r.state.where("docs", "visitId", v.getString("visitId")));
            return "";
        });
        s.on("/app/medicalCheckup/get_medical_summary", r -> {
            List<JSONObject> out = new ArrayList<>();
            JSONObject c = checkup(r);
            if (c != null) for (Object o : c.getJSONArray("divisions")) {
                JSONObject d = State.copy((JSONObject) o, "items");
                d.put("testAppId", c.getString("visitId"));
                d.put("eid", c.getString("patientId"));
                out.add(d);
            }
            return out;
        });
        s.on("/app/medicalCheckup/get_medical_suggest", r -> {
            JSONObject c = checkup(r);
            if (c == null) return err(18, "未找到此记录");
            JSONObject out = new JSONObject();
            out.put("testAppId", c.getString("visitId"));
            out.put("suggest", c.getString("suggest"));
            return out;
        });
        s.on("/app/medicalCheckup/get_medical_result", r -> {
            JSONObject c = checkup(r);
            return c == null ? err(18, "未找到此记录") : c.getJSONArray("divisions");
        });
        s.on("/app/medicalCheckup/get_medical_report", r -> {
            JSONObject c = checkup(r);
            if (c == null) return err(18, "未找到此记录");
            JSONObject v = r.state.find("visits", "visitId", c.getString("visitId"));
            JSONObject w = State.copy(visitView(r, v), "reportTypes");
            w.put("visitDateTime", v.getString("startDateTime"));
            JSONArray keys = new JSONArray();
            for (int i = 0; i < c.getIntValue("scanCount"); i++) {
                JSONObject k = new JSONObject();
                k.put("IMG_ROWKEY", c.getString("visitId") + "_scan_" + i);
                k.put("TESTAPPID", c.getString("visitId"));
                k.put("REPORT_NO", c.getString("visitId"));
                keys.add(k);
            }
            w.put("docrowkeyList", keys);
            return java.util.Collections.singletonList(w);
        });
    }

    /** The member's visits, newest first. */
    static List<JSONObject> visitsOf(StandInServer.Req r, String pid) {
        List<JSONObject> list = r.state.where("visits", "pid", pid);
        list.sort((a, b) -> b.getString("startDateTime").compareTo(a.getString("startDateTime")));
        return list;
    }

    /** The request's member's visits, filtered by data resource, visit type, year, disease, doctor and hospital. */
    private static List<JSONObject> filtered(StandInServer.Req r) {
        JSONArray res = r.body.getJSONArray("dataResoures"), types = r.body.getJSONArray("visitTypes");
        JSONArray years = r.body.getJSONArray("yearCondition"), diseases = r.body.getJSONArray("diseases");
        List<String> words = new ArrayList<>();
        if (diseases != null) for (Object o : diseases) words.add(String.valueOf(o));
        if (!r.p("disease").isEmpty()) words.add(r.p("disease"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject v : visitsOf(r, r.p("pid"))) {
            if (res != null && !res.isEmpty() && !res.contains(v.getIntValue("dataResoure"))
                    && !res.contains(String.valueOf(v.getIntValue("dataResoure")))) continue;
            if (types != null && !types.isEmpty() && !types.contains(v.getString("visitType"))) continue;
            if (!r.p("doctorId").isEmpty() && !r.p("doctorId").equals(v.getString("doctorId"))) continue;
            if (!r.p("doctorId").isEmpty() && !r.p("hospitalNo").isEmpty() && !r.p("hospitalNo").equals(v.getString("hospitalNo"))) continue;
            if (years != null && !years.isEmpty()) {
                int year = Integer.parseInt(v.getString("startDateTime").substring(0, 4));
                boolean in = false;
                for (Object o : years) {
                    JSONObject y = (JSONObject) o;
                    int want = Integer.parseInt(y.getString("year").replaceAll("\\D", ""));
                    in |= y.getIntValue("isCurrentYear") == 1 ? year <= want : year == want;
                }
                if (!in) continue;
            }
            if (!words.isEmpty()) {
                boolean in = false;
                for (String w : words) in |= (v.getString("disease") + "," + v.getString("diagnosis")).contains(w);
                if (!in) continue;
            }
            out.add(v);
        }
        return out;
    }

    /** A visit as the app reads it (ClinicVisitRecord), with its report types and counts, and its documents. */
    static JSONObject visitView(StandInServer.Req r, JSONObject v) {
        JSONObject out = State.copy(v);
        Map<String, JSONObject> types = new LinkedHashMap<>();
        List<JSONObject> docs = r.state.where("docs", "visitId", v.getString("visitId"));
        for (JSONObject d : docs) {
            JSONObject t = types.get(d.getString("reportType"));
            if (t == null) {
                types.put(d.getString("reportType"), t = new JSONObject(new LinkedHashMap<String, Object>()));
                t.put("reportType", d.getString("reportType"));
                t.put("reportTypeName", r.state.object("reportTypes").getString(d.getString("reportType")));
                t.put("reportCount", 0);
            }
            t.put("reportCount", t.getIntValue("reportCount") + 1);
        }
        out.put("reportTypes", new ArrayList<>(types.values()));
        out.put("reportCount", String.valueOf(docs.size()));
        JSONArray hospitalDocs = new JSONArray(), selfDocs = new JSONArray();
        for (JSONObject d : docs) (d.getIntValue("dataResource") == 2 ? selfDocs : hospitalDocs).add(docView(r, d));
        out.put("hospitalDocIndexList", hospitalDocs);
        out.put("selfDocIndexList", selfDocs);
        return out;
    }

    /** A document as the app reads it (DocIndex). */
    static JSONObject docView(StandInServer.Req r, JSONObject d) {
        JSONObject out = State.copy(d, "colour", "items", "drugs", "pageCount", "upload");
        out.put("reportTypeName", r.state.object("reportTypes").getString(d.getString("reportType")));
        if ("5".equals(d.getString("reportType"))) out.put("reportUrl", r.base + "/page/recipe_report_single");
        return out;
    }

    private static Object statistic(StandInServer.Req r) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject v : filtered(r)) counts.merge(v.getString("visitType"), 1, Integer::sum);
        List<JSONObject> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            JSONObject c = new JSONObject(new LinkedHashMap<String, Object>());
            c.put("code", e.getKey());
            c.put("count", e.getValue());
            out.add(c);
        }
        return out;
    }

    /** The distinct diseases (or diagnoses) of the member's visits. */
    private static Object diseases(StandInServer.Req r, String field) {
        List<String> out = new ArrayList<>();
        for (JSONObject v : visitsOf(r, r.p("pid"))) {
            for (String d : String.valueOf(v.getString(field)).split("[,，]")) if (!d.isEmpty() && !"null".equals(d) && !out.contains(d)) out.add(d);
        }
        return out;
    }

    /** Documents of a report type or class, grouped by visit date (DocIndexGroupByDate). */
    private static Object byDate(StandInServer.Req r, String field) {
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        for (JSONObject v : filtered(r)) {
            for (JSONObject d : r.state.where("docs", "visitId", v.getString("visitId"))) {
                if (!r.p(field).equals(d.getString(field))) continue;
                JSONObject g = groups.get(v.getString("visitId"));
                if (g == null) {
                    groups.put(v.getString("visitId"), g = new JSONObject(new LinkedHashMap<String, Object>()));
                    g.put("visitDateTime", v.getString("startDateTime"));
                    g.put("docIndexeList", new JSONArray());
                }
                g.getJSONArray("docIndexeList").add(docView(r, d));
            }
        }
        return State.page(new ArrayList<>(groups.values()), r.page(), r.state.setting("pageSize", 10));
    }

    private static List<JSONObject> series(StandInServer.Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject x : r.state.where("dcmSeries", "imageAccNo", r.p("imageAccNo"))) {
            if (r.p("hospitalNo").isEmpty() || r.p("hospitalNo").equals(x.getString("hospitalNo"))) out.add(x);
        }
        out.sort((a, b) -> a.getIntValue("orderNo") - b.getIntValue("orderNo"));
        return out;
    }

    private static JSONObject checkup(StandInServer.Req r) {
        return r.state.find("checkups", "visitId", r.p("visitId", "testAppId", "testAppID"));
    }

    private static Object stream(StandInServer.Req r) {
        byte[] png = image(r.state, r.p("docrowkey", "imgRowkey"));
        return png == null ? StandInServer.status(404) : StandInServer.bytes(png, Images.type(png));
    }

    /** The image under a name or rowkey: an upload, a seed image, a document page, a DICOM image or a checkup scan. */
    static byte[] image(State st, String key) {
        if (st.uploads.containsKey(key)) return st.uploads.get(key);
        String colour = st.object("images").getString(key);
        if (colour != null) return Images.png(colour, 64, 64);
        int cut = key.lastIndexOf('_');
        String base = cut < 0 ? key : key.substring(0, cut);
        int n = cut < 0 ? 0 : Integer.parseInt("0" + key.substring(cut + 1).replaceAll("\\D", ""));
        JSONObject d = st.find("docs", "docRowkey", key);
        if (d == null) d = st.find("docs", "docRowkey", base);
        else n = 0;
        if (d != null) {
            if (d.containsKey("upload")) return st.uploads.get(d.getString("upload"));
            return Images.png(Images.shade(d.getString("colour"), n), 120, 160);
        }
        JSONObject series = st.find("dcmSeries", "serialId", base);
        if (series != null) return Images.png(Images.shade(series.getString("colour"), n), 128, 128);
        JSONObject c = st.find("checkups", "visitId", key.replaceAll("_scan_\\d+$", ""));
        if (c != null) return Images.png(Images.shade(c.getString("colour"), n), 120, 160);
        return null;
    }

    /** The latest recipe of a member (RecipeData), from its prescription documents (report type 5). */
    static JSONObject lastRecipe(StandInServer.Req r, String pid) {
        for (JSONObject v : visitsOf(r, pid)) {
            for (JSONObject d : r.state.where("docs", "visitId", v.getString("visitId"))) {
                if (!"5".equals(d.getString("reportType"))) continue;
                JSONObject out = new JSONObject(new LinkedHashMap<String, Object>());
                out.put("hospitalNo", v.getString("hospitalNo"));
                out.put("patientId", v.getString("patientId"));
                out.put("visitId", v.getString("visitId"));
                out.put("docIndexs", java.util.Collections.singletonList(docView(r, d)));
                out.put("billDept", v.getString("visitDept"));
                out.put("billDoctor", v.getString("doctorName"));
                out.put("billDateTime", d.getString("reportDateTime"));
                out.put("lastDrugsDate", d.getString("reportDateTime").substring(0, 10));
                out.put("orderClass", d.getString("reportClass"));
                out.put("drugs", d.getJSONArray("drugs"));
                out.put("reportNo", d.getString("reportNo"));
                return out;
            }
        }
        return null;
    }

    static String reportHtml(JSONObject d) {
        StringBuilder b = new StringBuilder("<html><head><title>").append(d.getString("reportName"))
                .append("</title></head><body><h3>").append(d.getString("reportName")).append("</h3><p>")
                .append(d.getString("reportDateTime")).append("</p><table border=\"1\">");
        JSONArray items = d.getJSONArray("items");
        if (items != null) for (Object o : items) {
            JSONObject i = (JSONObject) o;
            b.append("<tr><td>").append(i.getString("name")).append("</td><td>").append(i.getString("value"))
                    .append("</td><td>").append(i.getString("unit")).append("</td><td>").append(i.getString("range")).append("</td></tr>");
        }
        JSONArray drugs = d.getJSONArray("drugs");
        if (drugs != null) for (Object o : drugs) b.append("<tr><td>").append(o).append("</td></tr>");
        return b.append("</table></body></html>").toString();
    }

    /** Copies the visit fields the request carries and applies its document edits (add with doc, delete with docId). */
    private static StandInServer.Res editVisit(StandInServer.Req r, JSONObject v) {
        JSONObject u = AccountRoutes.user(r);
        String pid = r.p("pid").isEmpty() ? v.getString("pid") : r.p("pid");
        JSONObject p = r.state.patient(pid);
        if (p == null || (u != null && !u.getString("userId").equals(p.getString("userId")))) return err(52, "操作失败，无法获取到成员信息，请重试");
        v.put("pid", pid);
        for (String f : new String[]{"diagnosis", "doctorName", "startDateTime", "endDateTime", "visitDept", "visitDeptCode",
                "visitType", "hospitalNo", "hospitalName"}) {
            if (!r.p(f).isEmpty()) v.put(f, r.p(f));
        }
        if (!r.p("educationTitle").isEmpty()) v.put("eduationTitle", r.p("educationTitle"));
        if (empty(v.getString("disease"))) v.put("disease", v.getString("diagnosis"));
        if (empty(v.getString("startDateTime"))) v.put("startDateTime", State.now());
        if (v.getString("startDateTime").length() == 10) v.put("startDateTime", v.getString("startDateTime") + " 00:00:00");
        if (empty(v.getString("visitType"))) v.put("visitType", "0");
        if (empty(v.getString("patientId"))) v.put("patientId", pid);
        JSONArray docs = r.body.getJSONArray("doucuments");
        if (docs != null) for (Object o : docs) {
            JSONObject in = (JSONObject) o;
            if (in.getIntValue("operateType") == MemberRoutes.DELETE) r.state.rows("docs").remove(r.state.find("docs", "docId", in.getString("docId")));
            else if (!empty(in.getString("doc"))) addDoc(r, v, in);
        }
        return null;
    }

    private static JSONObject addDoc(StandInServer.Req r, JSONObject v, JSONObject in) {
        JSONObject d = new JSONObject(new LinkedHashMap<String, Object>());
        d.put("docId", r.state.newId("D"));
        d.put("visitId", v.getString("visitId"));
        d.put("pid", v.getString("pid"));
        d.put("patientId", v.getString("patientId"));
        d.put("hospitalNo", v.getString("hospitalNo"));
        d.put("reportType", empty(in.getString("reportType")) ? "0" : in.getString("reportType"));
        d.put("reportClass", empty(in.getString("reportClass")) ? "" : in.getString("reportClass"));
        d.put("reportName", empty(in.getString("reportTypeName")) ? "照片" : in.getString("reportTypeName"));
        d.put("reportNo", d.getString("docId"));
        d.put("reportDateTime", v.getString("startDateTime"));
        d.put("docRowkey", "doc_" + d.getString("docId"));
        d.put("fileType", empty(in.getString("fileType")) ? "1" : in.getString("fileType"));
        d.put("resourceFlag", 2);
        d.put("existFlag", 1);
        d.put("dataResource", 2);
        d.put("upload", AccountRoutes.upload(r, in.getString("doc"), "doc"));
        r.state.rows("docs").add(d);
        return d;
    }
}
