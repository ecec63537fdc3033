/*
 * Holds five label lists, one per filter group: source, visit type, report type, visit year and
 * diagnosis. Each list is null until set. Lists are stored and returned without copying, so a
 * caller holding one sees changes made to it elsewhere. An empty list and a null list are distinct
 * values here.
 */
package com.landatro.mobilemrb.mr.vo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The choices of a records filter (labels as shown), posted on EventBus when the filter drawer closes.
 */
public class FilterCondition implements Serializable {
    private ArrayList<String> medicalTypes;
    private ArrayList<String> visitTypes;
    /**
     * Despite its singular name, this holds a list of labels like the other fields.
     */
    private ArrayList<String> reportType;
    private ArrayList<String> visitDates;
    private ArrayList<String> diseases;

    public ArrayList<String> getMedicalTypes() {
        return medicalTypes;
    }

    public void setMedicalTypes(ArrayList<String> medicalTypes) {
        this.medicalTypes = medicalTypes;
    }

    public ArrayList<String> getVisitTypes() {
        return visitTypes;
    }

    public void setVisitTypes(ArrayList<String> visitTypes) {
        this.visitTypes = visitTypes;
    }

    public ArrayList<String> getReportType() {
        return reportType;
    }

    public void setReportType(ArrayList<String> reportType) {
        this.reportType = reportType;
    }

    public ArrayList<String> getVisitDates() {
        return visitDates;
    }

    public void setVisitDates(ArrayList<String> visitDates) {
        this.visitDates = visitDates;
    }

    public ArrayList<String> getDiseases() {
        return diseases;
    }

    public void setDiseases(ArrayList<String> diseases) {
        this.diseases = diseases;
    }
}
