/*
 * Turns a list of report types, each holding its report classes, into a two-level expandable list.
 * Both levels share one row layout through row(), differing only in text size and the indent of
 * child names. setData swaps the whole list and refreshes; until it is called there are no groups.
 */
package com.landatro.mobilemrb.mr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.mr.vo.ReportClass;
import com.landatro.mobilemrb.mr.vo.ReportType;

import java.util.ArrayList;
import java.util.List;

/**
 * The records by category: each group is a report type with its count, each child one of its
 * report classes with its count. getChild returns null where a group has no such child.
 */
public class MRecordCategoryAdapter extends BaseExpandableListAdapter {
    private final LayoutInflater inflater;
    /**
     * Null until setData; getGroupCount treats null as no groups.
     */
    private ArrayList<ReportType> reportTypeList;

    public MRecordCategoryAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setData(ArrayList<ReportType> reportTypeList) {
        this.reportTypeList = reportTypeList;
        notifyDataSetChanged();
    }

    private List<ReportClass> classes(int groupPosition) {
        // Used by every child lookup; the result may be null, which getChildrenCount counts as
        // zero.
        return reportTypeList.get(groupPosition).getReportClasses();
    }

    @Override
    public int getGroupCount() {
        return reportTypeList == null ? 0 : reportTypeList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return classes(groupPosition) == null ? 0 : classes(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return reportTypeList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Example: a group with 2 classes gives its second class for child 1 and null for child 2.
        return childPosition < getChildrenCount(groupPosition) ? classes(groupPosition).get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which shift when setData changes the list, so they are declared
        // unstable.
        return false;
    }

    private View row(View convertView, ViewGroup parent, String name, Integer count, boolean group) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_mrecord_category, parent, false);
        }
        TextView tv_name = (TextView) convertView.findViewById(R.id.tv_report_category_name);
        tv_name.setText(name);
        // Text size is set on every bind because a recycled row may come from the other level: 16
        // for groups, 14 for children.
        tv_name.setTextSize(group ? 16 : 14);
        ((TextView) convertView.findViewById(R.id.tv_report_category_count)).setText(count == null ? "" : String.valueOf(count));
        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ReportType reportType = reportTypeList.get(groupPosition);
        return row(convertView, parent, reportType.getReportTypeName(), reportType.getReportTypeCount(), true);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ReportClass reportClass = classes(groupPosition).get(childPosition);
        // The four leading spaces indent child names under their group.
        return row(convertView, parent, "    " + reportClass.getReportClass(), reportClass.getReportClassCount(), false);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child can be tapped, so the list delivers child clicks.
        return true;
    }
}
