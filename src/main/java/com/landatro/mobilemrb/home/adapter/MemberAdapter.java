/*
 * Lists followed members. setData keeps the given list, or an empty one for null. getView inflates
 * item_home_member only when nothing is recycled, then sets the name and the selection mark on
 * every bind.
 */
package com.landatro.mobilemrb.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.home.vo.Attention;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the drawer's member list: each member's name, the member shown now (showFlag 1) marked.
 */
public class MemberAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Attention> attentionList = new ArrayList<>();

    public MemberAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<Attention> attentionList) {
        // Keeps the caller's list by reference, so edits to it show after the next
        // notifyDataSetChanged.
        this.attentionList = attentionList == null ? new ArrayList<Attention>() : attentionList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return attentionList.size();
    }

    @Override
    public Attention getItem(int position) {
        return attentionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_home_member, parent, false);
        }
        Attention attention = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_memberName)).setText(attention.getDisplayName());
        // INVISIBLE rather than GONE keeps the mark's space, so names stay aligned whether or not
        // a row is marked. Setting it on every bind makes recycled rows drop an old mark.
        convertView.findViewById(R.id.iv_memberSelected)
                .setVisibility(attention.getShowFlag() == 1 ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
