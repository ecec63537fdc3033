/*
 * Robolectric tests that sign in against the local test server, open two home-section activities
 * and compare what they show with rows of the server's state. The archives test reads member P1's
 * "patients" row, edits the height field, saves, and rereads the row to confirm the server stored
 * the edit. The reminder test builds the reminder activity from the extras of the first
 * "drugMessages" row and checks its drug list, member name and time. Every check on content that
 * loads asynchronously first waits with TestEnv.waitUntil.
 */
package com.landatro.mobilemrb.home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The health archives screen the home page opens, and the drug reminder a push message opens.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthAndDrugReminderTest {

    private StandInServer server;

    @Before
    public void setUp() {
        // The server handle is kept so that tests can read the same rows the app loads and saves
        // through it.
        server = TestEnv.server();
        TestEnv.signIn();
    }

    /**
     * Scans the rows again on each call, so a call made after a save sees the stored values. An
     * unknown pid fails the test with that pid as the message instead of returning null.
     */
    private JSONObject patient(String pid) {
        for (JSONObject p : server.state().rows("patients")) {
            if (pid.equals(p.getString("pid"))) {
                return p;
            }
        }
        throw new AssertionError(pid);
    }

    @Test
    public void healthArchivesShowTheMemberAndSaveEditedValues() {
        HealthArchivesActivity activity = Robolectric.buildActivity(HealthArchivesActivity.class).setup().get();
        TextView name = activity.findViewById(R.id.tv_health_name);
        // The name is filled in after the activity's request returns; waiting for any text avoids
        // asserting on the empty initial view.
        TestEnv.waitUntil(() -> name.getText().length() > 0);
        assertEquals(patient("P1").getString("name"), name.getText().toString());
        EditText height = activity.findViewById(R.id.et_health_height);
        assertEquals(patient("P1").getString("height"), height.getText().toString());
        // The allergy view only has to contain the seeded allergen, not equal it.
        assertTrue(((TextView) activity.findViewById(R.id.tv_health_allergic)).getText().toString().contains("青霉素"));

        height.setText("176");
        activity.findViewById(R.id.btn_health_save).performClick();
        // Saving is asynchronous; waiting for the success toast keeps the row read below from
        // running before the server has the new height.
        TestEnv.waitUntil(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // patient is called again rather than reusing the earlier row, so this reads the value
        // after the save.
        assertEquals("176", patient("P1").getString("height"));
    }

    @Test
    public void drugReminderShowsTheDrugsOfTheMessage() {
        JSONObject message = server.state().rows("drugMessages").get(0);
        // The activity receives the message's id, date and time only through these extras, copied
        // from the server row.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrugRemindMsgActivity.class)
                .putExtra("drugMsgId", message.getString("drugMsgId"))
                .putExtra("date", message.getString("date"))
                .putExtra("time", message.getString("time"));
        DrugRemindMsgActivity activity = Robolectric.buildActivity(DrugRemindMsgActivity.class, intent).setup().get();
        TextView drugs = activity.findViewById(R.id.tv_drugRemind_drugs);
        TestEnv.waitUntil(() -> drugs.getText().length() > 0);
        JSONArray list = message.getJSONArray("drugs");
        // The drugs are shown one per line. For a message with two drugs the text holds one
        // newline, split gives 2 and that equals list.size(); the text must also start with the
        // first drug's name.
        assertEquals(list.size(), drugs.getText().toString().split("\n").length);
        assertTrue(drugs.getText().toString().startsWith(list.getJSONObject(0).getString("drugName")));
        assertEquals(patient(message.getString("pid")).getString("name"),
                ((TextView) activity.findViewById(R.id.tv_drugRemind_name)).getText().toString());
        // The time label is the date and the time joined by a single space.
        assertEquals(message.getString("date") + " " + message.getString("time"),
                ((TextView) activity.findViewById(R.id.tv_drugRemind_time)).getText().toString());
    }
}
