package com.landatro.mobilemrb.common.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the message list (message/p_list) and the number of pages.
 */
public class Message {

	private List<MessageInfo> content = new ArrayList<MessageInfo>();
	private int pageCount;

	public List<MessageInfo> getContent() {
		return content;
	}

	public void setContent(List<MessageInfo> content) {
		this.content = content;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
}
