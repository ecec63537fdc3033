/*
 * Robolectric tests of FeedbackActivity against the StandInServer. One test picks two images
 * through the photo popup and the album screen, fills in the text and contact fields, submits from
 * the title bar and reads the stored feedback row; the other submits an empty form. setUp takes
 * the server, signs in and builds a fresh activity for each test, so the tests share no screen
 * state. photo writes real PNG files into the activity's cache, so the paths returned as the album
 * result point at readable images.
 */
package com.landatro.mobilemrb.persionset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.others.ui.PhotosActivity;
import com.landatro.mobilemrb.persionset.ui.FeedbackActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import standin.StandInServer;

/** "意见反馈": text and photos picked from the album reach the server; an empty one is refused. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private StandInServer server;
    private FeedbackActivity activity;

    @Before
    public void setUp() {
        server = TestEnv.server();
        TestEnv.signIn();
        activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    }

    /**
     * Writes a 16x16 ARGB bitmap as a PNG under the given name and returns its path; reusing a
     * name overwrites the earlier file.
     */
    private String photo(String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void feedbackWithAlbumPhotosIsStored() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GridView grid = activity.findViewById(R.id.gv_photos);
        // The cell is built straight from the adapter at position 0, and its preview image is what
        // opens the photo popup.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_scale_preview).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_photo).performClick();
        Intent album = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PhotosActivity.class.getName(), album.getComponent().getClassName());
        ArrayList<String> photos = new ArrayList<>();
        photos.add(photo("a.png"));
        photos.add(photo("b.png"));
        // Delivers the album's answer to the activity: RESULT_OK with the two paths under the
        // photos extra.
        shadowOf(activity).receiveResult(album, android.app.Activity.RESULT_OK, new Intent().putStringArrayListExtra("photos", photos));
        // Two photos plus one cell that is not a photo give 3, which matches the two files stored
        // below.
        assertEquals(3, grid.getAdapter().getCount());

        // the title's 提交 at the right of the bar
        View titleBar = activity.findViewById(R.id.title_bar);
        // A right edge equal to the bar's width means the submit text ends flush with the bar's
        // right side.
        assertEquals(titleBar.getWidth(), ((com.landatro.mobilemrb.common.view.TitleBarView) titleBar).getRightText().getRight());
        ((EditText) activity.findViewById(R.id.et_feedback_content)).setText("列表加载太慢");
        ((EditText) activity.findViewById(R.id.et_contact_means)).setText("13800138000");
        activity.findViewById(R.id.title_tv_right).performClick();
        // The activity finishing marks the end of the submit round trip, so the server row can be
        // read after it.
        TestEnv.waitUntil(activity::isFinishing);
        JSONObject row = server.state().rows("feedbacks").get(0);
        assertEquals("列表加载太慢", row.getString("content"));
        assertEquals("13800138000", row.getString("contactMethod"));
        assertEquals(2, row.getJSONArray("files").size());
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFeedbackIsNotSent() {
        activity.findViewById(R.id.title_tv_right).performClick();
        assertEquals("请填写意见反馈内容", ShadowToast.getTextOfLatestToast());
        assertTrue(server.state().rows("feedbacks").isEmpty());
        // Besides the toast and the empty table, the latest dialog, the loading box, must not be
        // left showing after the refusal.
        assertFalse("the loading box is closed", org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }
}
