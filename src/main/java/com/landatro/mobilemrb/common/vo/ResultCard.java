/*
 * Holds a member's bound hospital card as eight string properties with plain getters and setters
 * and no checks, so any field may be null until it is set. The class implements Serializable, and
 * every field is a String, so the whole object serializes without extra work. A field of a
 * non-serializable type would break that.
 */
package com.landatro.mobilemrb.common.vo;

import java.io.Serializable;

/**
 * A hospital card bound to a member.
 */
public class ResultCard implements Serializable {

	/**
	 * Kept apart from cardNo; the class stores both and never relates them.
	 */
	private String cardId;
	private String patientId;
	private String idNo;
	private String name;
	private String hospitalNo;
	private String hospitalName;
	private String cardType;
	private String cardNo;

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public String getIdNo() {
		return idNo;
	}

	public void setIdNo(String idNo) {
		this.idNo = idNo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHospitalNo() {
		return hospitalNo;
	}

	public void setHospitalNo(String hospitalNo) {
		this.hospitalNo = hospitalNo;
	}

	public String getHospitalName() {
		return hospitalName;
	}

	public void setHospitalName(String hospitalName) {
		this.hospitalName = hospitalName;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}
}
