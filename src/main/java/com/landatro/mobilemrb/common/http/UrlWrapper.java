/*
 * Builds request, image-stream, share and H5 report URLs for the app from path constants, with
 * parameters read from stored preferences and the token cache. The main helpers start from
 * getBaseRequestUrl or getBaseRequestVoteUrl, which add the fixed query fields and the token, plus
 * the ticket when one is stored. getRequestUrl and getRequestVoteUrl then append URL-encoded
 * name/value pairs, and most higher-level helpers route through getRequestUrl. The report and
 * share builders instead assemble a plain query string, encrypt it with DesAlgorithm, and attach
 * the result as a single encoded parameter. No instance state is kept: each call reads preferences
 * afresh, so a token or ticket change shows up on the next call.
 */
package com.landatro.mobilemrb.common.http;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.common.AppConfig;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.UrlUtils;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.common.vo.DcmImg;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.DesAlgorithm;
import com.orhanobut.logger.Logger;
import com.zhuxing.frame.utils.SPUtils;

import java.net.URLEncoder;

/**
 * URL拼接和工具类
 *
 */
public class UrlWrapper {
    //version
    public static final String VERSION_SEPARATE = "##"; //接口与版本号的分隔符
    /**
     * Only the bind-card and health-record fallbacks in this class use this base; the request
     * builders take their server from UrlUtils instead.
     */
    public static final String SERVER_URL = "http://app.medical.example/medical-webapp";
    public static final String SERVER_DNS = "app.medical.example";

    /**
     * The report-share builders do not use this base: getBaseShareUrl reads its server from the
     * preference stored under Constant.SHARE_PAGE.
     */
    public static final String SHARE_SERVER_URL = "http://api.medical.example"; //分享服务器
    public static final String SHARE_URL = "/share/share_api.php"; //分享接口

    /**
     * Versioned paths wrap the version in VERSION_SEPARATE on both sides. For example, this
     * constant is the path followed by ##1.0.2##. The built URL keeps that marker in front of the
     * "?" that getBaseRequestUrl adds.
     */
    public static final String GET_VERSION_INFO = "/app/system/get_current_version" + VERSION_SEPARATE + "1.0.2" + VERSION_SEPARATE;   //app版本更新
    public static final String H5 = "/app/system/get_url" + VERSION_SEPARATE + "1.0.0.0" + VERSION_SEPARATE;    //h5逻辑加载
    public static final String SENDMESSAGE = "/app/sendIdentifyCode" + VERSION_SEPARATE + "1.3.0" + VERSION_SEPARATE;    //发送短信验证码
    public static final String REGISTER = "/app/user/register" + VERSION_SEPARATE + "1.3.2" + VERSION_SEPARATE;   //注册接口
    public static final String NOTICE = "/app/getNotice" + VERSION_SEPARATE + "1.2.8" + VERSION_SEPARATE; //首页公告
    /**
     * Paths without a separator carry no version marker, so the request builders append "?"
     * directly after the bare path.
     */
    public static final String TOKEN = "/app/token";    //获取token
    public static final String LOGIN = "/app/user/login" + VERSION_SEPARATE + "1.3.2" + VERSION_SEPARATE;   //登录
    public static final String PARTNER_HOSPITAL = "/app/system/partner_hospital_list";   //获取合作医院列表
    public static final String LOGOUT = "/app/user/logout" + VERSION_SEPARATE + "1.2.8" + VERSION_SEPARATE;    //退出
    public static final String EDIT_BASEINFO = "/app/patient/edit"; //编辑基本信息
    public static final String GETINFOS = "/app/patient/getInfos" + VERSION_SEPARATE + "1.3.5" + VERSION_SEPARATE;  //获取基本信息
    public static final String CARD_LIST = "/app/patient/get_bind_card_list" + VERSION_SEPARATE + "1.0.0.1" + VERSION_SEPARATE;  //获取就诊卡列表
    public static final String CARD_DELETE = "/app/patient/batch_del_bind_card" + VERSION_SEPARATE + "1.0.0.1" + VERSION_SEPARATE; //批量解绑定就诊卡
    public static final String ATTENTIONS = "/app/user/getAttentions" + VERSION_SEPARATE + "1.0.0.1" + VERSION_SEPARATE; //关注我的人
    public static final String MODIFY_USERICON = "/app/user/modify_headicon";   //用户上传头像
    public static final String ALTER_PASSWORD = "/app/user/modify_password";    //修改密码
    public static final String SETTING_MEMBERCONFIG = "/app/patient/show";  //成员配置查询
    public static final String SETTING = "/app/patient/setting";    //成员配置
    public static final String SWITCH_MEMBER = "/app/user/change" + VERSION_SEPARATE + "1.2.0" + VERSION_SEPARATE; //切换成员
    public static final String ADDMEMBER = "/app/patient/create";   //添加成员
    public static final String ADD_MEMBER = "/app/patient/add" + VERSION_SEPARATE + "1.2.0" + VERSION_SEPARATE;   //1.2.0添加成员
    public static final String DELETE_MEMBER = "/app/patient/delete" + VERSION_SEPARATE + "1.2.0" + VERSION_SEPARATE;  //删除成员
    public static final String AMEND_MEMBER_NAME = "/app/patient/update" + VERSION_SEPARATE + "1.2.0" + VERSION_SEPARATE; //修改成员名
    public static final String BINDCARD = "/app/patient/app_band"; //绑定就诊卡
    public static final String COMMON_HOSPITAL = "/app/patient/visit_hospital" + VERSION_SEPARATE + "1.2.0" + VERSION_SEPARATE; //成员常用就诊医院列表
    public static final String UNBINDCARD = "/app/patient/remove_band_card"; //解绑定就诊卡
    public static final String REBINDCARD = "/app/patient/renew_band_card"; //重新绑定就诊卡
    public static final String DELETECARD = "/app/patient/delete_band_card";    //删除绑定就诊卡
    public static final String SET_NEW_PASSWORD = "/app/user/forget_mobile" + VERSION_SEPARATE + "1.2.9" + VERSION_SEPARATE; //修改密码
    public static final String MODIFY_MOBILE = "/app/user/modify_mobile" + VERSION_SEPARATE + "1.2.9" + VERSION_SEPARATE; //修改手机号
    public static final String MODIFY_LOGIN_NAME = "/app/user/modify_login_name";   //修改用户别名
    public static final String FEEDBACK = "/app/system/feedback";    //意见反馈
    public static final String MESSAGE = "/app/message/p_list" + VERSION_SEPARATE + "1.0.5" + VERSION_SEPARATE;  //消息列表
    public static final String DELETE_ALL_MESSAGE = "/app/message/clear"; //消息全部清空
    public static final String SET_MSG_STATE = "/app/message/set_read_state"; //设置消息状态
    public static final String DELET_SINGLE_MESSAGE = "/app/message/single_delete";//单挑消息删除
    public static final String SHARE_RECORD_LIST = "/app/shareCtrl/get_share_record_list" + VERSION_SEPARATE + "1.0.4" + VERSION_SEPARATE;   //获取分享记录
    public static final String STOP_SHARE = "/app/shareCtrl/stop_share" + VERSION_SEPARATE + "1.0.4" + VERSION_SEPARATE;    //取消分享
    public static final String MR_LISTMODE_REPORTTAG = "/app/doc/select_by_report_type" + VERSION_SEPARATE + "1.3.5" + VERSION_SEPARATE;   //获取列表模式下的tag
    public static final String MR_SELECT_BY_REPORTTYPE = "/app/doc/select_by_report_class" + VERSION_SEPARATE + "1.3.5" + VERSION_SEPARATE;   //根据tag标签查询检查检验就诊信息
    /**
     * Holds the same path and version as CLINICRECORD further down, so either name produces an
     * identical URL.
     */
    public static final String MR_VISIT_RECORD_LIST = "/app/clinic_visit/list" + VERSION_SEPARATE + "1.2.2" + VERSION_SEPARATE; //就诊记录(新的)
    public static final String ADD_SHARE_RECORD = "/app/shareCtrl/add_share_record" + VERSION_SEPARATE + "1.0.5" + VERSION_SEPARATE;   //当前分享记录
    public static final String DIAGNOSE_LIST = "/app/clinic_visit/diagnosis_list";  //诊断修改列表
    public static final String DIAGNOSIS_LIST = "/app/diagnosis/key_list"; //诊断关键字
    public static final String DISEASE_LIST = "/app/disease/list"; //病种关键字
    public static final String DOC_LIST = "/app/doc/list"; //医嘱处方单关键字
    public static final String DELETE_CLINIC_VISIT = "/app/clinic_visit/delete";    //删除就诊信息

    public static final String QUERY_HOSPITAL_LIST = "/app/dict/hospital_list"; //获取医院列表
    public static final String QUERY_SYSTEM_DICT = "/app/dict/getDicts";   //获取系统字典

    /**
     * 检验检查 结果拼装链接
     *
     * @param path
     */
    public static String getBaseRequestUrl(String path) {
        // A null token is appended as the text "null", because StringBuffer.append(String) writes
        // null that way. The token field is never left out.
        String tocken = CacheUtils.getToken();
        // The ticket is read from default preferences on each call, so a ticket saved or cleared
        // elsewhere takes effect on the next URL built.
        String ticket = (String) SPUtils.get(MainApplication.getContext(), "ticket", "");
        StringBuffer sBuffer = new StringBuffer(UrlUtils.getServerUrl());
        // The path is used as given, so a versioned path leaves its ##version## marker just before
        // the "?".
        sBuffer.append(path + "?");
        // The fixed fields come first and the token last, so the pairs added by getRequestUrl
        // always follow a complete base and can each begin with "&".
        sBuffer.append("app=").append(AppConfig.APP)
                .append("&plat=").append("AD")
                .append("&partner=").append("jh100000")
                .append("&format=json")
                .append("&token=").append(tocken);
        // An empty or absent ticket leaves the parameter out entirely, rather than sending an
        // empty value.
        if (!TextUtils.isEmpty(ticket))
            sBuffer.append("&ticket=").append(ticket);
        return sBuffer.toString();
    }

    /**
     * 积分公版 结果拼装链接
     *
     * @param path
     */
    public static String getBaseRequestVoteUrl(String path) {
        // Same construction as getBaseRequestUrl, except the server comes from
        // UrlUtils.getVoteServerUrl. Token and ticket are handled the same way.
        String tocken = CacheUtils.getToken();
        String ticket = (String) SPUtils.get(MainApplication.getContext(), "ticket", "");
        StringBuffer sBuffer = new StringBuffer(UrlUtils.getVoteServerUrl());
        sBuffer.append(path + "?");
        sBuffer.append("app=").append(AppConfig.APP)
                .append("&plat=").append("AD")
                .append("&partner=").append("jh100000")
                .append("&format=json")
                .append("&token=").append(tocken);
        if (!TextUtils.isEmpty(ticket))
            sBuffer.append("&ticket=").append(ticket);
        return sBuffer.toString();
    }

    /**
     * @param path
     * @param paramNames 需要编码
     * @param paramValues 需要编码
     */
    public static String getRequestUrl(String path, String[] paramNames,
                                       String[] paramValues) {
        // Names are appended raw and only values are URL-encoded with Constant.URIEncoding. For
        // example, names {"imageName"} with values {"a b"} add "&imageName=a+b", since URLEncoder
        // turns a space into "+".
        StringBuffer sBuffer = new StringBuffer(getBaseRequestUrl(path));
        // A null or empty name array returns the base URL unchanged. CheckTicketSimply relies on
        // this when it passes empty arrays.
        if (null != paramNames && paramNames.length > 0) {
            // The try wraps the whole loop, so the first exception stops the loop and returns the
            // pairs added so far. A values array shorter than the names array ends the loop this
            // way.
            try {
                for (int i = 0; i < paramNames.length; i++) {
                    // A missing value (a self-entered visit's hospitalNo) goes as empty, and the ones after it go too.
                    sBuffer.append("&" + paramNames[i] + "=").append(URLEncoder.encode(paramValues[i] == null ? "" : paramValues[i], Constant.URIEncoding));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // the full url carries token and ticket, so only the path is logged
        Logger.i("=====get: " + path);
        return sBuffer.toString();
    }

    /**
     * @param path
     * @param paramNames 需要编码
     * @param paramValues 需要编码
     */
    public static String getRequestVoteUrl(String path, String[] paramNames,
                                           String[] paramValues) {
        // Mirrors getRequestUrl on the vote server base, but a value is passed to
        // URLEncoder.encode exactly as given, with no null-to-empty substitution.
        StringBuffer sBuffer = new StringBuffer(getBaseRequestVoteUrl(path));
        if (null != paramNames && paramNames.length > 0) {
            try {
                for (int i = 0; i < paramNames.length; i++) {
                    sBuffer.append("&" + paramNames[i] + "=").append(URLEncoder.encode(paramValues[i], Constant.URIEncoding));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // the full url carries token and ticket, so only the path is logged
        Logger.i("=====get: " + path);
        return sBuffer.toString();
    }

    /**
     * 获取头像URL
     *
     * @param imageName
     * @param isUpdate 是否需要加时间戳  true 加时间戳  false 不加时间戳
     */
    public static String getHeadIcon(String imageName, boolean isUpdate) {
        // Goes through getRequestUrl, so the image URL carries token and ticket like any API call.
        // A null imageName is sent as an empty value.
        String path = getRequestUrl(ATTENTION_ICON, new String[]{"imageName"},
                new String[]{imageName});
        // With isUpdate, the current millisecond time is appended as an extra parameter, so
        // successive calls give distinct URLs for the same image.
        if (isUpdate) {
            path += "&timeMillis=" + System.currentTimeMillis();
        }
        return path;
    }

    /**
     * 获取住院文书流URL
     *
     * @param docIndex
     */
    public static String getDocStreamUrl(DocIndex docIndex) {
        // Each early exit returns an empty string rather than null, so callers can test the result
        // with TextUtils.isEmpty.
        if (docIndex == null) {
            return "";
        }

        // A local temporary path takes precedence over the server, and it is returned as is,
        // without token or query fields.
        String path = docIndex.getLocalTempPath();
        if (!TextUtils.isEmpty(path)) {
            return path;
        }

        // Without a document rowkey there is nothing to request, so the method returns an empty
        // string instead of building a server URL.
        String docRowkey = docIndex.getDocRowkey();
        if (TextUtils.isEmpty(docRowkey)) {
            return "";
        }

        Logger.i("isExistFlag : " + docIndex.getExistFlag() + "docRowkey: " + docRowkey);

        // The resourceFlag must be non-null, because intValue() is called on it here, outside
        // getRequestUrl's try. For example, a flag of 2 is sent as "2". A null hospitalNo or
        // fileType is sent as an empty value.
        path = getRequestUrl(GET_DOC_STREAM_ARRAY, new String[]{"docrowkey", "hospitalNo", "resourceFlag", "fileType"},
                new String[]{docRowkey, docIndex.getHospitalNo(), docIndex.getResourceFlag().intValue() + "", docIndex.getFileType()});
        return path;
    }

    /**
     * 获取文书类 图片流的地址
     */
    public static String getDocStreamUrl(String hospitalNo, String resourceFlag, String docrowKey) {

        // All three inputs must be non-empty, otherwise the result is an empty string. Unlike the
        // DocIndex overload, this one uses the unversioned stream path and sends no fileType.
        if (TextUtils.isEmpty(hospitalNo) || TextUtils.isEmpty(resourceFlag) || TextUtils.isEmpty(docrowKey)) {
            return "";
        }

        String path = getRequestUrl(GET_DOC_STREAM, new String[]{"docrowkey", "hospitalNo", "resourceFlag"},
                new String[]{docrowKey, hospitalNo, resourceFlag});

        return path;
    }

    /**
     * 获取影像类图片流地址
     */
    public static String getDcmImgStream(DcmImg dcmImg, String hospitalNo) {
        // Only the image rowkey is checked. A null or empty hospitalNo still builds a URL, with
        // hospitalNo sent as an empty value.
        if (dcmImg == null || TextUtils.isEmpty(dcmImg.getImgRowkey())) {
            return "";
        }

        String path = getRequestUrl(GET_DCM_IMG_STREAM, new String[]{"docrowkey", "hospitalNo"},
                new String[]{dcmImg.getImgRowkey(), hospitalNo});

        return path;
    }

    /**
     * 获取影像类图片流地址
     */
    public static String getDcmImgStream(String dcmImgRowkey, String hospitalNo) {
        // String-keyed twin of the DcmImg overload: same path and parameter names, and the same
        // rule that only the rowkey must be present.
        if (TextUtils.isEmpty(dcmImgRowkey)) {
            return "";
        }

        return getRequestUrl(GET_DCM_IMG_STREAM, new String[]{"docrowkey", "hospitalNo"},
                new String[]{dcmImgRowkey, hospitalNo});
    }


    /**
     * 分享拼装链接
     */
    public static String getBaseShareUrl() {
        // When no share page is stored, the base collapses to just "?". Every share URL built from
        // it then has no server part.
        String share_server_url = (String) SPUtils.get(MainApplication.getContext(), Constant.SHARE_PAGE, "");
        StringBuffer sBuffer = new StringBuffer(share_server_url);
        sBuffer.append("?");
        return sBuffer.toString();
    }


    /**
     * 报告单分享
     *
     * @param paramNames 需要编码
     * @param paramValues  需要编码
     */
    public static String getShareUrl(String[] paramNames, String[] paramValues) {
        // Unlike getRequestUrl, no separator is written before each name. Names are appended raw
        // and values are URL-encoded.
        StringBuffer sBuffer = new StringBuffer(getBaseShareUrl());
        if (null != paramNames && paramNames.length > 0) {
            try {
                for (int i = 0; i < paramNames.length; i++) {
                    sBuffer.append(paramNames[i] + "=").append(URLEncoder.encode(paramValues[i], Constant.URIEncoding));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.i("分享链接:" + sBuffer.toString());
        return sBuffer.toString();

    }

    /**
     * 绑定就诊卡 基础地址
     *
     * @param isBind
     */
    public static String getBaseBindCardUrl(boolean isBind) {
        // With no stored bind-card server, the fallback is the fixed patient API on SERVER_URL
        // ending in "?". That fallback carries neither the partner field nor an action, whatever
        // isBind is.
        String bind_server_url = (String) SPUtils.get(MainApplication.context, Constant.BIND_CARD, "");
        String hosptialUrl = "";
        if (TextUtils.isEmpty(bind_server_url)) {
            hosptialUrl = SERVER_URL + "/patientapi/api.php?";
        } else {
            StringBuffer stringBuffer = new StringBuffer(bind_server_url);
            stringBuffer.append("?partner=jh100000");
            // isBind chooses the action value. The trailing "&" lets getBindCardUrl append its
            // first pair with no separator.
            if (isBind) {
                stringBuffer.append("&action=card_list_add&");
            } else {
                stringBuffer.append("&action=card_list&");
            }
            hosptialUrl = stringBuffer.toString();
        }
        return hosptialUrl;
    }

    /**
     * 健康记录 基础地址
     */
    public static String getBaseHealthRecordUrl() {
        // Same pattern as getBaseBindCardUrl, using the health-record preference with a fixed
        // action. The fallback again ends in "?" with no action.
        String bind_server_url = (String) SPUtils.get(MainApplication.context, Constant.HEALTH_RECORD, "");
        String hosptialUrl = "";
        if (TextUtils.isEmpty(bind_server_url)) {
            hosptialUrl = SERVER_URL + "/patientapi/api.php?";
        } else {
            StringBuffer stringBuffer = new StringBuffer(bind_server_url);
            stringBuffer.append("?partner=jh100000");
            stringBuffer.append("&action=health_index&");
            hosptialUrl = stringBuffer.toString();
        }
        return hosptialUrl;
    }

    /**
     * The first pair gets no "&" because the base already ends in "?" or "&". For example, a
     * stored base B with isBind true and pairs a=1, b=2 gives
     * B?partner=…&action=card_list_add&a=1&b=2.
     */
    public static String getBindCardUrl(boolean isBind, String[] paramNames, String[] paramValues) {
        String hosptialUrl = getBaseBindCardUrl(isBind);

        StringBuffer sBuffer = new StringBuffer(hosptialUrl);
        // As in getRequestUrl, one exception in the loop keeps the pairs already written and drops
        // the rest.
        if (null != paramNames && paramNames.length > 0) {
            try {
                for (int i = 0; i < paramNames.length; i++) {
                    sBuffer.append((i > 0 ? "&" : "") + paramNames[i] + "=").append(URLEncoder.encode(paramValues[i], Constant.URIEncoding));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.i("绑定医疗卡地址:" + sBuffer.toString());
        return sBuffer.toString();
    }

    /**
     * Health-record twin of getBindCardUrl: the same first-pair rule and partial result on
     * exception, on the base from getBaseHealthRecordUrl.
     */
    public static String getHealthRecordUrl(String[] paramNames, String[] paramValues) {
        String hosptialUrl = getBaseHealthRecordUrl();

        StringBuffer sBuffer = new StringBuffer(hosptialUrl);
        if (null != paramNames && paramNames.length > 0) {
            try {
                for (int i = 0; i < paramNames.length; i++) {
                    sBuffer.append((i > 0 ? "&" : "") + paramNames[i] + "=").append(URLEncoder.encode(paramValues[i], Constant.URIEncoding));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.i("健康记录地址:" + sBuffer.toString());
        return sBuffer.toString();
    }

    /**
     * 获取处方界面地址
     *
     * @param visitId
     */
    public static String getRecipeShowUrl(Context context, String visitId, String patientId, String hospitalNo) {
        // The page address comes from preferences under Constant.RECIPE_REPORT. If none is stored,
        // the method returns an empty string without encrypting anything.
        String recipeReportUrl = (String) SPUtils.get(context, Constant.RECIPE_REPORT, "");
        if (TextUtils.isEmpty(recipeReportUrl)) {
            return "";
        }
        String realUrl = "";

        try {
            // The values are written without URL-encoding, because the whole string is encrypted
            // and only the ciphertext is encoded afterwards.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("visitId=").append(visitId);
            stringBuilder.append("&patientId=").append(patientId);
            stringBuilder.append("&hospitalNo=").append(hospitalNo);
            stringBuilder.append("&hpData=0&isApp=1");

            String s = stringBuilder.toString();
            Logger.i("===============params: " + s);
            //加密
            s = DesAlgorithm.encrypt(s, "12345678");
            Logger.i("===================params.des: " + s);

            // The ciphertext is URL-encoded as UTF-8 and becomes the single "parameter" field. If
            // encryption or encoding throws, the catch leaves realUrl empty.
            realUrl = recipeReportUrl + "?parameter=" + URLEncoder.encode(s, "UTF-8");
            Logger.i("=====================realUrl: " + realUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return realUrl;
    }

    /**
     * 获取单张处方h5报告加密地址
     *
     * @param docIndex
     */
    public static String getSingleH5ReportUrl(DocIndex docIndex) {
        // docIndex must be non-null, because getReportUrl is called before the try block. An empty
        // report URL returns an empty string.
        String reportUrl = docIndex.getReportUrl();
        if (TextUtils.isEmpty(reportUrl)) {
            return "";
        }
        String realUrl = "";

        try {
            StringBuilder stringBuilder = new StringBuilder();
            // The fields match getRecipeShowUrl except that isApp is dropped and reportNo is
            // added. A null field is appended as the text "null".
            stringBuilder.append("visitId=").append(docIndex.getVisitId());
            stringBuilder.append("&patientId=").append(docIndex.getPatientId());
            stringBuilder.append("&hospitalNo=").append(docIndex.getHospitalNo());
            stringBuilder.append("&hpData=0");
            stringBuilder.append("&reportNo=").append(docIndex.getReportNo());

            String s = stringBuilder.toString();
            Logger.i("=============单张处方分享加密前params: " + s);
            //加密
            s = DesAlgorithm.encrypt(s, "12345678");
            Logger.i("===================单张处方分享des加密后params.des: " + s);

            realUrl = reportUrl + "?parameter=" + URLEncoder.encode(s, "UTF-8");
            Logger.i("=====================单张处方realUrl: " + realUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return realUrl;
    }


    /**
     * 获取单张图片类报告加密地址
     */
    public static String getSinglePictureReportUrlToShare(DocIndex docIndex, String share_id) {
        // There is no null check on docIndex. A null one throws inside the try, and the method
        // then returns the empty realUrl.
        String realUrl = "";

        try {
            StringBuffer stringBuffer = new StringBuffer();
            // The server is passed inside the encrypted payload as ip_server, rather than as the
            // host of the returned URL.
            stringBuffer.append("ip_server=").append(UrlUtils.getServerUrlDNS());
            stringBuffer.append("&hospitalNo=").append(docIndex.getHospitalNo());
            stringBuffer.append("&app=").append(AppConfig.APP);
            stringBuffer.append("&pageVersion=").append(0);
            // String.valueOf on a null Integer yields "null", so a missing resourceFlag is sent as
            // that text rather than failing.
            stringBuffer.append("&resourceFlag=").append(String.valueOf(docIndex.getResourceFlag()));
            stringBuffer.append("&fileType=").append(docIndex.getFileType());
            stringBuffer.append("&docrowkey=").append(docIndex.getDocRowkey());
            stringBuffer.append("&partner=").append("jh100000");
            stringBuffer.append("&dataResource=").append(docIndex.getDataResource());
            stringBuffer.append("&reportType=").append(docIndex.getReportType());
            stringBuffer.append("&share_id=").append(share_id);

            String s = stringBuffer.toString();
            Logger.i("=============单张图片报告分享加密前params: " + s);
            //加密
            s = DesAlgorithm.encrypt(s, "12345678");
            Logger.i("===================单张图片报告分享des加密后params.des: " + s);

            // The encrypted string goes through getShareUrl, which URL-encodes it. The result is
            // the stored share page followed by "?parameter=" and the ciphertext.
            realUrl = getShareUrl(new String[]{"parameter"}, new String[]{s});
            Logger.i("=====================单张图片报告分享realUrl: " + realUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return realUrl;
    }

    /**
     * JSON twin of the DocIndex overload: it reads the same six fields by key and builds the same
     * payload.
     */
    public static String getSinglePictureReportUrlToShare(JSONObject jsonData, String share_id) {
        String realUrl = "";

        try {
            // fastjson's getString and getInteger return null for absent keys, so a missing field
            // is appended as "null". A null jsonData throws inside the try and yields an empty
            // string.
            String hospitalNo = jsonData.getString("hospitalNo");
            Integer resourceFlag = jsonData.getInteger("resourceFlag");
            String fileType = jsonData.getString("fileType");
            String docRowkey = jsonData.getString("docRowkey");
            Integer dataResource = jsonData.getInteger("dataResource");
            Integer reportType = jsonData.getInteger("reportType");

            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("ip_server=").append(UrlUtils.getServerUrlDNS());
            stringBuffer.append("&hospitalNo=").append(hospitalNo);
            stringBuffer.append("&app=").append(AppConfig.APP);
            stringBuffer.append("&pageVersion=").append(0);
            stringBuffer.append("&resourceFlag=").append(String.valueOf(resourceFlag));
            stringBuffer.append("&fileType=").append(fileType);
            stringBuffer.append("&docrowkey=").append(docRowkey);
            stringBuffer.append("&partner=").append("jh100000");
            stringBuffer.append("&dataResource=").append(dataResource);
            stringBuffer.append("&reportType=").append(reportType);
            stringBuffer.append("&share_id=").append(share_id);

            String s = stringBuffer.toString();
            Logger.i("=============单张图片报告分享加密前params: " + s);
            //加密
            s = DesAlgorithm.encrypt(s, "12345678");
            Logger.i("===================单张图片报告分享des加密后params.des: " + s);

            realUrl = getShareUrl(new String[]{"parameter"}, new String[]{s});
            Logger.i("=====================单张图片报告分享realUrl: " + realUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return realUrl;
    }

    /**
     * 获取单张处方h5报告加密地址 并分享
     *
     * @return reportUrl + "?parameter=" + 加密后的参数
     */
    public static String getSingleH5ReportUrlToShare(DocIndex docIndex, String share_id) {
        // Like getSingleH5ReportUrl, but the payload also carries app, pageVersion and share_id.
        // docIndex must be non-null, since it is read before the try.
        String reportUrl = docIndex.getReportUrl();
        if (TextUtils.isEmpty(reportUrl)) {
            return "";
        }
        String realUrl = "";

        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("visitId=").append(docIndex.getVisitId());
            stringBuilder.append("&patientId=").append(docIndex.getPatientId());
            stringBuilder.append("&hospitalNo=").append(docIndex.getHospitalNo());
            stringBuilder.append("&app=").append(AppConfig.APP);
            stringBuilder.append("&pageVersion=").append(0);
            stringBuilder.append("&hpData=0");
            stringBuilder.append("&reportNo=").append(docIndex.getReportNo());
            stringBuilder.append("&share_id=").append(share_id);

            String s = stringBuilder.toString();
            Logger.i("=============单张处方分享加密前params: " + s);
            //加密
            s = DesAlgorithm.encrypt(s, "12345678");
            Logger.i("===================单张处方分享des加密后params.des: " + s);

            // The payload is appended to the document's own report URL, not to the stored share
            // page that the picture-report share uses.
            realUrl = reportUrl + "?parameter=" + URLEncoder.encode(s, "UTF-8");
            Logger.i("=====================单张处方realUrl: " + realUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return realUrl;
    }

    /**
     * JSON twin of the DocIndex overload. reportUrl is read before the try, so a null jsonData
     * throws out of this method instead of returning an empty string.
     */
    public static String getSingleH5ReportUrlToShare(JSONObject jsonData, String share_id) {
        String reportUrl = jsonData.getString("reportUrl");
        if (TextUtils.isEmpty(reportUrl)) {
            return "";
        }
        String realUrl = "";

        try {
            // Absent keys come back null from getString and are written into the payload as the
            // text "null".
            String visitId = jsonData.getString("visitId");
            String patientId = jsonData.getString("patientId");
            String hospitalNo = jsonData.getString("hospitalNo");
            String reportNo = jsonData.getString("reportNo");

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("visitId=").append(visitId);
            stringBuilder.append("&patientId=").append(patientId);
            stringBuilder.append("&hospitalNo=").append(hospitalNo);
            stringBuilder.append("&app=").append(AppConfig.APP);
            stringBuilder.append("&pageVersion=").append(0);
            stringBuilder.append("&hpData=0");
            stringBuilder.append("&reportNo=").append(reportNo);
            stringBuilder.append("&share_id=").append(share_id);

            String s = stringBuilder.toString();
            Logger.i("=============单张处方分享加密前params: " + s);
            //加密
            s = DesAlgorithm.encrypt(s, "12345678");
            Logger.i("===================单张处方分享des加密后params.des: " + s);

            realUrl = reportUrl + "?parameter=" + URLEncoder.encode(s, "UTF-8");
            Logger.i("=====================单张处方realUrl: " + realUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return realUrl;
    }

    /**
     * 请求一次，判断 ticket 是否过期。
     */
    public static void CheckTicketSimply() {
        // The check runs only when a ticket is stored, so with no ticket nothing is sent.
        String ticket = (String) SPUtils.get(MainApplication.getContext(), "ticket", "");
        if (!TextUtils.isEmpty(ticket)) {
            // Empty name and value arrays make getRequestUrl add no pairs, so only the base
            // fields, token and ticket are sent. The handler overrides nothing, so the reply is
            // left to BaseEntryResponse's own behaviour.
            HttpHelper.get(getRequestUrl(CHECK_TICKET_SIMPLY, new String[]{}, new String[]{}), new BaseEntryResponse(Constant.URIEncoding) {

            });
        }
    }

    /**
     * 就诊记录及报告相关
     */

    public static final String MR_DOC_SELECT_BY_VIST = "/app/doc/select_by_visit" + VERSION_SEPARATE + "1.3.5" + VERSION_SEPARATE;//标签模式下查询一类报告
    public static final String MR_VISIT_RECORD_CATEGORY = "/app/doc/get_report_type" + VERSION_SEPARATE + "1.2.2" + VERSION_SEPARATE;//标签模式下查询标签列表
    public static final String CHECK_TICKET = "/app/user/ticket" + VERSION_SEPARATE + "1.3.2" + VERSION_SEPARATE;
    /**
     * This constant is declared after CheckTicketSimply, which uses it. That works because it is a
     * static final String compile-time constant.
     */
    public static final String CHECK_TICKET_SIMPLY = "/app/checkDevice" + VERSION_SEPARATE + "1.3.2" + VERSION_SEPARATE;
    /**
     * Same path and version as MR_VISIT_RECORD_LIST.
     */
    public static final String CLINICRECORD = "/app/clinic_visit/list" + VERSION_SEPARATE + "1.2.2" + VERSION_SEPARATE; //就诊记录
    public static final String MESSAGE_GET_MULT_REPORT = "/app/message/get_docs" + VERSION_SEPARATE + "1.3.5" + VERSION_SEPARATE; //消息列表下载合并报告
    public static final String Get_Report_Html = "/app/doc/get_report_html" + VERSION_SEPARATE + "1.3.5" + VERSION_SEPARATE; //合并报告
    public static final String SINGLE_DOCINDEX = "/app/doc/select_by_id" + VERSION_SEPARATE + "1.0.1" + VERSION_SEPARATE;
    /**
     * getDocStreamUrl(DocIndex) uses this versioned path. The three-string overload uses the
     * unversioned GET_DOC_STREAM on the next line.
     */
    public static final String GET_DOC_STREAM_ARRAY = "/app/doc/stream_array" + VERSION_SEPARATE + "1.2.7" + VERSION_SEPARATE; //根据doc获取报告内容
    public static final String GET_DOC_STREAM = "/app/doc/stream";
    public static final String GET_DCM_IMG_LIST = "/app/dcm/getInfo";
    /**
     * Both getDcmImgStream overloads use this path, with parameters docrowkey and hospitalNo.
     */
    public static final String GET_DCM_IMG_STREAM = "/app/dcm/image/stream"; //影像类图片流
    public static final String HOME_SERVICE_ALL = "/app/hospital_service/all" + VERSION_SEPARATE + "1.2.0" + VERSION_SEPARATE;//获取首页所有模块
    public static final String MODULE_ITEM = "/app/service/items" + VERSION_SEPARATE + "1.3.3" + VERSION_SEPARATE;//获取模块下的按钮
    public static final String HOME_AD_PAGE = "/app/getAdvert" + VERSION_SEPARATE + "1.2.0" + VERSION_SEPARATE;
    public static final String CREATE_MEDICAL_RECORD = "/app/clinic_visit/create" + VERSION_SEPARATE + "1.2.0" + VERSION_SEPARATE;//创建病历
    public static final String EDIT_MEDICAL_RECORD = "/app/clinic_visit/update" + VERSION_SEPARATE + "1.2.0" + VERSION_SEPARATE;//编辑病历
    public static final String CUSTOM_MR_PHOTO_CLASSIFY = "/app/clinic_visit/updateImgReportType"; //自定义病历修改照片类型
    public static final String CUSTOM_MR_PHOTO_UPLOAD = "/app/clinic_visit/updateImgs" + VERSION_SEPARATE + "1.2.0" + VERSION_SEPARATE; //自定义病历照片
    public static final String CUSTOM_MR_PHOTO_DELETE = "/app/clinic_visit/deleteImg"; //自定义病历删除照片
    public static final String DIAGNOSE_SORTLIST = "/app/clinic_visit/show_diagnosis_list" + VERSION_SEPARATE + "1.2.0" + VERSION_SEPARATE;

    //体检版接口
    public static final String PHYSICAL_SUMMARY = "/app/medicalCheckup/get_medical_summary" + VERSION_SEPARATE + "1.0.5" + VERSION_SEPARATE; //健康综述
    public static final String PHYSICAL_HEALTH_ADVICE = "/app/medicalCheckup/get_medical_suggest" + VERSION_SEPARATE + "1.0.5" + VERSION_SEPARATE; //获取健康建议
    public static final String PHYSICAL_DOCROWKEY = "/app/medicalCheckup/get_medical_report" + VERSION_SEPARATE + "1.0.5" + VERSION_SEPARATE; //查询体检report
    public static final String PHYSICAL_DETAILS = "/app/medicalCheckup/get_medical_result" + VERSION_SEPARATE + "1.0.5" + VERSION_SEPARATE; //体检详情

    //积分
    public static final String DOCTOR_VISIT_RECORD = "/app/doctor/p_visit_list" + VERSION_SEPARATE + "1.2.2" + VERSION_SEPARATE; //医生首页获取就诊记录
    public static final String DOCTOR_STATISTIC = "/app/doctor/statistic" + VERSION_SEPARATE + "1.2.0" + VERSION_SEPARATE;//医生首页被关注数
    public static final String DOCTOR_LIST = "/app/doctor/clinic_list" + VERSION_SEPARATE + "1.2.0" + VERSION_SEPARATE;//医生首页关注患者
    public static final String VOTE_LIST = "/api/vote/get_waiting_vote_clinics" + VERSION_SEPARATE + "1.0.0" + VERSION_SEPARATE;

    //华为推送标签库
    public static final String HUAWEI_PUSH_TAG = "/app/setHuaUserTag" + VERSION_SEPARATE + "1.3.2" + VERSION_SEPARATE;//设置华为推送标签
    public static final String HUAWEI_PUSH_TAG_DELETE = "/app/deleteHuaUserTag" + VERSION_SEPARATE + "1.3.2" + VERSION_SEPARATE;//删除华为推送标签

    //DurgReminder
    public static final String DURG_REMIND_MSG = "/app/drug_task/get_drug_msg" + VERSION_SEPARATE + "1.2.1" + VERSION_SEPARATE;//服药提醒信息

    //标签
    public static final String CUSTOM_TAGS = "/app/tags/statistic_tags";
    public static final String CUSTOM_TAGS_DELETE = "/app/tags/delete_user_tag"; //删除
    public static final String STICK_TAG = "/app/tags/stick"; //置顶

    public static final String HEALTH_ARCHIVES = "/app/health/get_health_info" + VERSION_SEPARATE + "1.2.0" + VERSION_SEPARATE;

    /**
     * getHeadIcon requests this path through getRequestUrl. It has no version marker, so the built
     * URL is the bare path followed by "?".
     */
    public static final String ATTENTION_ICON = "/app/get_image";

    public static final String DICT_UPDATE_INFO = "/app/dict/get_update_info" + VERSION_SEPARATE + "1.0.2" + VERSION_SEPARATE; //版本信息查询

    //DCM影像类
    public static final String DCM_GROUP_BY_SERIALID = "/app/dcm/getSerialIdGroup" + VERSION_SEPARATE + "1.0.0" + VERSION_SEPARATE; //查询DCM影像类集合数据,分组
    public static final String DCM_INFO_BY_SERIAL = "/app/dcm/getSerialIdDcmInfo" + VERSION_SEPARATE + "1.0.0" + VERSION_SEPARATE; //根据系列号查询DCM报告详情
    public static final String UPDATE_HEALTH_ARCHIVES = "/app/health/update_health_info" + VERSION_SEPARATE + "1.2.0" + VERSION_SEPARATE; //更新健康档案
}
