/*
 * Carries the signed-in user's fields as serializable strings, each set through a plain setter and
 * left null until set. The class does no checks, so any value the server sends, including an empty
 * ticket, is stored as given.
 */
package com.landatro.mobilemrb.home.vo;

import java.io.Serializable;

/**
 * The signed-in user as the server sends it (login, register, ticket check); the ticket signs every request.
 */
public class User implements Serializable {

    private String userId;
    /**
     * The ticket is stored as sent; nothing in this class checks, refreshes or clears it.
     */
    private String ticket;
    private String loginName;
    private String mobile;
    private String headIcon;
    /**
     * Kept as the raw string the server sends; this class does not parse it.
     */
    private String firstPageConfig;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getHeadIcon() {
        return headIcon;
    }

    public void setHeadIcon(String headIcon) {
        this.headIcon = headIcon;
    }

    public String getFirstPageConfig() {
        return firstPageConfig;
    }

    public void setFirstPageConfig(String firstPageConfig) {
        this.firstPageConfig = firstPageConfig;
    }
}
