/*
 * A focusable popup whose content is a ListView of the strings in R.array.doctor_titles. A tap
 * reports the tapped string to the listener, if there is one, and closes the popup.
 */
package com.landatro.mobilemrb.medical.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.view.ViewGroup;

import com.landatro.mobilemrb.R;

/** The doctor titles (R.array.doctor_titles) at the bottom of the screen; a tap picks one. */
public class DoctorTitlePopup extends PopupWindow {
    public interface OnDoctorTitleSelectedListener {
        void onDoctorTitleSelected(String doctorTitle);
    }

    private OnDoctorTitleSelectedListener listener;

    public DoctorTitlePopup(Context context) {
        // Full width and as tall as the list needs; focusable, so it takes focus while it is
        // shown.
        super(new ListView(context), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The background together with setOutsideTouchable lets a touch outside the popup close
        // it.
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.white)));
        setOutsideTouchable(true);
        ListView list = (ListView) getContentView();
        final ArrayAdapter<String> titles = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                context.getResources().getStringArray(R.array.doctor_titles));
        list.setAdapter(titles);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // Read from the adapter at the tapped position, which follows the resource
                    // array's order.
                    listener.onDoctorTitleSelected(titles.getItem(position));
                }
                // Closes the popup even when no listener is set.
                dismiss();
            }
        });
    }

    public void setOnDoctorTitleSelectedListener(OnDoctorTitleSelectedListener listener) {
        this.listener = listener;
    }
}
