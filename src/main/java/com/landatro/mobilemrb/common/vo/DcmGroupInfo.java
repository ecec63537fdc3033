/*
 * Serializable value object for one group: a serial id, a thumbnail row key, a count, an order
 * number and the DcmFileInfo entries of that group, read and written through plain accessors.
 */
package com.landatro.mobilemrb.common.vo;

import java.io.Serializable;
import java.util.List;

public class DcmGroupInfo implements Serializable{

	private String serialId;
	public String getSerialId() {
		return serialId;
	}
	public void setSerialId(String serialId) {
		this.serialId = serialId;
	}

	private String thumbnailRowkey;
	public String getThumbnailRowkey() {
		return thumbnailRowkey;
	}
	public void setThumbnailRowkey(String thumbnailRowkey) {
		this.thumbnailRowkey = thumbnailRowkey;
	}

	/**
	 * Stored as given; nothing here keeps it equal to the size of dcmFileInfos.
	 */
	private int count;
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	
	private int orderNo;
	public int getOrderNo() {
		return orderNo;
	}
	public void setOrderNo(int orderNo) {
		this.orderNo = orderNo;
	}
	
	private List<DcmFileInfo> dcmFileInfos;
	public List<DcmFileInfo> getDcmFileInfos() {
		return dcmFileInfos;
	}
	public void setDcmFileInfos(List<DcmFileInfo> dcmFileInfos) {
		this.dcmFileInfos = dcmFileInfos;
	}
	
	public DcmGroupInfo() {
		super();
	}
	/**
	 * Fills the four scalar fields only; dcmFileInfos stays null until setDcmFileInfos is called.
	 */
	public DcmGroupInfo(String serialId, String thumbnailRowkey, int count,
			int orderNo) {
		super();
		this.serialId = serialId;
		this.thumbnailRowkey = thumbnailRowkey;
		this.count = count;
		this.orderNo = orderNo;
	}

	
}
