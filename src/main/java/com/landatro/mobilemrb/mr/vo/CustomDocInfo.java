/*
 * Describes one photo attached to a record the user entered. It holds the owner (userId, pid), the
 * record's hospitalNo, visitType and startDateTime, and reportNamePath. It has only getters and
 * setters, and Serializable lets it travel inside its record through an intent or bundle.
 */
package com.landatro.mobilemrb.mr.vo;

import java.io.Serializable;

/**
 * One photo of a record the user made: where it is kept on the device and the record it belongs to.
 */
public class CustomDocInfo implements Serializable {
    private String pid;
    private String userId;
    private String hospitalNo;
    private String visitType;
    /**
     * Kept as text; the format is whatever the caller sets.
     */
    private String startDateTime;
    /**
     * Stored as given; nothing here checks that a file exists at this path.
     */
    private String reportNamePath;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getHospitalNo() {
        return hospitalNo;
    }

    public void setHospitalNo(String hospitalNo) {
        this.hospitalNo = hospitalNo;
    }

    public String getVisitType() {
        return visitType;
    }

    public void setVisitType(String visitType) {
        this.visitType = visitType;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getReportNamePath() {
        return reportNamePath;
    }

    public void setReportNamePath(String reportNamePath) {
        this.reportNamePath = reportNamePath;
    }
}
