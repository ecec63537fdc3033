/*
 * Robolectric tests of SystemSetActivity: clearing the cache through the confirmation dialog, and
 * switch states that outlive the screen. Each test builds its own activity, and the second test
 * builds one again to read what the first instance left behind.
 */
package com.landatro.mobilemrb.persionset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.persionset.ui.SystemSetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** System settings: clearing the cache empties it and shows the new size. */
@RunWith(RobolectricTestRunner.class)
public class SystemSetTest {

    @Test
    public void clearingTheCacheDeletesItsFiles() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 300 KiB is 307200 bytes; 307200 / 1048576 is about 0.29 MB, shown rounded as 0.3M.
            out.write(new byte[300 * 1024]);
        }
        SystemSetActivity activity = Robolectric.buildActivity(SystemSetActivity.class).setup().get();
        TextView size = (TextView) activity.findViewById(R.id.tv_cachesize);
        // Asserted right after setup, so the size shown already counts the file written above.
        assertEquals("占用空间0.3M", size.getText().toString());
        activity.findViewById(R.id.rl_clear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main thread, so the deletion, the toast and the new size are
        // done before the checks.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(cached.exists());
        assertEquals("清理成功", ShadowToast.getTextOfLatestToast());
        assertEquals("占用空间0.0M", size.getText().toString());
    }

    @Test
    public void aSwitchTurnedOffStaysOffWhenTheScreenOpensAgain() {
        SystemSetActivity activity = Robolectric.buildActivity(SystemSetActivity.class).setup().get();
        com.landatro.jhlibrary.view.SwitchButton video = activity.findViewById(R.id.switch_vidio);
        org.junit.Assert.assertTrue(video.isToggleOn());
        video.performClick();
        SystemSetActivity again = Robolectric.buildActivity(SystemSetActivity.class).setup().get();
        // Turning one switch off leaves the other one on, so each switch keeps its own stored
        // state.
        assertFalse(((com.landatro.jhlibrary.view.SwitchButton) again.findViewById(R.id.switch_vidio)).isToggleOn());
        org.junit.Assert.assertTrue(((com.landatro.jhlibrary.view.SwitchButton) again.findViewById(R.id.switch_receive_msg)).isToggleOn());
    }
}
