package com.landatro.mobilemrb.launcher.vo;

import java.io.Serializable;

/**
 * An entry of a grid: a drawer setting (a local icon and a label) or a home service module from
 * the server (icon address, name, code, target page type and address).
 */
public class Item implements Serializable {

    private int icon;
    private String iconUrl;
    private String des;
    private String serviceName;
    private String serviceCode;
    private String targetPageType;
    private String targetUrl;

    public Item() {
    }

    public Item(int icon, String des) {
        this.icon = icon;
        this.des = des;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getTargetPageType() {
        return targetPageType;
    }

    public void setTargetPageType(String targetPageType) {
        this.targetPageType = targetPageType;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }
}
