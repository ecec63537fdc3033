/*
 * Opens the examination summary screen and the scanned-report screen for seeded visit V3, passed
 * as the "clinicVisitRecord" extra. setUp keeps the server because intent() reads V3 from its
 * state, so setUp must run before intent is called. Both tests poll, since the screens fill their
 * views after loading.
 */
package com.landatro.mobilemrb.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.mr.ui.PhysicalExaminationActivity;
import com.landatro.mobilemrb.mr.ui.PhysicalExaminationScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** A physical examination: its summary, and its scanned report pages. */
@RunWith(RobolectricTestRunner.class)
public class PhysicalExaminationTest {

    /**
     * Set in setUp and read by intent(); it is null until setUp has run.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestEnv.server();
        TestEnv.signIn();
    }

    /**
     * One builder serves both screens, since each takes the same visit extra.
     */
    private Intent intent(Class<?> screen) {
        return new Intent(MainApplication.getContext(), screen).putExtra("clinicVisitRecord", RecordTestData.visit(server, "V3"));
    }

    @Test
    public void anExaminationShowsTheSummaryOfEachDivision() {
        PhysicalExaminationActivity activity = Robolectric.buildActivity(PhysicalExaminationActivity.class,
                intent(PhysicalExaminationActivity.class)).setup().get();
        final ListView summary = (ListView) activity.findViewById(R.id.lv_physical_summary);
        // The summary is expected to hold two rows, one per division, and the first starts with
        // the general-examination heading.
        TestEnv.waitUntil(() -> summary.getAdapter() != null && summary.getAdapter().getCount() == 2);
        assertTrue(summary.getAdapter().getItem(0).toString().startsWith("一般检查："));
    }

    @Test
    public void theScannedPagesOfTheReportArePagedThrough() {
        PhysicalExaminationScanActivity activity = Robolectric.buildActivity(PhysicalExaminationScanActivity.class,
                intent(PhysicalExaminationScanActivity.class)).setup().get();
        final TitleBarView titleBar = (TitleBarView) activity.findViewById(R.id.title_bar);
        // The title counts report pages and reads 1/2 only after the scan list has arrived.
        TestEnv.waitUntil(() -> titleBar.getCenterTitle().getText().toString().equals("体检报告（1/2）"));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_physical_scan);
        assertEquals(2, pager.getAdapter().getCount());
        // The title is checked straight afterwards, without polling, so it is expected to change
        // within the page-change callback that setCurrentItem triggers.
        pager.setCurrentItem(1);
        assertEquals("体检报告（2/2）", titleBar.getCenterTitle().getText().toString());
    }
}
