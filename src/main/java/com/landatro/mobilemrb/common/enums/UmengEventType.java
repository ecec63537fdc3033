/*
 * Lists tracked user actions (share clicks and successes, card binding and unbinding, self-created
 * medical records), each with a code from 0 to 9, an event id string and a Chinese label. Only
 * getters exist; nothing looks a constant up by code.
 */
package com.landatro.mobilemrb.common.enums;

/**
 * 友盟统计事件类型
 */
public enum UmengEventType {
	CONTINUATION_BIND_CARD_CLICK((Integer) 0, "continuation_bind_card_click","连续绑卡_点击"),
	QQ_SHARE_CLICK((Integer) 1, "qq_share_click", "QQ分享_点击"), 
	QQ_SHARE_SUCCESS((Integer) 2, "qq_share_success","QQ分享_成功"),
	REMOVE_BAND_CARD_CLICK((Integer) 3, "remove_band_card_click","解除绑定_点击"),
	SEFL_CREATE_MEDICAL_SUCCESS((Integer) 4, "sefl_create_medical_success","自建病历_成功"),
	SELF_CREATE_MEDICAL_CLICK((Integer) 5, "self_create_medical_click","自建病历_点击"),
	WECHAT_FRIEND_CIRCLE_SHARE_CLICK((Integer) 6, "wechat_friend_circle_share_click","微信朋友圈分享_点击"),
	WECHAT_FRIEND_CIRCLE_SHARE_SUCCESS((Integer) 7, "wechat_friend_circle_share_success","微信朋友圈分享_成功"),
	WECHAT_SHARE_CLICK((Integer) 8, "wechat_share_click","微信分享_点击"),
	WECHAT_SHARE_SUCCESS((Integer) 9, "wechat_share_success","微信分享_成功");

	private Integer code;
	private String msg = "";
	/**
	 * Has no default, unlike msg, and getEventId returns it without the empty-string guard that
	 * getMsg applies.
	 */
	private String eventId;

	private UmengEventType(Integer code , String eventId , String msg){
		this.code = code;
		this.eventId = eventId;
		this.msg = msg;
	}

	public Integer getCode() {
		return code;
	}
	public String getEventId() {
		return eventId;
	}
	public String getMsg() {
		return msg == null ? "" : msg;
	}
}
