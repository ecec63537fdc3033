/*
 * Names kinds of pages or data by a numeric code and a Chinese label, and looks them up by code
 * given as an Integer or as numeric text. Codes skip 3, so that value finds nothing.
 */
package com.landatro.mobilemrb.common.enums;

public enum UrlType {

	FUNCTION_TIPS((Integer)1,"使用说明"),
	LAW_ITEMS((Integer)2,"法律条款"),
	START_PAGE((Integer)4, "启动页"),
	SHARE_PAGE((Integer)5, "分享页"),
	MESSAGEMODLE((Integer)6, "空消息模板"),
	RECIPEDATA((Integer)7, "处方结构化数据");
	
	private Integer code;
	private String msg = "";
	
	private UrlType(Integer code,String msg){
		this.code = code;
		this.msg = msg;
	}

	public Integer getCode() {
		return code;
	}

	public String getMsg() {
		return msg == null ? "" : msg;
	}
	
	public static String getMsg(Integer code) {
		for (UrlType re : UrlType.values()) {
			if (re.code.intValue() == code.intValue()) {
				return re.msg;
			}
		}
		return "";
	}
	
	public static UrlType getRc(Integer code) {
		for (UrlType re : UrlType.values()) {
			if (re.code.intValue() == code.intValue()) {
				return re;
			}
		}
		return null;
	}
	/**
	 * Has no null or format check: null or non-numeric text lets parseInt's NumberFormatException
	 * reach the caller, while an unmatched number returns null.
	 */
	public static UrlType getRc(String code) {
		for (UrlType re : UrlType.values()) {
			if (re.code == Integer.parseInt(code)) {
				return re;
			}
		}
		return null;
	}
	
}
