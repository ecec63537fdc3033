package com.landatro.mobilemrb.common.vo;

/**
 * The answer of sendIdentifyCode: the MD5 of the code sent and the phone it went to.
 */
public class MsgVerificationCode {

	private String code;
	private String mobile;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
