/*
 * Serializable value object tying a tag name to a reId, with an int tag type and an order number,
 * all read and written through plain accessors.
 */
package com.landatro.mobilemrb.common.vo;

import java.io.Serializable;

public class TagRelation implements Serializable {

	private String reId;
	private int tagType;
	private String tagName;
	private int orderNo;
	
	public TagRelation() {
		super();
	}
	/**
	 * Sets only the name; reId stays null and tagType and orderNo stay zero until their setters
	 * are called.
	 */
	public TagRelation(String tagName) {
		super();
		this.tagName = tagName;
	}
	public TagRelation(String reId, int tagType, String tagName, int orderNo) {
		super();
		this.reId = reId;
		this.tagType = tagType;
		this.tagName = tagName;
		this.orderNo = orderNo;
	}
	
	public String getReId() {
		return reId;
	}
	public void setReId(String reId) {
		this.reId = reId;
	}
	public int getTagType() {
		return tagType;
	}
	public void setTagType(int tagType) {
		this.tagType = tagType;
	}
	public String getTagName() {
		return tagName;
	}
	public void setTagName(String tagName) {
		this.tagName = tagName;
	}
	public int getOrderNo() {
		return orderNo;
	}
	public void setOrderNo(int orderNo) {
		this.orderNo = orderNo;
	}
	
}
