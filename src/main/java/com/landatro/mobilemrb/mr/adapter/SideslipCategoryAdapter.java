/*
 * Feeds a two-level side list in which each group is a visit date and its children are the
 * documents from that date. setData supplies the date groups plus a report-class prefix.
 * getGroupView shows the formatted visit date, and getChildView shows each document's report name.
 * Both levels inflate the same row layout and differ only in styling applied on each bind: groups
 * get small 12sp text in the count colour with the divider hidden, and children get 16sp dark text
 * with the divider shown. When a document has no report name, parseBlankDate builds a label from
 * the prefix and the document's type code.
 */
package com.landatro.mobilemrb.mr.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.mr.vo.DocIndexGroupByDate;
import com.landatro.mobilemrb.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;

public class SideslipCategoryAdapter extends BaseExpandableListAdapter {
    private final LayoutInflater inflater;
    private ArrayList<DocIndexGroupByDate> docIndexGroupByDateList;
    ArrayList<DocIndex> docIndexesList;
    private String reportClass;
    private Context context;

    public SideslipCategoryAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the groups and the prefix together and refreshes the list. The prefix is read only
     * when a child has an empty report name.
     */
    public void setData(ArrayList<DocIndexGroupByDate> docIndexGroupByDateList, String reportClass) {
        this.docIndexGroupByDateList = docIndexGroupByDateList;
        this.reportClass = reportClass;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return (docIndexGroupByDateList == null) ? 0 : docIndexGroupByDateList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Zero when no data has been set or the group holds no document list, so such a group
        // expands to nothing.
        int count = 0;
        if (docIndexGroupByDateList != null) {
            DocIndexGroupByDate docIndexGroupByDate = docIndexGroupByDateList.get(groupPosition);
            ArrayList<DocIndex> docIndexeList = docIndexGroupByDate.getDocIndexeList();
            if (docIndexeList != null) {
                count = docIndexeList.size();
            }
        }
        return count;
    }

    /**
     * Returns the group's list of documents rather than the DocIndexGroupByDate itself, or null
     * when no groups are loaded.
     */
    @Override
    public Object getGroup(int groupPosition) {
        ArrayList<DocIndex> docIndexesList = null;
        if (docIndexGroupByDateList != null && docIndexGroupByDateList.size() > 0) {
            DocIndexGroupByDate docIndexGroupByDate = docIndexGroupByDateList.get(groupPosition);
            docIndexesList = docIndexGroupByDate.getDocIndexeList();
        }
        return docIndexesList;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Null only when no groups are loaded; otherwise the document is read straight from the
        // group's list at childPosition.
        DocIndex docIndex = null;
        if (docIndexGroupByDateList != null) {
            DocIndexGroupByDate docIndexGroupByDate = docIndexGroupByDateList.get(groupPosition);
            docIndex = docIndexGroupByDate.getDocIndexeList().get(childPosition);
        }
        return docIndex;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child reports id 0, which matches hasStableIds returning false below.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled row brings its holder as the tag, so inflation and the lookups by id run only
        // the first time.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_sideslip_category, null);
            viewHolder.tv_report_category = (TextView) convertView.findViewById(R.id.tv_report_category);
            viewHolder.divider_line = convertView.findViewById(R.id.divider_line);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DocIndexGroupByDate docIndexGroupByDate = docIndexGroupByDateList.get(groupPosition);
        Date visitDateTime = docIndexGroupByDate.getVisitDateTime();
        String date = DateUtils.getDate(visitDateTime);
        // The holder caches views, not their state, so visibility, colour and size are set
        // explicitly on every bind.
        viewHolder.divider_line.setVisibility(View.INVISIBLE);
        viewHolder.tv_report_category.setTextColor(context.getResources().getColor(R.color.textcolor_roport_type_count));
        viewHolder.tv_report_category.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
        viewHolder.tv_report_category.setText(date);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolderChild viewHolder;
        // Same inflate-once pattern as the group row, with the child holder stored as the tag.
        if (convertView == null) {
            viewHolder = new ViewHolderChild();
            convertView = inflater.inflate(R.layout.item_sideslip_category, null);
            viewHolder.tv_report_category = (TextView) convertView.findViewById(R.id.tv_report_category);
            viewHolder.divider_line = convertView.findViewById(R.id.divider_line);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderChild) convertView.getTag();
        }

        DocIndexGroupByDate docIndexGroupByDate = docIndexGroupByDateList.get(groupPosition);
        ArrayList<DocIndex> docIndexeList = docIndexGroupByDate.getDocIndexeList();

        viewHolder.divider_line.setVisibility(View.VISIBLE);
        viewHolder.tv_report_category.setTextColor(context.getResources().getColor(R.color.textcolor_dark));
        viewHolder.tv_report_category.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        // Text is set only when the group actually has documents.
        if (docIndexeList != null && docIndexeList.size() > 0) {
            DocIndex reportInfo = docIndexeList.get(childPosition);
            String reportDes = reportInfo.getReportName();
            // Falls back to a generated label only for a null or empty report name.
            if (TextUtils.isEmpty(reportDes)) {
                reportDes = parseBlankDate(reportInfo);
            }
            viewHolder.tv_report_category.setText(reportDes);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * Caches the two views found in an inflated group row so rebinding skips findViewById.
     */
    static class ViewHolder {
        private TextView tv_report_category;
        private View divider_line;
    }

    /**
     * Child-row counterpart holding the same two views.
     */
    static class ViewHolderChild {
        private TextView tv_report_category;
        private View divider_line;
    }

    /**
     * Appends the type's label to reportClass. For example, reportClass "A" with type "2" gives
     * "A检查". A type code not listed in the switch returns reportClass unchanged.
     */
    private String parseBlankDate(DocIndex docInfo) {
        String string = reportClass;
        String type = docInfo.getReportType();
        switch (type) {
            case "0": //其他
                string += "其他";
                break;
            case "1": //检验
                string += "检验";
                break;
            case "2": //检查
                string += "检查";
                break;
            case "4": //病理
                string += "病理";
                break;
            case "5": //处方
                string += "处方";
                break;
            case "6": //病历
                string += "病历";
                break;
            case "7": //体检
                string += "体检";
                break;
        }
        return string;
    }
}
