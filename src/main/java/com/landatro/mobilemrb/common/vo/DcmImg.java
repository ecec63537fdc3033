package com.landatro.mobilemrb.common.vo;

import java.io.Serializable;

/**
 * One image of a DICOM series, fetched by its row key.
 */
public class DcmImg implements Serializable {

	private String imgRowkey;

	public String getImgRowkey() {
		return imgRowkey;
	}

	public void setImgRowkey(String imgRowkey) {
		this.imgRowkey = imgRowkey;
	}
}
