/*
 * Stand-in replacement for the zhuxing frame library's DeviceUtiles (not served by any
 * registry), written from this app's calls: the device's brand and model.
 */
package com.zhuxing.frame.utils.encrypt;

import android.os.Build;

public class DeviceUtiles {

    private DeviceUtiles() {
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
