package com.landatro.mobilemrb.mr.vo;

import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import java.io.Serializable;
import java.util.List;

/**
 * One page of the visit record list: the page number the server answered and its records.
 */
public class VisitRecordWrapper implements Serializable {
    private int currentPage;
    private List<ClinicVisitRecord> content;

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public List<ClinicVisitRecord> getContent() {
        return content;
    }

    public void setContent(List<ClinicVisitRecord> content) {
        this.content = content;
    }
}
