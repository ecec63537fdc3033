/*
 * Describes one report category through plain accessors with no checks: its name, class key, a
 * linked docIndexId, a report count and a viewed flag.
 */
package com.landatro.mobilemrb.mr.vo;

import java.io.Serializable;

public class ReportClass implements Serializable {
	/**
	 * existFlag and reportClassCount are boxed Integers, so they read back null until set, and
	 * unboxing such a null into an int throws NullPointerException.
	 */
	private Integer existFlag;	//是否已查看
	private String reportName;
	private Integer reportClassCount;	//该分类的报告数量
	private String reportClass;			//报告分类标识
	private String docIndexId;
	public Integer getExistFlag() {
		return existFlag;
	}
	public void setExistFlag(Integer existFlag) {
		this.existFlag = existFlag;
	}
	public String getReportName() {
		return reportName;
	}
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public Integer getReportClassCount() {
		return reportClassCount;
	}
	public void setReportClassCount(Integer reportClassCount) {
		this.reportClassCount = reportClassCount;
	}
	public String getReportClass() {
		return reportClass;
	}
	public void setReportClass(String reportClass) {
		this.reportClass = reportClass;
	}
	public String getDocIndexId() {
		return docIndexId;
	}
	public void setDocIndexId(String docIndexId) {
		this.docIndexId = docIndexId;
	}
}
