/*
 * A ListView popup of year strings, filled through clear and addYear. A tap passes the year and
 * its position to the listener and then closes the popup. showAt places it at the bottom-right of
 * the anchor's window.
 */
package com.landatro.mobilemrb.medical.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.landatro.mobilemrb.R;

/** The years of the records timeline, slid in at the right side; a tap jumps to that year. */
public class SlideYearListPopup extends PopupWindow {
    public interface OnYearSelectListener {
        void onYearSelected(String item, int position);
    }

    private final ArrayAdapter<String> years;
    private OnYearSelectListener listener;

    public SlideYearListPopup(Context context, int width, int height) {
        // Uses the three-argument constructor, so unlike the other popups here it is not
        // focusable.
        super(new ListView(context), width, height);
        // The background together with setOutsideTouchable lets a touch outside the popup dismiss
        // it.
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.popup_bg)));
        setOutsideTouchable(true);
        ListView list = (ListView) getContentView();
        years = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        list.setAdapter(years);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onYearSelected(years.getItem(position), position);
                }
                dismiss();
            }
        });
    }

    public void clear() {
        // ArrayAdapter.clear notifies the list, so the rows disappear at once.
        years.clear();
    }

    public void addYear(String year) {
        years.add(year);
    }

    public void setOnYearSelectListener(OnYearSelectListener listener) {
        this.listener = listener;
    }

    public void showAt(View anchor) {
        // The anchor only supplies the window; the position comes from the gravity, with zero
        // offsets.
        showAtLocation(anchor, Gravity.RIGHT | Gravity.BOTTOM, 0, 0);
    }
}
