package com.landatro.mobilemrb.utils;

import android.content.Context;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/** The WeChat share client, registered once under the app's WeChat id and kept in wxapi. */
public class WxUtils {

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static IWXAPI wxapi;

    private WxUtils() {
    }

    public static IWXAPI registToWx(Context context) {
        if (wxapi == null) {
            wxapi = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
            wxapi.registerApp(WX_APP_ID);
        }
        return wxapi;
    }
}
