/*
 * Holds one page of visit records with a page count. content starts as an empty list, though
 * setContent can replace it with null, and pageCount defaults to 0.
 */
package com.landatro.mobilemrb.doctor.vo;

import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A page of the member's visits to one doctor.
 */
public class PatientMedicineInfo implements Serializable {

    private int pageCount;
    private ArrayList<ClinicVisitRecord> content = new ArrayList<>();

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public ArrayList<ClinicVisitRecord> getContent() {
        return content;
    }

    public void setContent(ArrayList<ClinicVisitRecord> content) {
        this.content = content;
    }
}
