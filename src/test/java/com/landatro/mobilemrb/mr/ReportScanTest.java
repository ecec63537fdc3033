/*
 * Robolectric tests that open DiagnoseReportScanActivity in several ways and check what it shows
 * and what it changes on the server. Each test builds an Intent, either a list of DocIndex entries
 * or the enterflag extras for a message or a visit, and starts the activity through setup(). It
 * then polls with TestEnv.waitUntil until the views reach the expected state. Expected documents,
 * rows and visits are fetched through RecordTestData from the same server the activity talks to,
 * so the test and the activity see the same data.
 */
package com.landatro.mobilemrb.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.TestEnv;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.mr.ui.DiagnoseReportScanActivity;
import com.landatro.mobilemrb.mr.ui.DocumentWebPageFragmentForString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;

import standin.StandInServer;

/** Reading reports: page images, the HTML report, and the ways the viewer is opened. */
@RunWith(RobolectricTestRunner.class)
public class ReportScanTest {

    /**
     * Set again before every test; RecordTestData reads from it, so the assertions look at the
     * data the activity changed.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestEnv.server();
        TestEnv.signIn();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views exist and
     * its first load has begun before the test reads them.
     */
    private DiagnoseReportScanActivity open(Intent intent) {
        return Robolectric.buildActivity(DiagnoseReportScanActivity.class, intent).setup().get();
    }

    /**
     * Copies the documents in the order given into a Serializable list under "docIndexes"; that
     * order matters, since the first document titles the screen.
     */
    private Intent withDocs(DocIndex... docs) {
        ArrayList<DocIndex> list = new ArrayList<>();
        for (DocIndex d : docs) {
            list.add(d);
        }
        return new Intent(MainApplication.getContext(), DiagnoseReportScanActivity.class).putExtra("docIndexes", list);
    }

    /**
     * Reads the centre title of the title bar, which changes with the report being shown.
     */
    private String title(DiagnoseReportScanActivity activity) {
        return ((TitleBarView) activity.findViewById(R.id.title_bar)).getCenterTitle().getText().toString();
    }

    @Test
    public void aReportShowsItsPagesAndTheNavigatorStepsDownOnePageHeight() {
        // The two assertions together mean the first document, D4, gives two pages and D1 gives
        // one: three children in total, and the title shows page 1 of 2.
        final DiagnoseReportScanActivity activity = open(withDocs(RecordTestData.doc(server, "D4"), RecordTestData.doc(server, "D1")));
        final LinearLayout pages = (LinearLayout) activity.findViewById(R.id.ll_list);
        TestEnv.waitUntil(() -> pages.getChildCount() == 3);
        assertEquals("出院小结（1/2）", title(activity));
        View nav = activity.findViewById(R.id.iv_nav);
        TestEnv.waitUntil(() -> nav.getVisibility() == View.VISIBLE);

        ScrollView scroll = (ScrollView) activity.findViewById(R.id.sv_list);
        // The expected step is one page's declared layout height.
        int pageHeight = pages.getChildAt(0).getLayoutParams().height;
        nav.performClick();
        // Frames while the clock moves: layout, and the scroll's animation (computeScroll, as drawing calls it).
        TestEnv.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            scroll.computeScroll();
            // The expected scroll is one page height, capped at the furthest the ScrollView can
            // go, content height minus viewport height: with pages 600 high, content 1800 and
            // viewport 1000, the cap is 800 and the target 600; with a viewport of 1500 the cap,
            // and so the target, is 300.
            return scroll.getScrollY() == Math.min(pageHeight, pages.getHeight() - scroll.getHeight());
        });
        // Without this check, a zero page height would make the target 0, and the wait above would
        // pass on a scroll that never moved.
        assertTrue(pageHeight > 0);
    }

    @Test
    public void viewingTheUnreadReportMarksItReadOnTheServer() {
        // D1 starts unread (existFlag 0); once its single page shows, the server row must read 1,
        // with no other step in between.
        assertEquals(0, RecordTestData.row(server, "docs", "docId", "D1").getIntValue("existFlag"));
        DiagnoseReportScanActivity activity = open(withDocs(RecordTestData.doc(server, "D1")));
        LinearLayout pages = (LinearLayout) activity.findViewById(R.id.ll_list);
        TestEnv.waitUntil(() -> pages.getChildCount() == 1);
        assertEquals(1, RecordTestData.row(server, "docs", "docId", "D1").getIntValue("existFlag"));
    }

    @Test
    public void aReportWithoutStoredPagesShowsTheHospitalsHtml() {
        DocIndex doc = RecordTestData.doc(server, "D1");
        // An empty row key sends the activity down the HTML path: the test waits for
        // loadDataWithBaseURL on wv_h5 instead of page images.
        doc.setDocRowkey("");
        DiagnoseReportScanActivity activity = open(withDocs(doc));
        final WebView web = (WebView) activity.findViewById(R.id.wv_h5);
        TestEnv.waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("白细胞"));
        // The HTML handed to the WebView carries a viewport meta tag as well as the report text.
        assertTrue(page.data.contains("name=\"viewport\""));
    }

    @Test
    public void setDataAsksForTheReportUnderTheSameParameterNames() {
        DocIndex doc = RecordTestData.doc(server, "D1");
        doc.setDocRowkey("");
        DiagnoseReportScanActivity activity = open(withDocs(doc));
        final WebView web = (WebView) activity.findViewById(R.id.wv_h5);
        // The first report must have loaded before the fragment is looked up and given new data.
        TestEnv.waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);

        DocumentWebPageFragmentForString fragment = null;
        // Keeps the last DocumentWebPageFragmentForString among the activity's fragments.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DocumentWebPageFragmentForString) {
                fragment = (DocumentWebPageFragmentForString) f;
            }
        }
        Bundle bundle = new Bundle();
        DocIndex other = RecordTestData.doc(server, "D4");
        // "docIndex" is the key setData reads; D4's report must then replace the page in the same
        // WebView.
        bundle.putSerializable("docIndex", other);
        fragment.setData(bundle);
        TestEnv.waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("出院小结"));
    }

    @Test
    public void aMessagesReportsOpenFromTheMessageAndOfferTheirScan() {
        // No document list is passed: the test expects the title for message M3's report to arrive
        // from the server.
        Intent intent = new Intent(MainApplication.getContext(), DiagnoseReportScanActivity.class)
                .putExtra("enterflag", 3).putExtra("notifyFlag", true).putExtra("msgId", "M3");
        DiagnoseReportScanActivity activity = open(intent);
        TitleBarView titleBar = (TitleBarView) activity.findViewById(R.id.title_bar);
        TestEnv.waitUntil(() -> "胸部CT".equals(title(activity)));
        assertEquals(View.VISIBLE, titleBar.getRightText().getVisibility());
        titleBar.getRightText().performClick();
        // The viewer is only recorded as started, not run, so the test checks its class by name
        // and the document (D5) it carries.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.landatro.mobilemrb.mr.dcmScan.DcmImageShowActivity", next.getComponent().getClassName());
        assertEquals("D5", ((DocIndex) next.getSerializableExtra("docIndex")).getDocId());
    }

    @Test
    public void aVisitsReportTypeOpensOnlyThoseReports() {
        // A visit (V1) with report type "5" and count 1; the test waits for the title of that
        // type's report.
        Intent intent = new Intent(MainApplication.getContext(), DiagnoseReportScanActivity.class)
                .putExtra("enterflag", 2).putExtra("reportType", "5").putExtra("reportCount", 1)
                .putExtra("clinicVisitRecord", RecordTestData.visit(server, "V1"));
        DiagnoseReportScanActivity activity = open(intent);
        TestEnv.waitUntil(() -> "西药处方".equals(title(activity)));
    }
}
