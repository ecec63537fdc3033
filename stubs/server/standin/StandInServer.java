// Stand-in of the app's backend (replaces the production server, which can't be had here): HTTP front and routing.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in of the app's backend: plain Java on the JDK's HTTP server, state in memory seeded from
 * {@code stubs/server/standin/seed.json} (system property {@code standin.seed} overrides the path).
 * It answers the app's {@code <base>/app/...} paths and the vote server's {@code /api/vote/...} paths, both
 * under {@code /webapp} and at the root, in the envelope {@code {"errCode":0,"errMsg":"","data":...}};
 * binary paths answer image bytes, {@code /webapp/page/<key>} plain HTML pages.
 * <p>
 * Tokens come from {@code /app/token}; a request whose non-empty {@code token} is unknown gets errCode 3
 * (HTTP 441 on binary paths). Tickets come from login, register and {@code /app/user/ticket}; a request
 * whose non-empty {@code ticket} is unknown gets errCode 44, an expired one 45, one replaced by a login on
 * another device 58. {@code sendIdentifyCode} prints each code on the console (the SMS gateway).
 * <p>
 * Read access for test asserts: {@link #state()} gives the {@link State}; {@code state().rows("users")},
 * {@code rows("patients")}, {@code rows("cards")}, {@code rows("visits")}, {@code rows("docs")},
 * {@code rows("messages")}, {@code rows("shares")}, {@code rows("feedbacks")}, ... are the live lists of
 * {@code Map<String,Object>} rows (fastjson JSONObjects, field names as in seed.json; a user's
 * {@code password} is held as its MD5 hex), {@code state().smsCode(mobile)} the last code sent to a phone,
 * {@code state().tickets} and {@code state().tokens} the sessions. {@link #reset()} puts the seed back
 * (issued tokens stay valid).
 */
public class StandInServer {

    /** One route: returns the {@code data} of an errCode 0 answer, or a {@link Res}. */
    public interface Route {
        Object handle(Req r) throws Exception;
    }

    private final HttpServer http;
    private final State state = new State();
    private final Map<String, Route> routes = new HashMap<>();
    /** Paths that answer bytes (HTTP 441 on a bad token). */
    private final Set<String> binary = new HashSet<>();
    /** Paths that skip the ticket check (the ways in, and the ticket check itself). */
    private final Set<String> open = new HashSet<>();

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        AccountRoutes.register(this);
        MemberRoutes.register(this);
        HomeRoutes.register(this);
        RecordRoutes.register(this);
        SystemRoutes.register(this);
    }

    public static StandInServer start(int port) {
        try {
            StandInServer s = new StandInServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server: " + e, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void reset() {
        synchronized (state) {
            state.load();
        }
    }

    public void stop() {
        http.stop(0);
    }

    public State state() {
        return state;
    }

    public static void main(String[] args) {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server: http://127.0.0.1:" + s.port() + "/webapp");
    }

    void on(String path, Route route) {
        routes.put(path, route);
    }

    void onOpen(String path, Route route) {
        open.add(path);
        on(path, route);
    }

    void onBinary(String path, Route route) {
        binary.add(path);
        on(path, route);
    }

    // ---------------------------------------------------------------- requests and answers

    /** A request: query, form and JSON body parameters, the api-version header, the base URL. */
    public static class Req {
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public JSONObject body = new JSONObject();
        public final String apiVersion;
        public final String base;
        public final State state;
        final Map<String, String> headers = new HashMap<>();

        Req(HttpExchange ex, String path, State state) throws IOException {
            this.path = path;
            this.state = state;
            String host = ex.getRequestHeaders().getFirst("Host");
            this.base = "http://" + (host != null ? host : "127.0.0.1") + "/webapp";
            this.apiVersion = ex.getRequestHeaders().getFirst("api-version");
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null) headers.put("Range", range);
            parseForm(ex.getRequestURI().getRawQuery(), query);
            String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                body = JSON.parseObject(text);
            } else if (!text.isEmpty()) {
                Map<String, String> form = new LinkedHashMap<>();
                parseForm(text, form);
                body.putAll(form);
            }
        }

        /** A parameter from the query or the body; "" when absent. */
        public String p(String name) {
            String v = query.get(name);
            if (v == null && body.get(name) != null) v = body.getString(name);
            return v == null ? "" : v;
        }

        /** The first non-empty of several parameter names. */
        public String p(String... names) {
            for (String n : names) if (!p(n).isEmpty()) return p(n);
            return "";
        }

        public int page() {
            String v = p("currentPage");
            return v.isEmpty() ? 1 : Math.max(1, Integer.parseInt(v));
        }

        /** The current version's call: its path carried a ##ver## marker, sent as api-version. */
        public boolean current() {
            return apiVersion != null && !apiVersion.isEmpty();
        }
    }

    /** An explicit answer: an error envelope, bytes or a page. */
    public static class Res {
        int status = 200;
        String type = "application/json;charset=UTF-8";
        byte[] bytes;
        final Map<String, String> headers = new HashMap<>();
    }

    static Res err(int code, String msg) {
        return json(envelope(code, msg, ""));
    }

    static Res bytes(byte[] bytes, String type) {
        Res r = new Res();
        r.bytes = bytes;
        r.type = type;
        return r;
    }

    static Res html(String page) {
        return bytes(page.getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
    }

    static Res status(int status) {
        Res r = bytes(new byte[0], "text/plain");
        r.status = status;
        return r;
    }

    private static Res json(Map<String, Object> m) {
        return bytes(JSON.toJSONString(m, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8),
                "application/json;charset=UTF-8");
    }

    static Map<String, Object> envelope(int code, String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errCode", code);
        m.put("errMsg", msg);
        m.put("data", data == null ? "" : data);
        return m;
    }

    // ---------------------------------------------------------------- dispatch

    private void serve(HttpExchange ex) throws IOException {
        Res res;
        try {
            String path = ex.getRequestURI().getPath().replace(" ", "");
            if (path.startsWith("/webapp")) path = path.substring("/webapp".length());
            int marker = path.indexOf("##");
            if (marker >= 0) path = path.substring(0, marker); // a marker the client left in the path
            synchronized (state) {
                Req r = new Req(ex, path, state);
                res = dispatch(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = err(998, String.valueOf(e));
        }
        for (Map.Entry<String, String> h : res.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.bytes.length == 0 ? -1 : res.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.bytes);
        }
    }

    private Res dispatch(Req r) throws Exception {
        String path = r.path;
        if (path.startsWith("/page/")) return SystemRoutes.page(r, path.substring("/page/".length()));
        Route route = routes.get(path);
        if (route == null) return status(404);
        boolean bin = binary.contains(path);
        String token = r.query.get("token");
        if (token != null && !token.isEmpty() && !state.tokens.contains(token) && !path.equals("/app/token")) {
            return bin ? status(441) : err(3, "token无效");
        }
        String ticket = r.query.get("ticket");
        if (!bin && !open.contains(path) && ticket != null && !ticket.isEmpty()) {
            Res bad = state.checkTicket(ticket);
            if (bad != null) return bad;
        }
        Object data = route.handle(r);
        if (data instanceof Res) return (Res) data;
        return json(envelope(0, "", data));
    }

    // ---------------------------------------------------------------- small helpers

    static void parseForm(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
