/*
 * Carries five strings for one summary section (testAppId, eid, displayType, divisionName and
 * divisionSummary) via plain accessors with no checks; each stays null until set.
 */
package com.landatro.mobilemrb.mr.vo;

import java.io.Serializable;

public class PhysicalSummaryInfo implements Serializable{
    /**
     * Spelled testAppId here but TESTAPPID in PhysicalImageInfo, so the two classes expose
     * differently named accessors, getTestAppId versus getTESTAPPID.
     */
    private String testAppId;
    private String eid;
    private String displayType;
    private String divisionName;
    private String divisionSummary;

    public String getTestAppId() {
        return testAppId;
    }

    public void setTestAppId(String testAppId) {
        this.testAppId = testAppId;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public String getDivisionName() {
        return divisionName;
    }

    public void setDivisionName(String divisionName) {
        this.divisionName = divisionName;
    }

    public String getDivisionSummary() {
        return divisionSummary;
    }

    public void setDivisionSummary(String divisionSummary) {
        this.divisionSummary = divisionSummary;
    }
}
