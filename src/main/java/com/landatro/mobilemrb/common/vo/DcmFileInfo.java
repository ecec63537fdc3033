/*
 * Serializable value object holding a file name, a list of DcmImg entries and a DcmTag, with plain
 * getters and setters that do no checks.
 */
package com.landatro.mobilemrb.common.vo;

import java.io.Serializable;
import java.util.List;

public class DcmFileInfo implements Serializable{

	private String dcmFileName;
	public String getDcmFileName() {
		return dcmFileName;
	}
	public void setDcmFileName(String dcmFileName) {
		this.dcmFileName = dcmFileName;
	}

	private List<DcmImg> dcmImgs;

	public List<DcmImg> getDcmImgs() {
		return dcmImgs;
	}
	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show through
	 * here.
	 */
	public void setDcmImgs(List<DcmImg> dcmImgs) {
		this.dcmImgs = dcmImgs;
	}

	private DcmTag tags;
	public DcmTag getTags() {
		return tags;
	}
	public void setTags(DcmTag tags) {
		this.tags = tags;
	}

	
}
