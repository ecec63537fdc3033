/*
 * Keeps its own copy of the given reports and renders each one into the platform's two-line list
 * row. The report name goes on the first line and its formatted report time on the second. setData
 * replaces the copy wholesale, treats null as empty, and redraws.
 */
package com.landatro.mobilemrb.medical.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

/** The hospital's reports of a visit that have no image: one row each, name and report time. */
public class NoDocAdapter extends BaseAdapter {
    private final Context context;
    private final List<DocIndex> docs = new ArrayList<>();

    public NoDocAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<DocIndex> docIndexes) {
        // Because the list is copied, later changes to the caller's list do not reach the rows
        // until setData runs again.
        docs.clear();
        if (docIndexes != null) {
            docs.addAll(docIndexes);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return docs.size();
    }

    @Override
    public Object getItem(int position) {
        return docs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The platform two-line layout supplies the text1 and text2 views read below, so no
            // app layout is needed.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        DocIndex doc = docs.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(doc.getReportName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(DateUtils.formatDate(doc.getReportDateTime()));
        return convertView;
    }
}
