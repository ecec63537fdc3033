package com.landatro.mobilemrb.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.imagezoomcrop.ImageCropActivity;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.home.vo.User;
import com.landatro.mobilemrb.launcher.ui.LoginActivity;
import com.landatro.mobilemrb.launcher.ui.MainActivity;
import com.landatro.mobilemrb.others.ui.SettingActivity;
import com.landatro.mobilemrb.utils.MD5Generator;
import com.zhuxing.frame.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import cz.msebera.android.httpclient.entity.StringEntity;
import standin.StandInServer;

/** The main screen, its drawer and the settings screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    private StandInServer server;
    private User user;

    @Before
    public void setUp() {
        server = TestEnv.server();
        user = TestEnv.signIn();
    }

    private JSONObject serverUser() {
        for (JSONObject o : server.state().rows("users")) if (user.getUserId().equals(o.getString("userId"))) return o;
        return null;
    }

    private static ListView members(MainActivity a) {
        ListView lv = (ListView) a.findViewById(R.id.lv_member);
        TestEnv.waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 4);
        return lv;
    }

    private static int otherMember(ListView lv) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Attention a = (Attention) lv.getAdapter().getItem(i);
            if (a != null && a.getShowFlag() != 1) return i;
        }
        throw new AssertionError("no other member");
    }

    /** As the splash, the unlock screens and the login start it: with a (possibly empty) bundle. */
    private static Intent main() {
        return new Intent(MainApplication.getContext(), MainActivity.class).putExtras(new android.os.Bundle());
    }

    private static Intent started(Activity a) {
        TestEnv.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void invalidTicketAsksToLogInAgain() {
        SPUtils.put(MainApplication.getContext(), "ticket", "bogus");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, main()).setup().get();
        TestEnv.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), started(a).getComponent().getClassName());
    }

    @Test
    public void loginOnAnotherDeviceForcesLogout() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, main()).setup().get();
        ListView lv = members(a);
        JSONObject login = new JSONObject();
        login.put("mobile", TestEnv.SEED_MOBILE);
        login.put("password", MD5Generator.MD5(TestEnv.SEED_PASSWORD));
        login.put("deviceCode", "another-device");
        login.put("deviceId", "another-device");
        AtomicBoolean done = new AtomicBoolean();
        HttpHelper.post(a, UrlWrapper.getRequestUrl("/app/user/login##1.3.2##", new String[0], new String[0]).replaceAll("&ticket=[^&]*", ""),
                new StringEntity(login.toJSONString(), Constant.URIEncoding), "application/json", new BaseEntryResponse() {
                    @Override
                    public void success(BaseEntry baseEntry) {
                        done.set(true);
                    }
                });
        TestEnv.waitUntil(done::get);
        int pos = otherMember(lv);
        lv.performItemClick(null, pos, pos);
        TestEnv.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), started(a).getComponent().getClassName());
    }

    @Test
    public void avatarFromCropIsUploaded() throws Exception {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        String before = serverUser().getString("headIcon");
        a.findViewById(R.id.rl_userIcon).performClick();
        ShadowLooper.idleMainLooper();
        java.lang.reflect.Field popup = SettingActivity.class.getDeclaredField("photoSelectPopup");
        popup.setAccessible(true);
        ((android.widget.PopupWindow) popup.get(a)).getContentView().findViewById(R.id.tv_photo).performClick();
        Intent crop = started(a);
        assertEquals(ImageCropActivity.class.getName(), crop.getComponent().getClassName());
        File png = new File(a.getCacheDir(), "crop.jpg");
        Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("image-path", png.getAbsolutePath()));
        TestEnv.waitUntil(() -> !String.valueOf(before).equals(serverUser().getString("headIcon")));
    }

    @Test
    public void logOutClearsTheTicketAndOpensLogin() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        a.findViewById(R.id.rl_exit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), started(a).getComponent().getClassName());
        assertEquals("", SPUtils.get(a, "ticket", ""));
        assertTrue(a.isFinishing());
    }
}
