/*
 * Holds one message-list entry as a mutable bean. The no-argument constructor suits parsing. The
 * short constructor builds an entry from only a title, a date and a type.
 */
package com.landatro.mobilemrb.common.vo;

/**
 * One message: msgType 0 is the local welcome, 1 a report whose DocIndex JSON is in extraValue;
 * isRead 0 or 1.
 */
public class MessageInfo {

	private String msgId;
	private String title;
	private String content;
	private String date;
	private int msgType;
	private int isRead;
	private String extraValue;

	public MessageInfo() {
	}

	/**
	 * Leaves msgId, content and extraValue null and isRead at 0, so an entry built this way counts
	 * as unread until setIsRead changes it.
	 */
	public MessageInfo(String title, String date, int msgType) {
		this.title = title;
		this.date = date;
		this.msgType = msgType;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public String getExtraValue() {
		return extraValue;
	}

	/**
	 * Stores the raw text unparsed; this class never reads it as JSON.
	 */
	public void setExtraValue(String extraValue) {
		this.extraValue = extraValue;
	}
}
