/*
 * Pairs one visit date with the DocIndex entries of that date. The list is stored and returned as
 * given, with no copying, sorting or check that the entries match the date.
 */
package com.landatro.mobilemrb.mr.vo;

import com.landatro.mobilemrb.common.entry.DocIndex;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * The reports of one visit date, as the side-slip category list shows them.
 */
public class DocIndexGroupByDate implements Serializable {
    private Date visitDateTime;
    private ArrayList<DocIndex> docIndexeList;

    public Date getVisitDateTime() {
        return visitDateTime;
    }

    public void setVisitDateTime(Date visitDateTime) {
        this.visitDateTime = visitDateTime;
    }

    public ArrayList<DocIndex> getDocIndexeList() {
        return docIndexeList;
    }

    public void setDocIndexeList(ArrayList<DocIndex> docIndexeList) {
        this.docIndexeList = docIndexeList;
    }
}
