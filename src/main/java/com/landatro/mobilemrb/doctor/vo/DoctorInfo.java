/*
 * Holds one doctor as six mutable string properties with plain getters and setters and no
 * validation. It is Serializable, so it can be written out whole as long as its fields stay
 * Strings.
 */
package com.landatro.mobilemrb.doctor.vo;

import java.io.Serializable;

/**
 * A doctor the member has seen.
 */
public class DoctorInfo implements Serializable {

    private String doctorId;
    private String doctorName;
    /**
     * The adapters read this through getEduationTitle, so a rename must change them too.
     */
    private String eduationTitle;
    /**
     * hospitalNo and hospitalName are stored separately, and nothing here keeps them consistent.
     */
    private String hospitalNo;
    private String hospitalName;
    private String visitDept;

    public String getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getEduationTitle() {
        return eduationTitle;
    }

    public void setEduationTitle(String eduationTitle) {
        this.eduationTitle = eduationTitle;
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
}
