/*
 * Holds one followed member as mutable properties whose int flags are compared against 1.
 * getDisplayName picks the label shown for the member. setIsShow accepts a nullable Integer while
 * the other setters take primitives.
 */
package com.landatro.mobilemrb.home.vo;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A member the user follows (getAttentions content[]): showFlag 1 marks the member shown now,
 * isShow 1 one that is listed.
 */
public class Attention implements Serializable {

    private String pid;
    private String name;
    private String nickName;
    private String headIcon;
    private String idNo;
    /**
     * showFlag, isShow and isSelf default to 0 until set.
     */
    private int showFlag;
    private int isShow;
    private int isSelf;
    private int cardCount;
    /**
     * Defaults to false and changes only through setEdit.
     */
    private boolean edit;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /** The nickname, else the name. */
    public String getDisplayName() {
        // An empty or null nickname falls back to name, e.g. nickname "" and name N give N; if
        // both are empty the result is name's value, possibly null.
        return TextUtils.isEmpty(nickName) ? name : nickName;
    }

    public String getHeadIcon() {
        return headIcon;
    }

    public void setHeadIcon(String headIcon) {
        this.headIcon = headIcon;
    }

    public String getIdNo() {
        return idNo;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    public int getShowFlag() {
        return showFlag;
    }

    public void setShowFlag(int showFlag) {
        this.showFlag = showFlag;
    }

    public int getIsShow() {
        return isShow;
    }

    /**
     * Takes an Integer so that a missing value maps to 0 instead of failing on unboxing.
     */
    public void setIsShow(Integer isShow) {
        this.isShow = isShow == null ? 0 : isShow;
    }

    public int getIsSelf() {
        return isSelf;
    }

    public void setIsSelf(int isSelf) {
        this.isSelf = isSelf;
    }

    public int getCardCount() {
        return cardCount;
    }

    public void setCardCount(int cardCount) {
        this.cardCount = cardCount;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }
}
