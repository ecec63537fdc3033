/*
 * Holds one record of hospital, patient and visit ids, the bill department, doctor and time, the
 * last drug date, order class, report number, drug names and a list of DocIndex entries. Accessors
 * are plain except getDrugs, which creates an empty list on demand.
 */
package com.landatro.mobilemrb.mr.vo;

import com.landatro.mobilemrb.common.entry.DocIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecipeData implements Serializable{

	private String hospitalNo;

	private String patientId;

	private String visitId;

	public ArrayList<DocIndex> getDocIndexs() {
		return docIndexs;
	}

	/**
	 * Takes an ArrayList rather than any List and accepts null, in which case getDocIndexs returns
	 * null, unlike getDrugs.
	 */
	public void setDocIndexs(ArrayList<DocIndex> docIndexs) {
		this.docIndexs = docIndexs;
	}

	private ArrayList<DocIndex> docIndexs;
	private String billDept;		//开药科室
	private String billDoctor;		//开药医生
	/**
	 * The bill time is a Date while lastDrugsDate is a String, so the two dates are stored in
	 * different forms.
	 */
	private Date billDateTime;		//开具时间
	private String lastDrugsDate;	//用药日期
	private String orderClass;		//医嘱类别
	private List<String> drugs;		//药品名

	private String reportNo;

	public String getReportNo() {
		return reportNo;
	}

	public void setReportNo(String reportNo) {
		this.reportNo = reportNo;
	}

	public String getOrderClass() {
		return orderClass;
	}

	public void setOrderClass(String orderClass) {
		this.orderClass = orderClass;
	}

	public String getBillDept() {
		return billDept;
	}

	public void setBillDept(String billDept) {
		this.billDept = billDept;
	}

	public Date getBillDateTime() {
		return billDateTime;
	}

	public void setBillDateTime(Date billDateTime) {
		this.billDateTime = billDateTime;
	}

	public String getBillDoctor() {
		return billDoctor;
	}

	public void setBillDoctor(String billDoctor) {
		this.billDoctor = billDoctor;
	}

	public String getHospitalNo() {
		return hospitalNo;
	}

	public void setHospitalNo(String hospitalNo) {
		this.hospitalNo = hospitalNo;
	}

	public String getLastDrugsDate() {
		return lastDrugsDate;
	}

	public void setLastDrugsDate(String lastDrugsDate) {
		this.lastDrugsDate = lastDrugsDate;
	}

    public List<String> getDrugs() {
	    // Creates and stores an empty list on first read when none is set, so callers can add to
	    // the result directly. Even after setDrugs(null), the next call yields a fresh empty list,
	    // never null.
	    if (drugs==null){
	        drugs = new ArrayList<>();
        }
        return drugs;
    }

    public void setDrugs(List<String> drugs) {
        this.drugs = drugs;
    }

    public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public String getVisitId() {
		return visitId;
	}

	public void setVisitId(String visitId) {
		this.visitId = visitId;
	}
}
