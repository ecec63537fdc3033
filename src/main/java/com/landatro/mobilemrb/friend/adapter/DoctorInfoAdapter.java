/*
 * Supplies doctor rows for a list. setData takes the wrapper's list by reference. Both getView and
 * DoctorExperienceAdapter fill their rows through the static bindDoctor, which inflates
 * item_friend_doctor only when no recycled view is passed in.
 */
package com.landatro.mobilemrb.friend.adapter;

import android.content.Context;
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
 * The doctors a member saw (old doctors tab, medical/ui/DiseaseDoctorActivity): one row a doctor with
 * name, title, hospital and department.
 */
public class DoctorInfoAdapter extends BaseAdapter {
    private final Context context;
    private List<DoctorInfo> doctors = new ArrayList<>();

    public DoctorInfoAdapter(Context context) {
        this.context = context;
    }

    public void setData(DoctorWrapper wrapper) {
        // Keeps the wrapper's own list, not a copy, so changes to it show on the next redraw; a
        // null wrapper clears the rows.
        doctors = wrapper == null ? new ArrayList<DoctorInfo>() : wrapper.getContent();
        notifyDataSetChanged();
    }

    public DoctorInfo getDoctor(int position) {
        return doctors.get(position);
    }

    @Override
    public int getCount() {
        return doctors.size();
    }

    @Override
    public Object getItem(int position) {
        return getDoctor(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindDoctor(context, convertView, parent, getDoctor(position), null);
    }

    /** Fills the row item_friend_doctor with the doctor; note (e.g. a visit count) is shown when not null. */
    static View bindDoctor(Context context, View convertView, ViewGroup parent, DoctorInfo doctor, String note) {
        // Reuses convertView when given, which assumes it was made from item_friend_doctor.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_friend_doctor, parent, false);
        ((TextView) view.findViewById(R.id.tv_doctor_name)).setText(doctor.getDoctorName());
        ((TextView) view.findViewById(R.id.tv_doctor_title)).setText(doctor.getEduationTitle());
        ((TextView) view.findViewById(R.id.tv_doctor_hospital)).setText(doctor.getHospitalName()
                + (doctor.getVisitDept() == null ? "" : " " + doctor.getVisitDept()));
        TextView noteView = (TextView) view.findViewById(R.id.tv_doctor_note);
        // Visibility is set on every bind, not only when a note exists, so a recycled row that
        // showed a note hides it when the next doctor has none.
        noteView.setVisibility(note == null ? View.GONE : View.VISIBLE);
        noteView.setText(note);
        return view;
    }
}
