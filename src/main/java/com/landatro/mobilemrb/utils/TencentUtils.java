package com.landatro.mobilemrb.utils;

import com.landatro.mobilemrb.MainApplication;
import com.tencent.tauth.Tencent;

/** The QQ share client under the app's QQ id. */
public class TencentUtils {

    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    private TencentUtils() {
    }

    public static Tencent createInstance() {
        return Tencent.createInstance(QQ_APP_ID, MainApplication.getContext());
    }
}
