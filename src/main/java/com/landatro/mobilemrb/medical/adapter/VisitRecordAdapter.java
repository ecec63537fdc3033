/*
 * One adapter serves two list kinds, and the constructor fixes which one through the timeline
 * flag. The plain-list side (getCount, getView, section methods) reads dates, diseases and cells;
 * the expandable side (group and child methods) reads years and yearRecords. updateData fills the
 * timeline state and rebuilds the shared SectionAdapter's year sections. setData fills the history
 * state, then expands every group if a list view was set. setParentFragment must come before rows
 * are created, because each row is wired to the host only when first inflated.
 */
package com.landatro.mobilemrb.medical.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import com.landatro.mobilemrb.common.enums.VisitType;
import com.landatro.mobilemrb.common.view.PinnedHeaderExpandableListView;
import com.landatro.mobilemrb.common.view.PinnedHeaderListView;
import com.landatro.mobilemrb.medical.view.CHTableScrollView;
import com.landatro.mobilemrb.medical.vo.VisitRecordCoordinate;
import com.landatro.mobilemrb.utils.DateUtils;
import com.landatro.mobilemrb.utils.DensityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The visit records in their two old forms:
 * - the records timeline (MedicalRecordFragment, ctor (Context, SectionAdapter)): one row per visit
 * date, newest first, with one cell per disease column; a cell holding visits shows their visit
 * types and opens them through the fragment; the rows are sectioned by year (SectionAdapter) and
 * a date offers the year list to jump to;
 * - a disease's or doctor's visit history (SickVisitDetailActivity, ctor (Context, boolean)): the
 * visits grouped by year, newest first, all groups expanded, a visit opening through the
 * OnRecordClickListener.
 */
public class VisitRecordAdapter extends BaseExpandableListAdapter implements
        PinnedHeaderListView.PinnedSectionedHeaderAdapter, PinnedHeaderExpandableListView.OnHeaderUpdateListener,
        ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {

    /** What the timeline needs of the fragment that shows it. */
    public interface TimelineHost {
        /**
         * Receives the coordinate of a tapped timeline cell; cells without visits get no click
         * listener, so this is never called for them.
         */
        void openVisitRecord(VisitRecordCoordinate visitRecordCoordinate);

        /**
         * Called once for each newly inflated row, never for recycled ones, so every scroller is
         * reported exactly once.
         */
        void registerScrollView(CHTableScrollView scrollView);

        /**
         * Receives a copy of the current year section names, newest year first.
         */
        void showYearPopup(List<String> visitYears);

        void syncScroll(int left, int top, int oldLeft, int oldTop);
    }

    public interface OnRecordClickListener {
        void onRecordClick(ClinicVisitRecord clinicVisitRecord);
    }

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Fixed by the constructor; only isEmpty reads it, to choose which side's data to check.
     */
    private final boolean timeline;

    // timeline
    private SectionAdapter sectionAdapter;
    private TimelineHost parentFragment;
    private final List<Date> dates = new ArrayList<>();
    private final List<String> diseases = new ArrayList<>();
    /**
     * Keyed by the visit time in milliseconds, a bar, then the disease: time t and disease D give
     * "t|D". A later coordinate with the same date and disease replaces the earlier one.
     */
    private final Map<String, VisitRecordCoordinate> cells = new LinkedHashMap<>();

    // visit history
    private boolean experienceFlag;
    /**
     * Parallel to yearRecords: yearRecords.get(i) holds the visits of years.get(i), newest first.
     */
    private final List<String> years = new ArrayList<>();
    private final List<List<ClinicVisitRecord>> yearRecords = new ArrayList<>();
    private String pid;
    private Activity activity;
    /**
     * Set through setListView; while it is null, setData only redraws and leaves group expansion
     * to the view.
     */
    private ExpandableListView listView;
    private OnRecordClickListener onRecordClickListener;

    /**
     * Timeline form: the SectionAdapter is shared with the caller, which reads the sections from
     * the same object.
     */
    public VisitRecordAdapter(Context context, SectionAdapter sectionAdapter) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.sectionAdapter = sectionAdapter;
        this.timeline = true;
    }

    /**
     * History form: sectionAdapter stays null here, so updateData and the section methods belong
     * to the other constructor.
     */
    public VisitRecordAdapter(Context context, boolean experienceFlag) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.experienceFlag = experienceFlag;
        this.timeline = false;
    }

    public void setParentFragment(TimelineHost parentFragment) {
        this.parentFragment = parentFragment;
    }

    /** Shows the coordinates under the given disease columns (coordinates of other diseases are left out). */
    public void updateData(ArrayList<VisitRecordCoordinate> coordinates, ArrayList<String> diseaseList) {
        // The three timeline collections are rebuilt from scratch on every call.
        dates.clear();
        diseases.clear();
        cells.clear();
        if (diseaseList != null) {
            diseases.addAll(diseaseList);
        }
        if (coordinates != null) {
            for (VisitRecordCoordinate c : coordinates) {
                // Coordinates with no date, or whose disease is not a column, are dropped. Each
                // remaining date enters dates once, even when several diseases share it, since
                // contains compares dates by exact millisecond.
                if (c.getVisitDateTime() == null || !diseases.contains(c.getDisease())) {
                    continue;
                }
                cells.put(c.getVisitDateTime().getTime() + "|" + c.getDisease(), c);
                if (!dates.contains(c.getVisitDateTime())) {
                    dates.add(c.getVisitDateTime());
                }
            }
        }
        // Newest first: the comparator reverses natural order, so a later visit in the same year
        // comes before an earlier one.
        Collections.sort(dates, new Comparator<Date>() {
            @Override
            public int compare(Date a, Date b) {
                return b.compareTo(a);
            }
        });
        // Sections are recomputed after sorting, starting a new section at each row whose year
        // differs from the row above. Years A, A, B give section A at row 0 and section B at row
        // 2.
        sectionAdapter.clear();
        String year = null;
        for (int i = 0; i < dates.size(); i++) {
            String y = DateUtils.getYear(dates.get(i));
            if (!y.equals(year)) {
                sectionAdapter.addSection(y, i);
                year = y;
            }
        }
        notifyDataSetChanged();
    }

    public void setData(ArrayList<ClinicVisitRecord> records, String pid) {
        this.pid = pid;
        years.clear();
        yearRecords.clear();
        // A copy is sorted, so the caller's list keeps its own order.
        List<ClinicVisitRecord> sorted = new ArrayList<>();
        if (records != null) {
            sorted.addAll(records);
        }
        Collections.sort(sorted, new Comparator<ClinicVisitRecord>() {
            @Override
            public int compare(ClinicVisitRecord a, ClinicVisitRecord b) {
                // A record without a start time counts as time zero, so it sorts after every dated
                // record.
                long ta = a.getStartDateTime() == null ? 0 : a.getStartDateTime().getTime();
                long tb = b.getStartDateTime() == null ? 0 : b.getStartDateTime().getTime();
                return Long.compare(tb, ta);
            }
        });
        for (ClinicVisitRecord record : sorted) {
            // Those undated records collect in one group named by an empty year, and because they
            // sort last, that group comes last.
            String year = record.getStartDateTime() == null ? "" : DateUtils.getYear(record.getStartDateTime());
            // Years arrive in descending order, so indexOf either finds the current group or a new
            // one is appended, keeping the groups newest first.
            int index = years.indexOf(year);
            if (index < 0) {
                years.add(year);
                yearRecords.add(new ArrayList<ClinicVisitRecord>());
                index = years.size() - 1;
            }
            yearRecords.get(index).add(record);
        }
        notifyDataSetChanged();
        // Expansion runs after notifyDataSetChanged, once the list knows the new group count.
        if (listView != null) {
            for (int i = 0; i < years.size(); i++) {
                listView.expandGroup(i);
            }
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setListView(ExpandableListView listView) {
        this.listView = listView;
    }

    public void setOnRecordClickListener(OnRecordClickListener onRecordClickListener) {
        this.onRecordClickListener = onRecordClickListener;
    }

    // ---- timeline (ListAdapter) ----

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public Object getItem(int position) {
        return dates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEmpty() {
        // Checks the data of the form chosen at construction, so an empty history is not masked by
        // timeline data, and the reverse.
        return timeline ? dates.isEmpty() : years.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows cannot be selected as a whole; taps go to the date label and the individual cells
        // instead.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_visit_timeline, parent, false);
            CHTableScrollView scrollView = (CHTableScrollView) convertView.findViewById(R.id.row_scroll);
            // This wiring happens only when the row is first inflated, so a recycled row keeps the
            // host it got then.
            scrollView.setFragment(parentFragment);
            if (parentFragment != null) {
                parentFragment.registerScrollView(scrollView);
            }
            // a date opens the year list, to jump to a year
            convertView.findViewById(R.id.tv_row_date).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (parentFragment != null) {
                        parentFragment.showYearPopup(sectionAdapter.getSections());
                    }
                }
            });
        }
        Date date = dates.get(position);
        ((TextView) convertView.findViewById(R.id.tv_row_date)).setText(DateUtils.formatDate(date));
        LinearLayout row = (LinearLayout) convertView.findViewById(R.id.row_cells);
        // Cells are rebuilt on every bind, because the filled columns differ from one date to the
        // next.
        row.removeAllViews();
        // Every column is 65 dp wide, converted to pixels, so all rows line up column for column
        // with each other.
        int width = DensityUtil.dip2px(context, 65f);
        for (String disease : diseases) {
            // Looks up the same "time|disease" key that updateData built. Null means no visit for
            // that date and column, which leaves a blank cell with no click action.
            final VisitRecordCoordinate coordinate = cells.get(date.getTime() + "|" + disease);
            TextView cell = (TextView) inflater.inflate(R.layout.item_visit_timeline_cell, row, false);
            if (coordinate != null) {
                StringBuilder types = new StringBuilder();
                for (String type : coordinate.getVisitTypes()) {
                    // A known visit type code shows its message and an unknown code shows as the
                    // raw code. Codes are joined by single spaces, so codes X and Y give "msgX
                    // msgY".
                    VisitType vt = VisitType.getRc(type);
                    types.append(types.length() > 0 ? " " : "").append(vt == null ? type : vt.getMsg());
                }
                cell.setText(types);
                cell.setBackgroundResource(R.color.them_color_sub);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (parentFragment != null) {
                            parentFragment.openVisitRecord(coordinate);
                        }
                    }
                });
            }
            row.addView(cell, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return convertView;
    }

    @Override
    public int getSectionForPosition(int position) {
        return sectionAdapter.getSectionForPosition(position);
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_visit_record_group, parent, false);
        }
        // getSections returns a copy, and a section index past its end gives an empty title.
        List<String> sections = sectionAdapter.getSections();
        ((TextView) convertView.findViewById(R.id.tv_group_title)).setText(section < sections.size() ? sections.get(section) : "");
        return convertView;
    }

    // ---- visit history (ExpandableListAdapter) ----

    @Override
    public int getGroupCount() {
        return years.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return yearRecords.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return years.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return yearRecords.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, and hasStableIds reports false, so the list does not rely on
        // them across updates.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_visit_record_group, parent, false);
        }
        // The group row reuses the pinned-header text, so both show the year followed by that
        // year's visit count.
        updatePinnedHeader(convertView, groupPosition);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_visit_record_child, parent, false);
        }
        final ClinicVisitRecord record = yearRecords.get(groupPosition).get(childPosition);
        // An unknown visit type code leaves the type label empty here, while the timeline shows
        // the raw code instead.
        VisitType vt = VisitType.getRc(record.getVisitType());
        ((TextView) convertView.findViewById(R.id.tv_visit_date)).setText(DateUtils.formatDate(record.getStartDateTime()));
        ((TextView) convertView.findViewById(R.id.tv_visit_type)).setText(vt == null ? "" : vt.getMsg());
        ((TextView) convertView.findViewById(R.id.tv_visit_hospital)).setText(
                (record.getHospitalName() == null ? "" : record.getHospitalName())
                        + (record.getVisitDept() == null ? "" : " " + record.getVisitDept()));
        ((TextView) convertView.findViewById(R.id.tv_visit_diagnosis)).setText(record.getDiagnosis());
        // Set on every bind so that a recycled row opens the record it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRecordClickListener != null) {
                    onRecordClickListener.onRecordClick(record);
                }
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getPinnedHeader() {
        // Returns a fresh view on each call, inflated with no parent, so the layout root's own
        // layout params are not applied.
        return inflater.inflate(R.layout.item_visit_record_group, null);
    }

    @Override
    public void updatePinnedHeader(View headerView, int firstVisibleGroupPos) {
        // A position outside the groups leaves the header's text as it was.
        if (firstVisibleGroupPos < 0 || firstVisibleGroupPos >= years.size()) {
            return;
        }
        ((TextView) headerView.findViewById(R.id.tv_group_title)).setText(
                years.get(firstVisibleGroupPos) + "年  " + yearRecords.get(firstVisibleGroupPos).size() + "次就诊");
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
    }

    @Override
    public void onGroupExpand(int groupPosition) {
    }
}
