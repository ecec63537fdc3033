package com.landatro.mobilemrb.home.vo;

import java.io.Serializable;

/**
 * An advert of the home page banner: a local picture (picRes) or a picture address (picUrl), and the page it opens.
 */
public class Advertisement implements Serializable {

    private int picRes;
    private String picUrl;
    private String title;
    private String targetUrl;

    public int getPicRes() {
        return picRes;
    }

    public void setPicRes(int picRes) {
        this.picRes = picRes;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }
}
