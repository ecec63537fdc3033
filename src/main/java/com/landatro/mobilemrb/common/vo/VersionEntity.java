/*
 * Carries one version answer as four mutable properties: a version code, an update flag, a message
 * and a url.
 */
package com.landatro.mobilemrb.common.vo;

/**
 * The newest Android version that get_android_version answers; forceUpdate 1 forces the update.
 */
public class VersionEntity {

	private String code;
	/**
	 * An Integer rather than an int, so an answer without the flag leaves it null, and comparing
	 * it to 1 by unboxing would then throw.
	 */
	private Integer forceUpdate;
	private String updateMsg;
	private String url;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Integer getForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(Integer forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	public String getUpdateMsg() {
		return updateMsg;
	}

	public void setUpdateMsg(String updateMsg) {
		this.updateMsg = updateMsg;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
