/*
 * Groups one report's values, such as docId, patientId, visitId, reportNo and reportClass, with a
 * list of PhysicalImageInfo entries. Every member except that list is a String. Each accessor is a
 * bare read or write with no validation or default, so anything unset reads back as null. The
 * nested entries carry their own REPORT_NO, and nothing here keeps it in step with this object's
 * reportNo.
 */
package com.landatro.mobilemrb.mr.vo;

import java.io.Serializable;
import java.util.List;

public class PhysicalImageInfoWrapper implements Serializable {
    private String dataResource;
    private String docId;
    private String docRowkey;
    /**
     * Flags such as existFlag, isWeb and resourceFlag are kept as text, with no parsing or value
     * check here, so any string is accepted.
     */
    private String existFlag;
    private String fileType;
    private String hospitalNo;
    private String imageAccNo;
    private String isWeb;
    private String partFirstClassCode;
    private String patientId;
    private String reportClass;
    /**
     * Both date-times are plain strings, unlike the Date in ReportInfo, so whatever format the
     * source supplies is stored as is.
     */
    private String reportDateTime;
    private String reportName;
    private String reportNo;
    private String reportType;
    private String resourceFlag;
    private String visitDateTime;
    private String visitId;
    /**
     * Holds the image entries for this report; it is null until setDocrowkeyList is called, so
     * callers must check before iterating.
     */
    private List<PhysicalImageInfo> docrowkeyList;

    public String getDataResource() {
        return dataResource;
    }

    public void setDataResource(String dataResource) {
        this.dataResource = dataResource;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getDocRowkey() {
        return docRowkey;
    }

    public void setDocRowkey(String docRowkey) {
        this.docRowkey = docRowkey;
    }

    public String getExistFlag() {
        return existFlag;
    }

    public void setExistFlag(String existFlag) {
        this.existFlag = existFlag;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getHospitalNo() {
        return hospitalNo;
    }

    public void setHospitalNo(String hospitalNo) {
        this.hospitalNo = hospitalNo;
    }

    public String getImageAccNo() {
        return imageAccNo;
    }

    public void setImageAccNo(String imageAccNo) {
        this.imageAccNo = imageAccNo;
    }

    public String getIsWeb() {
        return isWeb;
    }

    public void setIsWeb(String isWeb) {
        this.isWeb = isWeb;
    }

    public String getPartFirstClassCode() {
        return partFirstClassCode;
    }

    public void setPartFirstClassCode(String partFirstClassCode) {
        this.partFirstClassCode = partFirstClassCode;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getReportClass() {
        return reportClass;
    }

    public void setReportClass(String reportClass) {
        this.reportClass = reportClass;
    }

    public String getReportDateTime() {
        return reportDateTime;
    }

    public void setReportDateTime(String reportDateTime) {
        this.reportDateTime = reportDateTime;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getReportNo() {
        return reportNo;
    }

    public void setReportNo(String reportNo) {
        this.reportNo = reportNo;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getResourceFlag() {
        return resourceFlag;
    }

    public void setResourceFlag(String resourceFlag) {
        this.resourceFlag = resourceFlag;
    }

    public String getVisitDateTime() {
        return visitDateTime;
    }

    public void setVisitDateTime(String visitDateTime) {
        this.visitDateTime = visitDateTime;
    }

    public String getVisitId() {
        return visitId;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    /**
     * Returns the stored list itself, so changes made through the result alter this object's
     * contents.
     */
    public List<PhysicalImageInfo> getDocrowkeyList() {
        return docrowkeyList;
    }

    /**
     * Keeps the caller's reference rather than a copy; later edits the caller makes to that list
     * show up here too.
     */
    public void setDocrowkeyList(List<PhysicalImageInfo> docrowkeyList) {
        this.docrowkeyList = docrowkeyList;
    }
}
