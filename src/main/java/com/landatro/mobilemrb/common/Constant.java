package com.landatro.mobilemrb.common;

/**
 * Shared names. The page addresses are stored in SharedPreferences under the same names that the
 * server's get_url answer gives them.
 */
public class Constant {

    public static final String URIEncoding = "UTF-8";

    // get_url answer names, also the SharedPreferences keys
    public static final String ANDROID720 = "android720";
    public static final String ANDROID1080 = "android1080";
    public static final String ANDROIDVIDEO = "androidvideo";
    public static final String LAW_CLAUSE = "law_clause";
    public static final String INSTRUCTION = "instruction";
    public static final String PUSH_URL = "push_url";
    public static final String SHARE_PAGE = "share_page";
    public static final String SHARE_ICON = "share_icon";
    public static final String RECIPE_REPORT = "recipe_report";
    public static final String RECIPE_REPORT_SINAGLE = "recipe_report_single";
    public static final String HOME_SERVER = "home_server";
    public static final String HEALTH_RECORD = "health_record";
    public static final String BIND_CARD = "bind_card";
    public static final String BIND_CARD_MANAGER = "bind_card_manager";
    public static final String PUBLIC_DATA_CHOOSE_HOSPITAL = "public_data_choose_hospital";
    public static final String PUBLIC_DATA_REPORT_TYPE_CY = "public_data_report_type_cy";
    public static final String PUBLIC_DATA_REPORT_TYPE_SG = "public_data_report_type_sg";
    public static final String PUBLIC_DATA_REPORT_TYPE_TT = "public_data_report_type_tt";
    public static final String APP_SHARE_PNG = "app_share_png";
    public static final String APP_SHARE_URL = "app_share_url";

    // SharedPreferences flags
    /** true once the page addresses were fetched by the network receiver. */
    public static final String SYNC_H5 = "sync_h5";
    /** true once the local dictionaries were filled from the server. */
    public static final String DB_SYNC_FLAG = "db_sync_flag";

    /** Intent extra: which of the photo screens' modes the caller wants. */
    public static final String CUSTOMCAMERA_TAGFLAG = "customcamera_tagflag";
}
