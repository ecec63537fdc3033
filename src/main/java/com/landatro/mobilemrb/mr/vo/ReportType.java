/*
 * Describes one report kind by its code (reportType), display name and count, together with its
 * ReportClass entries. It has plain accessors only, and the list is kept as given.
 */
package com.landatro.mobilemrb.mr.vo;

import java.io.Serializable;
import java.util.List;

/**
 * One kind of report of the member, with its count and its classes.
 */
public class ReportType implements Serializable {

    private String reportType;
    private String reportTypeName;
    /**
     * An Integer rather than an int, so it is null when no count was set, and unboxing it then
     * throws.
     */
    private Integer reportTypeCount;
    private List<ReportClass> reportClasses;

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getReportTypeName() {
        return reportTypeName;
    }

    public void setReportTypeName(String reportTypeName) {
        this.reportTypeName = reportTypeName;
    }

    public Integer getReportTypeCount() {
        return reportTypeCount;
    }

    public void setReportTypeCount(Integer reportTypeCount) {
        this.reportTypeCount = reportTypeCount;
    }

    public List<ReportClass> getReportClasses() {
        return reportClasses;
    }

    public void setReportClasses(List<ReportClass> reportClasses) {
        this.reportClasses = reportClasses;
    }
}
