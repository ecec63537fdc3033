package com.landatro.mobilemrb.common.utils;

import com.landatro.mobilemrb.common.Constant;

/**
 * The older screens' keys: the names in /app/system/get_url's answer, each also the
 * SharedPreferences key its address is kept under, the codes of the "me" page's rows, and the
 * charset of request bodies.
 */
public class PrefKeys {

    public static final String CHARSET = Constant.URIEncoding;

    public static final String AD_URL = "adUrl";
    public static final String AD_TARGET_URL = "adTargetUrl";
    public static final String HOST_URL = "hostUrl";
    public static final String UPDATE_URL = "updateUrl";
    public static final String SERVER_URL = "serverUrl";
    public static final String FILE_URL = "fileUrl";
    public static final String LOG_URL = "logUrl";
    public static final String H5_URL = "h5Url";
    public static final String MESSAGE_URL = "messageUrl";
    public static final String FUNCTION_TIPS_URL = "functionTipsUrl";
    /** The report page addresses that medical.ui.DocumentWebPageFragment keeps. */
    public static final String URL_KEY_P = "urlKeyP";
    public static final String URL_KEY_Q = "urlKeyQ";
    public static final String URL_KEY_L = "urlKeyL";
    public static final String URL_KEY_O = "urlKeyO";
    public static final String URL_KEY_M = "urlKeyM";
    public static final String URL_KEY_N = "urlKeyN";
    public static final String URL_KEY_R = "urlKeyR";
    public static final String URL_KEY_S = "urlKeyS";

    public static final String DB_SYNC_FLAG = Constant.DB_SYNC_FLAG;

    public static final String CODE_MY_DATA = "myData";
    public static final String CODE_FEEDBACK = "feedback";
    public static final String CODE_ABOUT_US = "aboutUs";
    public static final String CODE_LOGOUT = "logout";

    private PrefKeys() {
    }
}
