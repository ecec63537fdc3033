/*
 * Describes one report document of a patient as a serializable bean. It records the hospital and
 * visit it came from, the report number, class, type, name and time, the stored file's key and
 * suffix, and flags about image data and where it was uploaded from. ClinicVisitRecord holds lists
 * of these entries for each visit. Apart from getReportClass, which turns null into an empty
 * string, each accessor returns or stores its field unchanged.
 */
package com.landatro.mobilemrb.common.entry;

import java.io.Serializable;
import java.util.Date;

/**
 * 文档索引表
 *
 */
public class DocIndex implements Serializable {

    private Long id;
    /**
     * 文档id
     */
    private String docId;
    /**
     * 患者id
     */
    private String patientId;
    /**
     * 数据来源
     */
    private int dataResource;
    /**
     * 报告书id
     */
    private String reportNo;
    /**
     * 医院编号
     */
    private String hospitalNo;
    /**
     * 报告类别
     */
    private String reportClass;
    /**
     * 报告时间
     */
    private Date reportDateTime;
    /**
     * 报告科室
     */
    private String partFirstClassCode;
    /**
     * 报告类型
     */
    private String reportType;
    /**
     * 报告名称
     */
    private String reportName;
    /**
     * 文档名
     */
    private String docRowkey;
    /**
     * 文档后缀
     */
    private String fileType;
    /**
     * Plain text set by the full constructor; nothing in this class compares it with a visit's own
     * ids.
     */
    private String visitId;

    private int isWeb = 0;//判断该条记录是否是web端上传，默认0
    /**
     * 是否有原始图片数据
     */
    private Integer existFlag;
    private String imageAccNo;
    /**
     * existFlag and resourceFlag are nullable Integers, unlike dataResource and isWeb, which are
     * primitive ints and so read 0 when never set.
     */
    private Integer resourceFlag;

    public DocIndex() {
    }

    public DocIndex(Long id) {
        this.id = id;
    }

    /**
     * Sets eleven fields, in an order that differs from the declarations because docRowkey comes
     * fourth, right after patientId. dataResource and isWeb keep 0, and reportNo, reportClass,
     * partFirstClassCode, fileType, imageAccNo, localTempPath and reportUrl stay null.
     */
    public DocIndex(Long id, String docId, String patientId, String docRowkey, String hospitalNo, Date reportDateTime, String reportType, String reportName, String visitId, Integer resourceFlag, Integer existFlag) {
        this.id = id;
        this.docId = docId;
        this.patientId = patientId;
        this.docRowkey = docRowkey;
        this.hospitalNo = hospitalNo;
        this.reportDateTime = reportDateTime;
        this.reportType = reportType;
        this.reportName = reportName;
        this.visitId = visitId;
        this.resourceFlag = resourceFlag;
        this.existFlag = existFlag;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDocId() {
        return this.docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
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

    /**
     * Reads 0 when never set, because the field is a primitive int.
     */
    public int getDataResource() {
        return this.dataResource;
    }

    public void setDataResource(int dataResource) {
        this.dataResource = dataResource;
    }

    public String getReportType() {
        return this.reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getReportName() {
        return this.reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Integer getExistFlag() {
        // May be null, so a caller that unboxes the result to an int needs the flag to have been
        // set first.
        return existFlag;
    }

    public void setExistFlag(Integer existFlag) {
        this.existFlag = existFlag;
    }

    public String getDocRowkey() {
        return docRowkey;
    }

    public void setDocRowkey(String docRowkey) {
        this.docRowkey = docRowkey;
    }

    public String getImageAccNo() {
        return imageAccNo;
    }

    public void setImageAccNo(String imageAccNo) {
        this.imageAccNo = imageAccNo;
    }

    public String getReportClass() {
        // Null becomes an empty string, so callers can compare the class without a null check; the
        // other text getters return null as stored.
        return reportClass == null ? "" : reportClass;
    }

    public void setReportClass(String reportClass) {
        this.reportClass = reportClass;
    }

    public String getReportNo() {
        return reportNo;
    }

    public void setReportNo(String reportNo) {
        this.reportNo = reportNo;
    }

    public Date getReportDateTime() {
        // The stored Date is returned as is, with no copy.
        return reportDateTime;
    }

    public void setReportDateTime(Date reportDateTime) {
        this.reportDateTime = reportDateTime;
    }

    public String getPartFirstClassCode() {
        return partFirstClassCode;
    }

    public void setPartFirstClassCode(String partFirstClassCode) {
        this.partFirstClassCode = partFirstClassCode;
    }

    public String getVisitId() {
        return visitId;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public Integer getResourceFlag() {
        return resourceFlag;
    }

    public void setResourceFlag(Integer resourceFlag) {
        this.resourceFlag = resourceFlag;
    }

    /**
     * isWeb starts at 0 and is an int, not a boolean, and the setter stores whatever value it is
     * given.
     */
    public void setIsWeb(int isWeb){
        this.isWeb = isWeb;
    }
    public int getIsWeb(){
        return isWeb;
    }

    /** A page kept on the device (not yet uploaded); its path is shown instead of the server's stream. */
    private String localTempPath;
    /** The address of the report's own page, for reports shown as HTML. */
    private String reportUrl;

    /**
     * No constructor fills this field or reportUrl, so both read null unless their setters run.
     */
    public String getLocalTempPath() {
        return localTempPath;
    }

    public void setLocalTempPath(String localTempPath) {
        this.localTempPath = localTempPath;
    }

    public String getReportUrl() {
        return reportUrl;
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }
}
