package com.landatro.mobilemrb.common.enums;

/**
 * What an edit request does to an item (the "operateType" the server reads).
 */
public enum OperateType {
	ADD((Integer) 1),
	UPDATE((Integer) 2),
	DELETE((Integer) 3);

	private Integer code;

	private OperateType(Integer code) {
		this.code = code;
	}

	public Integer getCode() {
		return code;
	}
}
