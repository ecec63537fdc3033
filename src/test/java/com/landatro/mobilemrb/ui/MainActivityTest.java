/*
 * Robolectric tests of ui.MainActivity against the StandInServer. They cover tab switching in
 * experience mode, loading members after login, the back-key warning, and two journeys from
 * WelcomeActivity through UserLoginActivity to every tab: one with the seeded account and one with
 * the demo. Each started screen is built by hand from the intent the previous screen queued. shown
 * and texts read what the content frame holds, and waitForText polls its visible text, since tab
 * content arrives after asynchronous loads.
 */
package com.landatro.mobilemrb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.friend.ui.MedicalFriendFragment;
import com.landatro.mobilemrb.medical.ui.MedicalRecordFragment;
import com.landatro.mobilemrb.member.ui.MedicalMemberFragment;
import com.landatro.mobilemrb.message.ui.MedicalMessageFragment;
import com.landatro.mobilemrb.persionset.ui.PersonSetFragment;
import com.landatro.mobilemrb.utils.CacheUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The older main screen (ui.MainActivity): five tabs, experience mode, the member list after login. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Only the server is prepared for every test; tests that need an account call
        // TestEnv.signIn themselves.
        TestEnv.server();
    }

    private static Fragment shown(MainActivity activity) {
        // Idling first lets a pending fragment transaction commit, so the lookup sees the fragment
        // chosen by the last click.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Reads a label's current colour, which is the value the tab switch changes.
     */
    private static int colorOf(MainActivity activity, int textId) {
        return ((TextView) activity.findViewById(textId)).getCurrentTextColor();
    }

    @Test
    public void experienceModeShowsItsBannerAndEveryTabSwitches() {
        Intent intent = new Intent(MainApplication.getContext(), MainActivity.class).putExtra("experience_flag", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(activity.isExperience());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.experience_flag_txt).getVisibility());
        assertTrue(shown(activity) instanceof MedicalMemberFragment);

        // Each row pairs a tab's click target with its label; the fragments array lists the
        // expected fragment for each tab in the same order.
        int[][] tabs = {{R.id.medical_record, R.id.medical_record_txt}, {R.id.medical_friend, R.id.medical_friend_txt},
                {R.id.medical_message, R.id.medical_message_txt}, {R.id.person_set, R.id.person_set_txt}};
        Class<?>[] fragments = {MedicalRecordFragment.class, MedicalFriendFragment.class, MedicalMessageFragment.class, PersonSetFragment.class};
        // The selected colour comes from resources, so the check follows the theme's value rather
        // than a fixed number.
        int selected = activity.getResources().getColor(R.color.navigation_bar_text_selected_color);
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i][0]).performClick();
            assertTrue(fragments[i].getSimpleName(), fragments[i].isInstance(shown(activity)));
            assertEquals(selected, colorOf(activity, tabs[i][1]));
            // The member tab's label is expected to be white once another tab is selected.
            assertEquals(activity.getResources().getColor(R.color.white), colorOf(activity, R.id.medical_member_txt));
        }

        // the banner leaves the experience
        activity.findViewById(R.id.experience_flag_txt).performClick();
        // The banner click finishes the activity instead of switching tabs.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterLoginTheMemberListIsLoadedAndTheMemberTabShown() {
        TestEnv.signIn();
        // Clearing the cached member list first means the non-null wait below proves a fresh load.
        CacheUtils.saveAttentions(MainApplication.getContext(), null);
        Intent intent = new Intent(MainApplication.getContext(), MainActivity.class).putExtra("updateAttentions", 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestEnv.waitUntil(() -> CacheUtils.getAttentions(MainApplication.getContext()) != null);
        // Three members are expected from the server for the signed-in account.
        assertEquals(3, CacheUtils.getAttentions(MainApplication.getContext()).size());
        assertTrue(shown(activity) instanceof MedicalMemberFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.experience_flag_txt).getVisibility());

        // back once warns, it does not leave
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A single back press only shows the exit_once_more toast; the activity keeps running.
        assertEquals(activity.getString(R.string.exit_once_more), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
    }

    /** Every visible text under the view, one a line. */
    private static String texts(View v) {
        // A null view, or one not shown because it or an ancestor is hidden, gives nothing, so
        // text on invisible tabs never matches.
        if (v == null || !v.isShown()) {
            return "";
        }
        // Any TextView subclass, buttons included, ends the descent here and puts its text on a
        // line of its own.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        // Children are joined in child order; a view that is neither a TextView nor a ViewGroup
        // adds nothing.
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Polls the text of everything visible under the content frame until it contains the given
     * piece.
     */
    private static void waitForText(MainActivity main, String text) {
        TestEnv.waitUntil(() -> texts(main.findViewById(R.id.content)).contains(text));
    }

    @Test
    public void fromTheSplashThroughLoginEveryTabShowsItsContent() {
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View skip = splash.findViewById(R.id.redict_btn);
        // The skip button only appears after later work, so the test polls for it before the
        // click.
        TestEnv.waitUntil(() -> skip.getVisibility() == View.VISIBLE);
        skip.performClick();
        Intent toLogin = org.robolectric.Shadows.shadowOf(splash).getNextStartedActivity();
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, toLogin).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.user_name)).setText(TestEnv.SEED_MOBILE);
        ((android.widget.EditText) login.findViewById(R.id.password)).setText(TestEnv.SEED_PASSWORD);
        login.findViewById(R.id.login_btn).performClick();
        // Login finishing means its request is done and its next activity is queued.
        TestEnv.waitUntil(login::isFinishing);
        Intent toMain = org.robolectric.Shadows.shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().visible().get();

        waitForText(main, "100001  示例第一医院");                    // members: a page per member with its summary and card
        main.findViewById(R.id.medical_record).performClick();
        // The null check is needed because the records tab's views may not be inflated yet when
        // polling starts.
        TestEnv.waitUntil(() -> main.findViewById(R.id.diagnosis_layout) != null
                && ((android.view.ViewGroup) main.findViewById(R.id.diagnosis_layout)).getChildCount() == 3);  // records: the member's diseases
        main.findViewById(R.id.medical_friend).performClick();
        waitForText(main, "王建国");                                 // doctors seen by the first member
        main.findViewById(R.id.medical_message).performClick();
        waitForText(main, "示例第一医院 血常规");                       // messages of all members
        android.widget.ListView messages = ((com.landatro.mobilemrb.common.view.refresh.PullToRefreshListView) main
                .findViewById(R.id.message_list)).getRefreshableView();
        // Header views count as positions in a ListView, so the first real row, the welcome
        // message, sits at the header count.
        int welcome = messages.getHeaderViewsCount();
        messages.performItemClick(null, welcome, welcome);           // the welcome message opens the page the splash was given
        // Only the ending of the url is checked, so the server's host and port do not matter.
        assertTrue(org.robolectric.Shadows.shadowOf(main).getNextStartedActivity().getStringExtra("url").endsWith("/page/push_url"));
        main.findViewById(R.id.person_set).performClick();
        TestEnv.waitUntil(() -> main.findViewById(R.id.person_doc) != null && "3".equals(((TextView) main
                .findViewById(R.id.person_doc).findViewById(R.id.display_number)).getText().toString()));  // me: the archive count
    }

    @Test
    public void fromTheSplashTheExperienceButtonShowsTheDemoContentOnEveryTab() {
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View skip = splash.findViewById(R.id.redict_btn);
        TestEnv.waitUntil(() -> skip.getVisibility() == View.VISIBLE);
        skip.performClick();
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class,
                org.robolectric.Shadows.shadowOf(splash).getNextStartedActivity()).setup().get();
        // pre_experience skips the credentials, and the MainActivity it starts comes up with demo
        // content.
        login.findViewById(R.id.pre_experience).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                org.robolectric.Shadows.shadowOf(login).getNextStartedActivity()).setup().visible().get();

        waitForText(main, "张三");                                  // members: the demo members
        main.findViewById(R.id.medical_record).performClick();
        // The demo records tab shows 1 disease row, against 3 for the seeded member.
        TestEnv.waitUntil(() -> main.findViewById(R.id.diagnosis_layout) != null
                && ((android.view.ViewGroup) main.findViewById(R.id.diagnosis_layout)).getChildCount() == 1);
        main.findViewById(R.id.medical_friend).performClick();
        waitForText(main, "王医生");
        main.findViewById(R.id.medical_message).performClick();
        waitForText(main, "欢迎使用移睿云病历");
        main.findViewById(R.id.person_set).performClick();
        // The demo archive count is 2, against 3 for the signed-in account.
        TestEnv.waitUntil(() -> main.findViewById(R.id.person_doc) != null && "2".equals(((TextView) main
                .findViewById(R.id.person_doc).findViewById(R.id.display_number)).getText().toString()));
    }
}
