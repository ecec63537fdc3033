/*
 * Holds one notice's title and the address it links to, as a serializable value whose fields stay
 * null until their setters are called.
 */
package com.landatro.mobilemrb.home.vo;

import java.io.Serializable;

/**
 * A notice shown in the home page's notice bar.
 */
public class NoticeInfo implements Serializable {

    private String noticeTitle;
    private String url;

    public String getNoticeTitle() {
        return noticeTitle;
    }

    public void setNoticeTitle(String noticeTitle) {
        this.noticeTitle = noticeTitle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
