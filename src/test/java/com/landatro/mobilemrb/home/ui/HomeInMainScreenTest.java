/*
 * Robolectric tests that start MainActivity after signing in against the local test server and
 * check how the home page inside it reacts to launch extras. start builds the activity from a
 * given intent and waits until the member name view exists and has text. One test launches with
 * isFromRegist, confirms the prompt and follows it to bind card. The other launches with msgType
 * "0", checks that the message list opens once, then posts EventBusMessage(2) and checks that the
 * refresh opens nothing more.
 */
package com.landatro.mobilemrb.home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.EventBusMessage;
import com.landatro.mobilemrb.launcher.ui.MainActivity;
import com.landatro.mobilemrb.rn.MyReactNativeActivity;
import com.zhuxing.frame.utils.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home page as the main screen hosts it: the prompt after registering, and the push message
 * the main screen was opened for.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeInMainScreenTest {

    @Before
    public void setUp() {
        TestEnv.server();
        TestEnv.signIn();
    }

    private MainActivity start(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // tv_memberName stays null until the hosted home page's view is attached, so the check
        // guards against null before reading its text.
        TestEnv.waitUntil(() -> {
            TextView name = main.findViewById(R.id.tv_memberName);
            return name != null && name.getText().length() > 0;
        });
        return main;
    }

    @Test
    public void afterRegisteringThePromptMarksANewMessageAndLeadsToBindCard() {
        MainActivity main = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("isFromRegist", true));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue((Boolean) SPUtils.get(main, "report_push", false));
        prompt.getWindow().findViewById(R.id.btn_positive).performClick();
        assertFalse(prompt.isShowing());
        assertFalse(main.isFromRegist());
        Intent next;
        String started = null;
        // The loop drains every intent started so far and keeps only the class of the last one,
        // which must be the bind card screen.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            started = next.getComponent().getClassName();
        }
        assertEquals(MyReactNativeActivity.class.getName(), started);
        assertEquals("bindCard", SPUtils.get(main, "RNModuleEnter", ""));
    }

    @Test
    public void aMessagePushOpensTheMessageListOnceNotOnEveryMemberRefresh() {
        MainActivity main = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("msgType", "0"));
        // Every started intent is drained and the React Native ones are counted; exactly one is
        // allowed.
        int lists = 0;
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            lists += MyReactNativeActivity.class.getName().equals(next.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, lists);
        assertEquals("messageList", SPUtils.get(main, "RNModuleEnter", ""));
        // Both keys are blanked so that changes can be seen: patient turning non-empty marks the
        // end of the refresh, and after it no intent has been started and RNModuleEnter is still
        // empty.
        SPUtils.put(main, "RNModuleEnter", "");
        SPUtils.put(main, "patient", "");
        EventBus.getDefault().post(new EventBusMessage(2));
        // the member card is saved after the push routing has run
        TestEnv.waitUntil(() -> !"".equals(SPUtils.get(main, "patient", "")));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("", SPUtils.get(main, "RNModuleEnter", ""));
    }
}
