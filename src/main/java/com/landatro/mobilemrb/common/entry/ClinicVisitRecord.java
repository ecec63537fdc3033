/*
 * Holds one visit of a patient as a serializable bean: where and when it took place, the
 * diagnosis, department and doctor, emergency contact details, and two lists of DocIndex entries
 * for the visit. Several getters turn a null text into an empty string, and the data-source getter
 * gives 1 when no source is set, so display code can use them without null checks. Identity rests
 * on visitRecordId alone: equality, hash code and ordering all derive from it. As a result, two
 * records with the same visitRecordId count as the same visit in a hash set, whatever their other
 * fields hold.
 */
package com.landatro.mobilemrb.common.entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * 患者就诊实体类
 */
public class ClinicVisitRecord implements Serializable, Comparable<ClinicVisitRecord> {

    /**
     * equals, hashCode and compareTo all use visitRecordId alone.
     */
    private Long id;
    /**
     * 患者ID
     */
    private String patientId;
    /**
     * 住院号
     */
    private String hospitalNo;
    private String hospitalName;
    /**
     * 就诊类型
     */
    private String visitType;
    /**
     * 开始时间
     */
    private Date startDateTime;
    /**
     * 结束时间
     */
    private Date endDateTime;
    /**
     * 诊断,门诊病种
     */
    private String diagnosis;
    private String disease;
    /**
     * 科别代码
     */
    private String visitDeptCode;
    /**
     * Kept as text, not as a number; only its getter and setter read or write it.
     */
    private String reportCount;
    /**
     * 科别
     */
    private String visitDept;
    /**
     * 医生工号
     */
    private String doctorId;
    /**
     * 医生姓名
     */
    private String doctorName;
    /**
     * 医生的职称
     */
    private String eduationTitle;

    /**
     * A key separate from visitRecordId, and equality and hashing ignore it. The full constructor
     * sets this field but leaves visitRecordId null.
     */
    private String visitId;
    private String nextOfKen;//联系人
    private String relationship;//关系
    private String nextOfKenPhone;//紧急电话联系人电话
    private String icons;
    /**
     * 数据来源，未设置时为1
     */
    private Integer dataResoure;

    /**
     * A single text field set by the full constructor; nothing in this class splits or parses it.
     */
    private String customerTagStr;
    /**
     * No constructor fills either document list, so both stay null until their setters run, and
     * their getters return null rather than an empty list.
     */
    private ArrayList<DocIndex> selfDocIndexList;
    private ArrayList<DocIndex> hospitalDocIndexList;
    /**
     * The only field that equals, hashCode and compareTo read. No constructor sets it, so
     * setVisitRecordId must run before records are compared or put into hash-based collections.
     */
    private String visitRecordId;

    /**
     * Leaves every field null; the getters with defaults still return empty strings, or 1 for the
     * data source.
     */
    public ClinicVisitRecord() {
    }

    public ClinicVisitRecord(Long id) {
        this.id = id;
    }

    /**
     * Sets eighteen fields. reportCount, nextOfKen, relationship, nextOfKenPhone, both document
     * lists and visitRecordId are left null.
     */
    public ClinicVisitRecord(Long id, String patientId, String hospitalNo, String hospitalName, String visitType, Date startDateTime, Date endDateTime, String diagnosis, String disease, String visitDeptCode, String visitDept, String doctorId, String doctorName, String eduationTitle, String visitId, String icons, String customerTagStr, Integer dataResoure) {
        this.id = id;
        this.patientId = patientId;
        this.hospitalNo = hospitalNo;
        this.hospitalName = hospitalName;
        this.visitType = visitType;
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.diagnosis = diagnosis;
        this.disease = disease;
        this.visitDeptCode = visitDeptCode;
        this.visitDept = visitDept;
        this.doctorId = doctorId;
        this.doctorName = doctorName;
        this.eduationTitle = eduationTitle;
        this.visitId = visitId;
        this.icons = icons;
        this.customerTagStr = customerTagStr;
        this.dataResoure = dataResoure;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPatientId() {
        return this.patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getHospitalNo() {
        return this.hospitalNo;
    }

    public void setHospitalNo(String hospitalNo) {
        this.hospitalNo = hospitalNo;
    }

    public String getVisitType() {
        return this.visitType;
    }

    public void setVisitType(String visitType) {
        this.visitType = visitType;
    }

    public Date getStartDateTime() {
        // The stored Date is returned as is, so changing it through the returned reference changes
        // this record.
        return this.startDateTime;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public Date getEndDateTime() {
        return this.endDateTime;
    }

    public void setEndDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    public String getDiagnosis() {
        return this.diagnosis;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }

    public String getDisease() {
        // Null reads as an empty string, but the field itself stays null, so serialization still
        // carries null.
        return disease == null ? "" : disease;
    }

    public void setDisease(String disease) {
        this.disease = disease;
    }

    public String getVisitDeptCode() {
        return this.visitDeptCode;
    }

    public void setVisitDeptCode(String visitDeptCode) {
        this.visitDeptCode = visitDeptCode;
    }

    public String getVisitDept() {
        // Both null and the empty string give an empty string, and any other text, including
        // blanks such as " ", comes back unchanged.
        return (visitDept == null || "".equals(visitDept)) ? "" : visitDept;
    }

    public void setVisitDept(String visitDept) {
        this.visitDept = visitDept;
    }

    public String getDoctorId() {
        return this.doctorId;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public String getDoctorName() {
        return (doctorName == null || "".equals(doctorName)) ? "" : doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public Integer getDataResoure() {
        // An unset source reads as 1. For example, a record built with the no-argument constructor
        // reports source 1 while its field is still null.
        return dataResoure == null ? Integer.valueOf(1) : dataResoure;
    }

    public void setDataResoure(Integer dataResoure) {
        this.dataResoure = dataResoure;
    }

    public String getVisitId() {
        return visitId;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public String getNextOfKen() {
        return nextOfKen;
    }

    public void setNextOfKen(String nextOfKen) {
        this.nextOfKen = nextOfKen;
    }

    public String getRelationship() {
        return relationship;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public String getNextOfKenPhone() {
        return nextOfKenPhone;
    }

    public void setNextOfKenPhone(String nextOfKenPhone) {
        this.nextOfKenPhone = nextOfKenPhone;
    }

    public String getIcons() {
        return icons;
    }

    public void setIcons(String icons) {
        this.icons = icons;
    }

    public String getEduationTitle() {
        // Like the hospital name below, a null title reads as an empty string.
        return eduationTitle == null ? "" : eduationTitle;
    }

    public void setEduationTitle(String eduationTitle) {
        this.eduationTitle = eduationTitle;
    }

    public String getHospitalName() {
        return hospitalName == null ? "" : hospitalName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public String getCustomerTagStr() {
        return customerTagStr;
    }

    public void setCustomerTagStr(String customerTagStr) {
        this.customerTagStr = customerTagStr;
    }

    public ArrayList<DocIndex> getSelfDocIndexList() {
        return selfDocIndexList;
    }

    public void setSelfDocIndexList(ArrayList<DocIndex> selfDocIndexList) {
        this.selfDocIndexList = selfDocIndexList;
    }

    public ArrayList<DocIndex> getHospitalDocIndexList() {
        return hospitalDocIndexList;
    }

    public void setHospitalDocIndexList(ArrayList<DocIndex> hospitalDocIndexList) {
        this.hospitalDocIndexList = hospitalDocIndexList;
    }

    public String getVisitRecordId() {
        return visitRecordId;
    }

    public void setVisitRecordId(String visitRecordId) {
        this.visitRecordId = visitRecordId;
    }

    public String getReportCount() {
        return reportCount;
    }

    public void setReportCount(String reportCount) {
        this.reportCount = reportCount;
    }

    @Override
    public int hashCode() {
        // Only visitRecordId takes part, matching equals; a null id hashes the text "null".
        String hashStr = String.valueOf(visitRecordId);
        return hashStr.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Preconditions: the argument must be a ClinicVisitRecord, and this record's visitRecordId
        // must be set. Only the ids are compared, so records with id "V1" are equal even if every
        // other field differs.
        ClinicVisitRecord visitRecord = (ClinicVisitRecord) o;
        return visitRecordId.equals(visitRecord.visitRecordId);
    }

    @Override
    public int compareTo(ClinicVisitRecord visitRecord) {
        // Orders by hash code, not by date: hashes 10 and 3 give a positive result, so this
        // record sorts after the other.
        return Integer.compare(this.hashCode(), visitRecord.hashCode());
    }
}
