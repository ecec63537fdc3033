/*
 * Drives AllergicHistoryActivity for member P1 under Robolectric and checks that the saved allergy
 * list reaches the server's patients table. setUp gets the server from TestEnv and signs in before
 * each test. open() loads P1's summary through Members.info and starts the screen with the server
 * request flag on. The test opens the screen twice, because the first visit only fills the local
 * allergy dictionary that the second visit shows as tags.
 */
package com.landatro.mobilemrb.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.db.DbService;
import com.landatro.mobilemrb.common.enums.DictType;
import com.landatro.mobilemrb.common.view.TagGroup;
import com.landatro.mobilemrb.member.ui.AllergicHistoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import standin.StandInServer;

/** Editing a member's allergies from the member summary (EH), with the allergy dictionary. */
@RunWith(RobolectricTestRunner.class)
public class AllergicHistoryTest {

    private StandInServer server;

    @Before
    public void setUp() {
        server = TestEnv.server();
        TestEnv.signIn();
    }

    /**
     * Builds and sets up a fresh activity on each call. The extras carry P1's summary as fetched
     * from the server, so the member must already exist there.
     */
    private AllergicHistoryActivity open() {
        Intent intent = new Intent(MainApplication.getContext(), AllergicHistoryActivity.class)
                .putExtra("patient", Members.info("P1")).putExtra("isRequestServer", true).putExtra("experience_flag", false);
        return Robolectric.buildActivity(AllergicHistoryActivity.class, intent).setup().get();
    }

    @Test
    public void checkingADictionaryAllergenAndTypingANewOneAreStoredOnTheServer() {
        open(); // an empty dictionary is fetched for the next visit
        // Waits until dictionary rows of type ALLERGIC_TAG are in the local database. Without this
        // wait, the second open could still find no dictionary tags.
        TestEnv.waitUntil(() -> !DbService.getInstance(MainApplication.getContext()).getDictListByType(DictType.ALLERGIC_TAG.getType()).isEmpty());
        AllergicHistoryActivity activity = open();
        TagGroup mine = (TagGroup) activity.findViewById(R.id.allergic_taggroup_private);
        TagGroup dict = (TagGroup) activity.findViewById(R.id.allergic_taggroup_public);
        assertEquals(Arrays.asList("青霉素"), Arrays.asList(mine.getTags()));
        // Selection in the dictionary group follows the member's own tags, as the long click
        // further down shows by clearing it.
        assertTrue(dict.getChildAt(0).isSelected());

        dict.getChildAt(1).performClick(); // 头孢
        SearchView search = (SearchView) activity.findViewById(R.id.search_view);
        search.setQuery("芒果", false);
        ListView results = (ListView) activity.findViewById(R.id.sv_list);
        // A query with no match offers a single row to create the allergen. Clicking row 0 adds
        // the typed text as a new tag of the member.
        assertEquals("没有包含\"芒果\"的过敏史，点击创建", results.getAdapter().getItem(0));
        results.performItemClick(null, 0, 0);
        // A query can also match an allergen by its input code. That result is only checked, not
        // clicked, so the member keeps three tags.
        search.setQuery("HX", false); // input code of 海鲜
        assertEquals("海鲜", results.getAdapter().getItem(0));
        assertEquals(Arrays.asList("青霉素", "头孢", "芒果"), Arrays.asList(mine.getTags()));

        // A long click on one of the member's tags removes it, and the matching dictionary tag
        // loses its selection.
        mine.getChildAt(0).performLongClick(); // drop 青霉素
        assertTrue(!dict.getChildAt(0).isSelected());
        activity.findViewById(R.id.title_btn_right).performClick();
        TestEnv.waitUntil(activity::isFinishing);
        // Only the two remaining tags are stored, in the order they were added.
        JSONArray stored = Members.row(server, "patients", "pid", "P1").getJSONArray("allergic");
        assertEquals(2, stored.size());
        assertEquals("头孢", stored.getJSONObject(0).getString("tagName"));
        assertEquals("芒果", stored.getJSONObject(1).getString("tagName"));
    }
}
