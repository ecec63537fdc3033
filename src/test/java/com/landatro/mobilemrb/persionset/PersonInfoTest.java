/*
 * Robolectric tests of PersonInfoActivity against the StandInServer: renaming the login through
 * AlterUsernameActivity, and replacing the avatar with a cropped picture. Robolectric only records
 * the activities a screen starts, so the test builds the started screen itself or makes up its
 * result, and hands each result back by hand with receiveResult.
 */
package com.landatro.mobilemrb.persionset;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.TextView;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.others.ui.AlterUsernameActivity;
import com.landatro.mobilemrb.persionset.ui.PersonInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/** "我的资料": changing the login name and the avatar. */
@RunWith(RobolectricTestRunner.class)
public class PersonInfoTest {

    private StandInServer server;
    private PersonInfoActivity activity;

    @Before
    public void setUp() {
        server = TestEnv.server();
        TestEnv.signIn();
        activity = Robolectric.buildActivity(PersonInfoActivity.class,
                new Intent(MainApplication.getContext(), PersonInfoActivity.class).putExtra("experience_flag", false)).setup().get();
    }

    @Test
    public void aNewLoginNameIsStoredAndShown() {
        activity.findViewById(R.id.rl_username).performClick();
        // Taking the started-for-result intent both checks the target and provides the intent that
        // the result must later be matched against.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AlterUsernameActivity.class.getName(), started.intent.getComponent().getClassName());
        // The name screen is built from the very intent the profile screen started, so it sees the
        // same extras.
        AlterUsernameActivity alter = Robolectric.buildActivity(AlterUsernameActivity.class, started.intent).setup().get();
        ((EditText) alter.findViewById(R.id.et_username)).setText("zhangwei88");
        alter.findViewById(R.id.title_btn_right).performClick();
        TestEnv.waitUntil(alter::isFinishing);
        assertEquals("zhangwei88", server.state().rows("users").get(0).getString("loginName"));

        // Passes the name screen's own result code and intent back to the profile screen, which
        // then updates both the label and the application's current user.
        shadowOf(activity).receiveResult(started.intent, shadowOf(alter).getResultCode(), shadowOf(alter).getResultIntent());
        assertEquals("zhangwei88", ((TextView) activity.findViewById(R.id.tv_username)).getText().toString());
        assertEquals("zhangwei88", MainApplication.getCurrentUser().getLoginName());
    }

    @Test
    public void aCroppedAvatarIsUploaded() throws Exception {
        // The file the crop step reports having written; it is a real 20x20 PNG so that it can be
        // read and uploaded.
        File cropped = new File(activity.getCacheDir(), "crop.png");
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Kept for the wait at the end, which looks the upload up by this name.
        String before = server.state().rows("users").get(0).getString("headIcon");
        android.view.View avatar = activity.findViewById(R.id.hexagon_view);
        long t = android.os.SystemClock.uptimeMillis();
        float x = avatar.getWidth() / 2f, y = avatar.getHeight() / 2f;
        // A down and an up at the view's centre, with the same time, make a tap through touch
        // dispatch rather than performClick.
        avatar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        avatar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_photo).performClick();
        Intent crop = shadowOf(activity).getNextStartedActivity();
        // Answers the started activity with RESULT_OK and the PNG's path under image-path.
        shadowOf(activity).receiveResult(crop, android.app.Activity.RESULT_OK, new Intent().putExtra("image-path", cropped.getPath()));
        TestEnv.waitUntil(() -> server.state().uploads.containsKey(before)); // the new picture, under the user's picture name
    }
}
