/*
 * Robolectric tests for the account, security, member, share and helper screens in others.ui. Each
 * test starts from setUp's server and signed-in user and builds an activity with Robolectric's
 * setup(). It drives the activity through its views: typing into EditTexts, tapping the title
 * bar's right button, confirming dialogs. It then checks up to three places: the server state read
 * through server.state(); local stores such as CacheUtils, SPUtils or MainApplication's current
 * user; and the activity's result or latest toast. Server calls finish asynchronously, so the
 * tests wait with TestEnv.waitUntil, most often on isFinishing.
 */
package com.landatro.mobilemrb.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.home.vo.User;
import com.landatro.mobilemrb.others.ui.AlterUserPasswordActivity;
import com.landatro.mobilemrb.others.ui.AlterUserPhoneActivity;
import com.landatro.mobilemrb.others.ui.AlterUsernameActivity;
import com.landatro.mobilemrb.others.ui.HtmlActivity;
import com.landatro.mobilemrb.others.ui.MemberManageActivity;
import com.landatro.mobilemrb.others.ui.SecuritySettingActivity;
import com.landatro.mobilemrb.others.ui.ShareManageActivity;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.MD5Generator;
import com.zhuxing.frame.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** The settings and drawer screens of the current version, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private StandInServer server;
    /**
     * The signed-in user from TestEnv.signIn; its userId keys the server row that serverUser
     * reads.
     */
    private User user;

    @Before
    public void setUp() {
        server = TestEnv.server();
        user = TestEnv.signIn();
    }

    /**
     * Looks the row up by userId on each call, so a check made after an action sees the row as it
     * then stands.
     */
    private JSONObject serverUser() {
        return server.state().find("users", "userId", user.getUserId());
    }

    /**
     * Most edit screens here submit through the title bar's right button.
     */
    private static void clickTitleRight(Activity a) {
        ((TitleBarView) a.findViewById(R.id.title_bar)).getBtnRight().performClick();
    }

    @Test
    public void changePasswordIsStoredOnServerAndForTheUnlockScreen() {
        AlterUserPasswordActivity a = Robolectric.buildActivity(AlterUserPasswordActivity.class).setup().get();
        EditText oldPw = (EditText) a.findViewById(R.id.et_old_password);
        EditText newPw = (EditText) a.findViewById(R.id.et_new_password);
        oldPw.setText(TestEnv.SEED_PASSWORD);
        oldPw.requestFocus();
        newPw.setText("xyz789");
        newPw.requestFocus();
        clickTitleRight(a);
        TestEnv.waitUntil(a::isFinishing);
        // The server keeps the MD5 of the new password, while CacheUtils holds it unhashed.
        assertEquals(MD5Generator.MD5("xyz789"), serverUser().getString("password"));
        assertEquals("xyz789", CacheUtils.getUserPassword());
    }

    @Test
    public void changePhoneWithSmsCode() {
        // "phone" carries the current number; the rules test below shows entering that same number
        // is refused.
        Intent in = new Intent().putExtra("phone", TestEnv.SEED_MOBILE);
        AlterUserPhoneActivity a = Robolectric.buildActivity(AlterUserPhoneActivity.class, in).setup().get();
        ((EditText) a.findViewById(R.id.et_phone)).setText("13900139000");
        a.findViewById(R.id.tv_get_code).performClick();
        // The code the server recorded for the new number is read back and typed in, so the test
        // never depends on its value.
        TestEnv.waitUntil(() -> server.state().smsCode("13900139000") != null);
        ((EditText) a.findViewById(R.id.et_code)).setText(server.state().smsCode("13900139000"));
        ((EditText) a.findViewById(R.id.et_password)).setText(TestEnv.SEED_PASSWORD);
        clickTitleRight(a);
        TestEnv.waitUntil(a::isFinishing);
        assertEquals("13900139000", serverUser().getString("mobile"));
        assertEquals("13900139000", MainApplication.getCurrentUser().getMobile());
        // The new number also goes back to the caller in the result Intent under "new_user_phone".
        assertEquals("13900139000", shadowOf(a).getResultIntent().getStringExtra("new_user_phone"));
        // Ends the countdowns of the activity that asked for a code before the test finishes.
        TestEnv.stopCountdowns(a);
    }

    @Test
    public void askingForAPhoneCodeAgainSoonNeedsTheImageCaptcha() {
        Intent in = new Intent().putExtra("phone", TestEnv.SEED_MOBILE);
        AlterUserPhoneActivity first = Robolectric.buildActivity(AlterUserPhoneActivity.class, in).setup().get();
        ((EditText) first.findViewById(R.id.et_phone)).setText("13900139001");
        first.findViewById(R.id.tv_get_code).performClick();
        TestEnv.waitUntil(() -> server.state().sms.get("13900139001") != null);
        // Kept by reference: the later wait compares identity, so it passes only once the server
        // holds a different object for this number.
        Object firstSms = server.state().sms.get("13900139001");
        // A second screen asks for the same number straight away; instead of sending, it shows a
        // captcha dialog.
        AlterUserPhoneActivity again = Robolectric.buildActivity(AlterUserPhoneActivity.class, in).setup().get();
        ((EditText) again.findViewById(R.id.et_phone)).setText("13900139001");
        again.findViewById(R.id.tv_get_code).performClick();
        TestEnv.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog captcha = ShadowDialog.getLatestDialog();
        ((EditText) captcha.getWindow().findViewById(R.id.et_verifyCode)).setText(com.zhuxing.frame.utils.VerifyCodeUtils.getInstance().getCode());
        captcha.getWindow().findViewById(R.id.btn_positive).performClick();
        TestEnv.waitUntil(() -> server.state().sms.get("13900139001") != firstSms);
        // Both screens requested codes, so both have their countdowns stopped.
        TestEnv.stopCountdowns(first, again);
    }

    @Test
    public void phoneRulesRefuseTheSameOrAMalformedNumber() {
        Intent in = new Intent().putExtra("phone", TestEnv.SEED_MOBILE);
        AlterUserPhoneActivity a = Robolectric.buildActivity(AlterUserPhoneActivity.class, in).setup().get();
        EditText phone = (EditText) a.findViewById(R.id.et_phone);
        phone.setText(TestEnv.SEED_MOBILE);
        a.findViewById(R.id.tv_get_code).performClick();
        // The toasts are checked right after each click with no wait, so these refusals happen on
        // the click itself, before any server call.
        assertEquals("当前用户手机号不能修改", ShadowToast.getTextOfLatestToast());
        phone.setText("12345");
        a.findViewById(R.id.tv_get_code).performClick();
        assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.et_code)).setText("12");
        clickTitleRight(a);
        assertEquals("请输入正确验证码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeLoginName() {
        Intent in = new Intent().putExtra("username", "old");
        AlterUsernameActivity a = Robolectric.buildActivity(AlterUsernameActivity.class, in).setup().get();
        EditText name = (EditText) a.findViewById(R.id.et_username);
        // "ab" is two characters, below the 3 to 12 range the toast names; "newname", seven
        // characters, goes through.
        name.setText("ab");
        clickTitleRight(a);
        assertEquals("请输入3-12个字符的用户名", ShadowToast.getTextOfLatestToast());
        name.setText("newname");
        clickTitleRight(a);
        TestEnv.waitUntil(a::isFinishing);
        assertEquals("newname", serverUser().getString("loginName"));
        assertEquals(4104, shadowOf(a).getResultCode());
    }

    @Test
    public void passwordLockTurnsOnOnlyWithTheRightPassword() {
        SecuritySettingActivity a = Robolectric.buildActivity(SecuritySettingActivity.class).setup().get();
        // The password row opens a dialog whose et_verifyCode field takes the account password;
        // the same dialog's views are used for both attempts.
        a.findViewById(R.id.fl_password).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText pw = (EditText) d.getWindow().findViewById(R.id.et_verifyCode);
        pw.setText("wrong1");
        d.getWindow().findViewById(R.id.btn_positive).performClick();
        // A wrong password leaves the "security_password" flag false; the seeded password then
        // sets it true.
        assertFalse((Boolean) SPUtils.get(a, "security_password", false));
        pw.setText(TestEnv.SEED_PASSWORD);
        d.getWindow().findViewById(R.id.btn_positive).performClick();
        assertTrue((Boolean) SPUtils.get(a, "security_password", false));
    }

    @Test
    public void fingerprintLockTurnsOnWithAMatchingFinger() {
        // Set up before the activity is built; the test then expects rl_fingerprint to be visible.
        org.robolectric.shadows.ShadowFingerprintManager finger = TestEnv.fingerprintDevice();
        SecuritySettingActivity a = Robolectric.buildActivity(SecuritySettingActivity.class).setup().get();
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.rl_fingerprint).getVisibility());
        a.findViewById(R.id.fl_fingerprint).performClick();
        assertEquals("请验证指纹开启该功能", ((TextView) ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.tv_message)).getText().toString());
        finger.authenticationSucceeds();
        // Runs the main-thread work left by the successful scan before the flag is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue((Boolean) SPUtils.get(a, "security_fingerprint", false));
    }

    @Test
    public void memberManageDeletesTheTickedMember() {
        MemberManageActivity a = Robolectric.buildActivity(MemberManageActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.lv_member);
        TestEnv.waitUntil(() -> list.getAdapter().getCount() == 3);
        View row = list.getChildAt(0); // shows its member's name, bound or not
        // Whichever of rl_bind or rl_unbind the first row shows must have a non-zero width, so the
        // row has been laid out.
        assertTrue(row.findViewById(row.findViewById(R.id.rl_bind).isShown() ? R.id.rl_bind : R.id.rl_unbind).getWidth() > 0);
        ((TitleBarView) a.findViewById(R.id.title_bar)).getRightText().performClick();
        // Measuring and laying out the list creates its child views; without this, getChildAt
        // could return null after the right text is tapped.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // With three members the last index is 2; after a fresh layout at the top, child index and
        // adapter position match.
        int last = list.getAdapter().getCount() - 1;
        String pid = ((com.landatro.mobilemrb.home.vo.Attention) list.getAdapter().getItem(last)).getPid();
        list.getChildAt(last).findViewById(R.id.cb_delete).performClick();
        a.findViewById(R.id.tv_delete).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // One row fewer in the list, and the ticked member's pid gone from "patients" on the
        // server.
        TestEnv.waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(null, server.state().find("patients", "pid", pid));
    }

    @Test
    public void memberManageRenamesTheTappedMember() {
        MemberManageActivity a = Robolectric.buildActivity(MemberManageActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.lv_member);
        TestEnv.waitUntil(() -> list.getAdapter().getCount() == 3);
        String pid = ((com.landatro.mobilemrb.home.vo.Attention) list.getAdapter().getItem(1)).getPid();
        // A null view is enough for performItemClick; tapping position 1 opens the rename dialog.
        list.performItemClick(null, 1, 1);
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Its input field is found by walking the dialog's view tree, not by id.
        findEditText(d.getWindow().getDecorView()).setText("赵六");
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitUntil(() -> "赵六".equals(server.state().find("patients", "pid", pid).getString("name")));
        // Both the server row and the adapter item must show the new name.
        TestEnv.waitUntil(() -> "赵六".equals(((com.landatro.mobilemrb.home.vo.Attention) list.getAdapter().getItem(1)).getName()));
    }

    /**
     * Depth-first search: returns the first EditText in child order, or null if the tree has none.
     */
    private static EditText findEditText(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void shareManageStopsAShare() {
        JSONObject share = new JSONObject();
        share.put("shareId", "S9");
        share.put("userId", user.getUserId());
        share.put("pid", MainApplication.getCurrentPid());
        share.put("docId", "");
        share.put("shareTime", "2024-01-01 10:00:00");
        share.put("status", 1);
        // The share is added to the server rows before the screen loads, with status 1, so the
        // list should show exactly this one.
        server.state().rows("shares").add(share);
        ShareManageActivity a = Robolectric.buildActivity(ShareManageActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.lv_share);
        TestEnv.waitUntil(() -> list.getAdapter().getCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).findViewById(R.id.tv_stop).performClick();
        // The same JSONObject is polled, so this wait passes only if the server changes the stored
        // row in place.
        TestEnv.waitUntil(() -> share.getIntValue("status") == 0);
        TestEnv.waitUntil(() -> "已停止".equals(((TextView) list.getChildAt(0).findViewById(R.id.tv_stop)).getText().toString()));
    }

    @Test
    public void htmlPageTitlesTheCurrentUrlTypes() {
        // The title comes from the "home_service_title" extra, and the WebView loads the "url"
        // extra unchanged.
        Intent in = new Intent().putExtra("urlType", 9).putExtra("url", "http://127.0.0.1/x").putExtra("home_service_title", "体检预约");
        HtmlActivity a = Robolectric.buildActivity(HtmlActivity.class, in).setup().get();
        assertEquals("体检预约", ((TitleBarView) a.findViewById(R.id.title_bar)).getCenterTitle().getText().toString());
        ShadowWebView web = shadowOf((android.webkit.WebView) a.findViewById(R.id.wv_h5));
        assertEquals("http://127.0.0.1/x", web.getLastLoadedUrl());
    }

    @Test
    public void photoPreviewRemovesThePhotoShownAndHandsBackTheRest() {
        // Wrapped in an ArrayList because putStringArrayListExtra takes an ArrayList.
        java.util.ArrayList<String> photos = new java.util.ArrayList<>(java.util.Arrays.asList("/a.jpg", "/b.jpg", "/c.jpg"));
        Intent in = new Intent().putStringArrayListExtra("images", photos).putExtra("position", 1).putExtra("isdel", true);
        com.landatro.mobilemrb.others.ui.PhotoScanActivity a =
                Robolectric.buildActivity(com.landatro.mobilemrb.others.ui.PhotoScanActivity.class, in).setup().get();
        TitleBarView title = (TitleBarView) a.findViewById(R.id.title_bar);
        // Position 1 of three photos gives position + 1 over size: "2/3".
        assertEquals("2/3", title.getCenterTitle().getText().toString());
        title.getRightText().performClick();
        a.onBackPressed();
        // Removing the shown photo, "/b.jpg", leaves the other two in order under "M_LIST" once
        // back is pressed.
        assertEquals(java.util.Arrays.asList("/a.jpg", "/c.jpg"), shadowOf(a).getResultIntent().getStringArrayListExtra("M_LIST"));
    }

    @Test
    public void addMemberIsStoredOnTheServerWithItsInsuranceNumber() {
        com.landatro.mobilemrb.others.ui.AddMemberActivity a =
                Robolectric.buildActivity(com.landatro.mobilemrb.others.ui.AddMemberActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.et_name)).setText("王五");
        ((EditText) a.findViewById(R.id.nick_idcard)).setText("123");
        clickTitleRight(a);
        // "123" in the ID card field fails the ID check on submit.
        assertEquals(a.getString(R.string.tip_idcard_error), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.nick_idcard)).setText("");
        ((EditText) a.findViewById(R.id.et_insurance)).setText("ab");
        clickTitleRight(a);
        // With the ID field now empty, a two-letter insurance number fails the card-number check;
        // the successful submit below shows an empty ID field passes.
        assertEquals(a.getString(R.string.tip_cardNo_error), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.et_insurance)).setText("YB12345678");
        clickTitleRight(a);
        TestEnv.waitUntil(a::isFinishing);
        JSONObject p = server.state().find("patients", "name", "王五");
        assertEquals(user.getUserId(), p.getString("userId"));
        // The key "medicalInstruanceNo" is the one the server row uses.
        assertEquals("YB12345678", p.getString("medicalInstruanceNo"));
        assertEquals(4149, shadowOf(a).getResultCode());
    }

    @Test
    public void shareAppNeedsWeChatOrQqInstalled() {
        com.landatro.mobilemrb.others.ui.ShareAppActivity a =
                Robolectric.buildActivity(com.landatro.mobilemrb.others.ui.ShareAppActivity.class).setup().get();
        // The test installs neither app, and each button shows its own toast at once.
        a.findViewById(R.id.tv_appShareWeChat).performClick();
        assertEquals("未检测到微信", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.tv_appShareQQ).performClick();
        assertEquals("未检测到QQ", ShadowToast.getTextOfLatestToast());
    }
}
