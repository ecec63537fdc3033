/*
 * Checks DisplaySettingActivity, whose list shows four summary items followed by one switch row
 * per member. open passes the experience flag and, in experience mode, also passes the locally
 * stored patients as the member list. A signed-in save goes to the server's users and patients
 * rows as well as the local caches. In experience mode, only the local display config is checked.
 */
package com.landatro.mobilemrb.member;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.db.DbService;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.utils.AttentionCache;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.member.ui.DisplaySettingActivity;
import com.landatro.mobilemrb.utils.CacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import standin.StandInServer;

/** Choosing the member page's items and the members shown (title-right of the Members tab). */
@RunWith(RobolectricTestRunner.class)
public class DisplaySettingTest {

    /**
     * Experience mode takes its members from the bundle built here from the local database. The
     * cast requires getAllPatients to return an ArrayList.
     */
    private static DisplaySettingActivity open(boolean experience) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("experience_flag", experience);
        if (experience) {
            bundle.putSerializable("patients", (ArrayList<Patient>) DbService.getInstance(MainApplication.getContext()).getAllPatients());
        }
        Intent intent = new Intent(MainApplication.getContext(), DisplaySettingActivity.class).putExtras(bundle);
        return Robolectric.buildActivity(DisplaySettingActivity.class, intent).setup().get();
    }

    /**
     * Builds a fresh row view from the adapter and clicks its switch. The row is never attached to
     * the list, so the test depends on the click updating the data behind the adapter.
     */
    private static void toggle(ListView list, int row) {
        list.getAdapter().getView(row, null, list).findViewById(R.id.switch_btn).performClick();
    }

    @Test
    public void hiddenItemsAndMembersAreStoredOnTheServerAndInTheCache() {
        StandInServer server = TestEnv.server();
        TestEnv.signIn();
        DisplaySettingActivity activity = open(false);
        ListView list = (ListView) activity.findViewById(R.id.content_display_list);
        // Four item rows come first and then three member rows, so row 3 is the last item and row
        // 6 is the third member.
        assertEquals(4 + 3, list.getAdapter().getCount());
        toggle(list, 3); // 最近用药
        toggle(list, 6); // the third member
        activity.findViewById(R.id.title_btn_right).performClick();
        TestEnv.waitUntil(activity::isFinishing);

        // A toggled item is stored as 0 under its code and an untouched one stays 1, both locally
        // and in the user's displayConfig on the server.
        assertEquals(Integer.valueOf(0), AttentionCache.getDisplayConfig(activity).get("LD"));
        assertEquals(Integer.valueOf(1), AttentionCache.getDisplayConfig(activity).get("EH"));
        assertEquals(0, Members.row(server, "users", "userId", "U1").getJSONObject("displayConfig").getIntValue("LD"));
        assertEquals(0, Members.row(server, "patients", "pid", "P3").getIntValue("isShow"));
        // Every cached attention keeps isShow 1 except the hidden member P3.
        for (Attention a : CacheUtils.getAttentions(activity)) {
            assertEquals("P3".equals(a.getPid()) ? 0 : 1, a.getIsShow());
        }
    }

    @Test
    public void experienceModeKeepsTheItemsLocally() {
        DisplaySettingActivity activity = open(true);
        ListView list = (ListView) activity.findViewById(R.id.content_display_list);
        toggle(list, 0); // 过敏史
        activity.findViewById(R.id.title_btn_right).performClick();
        // Row 0 maps to the EH code and is off after the save, while MD stays on. No server is set
        // up in this test.
        assertEquals(Integer.valueOf(0), AttentionCache.getDisplayConfig(activity).get("EH"));
        assertEquals(Integer.valueOf(1), AttentionCache.getDisplayConfig(activity).get("MD"));
    }
}
