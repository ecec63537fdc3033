/*
 * Shows a list of strings, one row each, replaced wholesale by setData.
 */
package com.landatro.mobilemrb.member.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landatro.mobilemrb.R;

import java.util.ArrayList;

/**
 * The rows of a tag search: one text each.
 */
public class SearchResultAdapter extends BaseAdapter {

    private final Context context;
    private ArrayList<String> data = new ArrayList<String>();

    public SearchResultAdapter(Context context) {
        this.context = context;
    }

    public void setData(ArrayList<String> data) {
        // Null becomes an empty list so getCount and getView never see null; a given list is held,
        // not copied.
        this.data = data == null ? new ArrayList<String>() : data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_search_result, null);
        }
        ((TextView) convertView).setText(data.get(position));
        return convertView;
    }
}
