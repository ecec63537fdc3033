package com.landatro.mobilemrb.home.vo;

import java.io.Serializable;

/**
 * A hospital service listed on the home page, opened as a web page.
 */
public class ServiceInfo implements Serializable {

    private String serviceName;
    private String targetUrl;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }
}
