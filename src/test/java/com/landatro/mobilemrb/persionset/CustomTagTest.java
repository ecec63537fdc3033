/*
 * Robolectric test that loads the signed-in user's tag statistics through ApiClient, opens
 * CustomTagActivity with that list, deletes one tag through its confirmation dialog and then
 * checks the StandInServer's tag rows. The server handle is taken before TestEnv.signIn. The
 * activity is built only after the asynchronous fetch has filled the shared reference, because the
 * list reaches the screen as an intent extra.
 */
package com.landatro.mobilemrb.persionset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.view.TagGroup;
import com.landatro.mobilemrb.common.vo.CustomTag;
import com.landatro.mobilemrb.persionset.ui.CustomTagActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/** The tag library of the "me" tab: a tag deleted after the confirmation is gone on the server. */
@RunWith(RobolectricTestRunner.class)
public class CustomTagTest {

    @Test
    public void aConfirmedTagDeletionReachesTheServer() {
        StandInServer server = TestEnv.server();
        TestEnv.signIn();
        // Holds the parsed list between the callback and the test thread; it stays null until
        // onSuccess runs, which is what the wait below polls for.
        final AtomicReference<ArrayList<CustomTag>> tags = new AtomicReference<>();
        ApiClient.get(UrlBuilder.build("/app/tags/statistic_tags", new String[]{"userId"}, new String[]{MainApplication.getCurrentUserId()}), new ResponseCallback() {
            @Override
            public void onSuccess(BaseEntry baseEntry) {
                // Copied into an ArrayList because putParcelableArrayListExtra accepts only that
                // type, not the List that parseArray returns.
                tags.set(new ArrayList<>(JSON.parseArray(baseEntry.getData(), CustomTag.class)));
            }
        });
        TestEnv.waitUntil(() -> tags.get() != null);
        Intent intent = new Intent(MainApplication.getContext(), CustomTagActivity.class).putParcelableArrayListExtra("customTagList", tags.get());
        CustomTagActivity activity = Robolectric.buildActivity(CustomTagActivity.class, intent).setup().get();
        TagGroup group = (TagGroup) activity.findViewById(R.id.tg_custom_tags);
        // Child 1 is the tag under test; its label joins the tag name and its use count, here 0.
        assertEquals("复诊 0", ((TextView) group.getChildAt(1)).getText().toString());

        group.getChildAt(1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("该标签已使用0次，是否确定删除此标签？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitUntil(() -> group.getChildCount() == 1);
        // The test takes the clicked tag to be the row with tagId TG2; orElse gives null only when
        // no such row is left in the tags table.
        assertNull(server.state().rows("tags").stream().filter(t -> "TG2".equals(t.getString("tagId"))).findFirst().orElse(null));
    }
}
