/*
 * Drives the image viewer screen under Robolectric, opening it with a DocIndex that carries an
 * image accession number. Loading runs apart from the test thread, so each test waits with
 * TestEnv.waitUntil on view text, thumbnail files in the cache dir, or the activity finishing.
 * Scan ACC2 is expected to have two series, of four and two images, and NONE to have no images.
 * setUp must run before open so that the server is up and a user is signed in when the screen
 * starts its requests.
 */
package com.landatro.mobilemrb.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.mr.dcmScan.DcmImageShowActivity;
import com.zhuxing.frame.view.seekbar.HorizontalListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/** Viewing a scan: its series, their thumbnails, the all-series strip, and an empty scan. */
@RunWith(RobolectricTestRunner.class)
public class DicomViewerTest {

    @Before
    public void setUp() {
        // The server returned here is not kept, because these tests only read the screen and never
        // its state.
        TestEnv.server();
        TestEnv.signIn();
    }

    /**
     * Builds the screen the way another screen starts it, with the document under the "docIndex"
     * extra. setup() runs create, start and resume, so loading has begun by the time the activity
     * is returned.
     */
    private DcmImageShowActivity open(String imageAccNo) {
        DocIndex doc = new DocIndex();
        doc.setHospitalNo("400686313");
        doc.setImageAccNo(imageAccNo);
        Intent intent = new Intent(MainApplication.getContext(), DcmImageShowActivity.class).putExtra("docIndex", doc);
        return Robolectric.buildActivity(DcmImageShowActivity.class, intent).setup().get();
    }

    @Test
    public void aScanShowsItsFirstSeriesAndSwitchesSeriesFromTheStrip() {
        final DcmImageShowActivity activity = open("ACC2");
        final TitleBarView titleBar = (TitleBarView) activity.findViewById(R.id.title_bar);
        final TextView position = (TextView) activity.findViewById(R.id.img_pos);
        // The title counts series (first of two) and img_pos counts images within the series
        // (first of four). Both are polled rather than read once, since they are filled in after
        // the screen has started.
        TestEnv.waitUntil(() -> titleBar.getCenterTitle().getText().toString().equals("影像报告（1/2）")
                && position.getText().toString().equals("1/4"));
        // Thumbnails are cached as <series>_<index>.jpg. Waiting for image 0 of both series means
        // both have loaded before the strip is opened.
        TestEnv.waitUntil(() -> new File(activity.getCacheDir(), "SER2_0.jpg").exists()
                && new File(activity.getCacheDir(), "SER3_0.jpg").exists());

        // The title bar's right text opens the all-series strip in a PopupWindow, which
        // Robolectric records as the latest one shown.
        titleBar.getRightText().performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        HorizontalListView strip = (HorizontalListView) popup.getContentView().findViewById(R.id.gallery);
        assertEquals(2, strip.getAdapter().getCount());
        // Position 1 is the second series. The title moves to 2/2 and the counter restarts at 1 of
        // that series' two images.
        strip.performItemClick(null, 1, 1);
        TestEnv.waitUntil(() -> titleBar.getCenterTitle().getText().toString().equals("影像报告（2/2）")
                && position.getText().toString().equals("1/2"));
    }

    @Test
    public void aSwipeRightGoesBack() {
        DcmImageShowActivity activity = open("ACC2");
        // A drag from x=100 to x=500 over 100 ms, drifting only 10 px vertically, is expected to
        // count as a right swipe that finishes the screen.
        long t = android.os.SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 500, 0));
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 300, 505, 0));
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 500, 510, 0));
        TestEnv.waitUntil(activity::isFinishing);
    }

    @Test
    public void aScanWithoutImagesSaysSoAndCloses() {
        // NONE has no images, so the screen is expected to show the no-images alert and finish
        // once the alert's positive button is clicked.
        DcmImageShowActivity activity = open("NONE");
        TestEnv.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("暂无影像资料", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitUntil(activity::isFinishing);
    }

    @Test
    public void theSeriesPlaysAndPausesStepsWithTheButtonsAndThePanelShowsItsTags() {
        final DcmImageShowActivity activity = open("ACC2");
        final TextView position = (TextView) activity.findViewById(R.id.img_pos);
        // Once its images are in, the series plays by itself.
        TestEnv.waitUntil(() -> new File(activity.getCacheDir(), "SER2_3.jpg").exists()
                && position.getText().length() > 0 && !position.getText().toString().equals("1/4"));
        // The first click on play_set pauses playback. Playback runs on its own thread, so real
        // time has to pass; two reads taken 700 ms apart must then match.
        activity.findViewById(R.id.play_set).performClick();
        sleep(500);
        final String paused = position.getText().toString();
        sleep(700);
        assertEquals(paused, position.getText().toString());

        // Takes the image number before the slash and steps back unless the pause landed on the
        // first image. Paused at 3/4, it clicks previous and expects 2/4; paused at 1/4, it clicks
        // next and expects 2/4.
        int shown = Integer.parseInt(paused.substring(0, paused.indexOf('/')));
        final String expected = (shown > 1 ? shown - 1 : shown + 1) + "/4";
        activity.findViewById(shown > 1 ? R.id.previous : R.id.next).performClick();
        TestEnv.waitUntil(() -> position.getText().toString().equals(expected));

        // tip_icon opens the tag panel. Idling the main looper for a second lets any work it
        // posted finish before the tag fields are read.
        activity.findViewById(R.id.tip_icon).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("ZHANG WEI", ((TextView) activity.findViewById(R.id.tag_patient_name)).getText().toString());
        assertEquals("20231106", ((TextView) activity.findViewById(R.id.tag_pic_date)).getText().toString());
        assertEquals("1500", ((TextView) activity.findViewById(R.id.tag_window_width)).getText().toString());
        assertEquals("1/2", ((TextView) activity.findViewById(R.id.tag_dicom)).getText().toString());

        // A second click resumes playback, which shows as the counter leaving the stepped-to
        // value. The last click leaves playback paused when the test ends.
        activity.findViewById(R.id.play_set).performClick();
        TestEnv.waitUntil(() -> !position.getText().toString().equals(expected));
        activity.findViewById(R.id.play_set).performClick();
    }

    /** Real time for the playback thread, then the frames it posted. */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Wraps the interruption in an unchecked exception, so callers need not declare it and
            // the test still fails.
            throw new RuntimeException(e);
        }
        // Under Robolectric's paused looper, the frames the playback thread posted only reach the
        // views once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
