/*
 * Shows a popup that slides up from the bottom with two wheels built from the ABO and RH arrays,
 * and passes the two chosen labels to a BloodTypeListener when the submit button is tapped. The
 * constructor wires everything. The click reads the listener field at tap time, so setListener may
 * come before or after show. The popup dismisses itself on every submit, with or without a
 * listener.
 */
package com.landatro.mobilemrb.common.picker;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.landatro.mobilemrb.R;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * A bottom popup with two wheels, the ABO group and the Rh factor; "确定" hands the two chosen
 * values to the listener.
 */
public class BloodTypePicker extends PopupWindow {

    public interface BloodTypeListener {
        void onSelected(String abo, String rh);
    }

    /**
     * Wheel positions index straight into these arrays, so each array must stay the one handed to
     * its wheel's adapter.
     */
    static final String[] ABO = {"A", "B", "AB", "O", "未知"};
    static final String[] RH = {"阳性", "阴性", "未知"};

    private BloodTypeListener listener;

    public BloodTypePicker(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.col_num_view, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
        setAnimationStyle(R.style.bottomToTopAnim);
        View root = getContentView();
        final WheelView abo = (WheelView) root.findViewById(R.id.col_first);
        final WheelView rh = (WheelView) root.findViewById(R.id.col_second);
        // The shared three-column layout is reused; hiding the third column leaves only the two
        // wheels.
        root.findViewById(R.id.col_third).setVisibility(View.GONE);
        abo.setViewAdapter(new ArrayWheelAdapter<>(context, ABO));
        rh.setViewAdapter(new ArrayWheelAdapter<>(context, RH));
        root.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // getCurrentItem is the wheel's index: positions 2 and 1 give "AB" and "阴性".
                    listener.onSelected(ABO[abo.getCurrentItem()], RH[rh.getCurrentItem()]);
                }
                dismiss();
            }
        });
    }

    public void setListener(BloodTypeListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        // The anchor only supplies the window to attach to; zero offsets put the popup flush at
        // the bottom edge.
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }
}
