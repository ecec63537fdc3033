/*
 * Drives BaseInfoActivity for three members and checks what its save button writes to the server's
 * patients table, or what it refuses with a toast. Each test opens the screen with the member's
 * summary from Members.info and edits fields through type. It then taps the title's right button
 * and, when the save should succeed, waits for the activity to finish before reading the server
 * row. The avatar test also goes through the photo popup and a simulated crop result, and checks
 * both the server field and the locally saved icon path.
 */
package com.landatro.mobilemrb.member;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.member.ui.BaseInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Editing a member's base information (BI of the member summary). */
@RunWith(RobolectricTestRunner.class)
public class BaseInfoTest {

    private StandInServer server;

    @Before
    public void setUp() {
        server = TestEnv.server();
        TestEnv.signIn();
    }

    /**
     * The summary is fetched from the server when the screen opens, so setUp's sign-in must come
     * first.
     */
    private BaseInfoActivity open(String pid) {
        Intent intent = new Intent(MainApplication.getContext(), BaseInfoActivity.class)
                .putExtra("patient", Members.info(pid)).putExtra("experience_flag", false);
        return Robolectric.buildActivity(BaseInfoActivity.class, intent).setup().get();
    }

    /**
     * Sets the text directly on the view found by id, which must be an EditText or the cast fails.
     */
    private static void type(BaseInfoActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void aDecimalWeightAndAPickedBloodTypeAreSavedAndTheAllergiesKept() {
        BaseInfoActivity activity = open("P1");
        type(activity, R.id.et_weight, "72.5");
        activity.findViewById(R.id.et_blood_type).performClick();
        // Confirms the blood type picker's popup with its default selection, without changing it.
        // The assertion below expects that default to read as type A with Rh value 阳性.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.submit).performClick();
        assertEquals("A  阳性", ((TextView) activity.findViewById(R.id.et_blood_type)).getText().toString());
        activity.findViewById(R.id.title_btn_right).performClick();
        TestEnv.waitUntil(activity::isFinishing);
        JSONObject p1 = Members.row(server, "patients", "pid", "P1");
        assertEquals("72.5", p1.getString("weight"));
        assertEquals("阳性", p1.getString("rhBlood"));
        // The allergy the member already had is still on the server row after the save, so saving
        // base info keeps that list.
        assertEquals("青霉素", p1.getJSONArray("allergic").getJSONObject(0).getString("tagName"));
    }

    @Test
    public void wrongNamesIdNumbersPhonesAndSizesAreRefused() {
        BaseInfoActivity activity = open("P3");
        // Each row holds name, ID number, phone, height and the expected toast, with the fields
        // not under test left empty. The loop overwrites all four fields each time, so no earlier
        // value carries over.
        String[][] cases = {
                {"", "", "", "", "请输入真实姓名"},
                {"Tom1", "", "", "", "请输入正确的姓名"},
                {"张小明", "110101201206010012", "", "", "请输入正确的身份证号"},
                {"张小明", "", "1380013800", "", "请输入正确的手机号"},
                {"张小明", "", "", "300", "请输入正确的身高(40-270cm)"},
        };
        for (String[] c : cases) {
            type(activity, R.id.et_name, c[0]);
            type(activity, R.id.nick_idcard, c[1]);
            type(activity, R.id.et_phone, c[2]);
            type(activity, R.id.et_hight, c[3]);
            activity.findViewById(R.id.title_btn_right).performClick();
            // No wait is made here: each refusal toast is expected as soon as the click returns.
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        // The server row keeps its name and its empty mobile, so none of the refused saves changed
        // it.
        assertEquals("张小明", Members.row(server, "patients", "pid", "P3").getString("name"));
        assertEquals("", Members.row(server, "patients", "pid", "P3").getString("mobile"));
    }

    @Test
    public void aCroppedAvatarIsSavedWithTheBaseInfo() throws Exception {
        BaseInfoActivity activity = open("P2");
        String before = Members.row(server, "patients", "pid", "P2").getString("headIcon");
        // Writes a 20 by 20 PNG into the cache dir, and this file serves as the result of the crop
        // screen.
        java.io.File cropped = new java.io.File(activity.getCacheDir(), "crop.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(cropped)) {
            android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        android.view.View avatar = activity.findViewById(R.id.hexagon_view);
        long t = android.os.SystemClock.uptimeMillis();
        float x = avatar.getWidth() / 2f, y = avatar.getHeight() / 2f;
        // The avatar is tapped with dispatched down and up events at its center, both with the
        // same timestamp, rather than with performClick.
        avatar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        avatar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_photo).performClick();
        // Choosing the photo option starts an activity for result. Its intent is handed back with
        // RESULT_OK and the cropped file's path under the image-path extra.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(crop, android.app.Activity.RESULT_OK, new Intent().putExtra("image-path", cropped.getPath()));
        activity.findViewById(R.id.title_btn_right).performClick();
        TestEnv.waitUntil(activity::isFinishing);
        String headIcon = Members.row(server, "patients", "pid", "P2").getString("headIcon");
        org.junit.Assert.assertNotEquals(before, headIcon);
        // The icon path is also kept in shared preferences, under a key made of the pid followed
        // by icon.
        assertEquals(cropped.getPath(), com.zhuxing.frame.utils.SPUtils.get(activity, "P2icon", ""));
    }
}
