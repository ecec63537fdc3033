/*
 * Drives the launcher screens under Robolectric against a local HTTP server from TestEnv.server():
 * splash, login, register, password reset, and password or fingerprint unlock. The server's
 * state() lets tests seed settings and read back users, tickets and SMS codes. Each test builds an
 * activity, fills EditTexts through type(), clicks, and then uses started() to wait for the next
 * real activity intent, because server replies arrive asynchronously. The SPUtils flags ticket,
 * security_password and security_fingerprint decide where the splash goes, so tests set them
 * before building the activity.
 */
package com.landatro.mobilemrb.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.launcher.ui.FingerprintLoginActivity;
import com.landatro.mobilemrb.launcher.ui.LoginActivity;
import com.landatro.mobilemrb.launcher.ui.MainActivity;
import com.landatro.mobilemrb.launcher.ui.PasswordLoginActivity;
import com.landatro.mobilemrb.launcher.ui.RegistActivity;
import com.landatro.mobilemrb.launcher.ui.ResetPasswordActivity;
import com.landatro.mobilemrb.launcher.ui.WelcomActivity;
import com.landatro.mobilemrb.others.ui.HtmlActivity;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.MD5Generator;
import com.zhuxing.frame.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Start and sign-in of the current version, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * A fresh server handle for each test, taken in setUp. Tests use it to seed settings and
     * inspect stored SMS codes, users and tickets.
     */
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() {
        server = TestEnv.server();
        app = RuntimeEnvironment.getApplication();
        // Grants storage and location up front so every test runs the permission-granted path. The
        // last test revokes storage itself to reach the denied path.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Waits until the activity starts another one and returns that intent. */
    private static Intent started(Activity a) {
        // Loops because an activity may record intents with no component, and these are popped and
        // skipped. Each pass first waits until something is queued, then removes it.
        while (true) {
            TestEnv.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i.getComponent() != null) return i; // not the system's permission request
        }
    }

    /**
     * Would throw on an intent with no component; started() never returns one.
     */
    private static String className(Intent i) {
        return i.getComponent().getClassName();
    }

    /**
     * Assumes the view with this id is an EditText; any other view type fails the cast.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void splashSyncsUrlsAndGoesToLoginWithoutTicket() {
        // setup() runs the activity through create, start and resume, which starts the splash's
        // network work.
        WelcomActivity a = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        TestEnv.waitUntil(() -> a.findViewById(R.id.ad_img).isShown()); // the image advert
        // With no stored ticket, the splash ends at LoginActivity.
        assertEquals(LoginActivity.class.getName(), className(started(a)));
        assertFalse(((String) SPUtils.get(app, Constant.LAW_CLAUSE, "")).isEmpty());
        // The splash's sync also fills the law-clause URL, the cached token and, asynchronously,
        // the hospital list in the local database.
        assertFalse(CacheUtils.getToken().isEmpty());
        TestEnv.waitUntil(() -> !com.landatro.mobilemrb.common.db.DbService.getInstance(app).getHospitalInfoList().isEmpty());
    }

    @Test
    public void splashRoutesByTicketAndSecurityFlags() {
        // Any non-empty ticket counts as signed in. With only the password lock on, the splash
        // opens PasswordLoginActivity.
        SPUtils.put(app, "ticket", "T");
        SPUtils.put(app, "security_password", true);
        assertEquals(PasswordLoginActivity.class.getName(), className(started(Robolectric.buildActivity(WelcomActivity.class).setup().get())));
        // With both locks on, the fingerprint screen is chosen over the password screen.
        SPUtils.put(app, "security_fingerprint", true);
        assertEquals(FingerprintLoginActivity.class.getName(), className(started(Robolectric.buildActivity(WelcomActivity.class).setup().get())));
        // A ticket with both locks off goes straight to MainActivity.
        SPUtils.put(app, "security_password", false);
        SPUtils.put(app, "security_fingerprint", false);
        assertEquals(MainActivity.class.getName(), className(started(Robolectric.buildActivity(WelcomActivity.class).setup().get())));
    }

    @Test
    public void splashAdVideoIsSkippedAndAFailedDownloadStillGoesOn() {
        // adType 1 makes the splash play a video advert fetched from the androidvideo path.
        server.state().object("settings").put("adType", 1);
        server.state().object("urls").put("androidvideo", "/app/get_image?imageName=splash_720");
        WelcomActivity a = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        android.view.View skip = a.findViewById(R.id.button);
        // The skip button only becomes visible once the video advert is running.
        TestEnv.waitUntil(() -> skip.getVisibility() == android.view.View.VISIBLE);
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.ad_videoView).getVisibility());
        skip.performClick();
        assertEquals(LoginActivity.class.getName(), className(started(a)));

        // Deletes the cached video so the next splash must download again. Pointing the path at a
        // missing file then makes that download fail, and the splash is still expected to reach
        // LoginActivity.
        new java.io.File(com.landatro.mobilemrb.common.AppConfig.getAdVideoPath(), "advideo0.mov").delete();
        server.state().object("urls").put("androidvideo", "/app/no_such_video");
        assertEquals(LoginActivity.class.getName(), className(started(Robolectric.buildActivity(WelcomActivity.class).setup().get())));
    }

    @Test
    public void loginWithPhoneAndPassword() {
        // Clearing the member list makes MainActivity fetch it after login before the records page
        // can fill.
        CacheUtils.saveAttentions(app, null); // a fresh install: no member list yet
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.user_name, TestEnv.SEED_MOBILE);
        type(a, R.id.password, TestEnv.SEED_PASSWORD);
        a.findViewById(R.id.login_btn).performClick();
        Intent main = started(a);
        assertEquals(MainActivity.class.getName(), className(main));
        String ticket = (String) SPUtils.get(app, "ticket", "");
        // The ticket saved on the device must be one the server issued, and the typed password is
        // cached as well.
        assertTrue(server.state().tickets.containsKey(ticket));
        assertEquals(TestEnv.SEED_PASSWORD, CacheUtils.getUserPassword());
        // The main screen: once the member list is in, the records page lists the member's 4 visits.
        MainActivity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        TestEnv.waitUntil(() -> m.getMrFragment() != null && m.getMrFragment().getView() != null);
        android.widget.ListView visits = ((com.landatro.mobilemrb.common.view.refresh.PullToRefreshListView)
                m.getMrFragment().getView().findViewById(R.id.lv_pulltorefreshlistview)).getRefreshableView();
        // Header and footer views are subtracted, so the count is only the member's visit rows.
        TestEnv.waitUntil(() -> visits.getAdapter() != null && visits.getAdapter().getCount() - visits.getHeaderViewsCount() - visits.getFooterViewsCount() == 4);
    }

    @Test
    public void loginChecksPhoneAndPasswordFirst() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With both fields empty, a toast appears. A 10-digit phone number and a 3-character
        // password each give the same error toast afterwards.
        a.findViewById(R.id.login_btn).performClick();
        assertEquals("账户信息不能为空", ShadowToast.getTextOfLatestToast());
        type(a, R.id.user_name, "1380013800");
        type(a, R.id.password, TestEnv.SEED_PASSWORD);
        a.findViewById(R.id.login_btn).performClick();
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        type(a, R.id.user_name, TestEnv.SEED_MOBILE);
        type(a, R.id.password, "abc");
        a.findViewById(R.id.login_btn).performClick();
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginLinksOpenResetPasswordAndRegister() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Both links launch from the same activity, so each started() call pops the intent of the
        // click just before it.
        a.findViewById(R.id.tv_forgetPassword).performClick();
        assertEquals(ResetPasswordActivity.class.getName(), className(started(a)));
        a.findViewById(R.id.quick_register).performClick();
        assertEquals(RegistActivity.class.getName(), className(started(a)));
    }

    @Test
    public void registerTermsLinkOpensTheLawClausePage() {
        // The terms URL points at the local server's port, and the HtmlActivity WebView is
        // expected to load it exactly as stored.
        String url = "http://127.0.0.1:" + server.port() + "/webapp/page/law_clause";
        SPUtils.put(app, Constant.LAW_CLAUSE, url);
        RegistActivity a = Robolectric.buildActivity(RegistActivity.class).setup().get();
        a.findViewById(R.id.tv_server_items).performClick();
        Intent terms = started(a);
        assertEquals(HtmlActivity.class.getName(), className(terms));
        // The terms link opens HtmlActivity with urlType 2, and that page shows the terms title in
        // its title bar.
        assertEquals(2, terms.getIntExtra("urlType", 0));
        HtmlActivity page = Robolectric.buildActivity(HtmlActivity.class, terms).setup().get();
        assertEquals("服务条款", ((TitleBarView) page.findViewById(R.id.title_bar)).getCenterTitle().getText().toString());
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.wv_h5)).getLastLoadedUrl());
    }

    @Test
    public void registerWithSmsCode() {
        RegistActivity a = Robolectric.buildActivity(RegistActivity.class).setup().get();
        type(a, R.id.phone_no, "13700137000");
        a.findViewById(R.id.tv_get_code).performClick();
        // The server records the code it sent. The button text then switches to a countdown made
        // of digits in parentheses before the code is typed.
        TestEnv.waitUntil(() -> server.state().smsCode("13700137000") != null);
        TestEnv.waitUntil(() -> ((android.widget.TextView) a.findViewById(R.id.tv_get_code)).getText().toString().matches("获取\\(\\d+\\)"));
        type(a, R.id.et_verification, server.state().smsCode("13700137000"));
        type(a, R.id.password, "pass123");
        a.findViewById(R.id.regist_btn).performClick();
        Intent main = started(a);
        assertEquals(MainActivity.class.getName(), className(main));
        assertTrue(main.getBooleanExtra("isFromRegist", false));
        // The server stores the MD5 of the password, not the plain text.
        assertEquals(MD5Generator.MD5("pass123"), server.state().find("users", "mobile", "13700137000").getString("password"));
        // Stops the countdown timers so they do not keep running after the test.
        TestEnv.stopCountdowns(a);
    }

    @Test
    public void resetPasswordWithSmsCode() {
        ResetPasswordActivity a = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(a, R.id.et_phone, TestEnv.SEED_MOBILE);
        a.findViewById(R.id.tv_get_code).performClick();
        TestEnv.waitUntil(() -> server.state().smsCode(TestEnv.SEED_MOBILE) != null);
        type(a, R.id.et_code, server.state().smsCode(TestEnv.SEED_MOBILE));
        type(a, R.id.et_newPassword, "new456");
        a.findViewById(R.id.bt_finished).performClick();
        // A successful reset returns to LoginActivity, and the server then holds the MD5 of the
        // new password.
        assertEquals(LoginActivity.class.getName(), className(started(a)));
        assertEquals(MD5Generator.MD5("new456"), server.state().find("users", "mobile", TestEnv.SEED_MOBILE).getString("password"));
        TestEnv.stopCountdowns(a);
    }

    @Test
    public void passwordUnlockWrongThenRight() {
        // Seeds a signed-in session, so the unlock screens have an account to check against.
        TestEnv.signIn();
        PasswordLoginActivity a = Robolectric.buildActivity(PasswordLoginActivity.class).setup().get();
        type(a, R.id.password, "wrong1");
        a.findViewById(R.id.login_btn).performClick();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // A wrong password shows a toast and starts nothing.
        assertEquals(null, shadowOf(a).peekNextStartedActivity());
        type(a, R.id.password, TestEnv.SEED_PASSWORD);
        a.findViewById(R.id.login_btn).performClick();
        assertEquals(MainActivity.class.getName(), className(started(a)));
    }

    @Test
    public void switchAccountFromBothUnlockScreensOpensLoginFromThere() {
        TestEnv.signIn();
        Activity[] unlock = {Robolectric.buildActivity(PasswordLoginActivity.class).setup().get(),
                Robolectric.buildActivity(FingerprintLoginActivity.class).setup().get()};
        // Both unlock screens open LoginActivity, pass their own class name in the from extra, and
        // finish themselves.
        for (Activity a : unlock) {
            a.findViewById(R.id.tv_switchAccount).performClick();
            Intent login = started(a);
            assertEquals(LoginActivity.class.getName(), className(login));
            assertEquals(a.getClass().getName(), login.getStringExtra("from"));
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void fingerprintUnlockOpensTheMainScreen() {
        TestEnv.signIn();
        // Supplies a fingerprint device, so authenticationSucceeds can report a successful scan to
        // the screen.
        org.robolectric.shadows.ShadowFingerprintManager finger = TestEnv.fingerprintDevice();
        SPUtils.put(app, "security_fingerprint", true);
        FingerprintLoginActivity f = Robolectric.buildActivity(FingerprintLoginActivity.class).setup().get();
        finger.authenticationSucceeds();
        assertEquals(MainActivity.class.getName(), className(started(f)));
    }

    @Test
    public void fingerprintUnlockFallsBackToLoginWhichClearsTheLocks() {
        TestEnv.signIn();
        SPUtils.put(app, "security_fingerprint", true);
        FingerprintLoginActivity f = Robolectric.buildActivity(FingerprintLoginActivity.class).setup().get();
        // Without TestEnv.fingerprintDevice(), the fingerprint screen shows a dialog instead; its
        // positive button leads to LoginActivity.
        TestEnv.waitUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent login = started(f);
        assertEquals(LoginActivity.class.getName(), className(login));
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        type(a, R.id.user_name, TestEnv.SEED_MOBILE);
        type(a, R.id.password, TestEnv.SEED_PASSWORD);
        a.findViewById(R.id.login_btn).performClick();
        assertEquals(MainActivity.class.getName(), className(started(a)));
        // After a full login, the fingerprint lock reads false. The default of true means only a
        // stored false passes.
        assertFalse((Boolean) SPUtils.get(app, "security_fingerprint", true));
    }

    @Test
    public void askingForACodeAgainSoonNeedsTheImageCaptcha() {
        RegistActivity first = Robolectric.buildActivity(RegistActivity.class).setup().get();
        type(first, R.id.phone_no, "13700137001");
        first.findViewById(R.id.tv_get_code).performClick();
        TestEnv.waitUntil(() -> server.state().sms.get("13700137001") != null);
        // The first code's stored object is kept by reference, so a later replacement can be
        // detected by identity.
        Object firstSms = server.state().sms.get("13700137001");
        RegistActivity again = Robolectric.buildActivity(RegistActivity.class).setup().get();
        type(again, R.id.phone_no, "13700137001");
        again.findViewById(R.id.tv_get_code).performClick();
        // A second request for the same number soon after the first shows an image captcha dialog
        // instead of sending at once.
        TestEnv.waitUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog captcha = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) captcha.getWindow().findViewById(R.id.et_verifyCode)).setText(com.zhuxing.frame.utils.VerifyCodeUtils.getInstance().getCode());
        captcha.getWindow().findViewById(R.id.btn_positive).performClick();
        // Reference inequality shows the server stored a new SMS entry for the number.
        TestEnv.waitUntil(() -> server.state().sms.get("13700137001") != firstSms);
        TestEnv.stopCountdowns(first, again);
    }

    @Test
    public void splashStartsOnceWhenStorageIsGrantedAndAsksForSettingsWhenDenied() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // adType 2 means no advert, so the splash moves on by itself after its pause.
        server.state().object("settings").put("adType", 2); // no advert: the splash goes on after its pause
        WelcomActivity a = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        // Delivers the permission result directly with request code 8211. Grants are 0
        // (PERMISSION_GRANTED) and denials are -1 (PERMISSION_DENIED).
        a.onRequestPermissionsResult(8211, storage, new int[]{0, 0});
        assertEquals(LoginActivity.class.getName(), className(started(a)));
        // Gives two seconds for a second start to appear; none may, so the splash must start
        // LoginActivity only once.
        long until = System.currentTimeMillis() + 2000; // time for a second start, if one came
        TestEnv.waitUntil(() -> System.currentTimeMillis() > until);
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        WelcomActivity denied = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        // When storage is denied, the splash shows an AlertDialog whose title is read through the
        // appcompat alertTitle id.
        denied.onRequestPermissionsResult(8211, storage, new int[]{-1, -1});
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("获取存储空间", ((android.widget.TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }
}
