// Stand-in of the app's backend: account paths (token, login, register, SMS code, password, ticket, profile).
package standin;

import com.alibaba.fastjson.JSONObject;

import java.util.Base64;
import java.util.Random;

import static standin.StandInServer.err;
import static standin.State.empty;
import static standin.State.md5;

/**
 * SMS types (MsgType codes): "1" register, "2" reset password, "3" change phone. A code is good for
 * settings.smsMinutes; asking again within settings.smsResendSeconds without isValid=true answers 56
 * (the app then shows its image captcha and asks again with isValid=true).
 */
final class AccountRoutes {
    static final String REGISTER = "1", RESET = "2", AMEND_PHONE = "3";
    private static final Random RANDOM = new Random();

    private AccountRoutes() {
    }

    static void register(StandInServer s) {
        s.onOpen("/app/token", r -> {
            String token = "K" + r.state.newId("") + Long.toHexString(System.nanoTime());
            r.state.tokens.add(token);
            JSONObject data = new JSONObject();
            data.put("token", token);
            // the binary handler reads the body itself as TokenVo: "token" stands at the top level too
            JSONObject body = new JSONObject(StandInServer.envelope(0, "", data));
            body.put("token", token);
            return StandInServer.bytes(body.toJSONString().getBytes("UTF-8"), "application/octet-stream");
        });
        s.onOpen("/app/user/login", r -> {
            JSONObject u = r.state.find("users", "mobile", r.p("mobile", "account"));
            if (u == null) u = r.state.find("users", "loginName", r.p("account"));
            if (u == null || !u.getString("password").equalsIgnoreCase(r.p("password"))) return err(10, "手机号或密码错误");
            return signedIn(r, u);
        });
        s.onOpen("/app/user/register", r -> {
            String mobile = r.p("mobile");
            if (!mobile.matches("1\\d{10}")) return err(20, "请填写正确的手机号码");
            if (r.state.find("users", "mobile", mobile) != null) return err(40, "注册失败，该手机已经被注册");
            if (!r.p("loginName").isEmpty() && r.state.find("users", "loginName", r.p("loginName")) != null) return err(12, "用户名已注册");
            if (!r.p("content").isEmpty() || !r.p("code").isEmpty()) { // the current version proves the SMS code
                StandInServer.Res bad = checkCode(r, mobile, REGISTER);
                if (bad != null) return bad;
            }
            JSONObject u = new JSONObject();
            u.put("userId", r.state.newId("U"));
            u.put("mobile", mobile);
            u.put("loginName", r.p("loginName").isEmpty() ? mobile : r.p("loginName"));
            u.put("password", r.p("password").toLowerCase());
            u.put("headIcon", "");
            u.put("firstPageConfig", "1");
            JSONObject self = MemberRoutes.newPatient(r, u.getString("userId"), u.getString("loginName"));
            self.put("isSelf", 1);
            self.put("mobile", mobile);
            u.put("currentPid", self.getString("pid"));
            r.state.rows("users").add(u);
            return signedIn(r, u);
        });
        s.onOpen("/app/sendIdentifyCode", r -> {
            String mobile = r.p("mobile"), type = r.p("type");
            if (!mobile.matches("1\\d{10}")) return err(20, "请填写正确的手机号码");
            boolean known = r.state.find("users", "mobile", mobile) != null;
            if (known && (REGISTER.equals(type) || AMEND_PHONE.equals(type))) return err(11, "该手机号已经注册");
            if (!known && RESET.equals(type)) return err(24, "该手机号还未注册");
            JSONObject last = r.state.sms.get(mobile);
            long now = System.currentTimeMillis();
            boolean current = r.query.containsKey("isValid");
            if (current && last != null && !"true".equals(r.p("isValid"))
                    && now - last.getLongValue("time") < r.state.setting("smsResendSeconds", 60) * 1000L) {
                return err(56, "请输入图片验证码");
            }
            String code = String.format("%04d", RANDOM.nextInt(10000));
            JSONObject sent = new JSONObject();
            sent.put("code", code);
            sent.put("type", type);
            sent.put("time", now);
            sent.put("content", "S" + r.state.newId("") + "-" + md5(mobile + code).substring(0, 8));
            r.state.sms.put(mobile, sent);
            System.out.println("[stand-in SMS] to " + mobile + ": 验证码 " + code);
            if (current) return sent.getString("content");
            JSONObject old = new JSONObject();
            old.put("code", md5(code));
            old.put("mobile", mobile);
            return old;
        });
        s.onOpen("/app/user/forget_mobile", r -> {
            JSONObject u = r.state.find("users", "mobile", r.p("mobile"));
            if (u == null) return err(24, "该手机号还未注册");
            StandInServer.Res bad = checkCode(r, r.p("mobile"), RESET);
            if (bad != null) return bad;
            u.put("password", r.p("password").toLowerCase());
            r.state.sms.remove(r.p("mobile"));
            return "";
        });
        s.onOpen("/app/user/ticket", r -> {
            String ticket = r.p("ticket");
            StandInServer.Res bad = r.state.checkTicket(ticket);
            if (bad != null) return bad;
            JSONObject u = r.state.user(r.state.tickets.remove(ticket).getString("userId"));
            return signedIn(r, u);
        });
        s.on("/app/checkDevice", r -> "");
        s.on("/app/user/logout", r -> {
            r.state.tickets.remove(r.p("ticket"));
            return "";
        });
        s.on("/app/user/modify_login_name", r -> {
            JSONObject u = user(r);
            if (u == null) return noUser();
            JSONObject other = r.state.find("users", "loginName", r.p("newLoginName"));
            if (other != null && other != u) return err(12, "用户名已注册");
            u.put("loginName", r.p("newLoginName"));
            return view(u);
        });
        s.on("/app/user/modify_mobile", r -> {
            JSONObject u = user(r);
            if (u == null) return noUser();
            String mobile = r.p("newMobile");
            if (!u.getString("password").equalsIgnoreCase(r.p("password"))) return err(8, "密码错误");
            if (r.state.find("users", "mobile", mobile) != null) return err(11, "该手机号已经注册");
            if (!r.p("content").isEmpty() || !r.p("code").isEmpty()) {
                StandInServer.Res bad = checkCode(r, mobile, AMEND_PHONE);
                if (bad != null) return bad;
            }
            u.put("mobile", mobile);
            return view(u);
        });
        s.on("/app/user/modify_password", r -> {
            JSONObject u = user(r);
            if (u == null) return noUser();
            if (!u.getString("password").equalsIgnoreCase(r.p("oldPassword"))) return err(19, "旧密码错误");
            u.put("password", r.p("newPassword").toLowerCase());
            return "";
        });
        s.on("/app/user/modify_headicon", r -> {
            JSONObject u = user(r);
            if (u == null) return noUser();
            // The user's picture keeps its name (the app downloads that name again); only a user
            // without one gets a new name.
            if (empty(u.getString("headIcon"))) u.put("headIcon", upload(r, r.p("headIcon"), "user_" + u.getString("userId")));
            else r.state.uploads.put(u.getString("headIcon"), Base64.getMimeDecoder().decode(r.p("headIcon")));
            return u.getString("headIcon");
        });
        s.on("/app/setHuaUserTag", r -> pushTag(r, true));
        s.on("/app/deleteHuaUserTag", r -> pushTag(r, false));
    }

    private static Object pushTag(StandInServer.Req r, boolean set) {
        JSONObject tags = r.state.object("pushTags");
        if (set) tags.put(r.p("deviceToken") + "/" + r.p("tagKey"), r.p("tagValue"));
        else tags.remove(r.p("deviceToken") + "/" + r.p("tagKey"));
        return "";
    }

    /** Stores Base64 image bytes the app sent; returns the image name get_image serves them under. */
    static String upload(StandInServer.Req r, String base64, String prefix) {
        String name = prefix + "_" + r.state.newId("") + ".png";
        r.state.uploads.put(name, Base64.getMimeDecoder().decode(base64));
        return name;
    }

    static JSONObject user(StandInServer.Req r) {
        JSONObject u = r.state.user(r.p("userId", "uid"));
        if (u == null && r.state.tickets.containsKey(r.p("ticket"))) u = r.state.user(r.state.tickets.get(r.p("ticket")).getString("userId"));
        return u;
    }

    static StandInServer.Res noUser() {
        return err(52, "用户不存在");
    }

    private static StandInServer.Res checkCode(StandInServer.Req r, String mobile, String type) {
        JSONObject sent = r.state.sms.get(mobile);
        boolean fresh = sent != null && System.currentTimeMillis() - sent.getLongValue("time") < r.state.setting("smsMinutes", 10) * 60000L;
        if (!fresh || !type.equals(sent.getString("type"))) return err(54, "验证码已失效");
        if (!md5(sent.getString("code")).equalsIgnoreCase(r.p("code"))) return err(53, "验证码错误");
        if (!r.p("content").isEmpty() && !r.p("content").equals(sent.getString("content"))) return err(55, "验证码错误");
        return null;
    }

    private static JSONObject signedIn(StandInServer.Req r, JSONObject u) {
        JSONObject v = view(u);
        v.put("ticket", r.state.issueTicket(u.getString("userId"), r.p("deviceCode", "deviceId")));
        if (!empty(r.p("version"))) u.put("appVersion", r.p("version"));
        return v;
    }

    /** The user as the app reads it (home.vo.User / common.vo.User). */
    static JSONObject view(JSONObject u) {
        return State.copy(u, "password");
    }
}
