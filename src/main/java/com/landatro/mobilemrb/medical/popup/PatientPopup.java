/*
 * A MemberListPopup of Patient items labelled by name. addPatient keeps each item and its label at
 * the same position, and the typed listener is adapted to the base class's generic one.
 */
package com.landatro.mobilemrb.medical.popup;

import android.content.Context;

import com.landatro.mobilemrb.common.entry.Patient;

/** Drop-down list of the experience mode's demo patients under the title bar. */
public class PatientPopup extends MemberListPopup<Patient> {

    public interface OnPatientSelectListener {
        void onPatientSelected(Patient item, int position);
    }

    public PatientPopup(Context context, int width, int height) {
        super(context, width, height);
    }

    public void addPatient(Patient patient) {
        add(patient, patient.getName());
    }

    /**
     * Replaces any earlier listener. The popup stays open after a tap.
     */
    public void setOnPatientSelectListener(final OnPatientSelectListener listener) {
        setOnSelectListener(new OnSelectListener<Patient>() {
            @Override
            public void onSelected(Patient item, int position) {
                listener.onPatientSelected(item, position);
            }
        });
    }
}
