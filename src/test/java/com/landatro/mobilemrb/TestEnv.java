/*
 * Shared helpers for the Robolectric tests. They keep one StandInServer per JVM, reset to its seed
 * for each caller, and offer a polling wait that drives the main looper while answers arrive.
 * signIn signs the seeded user in through the real request classes, fingerprintDevice sets up a
 * fingerprint-capable device with an in-memory key store, and two more helpers read drawn text and
 * cancel running countdowns. server() must run before signIn(), because it sets the properties the
 * request URLs are built from, and every async step of signIn rests on waitUntil.
 */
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
    /**
     * Kept as plain text: signIn sends only its MD5 hex to the server and saves the plain text as
     * the stored password.
     */
    public static final String SEED_PASSWORD = "abc123";

    /**
     * Created lazily by server() and kept for the rest of the JVM, so later test classes reuse the
     * same server and port.
     */
    private static StandInServer server;

    private TestEnv() {
    }

    /**
     * Starts the stand-in server once (free port of 127.0.0.1), points the app at it, puts its
     * state back to the seed and returns it.
     */
    public static synchronized StandInServer server() {
        // Only the first call starts the server; the method is synchronized so two callers cannot
        // both see null and start two.
        if (server == null) {
            server = StandInServer.start(0);
        }
        // The properties are set on every call, not only on start, because a test may point
        // mobilemrb.server elsewhere and clear it afterwards, as HttpRulesTest does.
        String base = "http://127.0.0.1:" + server.port() + "/webapp";
        System.setProperty("mobilemrb.server", base);
        System.setProperty("mobilemrb.vote.server", base);
        // Resetting on each call puts the server's data back to the seed, so no test sees what an
        // earlier one wrote.
        server.reset();
        return server;
    }

    /** Idles the main looper every 10 ms until the condition holds; fails after 15 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first runs tasks already posted to the main looper, so a callback delivered
            // there can make the condition true before it is tested.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition, so a condition that comes true on
            // the last pass still returns normally.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 15 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before failing, so the runner can still see it.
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
        // Each step's answer comes through a callback, so it is carried out in an AtomicReference
        // and waitUntil blocks until it is set; a step whose success never arrives fails the test
        // after 15 s.
        final AtomicReference<String> token = new AtomicReference<>();
        HttpHelper.get(UrlWrapper.getRequestUrl("/app/token", new String[0], new String[0]), new BaseEntryResponse() {
            @Override
            public void success(BaseEntry baseEntry) {
                token.set(JSON.parseObject(baseEntry.getData(), TokenVo.class).getToken());
            }
        });
        waitUntil(() -> token.get() != null);
        // The token must be cached before the login request, since request URLs carry it as the
        // token parameter.
        CacheUtils.setToken(token.get());

        JSONObject login = new JSONObject();
        login.put("mobile", SEED_MOBILE);
        // The server gets the MD5 of the password as 32 lower-case hex digits, never the plain
        // text.
        login.put("password", MD5Generator.MD5(SEED_PASSWORD));
        login.put("version", MainApplication.APP_VERSION_NAME);
        // deviceCode and deviceId both take the saved appToken, or an empty string when none is
        // saved.
        login.put("deviceCode", SPUtils.get(MainApplication.getContext(), "appToken", ""));
        login.put("deviceId", SPUtils.get(MainApplication.getContext(), "appToken", ""));
        final AtomicReference<User> user = new AtomicReference<>();
        // The ##1.3.2## marker is not sent as part of the path; the http layer sends it as the
        // api-version header.
        HttpHelper.post(MainApplication.getContext(), UrlWrapper.getRequestUrl("/app/user/login##1.3.2##", new String[0], new String[0]),
                new StringEntity(login.toJSONString(), Constant.URIEncoding), "application/json", new BaseEntryResponse() {
                    @Override
                    public void success(BaseEntry baseEntry) {
                        user.set(JSON.parseObject(baseEntry.getData(), User.class));
                    }
                });
        waitUntil(() -> user.get() != null);
        // The user and its ticket are saved before the member-list request, because request URLs
        // carry the ticket parameter.
        MainApplication.saveUser(user.get());
        SPUtils.put(MainApplication.getContext(), "ticket", user.get().getTicket());
        CacheUtils.saveUserAccount(SEED_MOBILE);
        CacheUtils.saveUserPassword(SEED_PASSWORD);

        final AtomicReference<ArrayList<Attention>> attentions = new AtomicReference<>();
        // isCardCount is sent as 1; the answer's data holds the member list as a JSON string under
        // content, parsed into a mutable ArrayList.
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
        // Writes back the current member id and name as their getters return them now that the
        // member list is saved.
        MainApplication.setCurrentPid(MainApplication.getCurrentPid());
        MainApplication.setCurrentMemberName(MainApplication.getCurrentMemberName());
        return user.get();
    }

    /**
     * A device with one enrolled finger and its key store, which the JVM lacks: an in-memory
     * "AndroidKeyStore" (and BouncyCastle for AES/CBC/PKCS7Padding) so that the fingerprint screens
     * can build their CryptoObject. Returns the fingerprint manager's shadow to answer a scan.
     */
    public static org.robolectric.shadows.ShadowFingerprintManager fingerprintDevice() {
        android.content.Context ctx = MainApplication.getContext();
        // The package manager must report the fingerprint feature in addition to the manager
        // reporting hardware and one enrolled finger.
        org.robolectric.Shadows.shadowOf(ctx.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT, true);
        org.robolectric.shadows.ShadowFingerprintManager fp =
                org.robolectric.shadow.api.Shadow.extract(ctx.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
        fp.setIsHardwareDetected(true);
        fp.setDefaultFingerprints(1);
        // The providers are registered once per JVM; the check on AndroidKeyStore keeps repeat
        // calls from adding BouncyCastle or the key store a second time.
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            // BouncyCastle supplies the AES/CBC/PKCS7Padding cipher name, which the JDK's own
            // providers do not offer.
            java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
            java.security.Security.addProvider(new java.security.Provider("AndroidKeyStore", "1.0", "in-memory key store") {
                {
                    final java.security.Provider p = this;
                    // newInstance is overridden to build the class directly, instead of letting
                    // the Provider instantiate it from its class name.
                    putService(new Service(p, "KeyStore", "AndroidKeyStore", MemoryKeyStore.class.getName(), null, null) {
                        @Override
                        public Object newInstance(Object param) {
                            return new MemoryKeyStore();
                        }
                    });
                    // Under this provider only AES key generation is served, so
                    // KeyGenerator.getInstance("AES", "AndroidKeyStore") lands in
                    // MemoryKeyGenerator.
                    putService(new Service(p, "KeyGenerator", "AES", MemoryKeyGenerator.class.getName(), null, null) {
                        @Override
                        public Object newInstance(Object param) {
                            return new MemoryKeyGenerator();
                        }
                    });
                }
            });
        }
        return fp;
    }

    /**
     * Shared by both inner classes: a key generated under an alias is what the key store hands
     * back for that alias. The map lives for the whole JVM, not for one test.
     */
    private static final java.util.Map<String, java.security.Key> KEYS = new java.util.concurrent.ConcurrentHashMap<>();

    private static final class MemoryKeyGenerator extends javax.crypto.KeyGeneratorSpi {
        private String alias;

        @Override
        protected void engineInit(java.security.SecureRandom random) {
        }

        @Override
        protected void engineInit(java.security.spec.AlgorithmParameterSpec spec, java.security.SecureRandom random) {
            // Keeps the spec's key store alias so engineGenerateKey can file the key under it; the
            // other init overloads leave the alias unchanged.
            alias = ((android.security.keystore.KeyGenParameterSpec) spec).getKeystoreAlias();
        }

        @Override
        protected void engineInit(int keySize, java.security.SecureRandom random) {
        }

        @Override
        protected javax.crypto.SecretKey engineGenerateKey() {
            // Each call makes a fresh random 128-bit AES key; generating again under the same
            // alias replaces the stored key.
            byte[] bytes = new byte[16];
            new java.security.SecureRandom().nextBytes(bytes);
            javax.crypto.SecretKey key = new javax.crypto.spec.SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    private static final class MemoryKeyStore extends java.security.KeyStoreSpi {
        public java.security.Key engineGetKey(String alias, char[] password) {
            // The password is ignored, and an unknown alias gives null.
            return KEYS.get(alias);
        }

        public java.security.cert.Certificate[] engineGetCertificateChain(String alias) {
            // No certificates are held here, only keys, so every certificate query answers null or
            // false.
            return null;
        }

        public java.security.cert.Certificate engineGetCertificate(String alias) {
            return null;
        }

        public java.util.Date engineGetCreationDate(String alias) {
            return null;
        }

        public void engineSetKeyEntry(String alias, java.security.Key key, char[] password, java.security.cert.Certificate[] chain) {
            KEYS.put(alias, key);
        }

        public void engineSetKeyEntry(String alias, byte[] key, java.security.cert.Certificate[] chain) {
            // Only Key objects can be stored; encoded key bytes and certificate entries are
            // refused.
            throw new UnsupportedOperationException();
        }

        public void engineSetCertificateEntry(String alias, java.security.cert.Certificate cert) {
            throw new UnsupportedOperationException();
        }

        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        public java.util.Enumeration<String> engineAliases() {
            return java.util.Collections.enumeration(KEYS.keySet());
        }

        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        public int engineSize() {
            return KEYS.size();
        }

        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        public String engineGetCertificateAlias(java.security.cert.Certificate cert) {
            return null;
        }

        /**
         * store and load do nothing, because the contents live only in KEYS, so a
         * KeyStore.load(null) call just readies the store.
         */
        public void engineStore(java.io.OutputStream stream, char[] password) {
        }

        public void engineLoad(java.io.InputStream stream, char[] password) {
        }
    }

    /** The texts that a view draws, in order (Robolectric's default canvas keeps them). */
    public static String drawnText(android.view.View v) {
        // The Canvas has no bitmap; under Robolectric's default graphics its shadow records each
        // drawText call, which is what this helper reads back.
        android.graphics.Canvas canvas = new android.graphics.Canvas();
        v.draw(canvas);
        org.robolectric.shadows.ShadowCanvas drawn = org.robolectric.shadow.api.Shadow.extract(canvas);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            // The texts are joined with no separator, in the order they were drawn.
            out.append(drawn.getDrawnTextEvent(i).text);
        }
        return out.toString();
    }

    /**
     * Stops the code countdowns (lists of java.util.Timer) that the screens started: a tick that
     * lands after the test would lay out a dead screen in the next one.
     */
    public static void stopCountdowns(Object... screens) {
        for (Object screen : screens) {
            // Scans only the fields declared on the screen's own class, not inherited ones; in
            // each List field, only java.util.Timer elements are cancelled.
            for (java.lang.reflect.Field f : screen.getClass().getDeclaredFields()) {
                if (java.util.List.class.isAssignableFrom(f.getType())) {
                    java.util.List<?> list = org.robolectric.util.ReflectionHelpers.getField(screen, f.getName());
                    // A null list counts as empty.
                    for (Object timer : list == null ? new ArrayList<>() : list) {
                        if (timer instanceof java.util.Timer) {
                            ((java.util.Timer) timer).cancel();
                        }
                    }
                }
            }
        }
    }
}
