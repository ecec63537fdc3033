package com.landatro.mobilemrb.common.enums;

/**
 * What an SMS code is asked for (the "type" of /app/sendIdentifyCode).
 */
public enum MsgType {
	Msg_regist("1"),
	MSG_RESET_PASSWORD("2"),
	MSG_AMEND_PHONE("3");

	private String code;

	private MsgType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
