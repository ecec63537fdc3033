/*
 * Holds one report list entry (docId, name, visit date and id, class and an existFlag) through
 * plain accessors with no validation.
 */
package com.landatro.mobilemrb.mr.vo;

import java.io.Serializable;
import java.util.Date;

public class ReportInfo implements Serializable {
	private String docId;	//作为记录的唯一标识
	private String reportName;	//报告名称
	private Date visitDateTime;	//开单日期
	private String visitId;
	private String reportClass;
	/**
	 * Unlike the Integer flag in ReportClass, this is a primitive int, so an entry that was never
	 * set reads as 0 rather than null.
	 */
	private int existFlag;

	public String getDocId() {
		return docId;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public Date getVisitDateTime() {
		return visitDateTime;
	}

	public void setVisitDateTime(Date visitDateTime) {
		this.visitDateTime = visitDateTime;
	}

	public String getVisitId() {
		return visitId;
	}

	public void setVisitId(String visitId) {
		this.visitId = visitId;
	}

	public String getReportClass() {
		return reportClass;
	}

	public void setReportClass(String reportClass) {
		this.reportClass = reportClass;
	}

	public int getExistFlag() {
		return existFlag;
	}

	public void setExistFlag(int existFlag) {
		this.existFlag = existFlag;
	}

}
