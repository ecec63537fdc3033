package com.landatro.mobilemrb;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.home.vo.TokenVo;
import com.landatro.mobilemrb.home.vo.User;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.MD5Generator;
import com.zhuxing.frame.utils.SPUtils;

import cz.msebera.android.httpclient.entity.StringEntity;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Shared test support: the stand-in server, waiting for async answers, and a signed-in user.
 */
public final class TestEnv {

    /** The seeded user (stubs/server/standin/seed.json). */
    public static final String SEED_MOBILE = "13800138000";
    public static final String SEED_PASSWORD = "abc123";

    private static StandInServer server;

    private TestEnv() {
    }

    /**
     * Starts the stand-in server once (free port of 127.0.0.1), points the app at it, puts its
     * state back to the seed and returns it.
     */
    public static synchronized StandInServer server() {
        if (server == null) {
            server = StandInServer.start(0);
        }
        String base = "http://127.0.0.1:" + server.port() + "/webapp";
        System.setProperty("mobilemrb.server", base);
        System.setProperty("mobilemrb.vote.server", base);
        server.reset();
        return server;
    }

    /** Idles the main looper every 10 ms until the condition holds; fails after 15 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 15 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Signs the seeded user in as the app does: a token (/app/token), the login (ticket, user,
     * account), the member list, and the member shown now as the current one. Needs server().
     */
    public static User signIn() {
        final AtomicReference<String> token = new AtomicReference<>();
        HttpHelper.get(UrlWrapper.getRequestUrl("/app/token", new String[0], new String[0]), new BaseEntryResponse() {
            @Override
            public void success(BaseEntry baseEntry) {
                token.set(JSON.parseObject(baseEntry.getData(), TokenVo.class).getToken());
            }
        });
        waitUntil(() -> token.get() != null);
        CacheUtils.setToken(token.get());

        JSONObject login = new JSONObject();
        login.put("mobile", SEED_MOBILE);
        login.put("password", MD5Generator.MD5(SEED_PASSWORD));
        login.put("version", MainApplication.APP_VERSION_NAME);
        login.put("deviceCode", SPUtils.get(MainApplication.getContext(), "appToken", ""));
        login.put("deviceId", SPUtils.get(MainApplication.getContext(), "appToken", ""));
        final AtomicReference<User> user = new AtomicReference<>();
        HttpHelper.post(MainApplication.getContext(), UrlWrapper.getRequestUrl("/app/user/login##1.3.2##", new String[0], new String[0]),
                new StringEntity(login.toJSONString(), Constant.URIEncoding), "application/json", new BaseEntryResponse() {
                    @Override
                    public void success(BaseEntry baseEntry) {
                        user.set(JSON.parseObject(baseEntry.getData(), User.class));
                    }
                });
        waitUntil(() -> user.get() != null);
        MainApplication.saveUser(user.get());
        SPUtils.put(MainApplication.getContext(), "ticket", user.get().getTicket());
        CacheUtils.saveUserAccount(SEED_MOBILE);
        CacheUtils.saveUserPassword(SEED_PASSWORD);

        final AtomicReference<ArrayList<Attention>> attentions = new AtomicReference<>();
        HttpHelper.get(UrlWrapper.getRequestUrl("/app/user/getAttentions##1.0.0.1##", new String[]{"userId", "isCardCount"},
                new String[]{user.get().getUserId(), "1"}), new BaseEntryResponse() {
            @Override
            public void success(BaseEntry baseEntry) {
                String content = JSON.parseObject(baseEntry.getData()).getString("content");
                attentions.set(new ArrayList<>(JSON.parseArray(content, Attention.class)));
            }
        });
        waitUntil(() -> attentions.get() != null);
        CacheUtils.saveAttentions(MainApplication.getContext(), attentions.get());
        MainApplication.setCurrentPid(MainApplication.getCurrentPid());
        MainApplication.setCurrentMemberName(MainApplication.getCurrentMemberName());
        return user.get();
    }
}
