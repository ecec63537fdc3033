/*
 * A serializable holder for five DICOM attributes, all kept as strings: the patient's name, the
 * study date and time, and the display window width and centre. It has no logic; fields are only
 * set and read through the accessors.
 */
package com.landatro.mobilemrb.common.vo;

import java.io.Serializable;

/**
 * The DICOM tags shown beside a series.
 */
public class DcmTag implements Serializable {

	/**
	 * Values are stored as given, with no parsing, so any date, time or numeric window conversion
	 * is left to the reader.
	 */
	private String patientsName;
	private String studyDate;
	private String studyTime;
	private String windowWidth;
	private String windowCenter;

	public String getPatientsName() {
		return patientsName;
	}

	public void setPatientsName(String patientsName) {
		this.patientsName = patientsName;
	}

	public String getStudyDate() {
		return studyDate;
	}

	public void setStudyDate(String studyDate) {
		this.studyDate = studyDate;
	}

	public String getStudyTime() {
		return studyTime;
	}

	public void setStudyTime(String studyTime) {
		this.studyTime = studyTime;
	}

	public String getWindowWidth() {
		return windowWidth;
	}

	public void setWindowWidth(String windowWidth) {
		this.windowWidth = windowWidth;
	}

	public String getWindowCenter() {
		return windowCenter;
	}

	public void setWindowCenter(String windowCenter) {
		this.windowCenter = windowCenter;
	}
}
