/*
 * Lists ClinicVisitRecords one text line each: start date, visit type message and hospital name.
 * setRecords rebuilds records and the names adapter together so their positions match, and a tap
 * reports the record at that position. The popup is not dismissed after a tap.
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
import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import com.landatro.mobilemrb.common.enums.VisitType;
import com.landatro.mobilemrb.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

/** The visits that share one point of the records timeline; a tap picks one. */
public class VisitRecordPopup extends PopupWindow {
    public interface OnRecordSelectListener {
        void onRecordSelected(ClinicVisitRecord clinicVisitRecord);
    }

    /**
     * Parallel to names, position for position.
     */
    private final List<ClinicVisitRecord> records = new ArrayList<>();
    private final ArrayAdapter<String> names;
    private OnRecordSelectListener listener;

    public VisitRecordPopup(Context context, int width, int height) {
        super(new ListView(context), width, height, true);
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.white)));
        setOutsideTouchable(true);
        ListView list = (ListView) getContentView();
        names = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        list.setAdapter(names);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onRecordSelected(records.get(position));
                }
            }
        });
    }

    /**
     * Replaces the previous content. The argument is iterated directly, so it must not be null.
     */
    public void setRecords(List<ClinicVisitRecord> visitRecords) {
        records.clear();
        names.clear();
        for (ClinicVisitRecord record : visitRecords) {
            records.add(record);
            // A type code with no match gives null, shown as an empty part. For example, with no
            // type and no hospital name the line is the formatted date followed by two spaces.
            VisitType vt = VisitType.getRc(record.getVisitType());
            names.add(DateUtils.formatDate(record.getStartDateTime()) + " " + (vt == null ? "" : vt.getMsg()) + " "
                    + (record.getHospitalName() == null ? "" : record.getHospitalName()));
        }
    }

    public void setOnRecordSelectListener(OnRecordSelectListener listener) {
        this.listener = listener;
    }

    public void showAt(View anchor) {
        // Centered in the anchor's window.
        showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
