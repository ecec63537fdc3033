/*
 * Feeds doctor rows to a list widget. addDatas copies the wrapper's list and asks for a redraw.
 * getView inflates or reuses item_doctor_info and fills its two text views. Counts and items come
 * from the held copy, and item ids are positions.
 */
package com.landatro.mobilemrb.doctor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.doctor.vo.DoctorInfo;
import com.landatro.mobilemrb.doctor.vo.DoctorWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the doctors the member visited: name and title, hospital and department. The wrapper
 * handed in holds every page loaded so far, so it replaces the rows shown.
 */
public class DoctorInfoAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<DoctorInfo> doctors = new ArrayList<>();

    public DoctorInfoAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void addDatas(DoctorWrapper doctorWrapper) {
        // Copies the list, so later changes to the wrapper's content leave the rows alone until
        // addDatas runs again; a null wrapper or null content throws here.
        doctors = new ArrayList<>(doctorWrapper.getContent());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return doctors.size();
    }

    @Override
    public DoctorInfo getItem(int position) {
        return doctors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_doctor_info, parent, false);
        }
        DoctorInfo doctor = getItem(position);
        // The title is appended after two spaces only when present, e.g. name X with title Y shows
        // "X  Y", and an empty title shows just X.
        String title = TextUtils.isEmpty(doctor.getEduationTitle()) ? "" : "  " + doctor.getEduationTitle();
        ((TextView) convertView.findViewById(R.id.tv_doctorName)).setText(doctor.getDoctorName() + title);
        // The department follows " | " only when non-empty, and a null hospital name becomes
        // empty, so a row with only department D reads " | D".
        String dept = TextUtils.isEmpty(doctor.getVisitDept()) ? "" : " | " + doctor.getVisitDept();
        ((TextView) convertView.findViewById(R.id.tv_doctorHospital)).setText((doctor.getHospitalName() == null ? "" : doctor.getHospitalName()) + dept);
        return convertView;
    }
}
