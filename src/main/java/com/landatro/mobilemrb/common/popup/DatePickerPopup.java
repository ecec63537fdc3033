/*
 * Shows a DatePicker in a full-width popup. On the OK button it formats the picked date, passes it
 * to a DatePickListener and dismisses. The listener is read at tap time, so it may be set after
 * construction; without one the button only closes the popup.
 */
package com.landatro.mobilemrb.common.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.PopupWindow;

import com.landatro.mobilemrb.R;

import java.util.Locale;

/** A date picker at the bottom of the screen; "确定" reports the date as yyyy-MM-dd. */
public class DatePickerPopup extends PopupWindow {
    public interface DatePickListener {
        void onDatePicked(String dateStr);
    }

    private DatePickListener datePickListener;

    public DatePickerPopup(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_date_picker, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.white)));
        setOutsideTouchable(true);
        final DatePicker picker = (DatePicker) getContentView().findViewById(R.id.date_picker);
        getContentView().findViewById(R.id.btn_date_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (datePickListener != null) {
                    // DatePicker months run 0-11, hence the +1. Month index 2 and day 7 come out
                    // zero-padded as "-03-07". The fixed locale keeps the digits from following
                    // the device language.
                    datePickListener.onDatePicked(String.format(Locale.CHINA, "%04d-%02d-%02d",
                            picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
                }
                dismiss();
            }
        });
    }

    public void setOnDatePickListener(DatePickListener datePickListener) {
        this.datePickListener = datePickListener;
    }
}
