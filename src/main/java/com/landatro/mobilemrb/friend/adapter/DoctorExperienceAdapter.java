/*
 * Turns a map of doctor groups into list rows. setData copies the map's values into a list, and
 * each row draws the group's first doctor through the static bindDoctor of the friend
 * DoctorInfoAdapter.
 */
package com.landatro.mobilemrb.friend.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.landatro.mobilemrb.doctor.vo.DoctorInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Experience mode's doctors from the local database: one row a doctor, the map's value holding one
 * entry per visit (shown as the visit count).
 */
public class DoctorExperienceAdapter extends BaseAdapter {
    private final boolean experience;
    private final Context context;
    /**
     * Final and reused: setData clears and refills it rather than replacing it.
     */
    private final List<List<DoctorInfo>> doctors = new ArrayList<>();

    public DoctorExperienceAdapter(boolean experience, Context context) {
        this.experience = experience;
        this.context = context;
    }

    public void setData(Map<String, List<DoctorInfo>> map) {
        doctors.clear();
        if (map != null) {
            // Row order follows the map's iteration order, so a HashMap gives no stable order
            // while a LinkedHashMap keeps insertion order.
            doctors.addAll(map.values());
        }
        notifyDataSetChanged();
    }

    public List<DoctorInfo> getDoctors(int position) {
        return doctors.get(position);
    }

    @Override
    public int getCount() {
        return doctors.size();
    }

    @Override
    public Object getItem(int position) {
        return getDoctors(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        List<DoctorInfo> visits = getDoctors(position);
        // Each group needs at least one entry, because the first one is drawn. The visit-count
        // note, e.g. a group of 3 gives 3 in the text, appears only when experience is true;
        // otherwise null hides it.
        return DoctorInfoAdapter.bindDoctor(context, convertView, parent, visits.get(0),
                experience ? "就诊" + visits.size() + "次" : null);
    }
}
