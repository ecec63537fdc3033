package com.landatro.mobilemrb.persionset.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landatro.mobilemrb.home.vo.Attention;

import java.util.ArrayList;

/** The archives list: each member's name, and the number of cards bound to it. */
public class AttentionAdapter extends BaseAdapter {

    private final Context context;
    private ArrayList<Attention> attentions = new ArrayList<Attention>();

    public AttentionAdapter(Context context) {
        this.context = context;
    }

    public void setAttentions(ArrayList<Attention> attentions) {
        this.attentions = attentions == null ? new ArrayList<Attention>() : attentions;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return attentions.size();
    }

    @Override
    public Object getItem(int position) {
        return attentions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, android.R.layout.simple_list_item_2, null);
        }
        Attention attention = attentions.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(attention.getDisplayName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText("已绑定医疗卡 " + attention.getCardCount() + " 张");
        return convertView;
    }
}
