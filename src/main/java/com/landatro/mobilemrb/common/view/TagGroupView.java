/*
 * Rebuilds a horizontal row of labels from a map on each setTagState call, discarding the previous
 * labels. Each entry becomes one TextView whose background and text colour depend on whether its
 * value is non-null and non-zero; labels follow the map's iteration order.
 */
package com.landatro.mobilemrb.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landatro.mobilemrb.R;

import java.util.Map;

/** A row of small labels, one per name; a non-zero state shows the label highlighted. */
public class TagGroupView extends LinearLayout {

    public TagGroupView(Context context) {
        this(context, null);
    }

    public TagGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setTagState(Map<String, Integer> states) {
        removeAllViews();
        // 4dp in pixels, used for the side padding and as the gap to the next label.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        for (Map.Entry<String, Integer> entry : states.entrySet()) {
            TextView tag = new TextView(getContext());
            tag.setText(entry.getKey());
            tag.setPadding(pad, 0, pad, 0);
            // A null value counts as off; any non-zero value, positive or negative, counts as on.
            boolean on = entry.getValue() != null && entry.getValue() != 0;
            tag.setBackgroundResource(on ? R.drawable.tag_checked_bg : R.drawable.tag_normal_bg);
            tag.setTextColor(getResources().getColor(on ? R.color.white : R.color.textcolor_light));
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.rightMargin = pad;
            addView(tag, lp);
        }
        // The view is made visible after every call, even for an empty map.
        setVisibility(VISIBLE);
    }
}
