/*
 * Maps each report category to a numeric code, a lowercase key and a Chinese label, and offers
 * static lookups from code to constant, label or key, plus an icon drawable per category. Codes
 * run 1, 2, then 4 to 8, so looking up 3 finds no constant.
 */
package com.landatro.mobilemrb.common.enums;

import com.landatro.mobilemrb.R;

public enum ReportType {
	EXAMINE((Integer) 1, "examine","检验"),
	INSPECT((Integer) 2, "inspect","检查"), 
	PATHOLOGY((Integer) 4, "pathology","病理"),
	RECIPE((Integer) 5, "recipe","处方"),
	MEDICAL_RECORD((Integer) 6, "medical_record","病历"),
	PHYSICAL_EXAMINATION((Integer) 7, "physical_examination","体检"),
	TAG_FLAG((Integer) 8, "tags","标签");

	private Integer code;
	private String msg = "";
	private String value = "";

	private ReportType(Integer code, String value, String msg){
		this.code = code;
		this.msg = msg;
		this.value = value;
	}

	public Integer getCode() {
		return code;
	}

	public String getMsg() {
		return msg == null ? "" : msg;
	}

	/**
	 * Scans values() in declaration order and compares unboxed ints, so a null code throws
	 * NullPointerException; no match returns "" rather than null.
	 */
	public static String getMsg(Integer code) {
		for (ReportType re : ReportType.values()) {
			if (re.code.intValue() == code.intValue()) {
				return re.msg;
			}
		}
		return "";
	}

	/**
	 * Same scan as getMsg but returns the constant, or null when no code matches, e.g. 3.
	 */
	public static ReportType getRc(Integer code) {
		for (ReportType re : ReportType.values()) {
			if (re.code.intValue() == code.intValue()) {
				return re;
			}
		}
		return null;
	}
	public static ReportType getRc(String code) {
		try {
			if(code == null || "".equals(code)) {
				return null;
			}
			for (ReportType re : ReportType.values()) {
				if (re.code == Integer.parseInt(code)) {
					return re;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Unlike the instance getValue, an unknown code gives null here, not "".
	 */
	public static String getValue(Integer code) {
		for (ReportType re : ReportType.values()) {
			if (re.code.intValue() == code.intValue()) {
				return re.value;
			}
		}
		return null;
	}

	public String getValue() {
		return value == null ? "" : value;
	}

	/**
	 * PHYSICAL_EXAMINATION and TAG_FLAG reach the default branch and keep the default thumbnail; a
	 * null argument makes the switch throw NullPointerException.
	 */
	public static int getDrawableResource(ReportType rt) {
		int back = R.drawable.default_thumail;
		switch (rt) {
		case EXAMINE:
			back = R.drawable.examine;
			break;
		case INSPECT:
			back = R.drawable.inspect;
			break;
		case PATHOLOGY:
			back = R.drawable.pathology;
			break;
		case RECIPE:
			back = R.drawable.recipe;
			break;
		case MEDICAL_RECORD:
			back = R.drawable.medical_record;
			break;
		default:
			break;
		}
		return back;
	}
}
