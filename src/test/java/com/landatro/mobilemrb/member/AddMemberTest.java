/*
 * Tests AddMemberActivity as opened with the experience_flag extra: a full save reaching the
 * server's "patients" rows, a series of refused inputs, and an avatar picked through the crop
 * screen. setUp starts the server and signs in. start builds the screen, type fills an EditText,
 * and save clicks the title's right button and returns the toast it caused. After a successful
 * save each test waits for the screen to finish, then looks the new row up by name with
 * Members.row.
 */
package com.landatro.mobilemrb.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.imagezoomcrop.ImageCropActivity;
import com.landatro.mobilemrb.others.ui.AddMemberActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.StandInServer;

/** Adding a family member as the old Members tab starts it: blood type, allergies, the form's checks. */
@RunWith(RobolectricTestRunner.class)
public class AddMemberTest {

    /**
     * Set fresh in setUp for each test; tests read the saved member rows from its state.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestEnv.server();
        TestEnv.signIn();
    }

    private static AddMemberActivity start(boolean experience) {
        Intent intent = new Intent(MainApplication.getContext(), AddMemberActivity.class).putExtra("experience_flag", experience);
        return Robolectric.buildActivity(AddMemberActivity.class, intent).setup().get();
    }

    private static void type(AddMemberActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String save(AddMemberActivity a) {
        // Clears earlier toasts so the returned text comes from this click alone.
        ShadowToast.reset();
        a.findViewById(R.id.title_btn_right).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aMemberWithBloodTypeAndAllergiesIsStored() {
        AddMemberActivity a = start(false);
        type(a, R.id.et_name, "王小明");
        type(a, R.id.et_weight, "20.5");
        a.findViewById(R.id.et_blood_type).performClick();
        // Submits the blood-type popup as first shown; the saved row then holds aboBlood "A" and
        // rhBlood "阳性".
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.submit).performClick();
        a.findViewById(R.id.ellergic_taggroup).performClick();
        // The allergy screen is started for result; the reply with code 4120 returns the "tags"
        // list with one allergy.
        Intent allergy = shadowOf(a).getNextStartedActivityForResult().intent;
        ArrayList<String> tags = new ArrayList<>();
        tags.add("花粉");
        shadowOf(a).receiveResult(allergy, 4120, new Intent().putExtra("tags", tags));
        save(a);
        TestEnv.waitUntil(a::isFinishing);

        // Weight is stored as the typed string "20.5", and allergies as a JSON array of objects
        // with tagName.
        JSONObject p = Members.row(server, "patients", "name", "王小明");
        assertEquals("A", p.getString("aboBlood"));
        assertEquals("阳性", p.getString("rhBlood"));
        assertEquals("20.5", p.getString("weight"));
        assertEquals("花粉", p.getJSONArray("allergic").getJSONObject(0).getString("tagName"));
        // A successful save finishes the screen with result code 4149.
        assertEquals(4149, shadowOf(a).getResultCode());
    }

    @Test
    public void eachWrongInputIsRefused() {
        AddMemberActivity a = start(false);
        // Each field is cleared again before the next is broken, so every save fails on exactly
        // one rule: empty name, short phone, weight "1.5", height "300", a name with a digit, then
        // a nickname with "!".
        assertEquals(a.getString(R.string.tip_realname_null), save(a));
        type(a, R.id.et_name, "王小明");
        type(a, R.id.et_phone, "1234");
        assertEquals(a.getString(R.string.tip_phoneNo_error), save(a));
        type(a, R.id.et_phone, "");
        type(a, R.id.et_weight, "1.5");
        assertEquals(a.getString(R.string.tip_weight_error), save(a));
        type(a, R.id.et_weight, "");
        type(a, R.id.et_hight, "300");
        assertEquals(a.getString(R.string.tip_height_error), save(a));
        type(a, R.id.et_hight, "");
        type(a, R.id.et_name, "王1");
        assertEquals(a.getString(R.string.tip_realname_error), save(a));
        type(a, R.id.et_name, "王小明");
        type(a, R.id.nick_name, "小明!");
        assertEquals(a.getString(R.string.tip_nickname_error), save(a));
        // None of the refused saves stored a row.
        assertNull(Members.row(server, "patients", "name", "王小明"));

        // In experience mode a valid form is refused with the experience message instead of
        // saving.
        AddMemberActivity demo = start(true);
        type(demo, R.id.et_name, "王小明");
        assertEquals(demo.getString(R.string.experience_str), save(demo));
    }

    /** The avatar goes through the crop screen; the device's back key on the allergy screen keeps the form. */
    @Test
    public void aCroppedPhotoBecomesTheNewMembersHeadIcon() throws Exception {
        AddMemberActivity a = start(false);
        type(a, R.id.et_name, "王小红");
        a.findViewById(R.id.ellergic_taggroup).performClick();
        // Replies RESULT_CANCELED with no data, as the back key would; the typed name must
        // survive, since the later save finds the row by it.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        java.io.File cropped = new java.io.File(a.getCacheDir(), "crop.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(cropped)) {
            android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        android.view.View avatar = a.findViewById(R.id.hexagon_view);
        // The touch pair uses the current uptime and the avatar's centre.
        long t = android.os.SystemClock.uptimeMillis();
        float x = avatar.getWidth() / 2f, y = avatar.getHeight() / 2f;
        avatar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        avatar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // The popup's tv_photo leads to the crop screen, started for result.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_photo).performClick();
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ImageCropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop reply with RESULT_OK points image-path at the real 20 by 20 PNG written above.
        shadowOf(a).receiveResult(crop, android.app.Activity.RESULT_OK, new Intent().putExtra("image-path", cropped.getPath()));
        save(a);
        TestEnv.waitUntil(a::isFinishing);
        // headIcon is stored as Base64 with default flags; decoding it and getting a non-null
        // Bitmap shows the server got a real image.
        String headIcon = Members.row(server, "patients", "name", "王小红").getString("headIcon");
        assertNotNull(android.graphics.BitmapFactory.decodeByteArray(
                android.util.Base64.decode(headIcon, 0), 0, android.util.Base64.decode(headIcon, 0).length));
    }
}
