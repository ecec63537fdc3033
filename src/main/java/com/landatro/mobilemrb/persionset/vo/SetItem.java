package com.landatro.mobilemrb.persionset.vo;

/**
 * One row of the "me" page's settings list.
 */
public class SetItem {

    private String code;
    private int icon;
    private String name;

    public SetItem(String code, int icon, String name) {
        this.code = code;
        this.icon = icon;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }
}
