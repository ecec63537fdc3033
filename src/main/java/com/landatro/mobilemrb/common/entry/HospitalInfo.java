/*
 * Serializable bean holding one hospital's id, number and name; the fields start null and are read
 * and written only through their getters and setters, which do no checks.
 */
package com.landatro.mobilemrb.common.entry;

import java.io.Serializable;

/**
 * A hospital of the local dictionary (all hospitals, and the partner hospitals).
 */
public class HospitalInfo implements Serializable {

    /**
     * Boxed Long, so an unset id reads as null rather than 0.
     */
    private Long id;
    private String hospitalNo;
    private String hospitalName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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
}
