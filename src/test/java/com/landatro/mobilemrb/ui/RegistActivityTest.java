/*
 * Robolectric tests of ui.RegistActivity against the StandInServer, run without signing in.
 * requestCode drives the code button and reads the code the server issued, and fill sets the four
 * form fields. toastAfterRegister clicks register and returns only the toast that click raised.
 * The tests chain these to cover registration, a code the server let lapse, the terms page and
 * each field rule. Every test gets a new activity, and tearDown stops its countdowns even when a
 * test fails.
 */
package com.landatro.mobilemrb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.others.ui.HtmlActivity;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.zhuxing.frame.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.StandInServer;

/** The older register screen (ui.RegistActivity): SMS code, register, the terms page, the form's rules. */
@RunWith(RobolectricTestRunner.class)
public class RegistActivityTest {

    /**
     * Expected to be unregistered on the server, so it can get a code and register.
     */
    private static final String PHONE = "13900139000";

    private StandInServer server;
    private RegistActivity activity;

    @Before
    public void setUp() {
        server = TestEnv.server();
        activity = Robolectric.buildActivity(RegistActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestEnv.stopCountdowns(activity);
    }

    private void fill(String userName, String phone, String code, String password) {
        ((EditText) activity.findViewById(R.id.user_name)).setText(userName);
        ((EditText) activity.findViewById(R.id.phone_no)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_verification)).setText(code);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
    }

    private String toastAfterRegister() {
        // Reset first so a toast from an earlier click cannot be returned; with no new toast the
        // result is null.
        ShadowToast.reset();
        activity.findViewById(R.id.regist_btn).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Asks the server for a code for the phone and waits until the screen holds its answer. */
    private String requestCode(String phone) {
        ((EditText) activity.findViewById(R.id.phone_no)).setText(phone);
        activity.findViewById(R.id.tv_get_code).performClick();
        // The private serverMobile field, read by reflection, holding this phone is the sign that
        // the server's answer has reached the screen.
        TestEnv.waitUntil(() -> phone.equals(org.robolectric.util.ReflectionHelpers.getField(activity, "serverMobile")));
        // The code is read from the server's state, not from the screen.
        return server.state().smsCode(phone);
    }

    /**
     * Linear search of the users table by mobile; returns null when no row matches.
     */
    private Map<String, Object> user(String mobile) {
        for (Map<String, Object> u : server.state().rows("users")) {
            if (mobile.equals(u.get("mobile"))) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void registerWithTheSmsCodeStoresTheUserAndOpensTheOldMainScreen() {
        String code = requestCode(PHONE);
        // Once a code is sent, the button shows a countdown label that starts with 获取(.
        assertTrue(((TextView) activity.findViewById(R.id.tv_get_code)).getText().toString().startsWith("获取("));

        fill("lisi2024", PHONE, code, "pass123");
        activity.findViewById(R.id.regist_btn).performClick();
        TestEnv.waitUntil(activity::isFinishing);

        Map<String, Object> user = user(PHONE);
        assertNotNull(user);
        assertEquals("lisi2024", user.get("loginName"));
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Registration also signs the new user in and stores the phone as the cached account.
        assertEquals(user.get("userId"), MainApplication.getCurrentUserId());
        assertEquals(PHONE, CacheUtils.getUserAccount());
    }

    /** The code goes to the server with the form: one that lapsed there (after its minutes) registers no one. */
    @Test
    public void aCodeTheServerNoLongerHoldsRegistersNoOne() {
        String code = requestCode(PHONE);
        // A time of 0 dates the stored code far in the past, so the code the screen still holds is
        // past its minutes on the server.
        server.state().sms.get(PHONE).put("time", 0L);
        fill("lisi2024", PHONE, code, "pass123");
        ShadowToast.reset();
        activity.findViewById(R.id.regist_btn).performClick();
        TestEnv.waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(user(PHONE));
        // Nothing is started, so the screen stays on the form.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }

    @Test
    public void theTermsLinkOpensTheTermsPage() throws Exception {
        Robolectric.buildActivity(WelcomeActivity.class).setup(); // the splash keeps get_url's addresses
        // Polls until SERVER_URL is non-empty, the point at which the terms link can build its
        // address.
        TestEnv.waitUntil(() -> !"".equals(SPUtils.get(activity, com.landatro.mobilemrb.common.utils.PrefKeys.SERVER_URL, "")));
        activity.findViewById(R.id.tv_server_items).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HtmlActivity.class.getName(), intent.getComponent().getClassName());

        HtmlActivity page = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
        assertEquals("服务条款", ((TitleBarView) page.findViewById(R.id.title_bar)).getCenterTitle().getText().toString());
        String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.wv_h5)).getLastLoadedUrl();
        // Fetches the loaded page over the network; the \A delimiter makes Scanner return the
        // whole stream as one token.
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
            assertTrue(url, in.useDelimiter("\\A").next().contains("用户协议"));
        }
    }

    @Test
    public void eachWrongFieldIsNamedBeforeAnythingIsSent() {
        // With every field empty, the first rule to fire is the incomplete-form message.
        assertEquals("注册信息不全，请完善", toastAfterRegister());
        // Each step breaks one rule at a time: a 7-digit phone, then a 2-character name, a name
        // with an underscore, a 3-character password and a password with a hyphen, so the toasts
        // show the order in which the rules are checked.
        fill("lisi", "1390013", "1234", "pass123");
        assertEquals("手机号码不正确", toastAfterRegister());
        fill("ab", PHONE, "1234", "pass123");
        assertEquals("请输入3-12个字符的用户名", toastAfterRegister());
        fill("li_si", PHONE, "1234", "pass123");
        assertEquals("用户名支持中/英文和数字", toastAfterRegister());
        fill("lisi", PHONE, "1234", "p12");
        assertEquals("请输入6-20位英文、数字组成的密码", toastAfterRegister());
        fill("lisi", PHONE, "1234", "pass-123");
        assertEquals("密码格式错误", toastAfterRegister());
        ((CheckBox) activity.findViewById(R.id.cb_isagree)).setChecked(false);
        // With the agreement unchecked but every field valid, the agreement message comes next.
        fill("lisi", PHONE, "1234", "pass123");
        assertEquals("请阅读并同意《移睿云病历服务协议》", toastAfterRegister());
        ((CheckBox) activity.findViewById(R.id.cb_isagree)).setChecked(true);
        // With the form valid and no code requested, 1234 is still refused.
        assertEquals("验证码错误", toastAfterRegister());

        // a code for another phone, or a wrong code, is refused on the screen
        String code = requestCode(PHONE);
        // Picks a value that is sure to differ from the issued code.
        String wrong = code.equals("0000") ? "1111" : "0000";
        fill("lisi", PHONE, wrong, "pass123");
        assertEquals("验证码错误", toastAfterRegister());
        // The right code with another phone is refused too, so a code is tied to the phone it was
        // sent to.
        fill("lisi", "13700137000", code, "pass123");
        assertEquals("验证码错误", toastAfterRegister());
        assertNull(user(PHONE));
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);

        // an already registered phone gets no code
        ((EditText) activity.findViewById(R.id.phone_no)).setText(TestEnv.SEED_MOBILE);
        activity.findViewById(R.id.tv_get_code).performClick();
        TestEnv.waitUntil(() -> "该手机号已经注册".equals(ShadowToast.getTextOfLatestToast()));
        // The button label falls back to plain 获取, so no countdown starts for a refused phone.
        TestEnv.waitUntil(() -> "获取".equals(((TextView) activity.findViewById(R.id.tv_get_code)).getText().toString()));
    }
}
