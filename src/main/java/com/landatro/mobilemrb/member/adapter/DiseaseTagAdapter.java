/*
 * Feeds a list one row per TagRelation, showing only its tag name; the list passed in is held by
 * reference, not copied, so whatever the caller changes in it is what the rows show on the next
 * redraw.
 */
package com.landatro.mobilemrb.member.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.vo.TagRelation;

import java.util.ArrayList;

/**
 * A member's main diseases in their order, each row with a drag handle (iv_handler).
 */
public class DiseaseTagAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<TagRelation> diseases;

    public DiseaseTagAdapter(Context context, ArrayList<TagRelation> diseases) {
        this.context = context;
        this.diseases = diseases;
    }

    @Override
    public int getCount() {
        // A null list reads as empty, so the list shows no rows; getItem and getView index the
        // list directly and are only reached for positions below this count.
        return diseases == null ? 0 : diseases.size();
    }

    @Override
    public Object getItem(int position) {
        return diseases.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent; a recycled row is reused as is and only its text is
            // replaced.
            convertView = View.inflate(context, R.layout.item_disease_tag, null);
        }
        ((TextView) convertView.findViewById(R.id.tv_tag_name)).setText(diseases.get(position).getTagName());
        return convertView;
    }
}
