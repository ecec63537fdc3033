/*
 * Drives ApiClient, UrlBuilder and ResponseCallback against a local HttpServer on a free port,
 * whose address each test publishes through the mobilemrb.server system property before any
 * request is made. The /webapp/app/x handler records every request into requests and queries. It
 * answers with an errCode envelope built from the code and name query parameters, or with
 * staleTokenCode while the token is not "fresh". The /webapp/app/token handler always hands out
 * the token "fresh" and records nothing. Each test polls with waitUntil, which drains the main
 * looper between checks, then asserts on what Recorder captured and on the latest toast.
 */
package com.landatro.mobilemrb.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.zhuxing.frame.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import cz.msebera.android.httpclient.Header;

/**
 * The older version's layer (UrlBuilder, ApiClient, ResponseCallback) against a small server:
 * the URL it sends, errCode 0 and the other codes, the token refresh and an HTTP failure.
 */
@RunWith(RobolectricTestRunner.class)
public class OldNetworkLayerTest {

    private HttpServer server;
    /** Requests as "METHOD path?query|body". */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** Query parameters of each request. */
    private final List<Map<String, String>> queries = new CopyOnWriteArrayList<>();
    /** errCode the /webapp/app/x path answers while the token is not "fresh". */
    private volatile int staleTokenCode;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 asks for the system default queue
        // length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/webapp/app/token", ex -> answer(ex, 200, "{\"errCode\":0,\"errMsg\":\"\",\"data\":{\"token\":\"fresh\"}}"));
        server.createContext("/webapp/app/x", ex -> {
            Map<String, String> q = record(ex);
            String code = q.get("code");
            // The stale-token check runs before the code check, so while staleTokenCode is
            // non-zero even a code=500 request gets an errCode envelope until it arrives with
            // token=fresh.
            if (!"fresh".equals(q.get("token")) && staleTokenCode != 0) {
                answer(ex, 200, "{\"errCode\":" + staleTokenCode + ",\"errMsg\":\"stale\",\"data\":\"\"}");
            } else if ("500".equals(code)) {
                answer(ex, 500, "oops");
            } else {
                // A missing code gives errCode 0. For example, name=n yields
                // {"errCode":0,"errMsg":"msg","data":{"name":"n"}}, whose data part the tests
                // compare against getData().
                answer(ex, 200, "{\"errCode\":" + (code == null ? "0" : code) + ",\"errMsg\":\"msg\",\"data\":{\"name\":\"" + q.get("name") + "\"}}");
            }
        });
        server.start();
        // Published after start so the bound port is known; the base ends in /webapp, which is why
        // recorded paths begin with /webapp/app/x.
        System.setProperty("mobilemrb.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/webapp");
        Context context = RuntimeEnvironment.getApplication();
        // Seeds the values the first test expects to see as token=tok1 and ticket=tic1 in the
        // query.
        CacheUtils.setToken("tok1");
        SPUtils.put(context, "ticket", "tic1");
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clearing the property keeps a later test from pointing at this closed port.
        System.clearProperty("mobilemrb.server");
    }

    @Test
    public void getCarriesThePrefixAndParametersAndErrCodeZeroReachesOnSuccess() {
        Recorder cb = new Recorder();
        // The value holds a non-ASCII character and a space, so the assertion checks that encoding
        // survives the round trip through URLDecoder in record.
        ApiClient.request(UrlBuilder.build("/app/x", new String[]{"name"}, new String[]{"李 a"}), cb);
        waitUntil(() -> cb.success != null);

        Map<String, String> q = queries.get(0);
        assertTrue(requests.get(0), requests.get(0).startsWith("GET /webapp/app/x?"));
        assertEquals("tok1", q.get("token"));
        assertEquals("tic1", q.get("ticket"));
        assertEquals("AD", q.get("plat"));
        assertEquals("jh100000", q.get("partner"));
        assertEquals("json", q.get("format"));
        assertEquals("李 a", q.get("name"));
        assertEquals("{\"name\":\"李 a\"}", cb.success.getData());
        // handleResponse runs once for the parsed envelope, alongside onSuccess rather than
        // instead of it.
        assertEquals(1, cb.responses.size());
        assertTrue(cb.failures.isEmpty());
    }

    @Test
    public void otherErrCodeShowsItsMessageAndReachesOnFailureNotOnSuccess() {
        Recorder cb = new Recorder();
        ApiClient.get(UrlBuilder.buildUrl("/app/x", new String[]{"code"}, new String[]{"11"}), cb);
        waitUntil(() -> !cb.failures.isEmpty());

        assertNull(cb.success);
        assertEquals(1, cb.failures.size());
        assertEquals(11, cb.failures.get(0).getErrCode());
        assertEquals(11, cb.responses.get(0).getErrCode());
        // The expected toast is the text the test ties to errCode 11, not the errMsg "msg" the
        // server sends.
        assertEquals("该手机号已经注册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errCodeThreeFetchesATokenAndReplaysTheRequestOnce() {
        // With token tok1 the first call gets errCode 3. The expected flow then fetches
        // /webapp/app/token and replays the same request with token=fresh. The token path records
        // nothing, so exactly two requests are recorded.
        staleTokenCode = 3;
        Recorder cb = new Recorder();
        ApiClient.request(UrlBuilder.build("/app/x", new String[]{"name"}, new String[]{"n"}), cb);
        waitUntil(() -> cb.success != null);

        assertEquals(2, requests.size());
        assertEquals("fresh", queries.get(1).get("token"));
        assertEquals("fresh", CacheUtils.getToken());
        assertEquals("{\"name\":\"n\"}", cb.success.getData());
        // Only the replayed answer reaches handleResponse; the errCode 3 answer does not.
        assertEquals(1, cb.responses.size());
        assertTrue(cb.failures.isEmpty());
    }

    @Test
    public void httpFailureReachesTheFailureHookWithTheServerErrorToast() {
        Recorder cb = new Recorder();
        // code=500 makes the handler reply with HTTP 500 and the non-JSON body "oops", so no
        // envelope is parsed and responses stays empty.
        ApiClient.request(UrlBuilder.build("/app/x", new String[]{"code"}, new String[]{"500"}), cb);
        waitUntil(() -> cb.httpFailure != 0);

        assertEquals(500, cb.httpFailure);
        assertNull(cb.success);
        assertTrue(cb.responses.isEmpty());
        assertEquals("服务器异常", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestWithParamsPostsTheForm() {
        Recorder cb = new Recorder();
        RequestParams params = new RequestParams();
        params.put("name", "card");
        // Empty name and value arrays still leave the common parameters in the query, while the
        // form travels in the body, which record appends after '|'.
        ApiClient.request(UrlBuilder.build("/app/x", new String[]{}, new String[]{}), params, cb);
        waitUntil(() -> cb.success != null);

        assertTrue(requests.get(0), requests.get(0).startsWith("POST /webapp/app/x?"));
        assertTrue(requests.get(0), requests.get(0).endsWith("|name=card"));
        assertEquals(0, cb.success.getErrCode());
    }

    /** Records the hooks as the old screens override them. */
    private static class Recorder extends ResponseCallback {
        BaseEntry success;
        final List<BaseEntry> failures = new ArrayList<>();
        final List<BaseEntry> responses = new ArrayList<>();
        /**
         * Stays 0 until onRequestFailure runs, which is exactly what the HTTP-failure test polls
         * for.
         */
        int httpFailure;

        Recorder() {
            super("utf-8");
        }

        @Override
        public void onSuccess(BaseEntry baseEntry) {
            success = baseEntry;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
            failures.add(response);
        }

        @Override
        public void handleResponse(BaseEntry baseEntry) {
            responses.add(baseEntry);
        }

        @Override
        public void onRequestFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
                                     BaseEntry errorResponse) {
            // Keeps the base class behaviour before recording; the HTTP-failure test expects its
            // toast.
            super.onRequestFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
            httpFailure = statusCode;
        }
    }

    private Map<String, String> record(HttpExchange ex) throws java.io.IOException {
        String query = ex.getRequestURI().getRawQuery();
        String body = read(ex.getRequestBody());
        // The raw query stays percent-encoded here, for example "GET
        // /webapp/app/x?token=tok1&...|" with an empty body after '|'.
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + "?" + query + "|" + body);
        Map<String, String> q = new HashMap<>();
        // Precondition: the request has a query and every pair contains '='. With duplicate keys
        // the last value wins.
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        queries.add(q);
        return q;
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Stops when read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        // The content length is the UTF-8 byte count, not the character count, so multibyte names
        // are sent whole.
        ex.sendResponseHeaders(status, bytes.length);
        // Closing the response body finishes the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void waitUntil(BooleanSupplier done) {
        // Polls for up to 15 seconds, sleeping 10 ms between checks.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see it.
                Thread.currentThread().interrupt();
            }
            // Runs the tasks queued on the main looper each round, so callbacks posted there are
            // delivered while the test waits.
            ShadowLooper.idleMainLooper();
        }
        // Re-checks after the loop so a timeout fails with "timed out" instead of passing
        // silently.
        assertTrue("timed out", done.getAsBoolean());
    }
}
