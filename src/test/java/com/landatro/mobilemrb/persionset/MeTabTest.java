/*
 * Robolectric tests of the person tab inside ui.MainActivity, plus the AboutUsActivity update
 * check, run against the StandInServer. setUp signs in, opens MainActivity outside experience
 * mode, switches to the person tab and idles the main looper, so the fragment is in place before
 * any test looks up its views. The helpers read a counter, click a menu row by its label and name
 * the next started activity, which each assertion checks right after its click.
 */
package com.landatro.mobilemrb.persionset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.others.ui.AboutUsActivity;
import com.landatro.mobilemrb.persionset.ui.ArchivesActivity;
import com.landatro.mobilemrb.persionset.ui.CustomTagActivity;
import com.landatro.mobilemrb.persionset.ui.FeedbackActivity;
import com.landatro.mobilemrb.persionset.ui.PersonInfoActivity;
import com.landatro.mobilemrb.ui.MainActivity;
import com.landatro.mobilemrb.ui.UserLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The old Me tab: archive and tag counts, its entries, logging out. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    private MainActivity main;
    private standin.StandInServer server;

    @Before
    public void setUp() {
        server = TestEnv.server();
        TestEnv.signIn();
        Intent intent = new Intent(MainApplication.getContext(), MainActivity.class).putExtra("experience_flag", false);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        main.findViewById(R.id.person_set).performClick();
        // Runs the queued main-thread work, including the tab's fragment transaction, so that
        // findViewById can find the tab's views.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the display_number text inside the given container, so one helper serves both the
     * archive counter and the tag counter.
     */
    private String count(int id) {
        return ((TextView) main.findViewById(id).findViewById(R.id.display_number)).getText().toString();
    }

    /**
     * Matches rows of setting_layout by their item_text label, clicks the first match and idles
     * the looper; a missing label fails with the label as the message.
     */
    private void openEntry(String name) {
        ViewGroup menu = main.findViewById(R.id.setting_layout);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.item_text)).getText().toString())) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(name);
    }

    private String next() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees only
        // what the latest click started.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void countsAndEntriesOpenTheirScreens() {
        // The archive count is asserted at once, while the tag count is polled because it only
        // turns to 2 after later work.
        assertEquals("3", count(R.id.person_doc));
        TestEnv.waitUntil(() -> "2".equals(count(R.id.person_tabs)));
        main.findViewById(R.id.person_tabs).performClick();
        assertEquals(CustomTagActivity.class.getName(), next());
        main.findViewById(R.id.person_doc).performClick();
        assertEquals(ArchivesActivity.class.getName(), next());
        openEntry("我的资料");
        assertEquals(PersonInfoActivity.class.getName(), next());
        openEntry("意见反馈");
        assertEquals(FeedbackActivity.class.getName(), next());
        openEntry("关于我们");
        assertEquals(AboutUsActivity.class.getName(), next());
    }

    @Test
    public void loggingOutOpensTheLoginScreen() {
        openEntry("注销帐号");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(UserLoginActivity.class.getName(), next());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutUsOffersAnUpdateOnlyWhenTheServersVersionIsNewer() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        about.findViewById(R.id.rl_new_version).performClick();
        // With the server's stored version, the check ends in a toast and leaves no dialog
        // showing.
        TestEnv.waitUntil(() -> "当前为最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // Raising the server's versionCode to 2 is expected to make it newer than the installed
        // app, so the same click must now show a dialog.
        server.state().object("version").put("versionCode", 2);
        about.findViewById(R.id.rl_new_version).performClick();
        TestEnv.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
