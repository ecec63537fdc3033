package com.landatro.mobilemrb.member.vo;

/**
 * One item of the member page that the display settings can show or hide (code as in the
 * display config: EH, MD, LV, LD).
 */
public class DisplayItem {

    private String code;
    private String name;
    private int iconRes;
    private int isShow;

    public DisplayItem(String code, String name, int iconRes, int isShow) {
        this.code = code;
        this.name = name;
        this.iconRes = iconRes;
        this.isShow = isShow;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getIsShow() {
        return isShow;
    }

    public void setIsShow(int isShow) {
        this.isShow = isShow;
    }
}
