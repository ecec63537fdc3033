/*
 * Drives the older login screen under Robolectric against the local test server from TestEnv. Each
 * test opens the activity through open(), which waits for the version check to answer, then types
 * into the fields, clicks views and inspects the activities, services, dialogs and toasts that
 * were started. setUp marks an update as needed before every test, so the check's answer shows up
 * either as that flag clearing or as a dialog. Any change to the server's version record has to
 * come before open(), because the check runs during setup.
 */
package com.landatro.mobilemrb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.service.UpdateVersionService;
import com.landatro.mobilemrb.launcher.ui.ResetPasswordActivity;
import com.landatro.mobilemrb.utils.CacheUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The older login (ui.UserLoginActivity): login, version check and download, experience mode, links. */
@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {

    private StandInServer server;

    @Before
    public void setUp() {
        server = TestEnv.server();
        // The flag starts as true so that open() can tell the check has finished: it waits for the
        // flag to be cleared or for a dialog to appear.
        CacheUtils.setIsNeedUpdate(MainApplication.getContext(), true);
    }

    private UserLoginActivity open() {
        // setup() runs create, start and resume, so the version check request is already under way
        // when this returns.
        UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        // the version check has answered (the seed's version is this one)
        TestEnv.waitUntil(() -> !CacheUtils.isNeedUpdate(MainApplication.getContext()) || ShadowDialog.getLatestDialog() != null);
        return activity;
    }

    private static void type(UserLoginActivity activity, String account, String password) {
        ((EditText) activity.findViewById(R.id.user_name)).setText(account);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
    }

    private static Intent next(UserLoginActivity activity) {
        // Robolectric removes the intent from its queue when it is read, so each call returns the
        // next started activity, or null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void loginWithTheSeededUserOpensTheOldMainScreen() {
        UserLoginActivity activity = open();
        type(activity, TestEnv.SEED_MOBILE, TestEnv.SEED_PASSWORD);
        activity.findViewById(R.id.login_btn).performClick();
        // Login is asynchronous; the activity finishing is the sign that the answer came back and
        // the next screen was started.
        TestEnv.waitUntil(activity::isFinishing);

        Intent intent = next(activity);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The default of 0 makes a missing extra fail this check, so it proves the extra was set
        // to 1.
        assertEquals(1, intent.getIntExtra("updateAttentions", 0));
        assertEquals("U1", MainApplication.getCurrentUserId());
        assertEquals(TestEnv.SEED_MOBILE, CacheUtils.getUserAccount());
        assertEquals(TestEnv.SEED_PASSWORD, CacheUtils.getUserPassword());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() {
        UserLoginActivity activity = open();
        type(activity, TestEnv.SEED_MOBILE, "abc999");
        activity.findViewById(R.id.login_btn).performClick();
        // Waits for the server's rejection text as a toast. The assertions that follow check that
        // nothing was started and that the button text was restored.
        TestEnv.waitUntil(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertNull(next(activity));
        assertEquals("登录", ((TextView) activity.findViewById(R.id.login_btn)).getText().toString());
    }

    @Test
    public void experienceModeOpensTheMainScreenWithoutAnAccount() {
        // A user is signed in first, so the null checks show that experience mode clears the
        // current user and the cached attentions rather than just finding them empty.
        TestEnv.signIn();
        UserLoginActivity activity = open();
        activity.findViewById(R.id.pre_experience).performClick();

        Intent intent = next(activity);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("experience_flag", false));
        assertNull(MainApplication.getCurrentUser());
        assertNull(CacheUtils.getAttentions(MainApplication.getContext()));
    }

    @Test
    public void registerAndForgotPasswordLinksOpenTheirScreens() {
        UserLoginActivity activity = open();
        activity.findViewById(R.id.quick_register).performClick();
        // The links start their screens directly, without a network call, so the intent can be
        // read at once without waiting.
        assertEquals(RegistActivity.class.getName(), next(activity).getComponent().getClassName());
        activity.findViewById(R.id.iv_forget_pass).performClick();
        assertEquals(ResetPasswordActivity.class.getName(), next(activity).getComponent().getClassName());

        // the third step of the older find-password flow leads to the same reset screen
        FindPassword_3 step3 = Robolectric.buildActivity(FindPassword_3.class).setup().get();
        step3.findViewById(R.id.tv_phone_verification).performClick();
        assertEquals(ResetPasswordActivity.class.getName(), shadowOf(step3).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewerVersionIsOfferedAndItsUpdateStartsTheDownloadService() {
        // Raising versionCode to 2 makes the server report a newer version than the app's. This
        // has to happen before open(), since the check runs during setup.
        server.state().object("version").put("versionCode", 2);
        UserLoginActivity activity = open();
        TestEnv.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("修复已知问题"));
        assertTrue(CacheUtils.isNeedUpdate(MainApplication.getContext()));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper carries out the work posted by the click, so the service start
        // is recorded before it is read.
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(UpdateVersionService.class.getName(), service.getComponent().getClassName());
        // Only the end of the URL is checked, because the host part comes from the test server's
        // address.
        assertTrue(service.getStringExtra("url").endsWith("/app/system/download_apk?name=mobilemrb-1.3.9.apk"));
    }

    @Test
    public void aForcedUpdateDownloadsTheApkAndRefusesOneNotSignedAsThisApp() {
        server.state().object("version").put("versionCode", 2);
        // With forceUpdate set to 1, the dialog cannot be cancelled, and accepting it starts an
        // in-app download with a progress dialog.
        server.state().object("version").put("forceUpdate", 1);
        open();
        TestEnv.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress.findViewById(R.id.update_progress));
        // The downloaded APK fails the signature check. The failure toast is awaited, and the
        // progress dialog must be closed by then.
        TestEnv.waitUntil(() -> "安装包校验失败，请稍候再试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
    }

    @Test
    public void eachWrongFieldIsNamedBeforeAnythingIsSent() {
        UserLoginActivity activity = open();
        // Each row holds an account, a password and the expected toast. The first two rows leave a
        // field empty; the rest use an account with a space, or a password that is too short or
        // contains a hyphen.
        String[][] cases = {
                {"", "abc123", "账户信息不能为空"},
                {TestEnv.SEED_MOBILE, "", "账户信息不能为空"},
                {"zhang wei", "abc123", "用户名或密码错误"},
                {TestEnv.SEED_MOBILE, "abc", "用户名或密码错误"},
                {TestEnv.SEED_MOBILE, "abc-123", "用户名或密码错误"},
        };
        for (String[] c : cases) {
            type(activity, c[0], c[1]);
            activity.findViewById(R.id.login_btn).performClick();
            // The message names the input pair, so a failing row can be identified.
            assertEquals(c[0] + "/" + c[1], c[2], ShadowToast.getTextOfLatestToast());
        }
        // No row reached the server, so no activity was started.
        assertNull(next(activity));

        // leaving a field checks it at once
        EditText name = activity.findViewById(R.id.user_name);
        name.setText("zhang wei");
        // Calling the listener with hasFocus set to false simulates leaving the field, without
        // moving real focus.
        name.getOnFocusChangeListener().onFocusChange(name, false);
        assertEquals("用户名格式不正确", ShadowToast.getTextOfLatestToast());
        EditText password = activity.findViewById(R.id.password);
        password.setText("");
        password.getOnFocusChangeListener().onFocusChange(password, false);
        assertEquals("密码不用为空", ShadowToast.getTextOfLatestToast());
    }
}
