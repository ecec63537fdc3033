/*
 * Checks the request rules of HttpHelper, UrlWrapper and BaseEntryResponse against a JDK
 * HttpServer on a free local port. The server records every request in seen; it answers
 * /webapp/app/token with the token fresh and any other path with dataAnswer. Each test sets
 * dataAnswer and makes one request, then waits through TestEnv.waitUntil for a success, a toast or
 * an EventBus message. The cases cover the query parameters and api-version header, the single
 * token refresh and replay after errCode 3 and its limit, and the logout event on errCode 58.
 */
package com.landatro.mobilemrb.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.EventBusMessage;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zhuxing.frame.utils.SPUtils;

import cz.msebera.android.httpclient.entity.StringEntity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The current http layer's rules (HttpHelper, UrlWrapper, BaseEntryResponse) against a small
 * server started here, which records each request and answers what the case needs.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRulesTest {

    /** One request as the server saw it. */
    static class Seen {
        String path;
        String query;
        String apiVersion;
        String body;

        /**
         * Returns the raw value of the first name=value pair, still URL-encoded; a pair with no =
         * or an empty name is skipped, and null means the name is absent.
         */
        String param(String name) {
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return pair.substring(eq + 1);
                }
            }
            return null;
        }
    }

    /** What the server answers for /webapp/app/data, given the request. */
    interface Answer {
        String of(Seen seen);
    }

    private HttpServer server;
    /**
     * These are filled on the server's threads and read on the test thread, hence the
     * copy-on-write lists and the volatile answer.
     */
    private final List<Seen> seen = new CopyOnWriteArrayList<>();
    private volatile Answer dataAnswer;
    private final List<String> successes = new CopyOnWriteArrayList<>();
    private final List<EventBusMessage> events = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        // Only mobilemrb.server is pointed here, and the token is reset to empty, so each test
        // starts with no cached token.
        System.setProperty("mobilemrb.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/webapp");
        CacheUtils.setToken("");
        // The test registers itself so that onEvent records every EventBusMessage the http layer
        // posts.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopServer() {
        EventBus.getDefault().unregister(this);
        server.stop(0);
        System.clearProperty("mobilemrb.server");
    }

    @Subscribe
    public void onEvent(EventBusMessage message) {
        events.add(message);
    }

    private void serve(HttpExchange ex) {
        try {
            Seen s = new Seen();
            URI uri = ex.getRequestURI();
            s.path = uri.getPath();
            s.query = uri.getRawQuery();
            s.apiVersion = ex.getRequestHeaders().getFirst("api-version");
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads until read returns -1 to collect the whole body; a GET has none, which gives
            // an empty string.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            s.body = out.toString("UTF-8");
            seen.add(s);
            // The token path always answers fresh, so a refresh cannot fail here; every other path
            // calls dataAnswer, which each test sets before its request.
            String answer = s.path.equals("/webapp/app/token")
                    ? "{\"errCode\":0,\"errMsg\":\"\",\"data\":{\"token\":\"fresh\"}}"
                    : dataAnswer.of(s);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(200, bytes.length);
            OutputStream os = ex.getResponseBody();
            os.write(bytes);
            os.close();
        } catch (Exception e) {
            // Any failure while reading or answering closes the exchange without a response.
            ex.close();
        }
    }

    private BaseEntryResponse recorder() {
        // Records the data string of each success; nothing else is recorded, so a test waiting on
        // successes only ends on the timeout if none comes.
        return new BaseEntryResponse(Constant.URIEncoding) {
            @Override
            public void success(BaseEntry baseEntry) {
                successes.add(baseEntry.getData());
            }
        };
    }

    /** Answers errCode 3 to any token but "fresh". */
    private static String tokenChecked(Seen s) {
        // With this answer a request succeeds only when its token is fresh, so a first try with an
        // empty or stale token gets errCode 3 and only the replay after a refresh succeeds.
        return "fresh".equals(s.param("token"))
                ? "{\"errCode\":0,\"errMsg\":\"\",\"data\":\"done\"}"
                : "{\"errCode\":3,\"errMsg\":\"token\"}";
    }

    @Test
    public void urlCarriesTokenTicketAndParamsAndMarkerBecomesApiVersionHeader() {
        CacheUtils.setToken("tok1");
        SPUtils.put(MainApplication.getContext(), "ticket", "tk9");
        dataAnswer = s -> "{\"errCode\":0,\"data\":{\"a\":1}}";

        // The value holds a space and non-ASCII letters, so only the name's presence is checked,
        // not its encoded form.
        HttpHelper.get(UrlWrapper.getRequestUrl("/app/data##1.3.2##", new String[]{"name"}, new String[]{"张 三"}), recorder());

        TestEnv.waitUntil(() -> !successes.isEmpty());
        Seen s = seen.get(0);
        assertEquals("/webapp/app/data", s.path);
        assertEquals("1.3.2", s.apiVersion);
        assertEquals("tok1", s.param("token"));
        assertEquals("tk9", s.param("ticket"));
        // The test passes only name; UrlWrapper adds the partner parameter itself.
        assertEquals("jh100000", s.param("partner"));
        assertTrue(s.query.contains("name="));
        assertEquals("{\"a\":1}", successes.get(0));
    }

    @Test
    public void errCode3FetchesTokenOnceAndReplaysTheGet() {
        dataAnswer = HttpRulesTest::tokenChecked;

        HttpHelper.get(UrlWrapper.getRequestUrl("/app/data##1.2.0##", new String[]{"pid"}, new String[]{"P1"}), recorder());

        TestEnv.waitUntil(() -> !successes.isEmpty());
        // Three requests are expected: the first with the empty token, then /app/token, then the
        // replay with the fresh token, the same pid and the same api-version.
        assertEquals(3, seen.size());
        assertEquals("/webapp/app/token", seen.get(1).path);
        Seen replay = seen.get(2);
        assertEquals("/webapp/app/data", replay.path);
        assertEquals("fresh", replay.param("token"));
        assertEquals("P1", replay.param("pid"));
        assertEquals("1.2.0", replay.apiVersion);
        assertEquals("done", successes.get(0));
        // The new token is both cached and saved in SP under TOKEN.
        assertEquals("fresh", CacheUtils.getToken());
        assertEquals("fresh", SPUtils.get(MainApplication.getContext(), "TOKEN", ""));
    }

    @Test
    public void errCode3ReplaysAJsonPostWithItsBody() throws Exception {
        CacheUtils.setToken("stale");
        dataAnswer = HttpRulesTest::tokenChecked;
        String json = "{\"mobile\":\"13800138000\"}";

        HttpHelper.post(MainApplication.getContext(), UrlWrapper.getRequestUrl("/app/data##1.3.2##", new String[]{}, new String[]{}),
                new StringEntity(json, Constant.URIEncoding), "application/json", recorder());

        TestEnv.waitUntil(() -> !successes.isEmpty());
        Seen replay = seen.get(seen.size() - 1);
        assertEquals("fresh", replay.param("token"));
        // The replay resends the JSON body unchanged.
        assertEquals(json, replay.body);
        assertEquals("done", successes.get(0));
    }

    @Test
    public void aSecondErrCode3StopsWithAToast() {
        // errCode 3 comes back even after the refresh, so the layer refreshes once, replays once,
        // then stops.
        dataAnswer = s -> "{\"errCode\":3,\"errMsg\":\"token\"}";

        HttpHelper.get(UrlWrapper.getRequestUrl("/app/data", null, null), recorder());

        // The wait is on the toast text, since no success ever arrives.
        TestEnv.waitUntil(() -> "服务器异常".equals(ShadowToast.getTextOfLatestToast()));
        long tokenRequests = seen.stream().filter(s -> s.path.equals("/webapp/app/token")).count();
        assertEquals(1, tokenRequests);
        // The original request, one token request and one replay, with no second refresh.
        assertEquals(3, seen.size());
        assertTrue(successes.isEmpty());
    }

    @Test
    public void errCode58PostsTheForcedLogoutEventWithTheServersText() {
        dataAnswer = s -> "{\"errCode\":58,\"errMsg\":\"您的账号已在其他设备登录\"}";

        HttpHelper.get(UrlWrapper.getRequestUrl("/app/data", null, null), recorder());

        TestEnv.waitUntil(() -> !events.isEmpty());
        // errCode 58 makes the layer post an EventBusMessage whose what is 15 and whose data is
        // the server's errMsg, with no toast shown.
        assertEquals(15, events.get(0).getWhat());
        assertEquals("您的账号已在其他设备登录", events.get(0).getJsonData());
        assertTrue(successes.isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
