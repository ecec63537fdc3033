/*
 * Carries a medical record entered by the user: the owner (userId, pid), diagnosis, doctor, start
 * and end times, hospital and department each by number or code and by name, and the visit type.
 * It also holds the list of its photos as CustomDocInfo objects. Only getters and setters exist.
 * No field is checked, converted or given a default, so every value is null until set.
 */
package com.landatro.mobilemrb.mr.vo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A medical record the user made, with the photos to upload for it.
 */
public class CustomMrInfo implements Serializable {
    private String userId;
    private String pid;
    private String diagnosis;
    private String doctorName;
    /**
     * Start and end times stay strings in whatever format the caller sets; nothing here compares
     * them or checks that the end follows the start.
     */
    private String startDateTime;
    private String endDateTime;
    /**
     * The hospital number and name are separate fields, and nothing here keeps them in agreement.
     */
    private String hospitalNo;
    private String hospitalName;
    /**
     * The department name and code are likewise independent of each other.
     */
    private String visitDept;
    private String visitDeptCode;
    private String visitType;
    /**
     * Null until set. The setter stores the list itself without copying, so later changes made
     * through the caller's list show up here.
     */
    private ArrayList<CustomDocInfo> doucuments;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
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

    public String getVisitDept() {
        return visitDept;
    }

    public void setVisitDept(String visitDept) {
        this.visitDept = visitDept;
    }

    public String getVisitDeptCode() {
        return visitDeptCode;
    }

    public void setVisitDeptCode(String visitDeptCode) {
        this.visitDeptCode = visitDeptCode;
    }

    public String getVisitType() {
        return visitType;
    }

    public void setVisitType(String visitType) {
        this.visitType = visitType;
    }

    public ArrayList<CustomDocInfo> getDoucuments() {
        return doucuments;
    }

    public void setDoucuments(ArrayList<CustomDocInfo> doucuments) {
        this.doucuments = doucuments;
    }
}
