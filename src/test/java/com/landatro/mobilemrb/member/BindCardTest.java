/*
 * Drives the card binding screen and the card list screen against StandInServer and checks the
 * server's cards table. bind opens BindCardActivity for a given Patient, which lets a test change
 * the summary first; the refusal test uses this to clear the name. The first test binds a new card
 * and reads its owner and hospital number back. The second test walks one field at a time through
 * each refusal toast. The third deletes a card through the long-press popup and the confirmation
 * dialog.
 */
package com.landatro.mobilemrb.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.member.ui.BindCardActivity;
import com.landatro.mobilemrb.member.ui.BindCardEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

import standin.StandInServer;

/** Binding a medical card (MC with no card) and deleting one from the card list (MC with cards). */
@RunWith(RobolectricTestRunner.class)
public class BindCardTest {

    private StandInServer server;

    @Before
    public void setUp() {
        server = TestEnv.server();
        TestEnv.signIn();
    }

    /**
     * The patient goes in as an extra, so the screen starts from that object's fields, including
     * any edits made to it beforehand.
     */
    private BindCardActivity bind(Patient patient) {
        Intent intent = new Intent(MainApplication.getContext(), BindCardActivity.class).putExtra("patient", patient).putExtra("experience_flag", false);
        return Robolectric.buildActivity(BindCardActivity.class, intent).setup().get();
    }

    private static void type(BindCardActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void aBoundCardIsStoredForTheMemberAtTheHospitalChosen() {
        // Loads the local hospital dictionary before the screen opens. The hospitalNo asserted
        // below is derived from the hospital name typed, which needs that dictionary.
        com.landatro.mobilemrb.medical.MedicalPickersTest.syncDict(com.landatro.mobilemrb.common.enums.DictType.HOSPITAL); // as the splash does
        BindCardActivity activity = bind(Members.info("P2"));
        type(activity, R.id.et_medical_card, "A778899");
        type(activity, R.id.et_outpatient_hospital, "示例儿童医院");
        activity.findViewById(R.id.begin_bind).performClick();
        // A successful bind finishes the activity, so waiting for isFinishing also waits for the
        // server reply.
        TestEnv.waitUntil(activity::isFinishing);
        assertEquals("P2", Members.row(server, "cards", "cardNo", "A778899").getString("pid"));
        assertEquals("400686314", Members.row(server, "cards", "cardNo", "A778899").getString("hospitalNo"));
    }

    @Test
    public void wrongNamesIdNumbersAndCardNumbersAreRefused() {
        // Members.info parses a new Patient on each call, so clearing its name here affects only
        // this screen.
        Patient nameless = Members.info("P3");
        nameless.setName("");
        BindCardActivity activity = bind(nameless);
        activity.findViewById(R.id.begin_bind).performClick();
        assertEquals("请输入真实姓名", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.et_name, "张小明");
        activity.findViewById(R.id.begin_bind).performClick();
        // Each step fixes the field just refused and taps again, so each toast checks one rule in
        // turn: missing name, empty card, a card already bound, the card 12, a bad name, then the
        // ID number.
        assertEquals("请输入医疗卡号", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.et_medical_card, "300001");
        activity.findViewById(R.id.begin_bind).performClick();
        assertEquals("您要绑定的就诊卡/社保卡/居民健康卡已经存在！", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.et_medical_card, "12");
        activity.findViewById(R.id.begin_bind).performClick();
        assertEquals("请输入正确的就诊卡号", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.et_medical_card, "A5566");
        type(activity, R.id.et_name, "Tom1");
        activity.findViewById(R.id.begin_bind).performClick();
        assertEquals("请输入正确的姓名", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.et_name, "张小明");
        type(activity, R.id.ID_card, "110101201206010012");
        activity.findViewById(R.id.begin_bind).performClick();
        assertEquals("您填写的身份证号码不正确，请核对后再次填写", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // P3 still has exactly one card on the server, so none of the refused binds was stored.
        assertEquals(1, server.state().rows("cards").stream().filter(c -> "P3".equals(c.getString("pid"))).count());
    }

    @Test
    public void aCardDeletedFromTheListIsGoneOnTheServer() {
        Intent intent = new Intent(MainApplication.getContext(), BindCardEditActivity.class).putExtra("patient", Members.info("P1")).putExtra("experience_flag", false);
        BindCardEditActivity activity = Robolectric.buildActivity(BindCardEditActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_cardlist);
        // P1 starts with two cards, and deleting row 0 below removes C1, so C1 is shown first.
        assertEquals(2, list.getAdapter().getCount());
        // Calls the long-click listener directly with a null view. The popup it opens holds the
        // delete entry, and the dialog after that asks for confirmation.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete runs asynchronously, so the test waits for the list to shrink before reading
        // the table.
        TestEnv.waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(null, Members.row(server, "cards", "cardId", "C1"));
        assertNotNull(Members.row(server, "cards", "cardId", "C2"));
    }
}
