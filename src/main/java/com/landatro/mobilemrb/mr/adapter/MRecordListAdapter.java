/*
 * Binds visit records to rows, rebuilding the report chips from scratch on each bind.
 * setDataAndVote supplies the records and the pending-vote list together and refreshes once. For
 * each row, countReportTypes merges hospital and self documents and tallies them by type, and
 * waitsForVote scans the vote list for the row's visit id. A chip tap passes the visit, the type
 * key and its count to the listener set by setOnAdapterItemClickListener.
 */
package com.landatro.mobilemrb.mr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.common.enums.ReportType;
import com.landatro.mobilemrb.common.enums.VisitType;
import com.landatro.mobilemrb.mr.ui.MRecordListFragment;
import com.landatro.mobilemrb.utils.DateUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The visit records: date, hospital, visit type and diagnosis, one chip per report type of the
 * visit's documents (tapped: OnAdapterItemClickListener), and tv_vote shown while the vote server
 * waits for a vote on that visit.
 */
public class MRecordListAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Held by reference; null until setDataAndVote and treated as empty by getCount.
     */
    private ArrayList<ClinicVisitRecord> records;
    /**
     * Only the visit ids of these documents are compared; null means no visit waits.
     */
    private List<DocIndex> voteList;
    private MRecordListFragment mRecordListFragment;
    private OnAdapterItemClickListener onAdapterItemClickListener;

    public interface OnAdapterItemClickListener {
        void onReportTypeClick(ClinicVisitRecord clinicVisitRecord, String reportType, int reportCount);
    }

    public MRecordListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setmRecordListFragment(MRecordListFragment mRecordListFragment) {
        this.mRecordListFragment = mRecordListFragment;
    }

    public void setOnAdapterItemClickListener(OnAdapterItemClickListener onAdapterItemClickListener) {
        this.onAdapterItemClickListener = onAdapterItemClickListener;
    }

    public void setDataAndVote(ArrayList<ClinicVisitRecord> records, List<DocIndex> voteList) {
        this.records = records;
        this.voteList = voteList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return records == null ? 0 : records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The documents of a visit counted by report type, in the order they first appear. */
    static Map<String, Integer> countReportTypes(ClinicVisitRecord record) {
        // LinkedHashMap keeps first-appearance order, so chips follow the order of the documents.
        Map<String, Integer> counts = new LinkedHashMap<>();
        List<DocIndex> docs = new ArrayList<>();
        if (record.getHospitalDocIndexList() != null) {
            // Hospital documents come before self-made ones, so their types lead the chip order;
            // either list may be null and is then skipped.
            docs.addAll(record.getHospitalDocIndexList());
        }
        if (record.getSelfDocIndexList() != null) {
            docs.addAll(record.getSelfDocIndexList());
        }
        for (DocIndex doc : docs) {
            // A document without a type is counted under "0"; example: hospital types [1, 2] and
            // self types [1, null] give {1: 2, 2: 1, 0: 1}.
            String type = doc.getReportType() == null ? "0" : doc.getReportType();
            Integer count = counts.get(type);
            counts.put(type, count == null ? 1 : count + 1);
        }
        return counts;
    }

    private boolean waitsForVote(ClinicVisitRecord record) {
        if (voteList != null && record.getVisitId() != null) {
            for (DocIndex vote : voteList) {
                // Calling equals on the record's id means a vote entry with a null visit id simply
                // doesn't match; the first match ends the scan.
                if (record.getVisitId().equals(vote.getVisitId())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_mrecord_list, parent, false);
        }
        final ClinicVisitRecord record = records.get(position);
        // A null from getRc leaves the type label empty, as the next lines show.
        VisitType visitType = VisitType.getRc(record.getVisitType());
        ((TextView) convertView.findViewById(R.id.tv_visit_date)).setText(
                record.getStartDateTime() == null ? "" : DateUtils.getDate(record.getStartDateTime()));
        ((TextView) convertView.findViewById(R.id.tv_visit_type)).setText(visitType == null ? "" : visitType.getMsg());
        ((TextView) convertView.findViewById(R.id.tv_hospital_name)).setText(record.getHospitalName());
        ((TextView) convertView.findViewById(R.id.tv_diagnosis)).setText(record.getDiagnosis());
        convertView.findViewById(R.id.tv_vote).setVisibility(waitsForVote(record) ? View.VISIBLE : View.GONE);

        LinearLayout ll_report_types = (LinearLayout) convertView.findViewById(R.id.ll_report_types);
        // Old chips are removed first because a recycled row still holds the previous record's
        // chips.
        ll_report_types.removeAllViews();
        for (final Map.Entry<String, Integer> entry : countReportTypes(record).entrySet()) {
            TextView chip = (TextView) inflater.inflate(R.layout.item_mrecord_report_type, ll_report_types, false);
            // Key "0" gets a fixed label; every other key is parsed as a number and named by
            // ReportType.
            String name = "0".equals(entry.getKey()) ? "其他" : ReportType.getMsg(Integer.valueOf(entry.getKey()));
            // Example: three documents of one type show that type's name, a space and 3.
            chip.setText(name + " " + entry.getValue());
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onAdapterItemClickListener != null) {
                        // record and entry are final captures, so each chip reports the visit and
                        // type it was built for.
                        onAdapterItemClickListener.onReportTypeClick(record, entry.getKey(), entry.getValue());
                    }
                }
            });
            ll_report_types.addView(chip);
        }
        return convertView;
    }
}
