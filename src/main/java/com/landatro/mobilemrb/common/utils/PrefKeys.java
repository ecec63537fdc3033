package com.landatro.mobilemrb.common.utils;

import com.landatro.mobilemrb.common.Constant;

/**
 * The older screens' keys: the names in /app/system/get_url's answer, each also the
 * SharedPreferences key its address is kept under, the codes of the "me" page's rows, and the
 * charset of request bodies.
 */
public class PrefKeys {

    public static final String CHARSET = Constant.URIEncoding;

    public static final String AD_URL = "ad_url";
    public static final String AD_TARGET_URL = "ad_target_url";
    public static final String HOST_URL = "host_url";
    public static final String UPDATE_URL = "update_url";
    public static final String SERVER_URL = "server_url";
    public static final String FILE_URL = "file_url";
    public static final String LOG_URL = "log_url";
    public static final String H5_URL = "h5_url";
    public static final String MESSAGE_URL = "message_url";
    public static final String FUNCTION_TIPS_URL = "function_tips_url";
    /** The report page addresses that medical.ui.DocumentWebPageFragment keeps. */
    public static final String URL_KEY_P = "url_key_p";
    public static final String URL_KEY_Q = "url_key_q";
    public static final String URL_KEY_L = "url_key_l";
    public static final String URL_KEY_O = "url_key_o";
    public static final String URL_KEY_M = "url_key_m";
    public static final String URL_KEY_N = "url_key_n";
    public static final String URL_KEY_R = "url_key_r";
    /** The report page address: the one UrlBuilder.getReportPageUrl reads (H5_URL). */
    public static final String URL_KEY_S = H5_URL;

    public static final String DB_SYNC_FLAG = Constant.DB_SYNC_FLAG;

    public static final String CODE_MY_DATA = "myData";
    public static final String CODE_FEEDBACK = "feedback";
    public static final String CODE_ABOUT_US = "aboutUs";
    public static final String CODE_LOGOUT = "logout";

    private PrefKeys() {
    }
}
