package com.landatro.mobilemrb.mr.vo;

import java.io.Serializable;

/**
 * One page of a report: reportValue is the page image in Base64.
 */
public class DocStream implements Serializable {
    private String reportValue;

    public String getReportValue() {
        return reportValue;
    }

    public void setReportValue(String reportValue) {
        this.reportValue = reportValue;
    }
}
