/*
 * Decides whether fingerprint login can be offered. getInstance returns a FingerprintManagerCompat
 * only when the device runs API 23 (Android 6.0) or later, has fingerprint hardware and has at
 * least one fingerprint enrolled; otherwise it returns null. isVisible applies the first two
 * checks but not enrollment, so the login control can be shown while getInstance still returns
 * null.
 */
package com.landatro.mobilemrb.utils;

import android.content.Context;
import android.os.Build;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

/**
 * 指纹登录相关辅助类
 *
 * 注 在使用前 需检查设备是否支持指纹登录
 */
public class FingerPrintUtils {
    /**
     * 获取FingerprintManagerCompat
     */
    public static FingerprintManagerCompat getInstance(Context context) {
        FingerprintManagerCompat mFingerprintMgr = null;

        if (!isSupport()) {
            return mFingerprintMgr;
        }

        mFingerprintMgr = FingerprintManagerCompat.from(context);

        // Of the three null outcomes, only missing hardware shows a toast; an older Android
        // version or no enrolled fingerprint returns null silently.
        if (!isHardwareSupport(mFingerprintMgr)) {
            ToastUtils.showToast("硬件不支持");
            return null;
        }
        if (!isSetFingerprint(mFingerprintMgr)) {
            return null;
        }

        return mFingerprintMgr;
    }

    /**
     * 是否支持指纹登录
     */
    public static boolean isSupport() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * 硬件是否支持指纹登录
     */
    public static boolean isHardwareSupport(FingerprintManagerCompat mFingerprintMgr) {
        return mFingerprintMgr.isHardwareDetected();
    }

    /**
     * 是否设置过指纹
     */
    public static boolean isSetFingerprint(FingerprintManagerCompat mFingerprintMgr) {
        return mFingerprintMgr.hasEnrolledFingerprints();
    }

    /**
     * 是否在设置中显示指纹登录控件
     */
    public static boolean isVisible(Context context) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        if (isSupport() && isHardwareSupport(manager)) {
            return true;
        }
        return false;
    }

}
