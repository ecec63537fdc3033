/*
 * Holds a member's last physical examination as six string properties with plain accessors and no
 * checks. Each field is null until set. Being Serializable, the whole object can be written out as
 * long as its fields stay Strings.
 */
package com.landatro.mobilemrb.home.vo;

import java.io.Serializable;

/**
 * A member's last physical examination, as the member's info carries it.
 */
public class LastPhysical implements Serializable {

    /**
     * visitId and patientId are separate identifiers, and nothing here links them.
     */
    private String visitId;
    private String patientId;
    private String hospitalNo;
    private String hospitalName;
    /**
     * Kept as text, not a date type; this class never parses or orders it.
     */
    private String checkinTime;
    private String testAppointmentType;

    public String getVisitId() {
        return visitId;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getHospitalNo() {
        return hospitalNo;
    }

    public void setHospitalNo(String hospitalNo) {
        this.hospitalNo = hospitalNo;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public String getCheckinTime() {
        return checkinTime;
    }

    public void setCheckinTime(String checkinTime) {
        this.checkinTime = checkinTime;
    }

    public String getTestAppointmentType() {
        return testAppointmentType;
    }

    public void setTestAppointmentType(String testAppointmentType) {
        this.testAppointmentType = testAppointmentType;
    }
}
