/*
 * Maps each visit kind to its numeric server code and Chinese label, and finds a kind from a code
 * given as Integer or String, returning null when nothing matches.
 */
package com.landatro.mobilemrb.common.enums;

/**
 * Kinds of visit, with the codes the server uses: 0 outpatient, 1 in hospital, 2 physical
 * examination, 3 emergency.
 */
public enum VisitType {
	OUT_PATIENT(0, "门诊"),
	IN_HOSPITAL(1, "住院"),
	EXAMINATION(2, "体检"),
	EMERGENCY(3, "急诊");

	private int code;
	private String msg;

	private VisitType(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public int getCode() {
		return code;
	}

	public String getCodeStr() {
		return String.valueOf(code);
	}

	public String getMsg() {
		return msg;
	}

	/**
	 * A null code matches nothing and yields null; the null check comes before unboxing, so it
	 * never throws.
	 */
	public static VisitType getRc(Integer code) {
		for (VisitType vt : VisitType.values()) {
			if (code != null && vt.code == code.intValue()) {
				return vt;
			}
		}
		return null;
	}

	/**
	 * Compares with each code's decimal text, so "1" gives IN_HOSPITAL but "01" or null give null.
	 */
	public static VisitType getRc(String code) {
		for (VisitType vt : VisitType.values()) {
			if (vt.getCodeStr().equals(code)) {
				return vt;
			}
		}
		return null;
	}
}
