package com.landatro.mobilemrb.persionset.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.utils.FieldValidator;

import java.util.ArrayList;

/** The archives list in experience mode: each demo patient's name and masked ID number. */
public class PatientAdapter extends BaseAdapter {

    private final Context context;
    private ArrayList<Patient> patients = new ArrayList<Patient>();

    public PatientAdapter(Context context) {
        this.context = context;
    }

    public void setPatients(ArrayList<Patient> patients) {
        this.patients = patients == null ? new ArrayList<Patient>() : patients;
        notifyDataSetChanged();
    }

    public Patient getPatient(int position) {
        return patients.get(position);
    }

    @Override
    public int getCount() {
        return patients.size();
    }

    @Override
    public Object getItem(int position) {
        return patients.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, android.R.layout.simple_list_item_2, null);
        }
        Patient patient = patients.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(patient.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(FieldValidator.maskIdNo(patient.getIdNo()));
        return convertView;
    }
}
