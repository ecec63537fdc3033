/*
 * Builds the home screen: an advertisement carousel, a hospital service list, a grid of service
 * modules, the latest notice, and a summary of the signed-in member's cards, last visit, last
 * prescription and last physical exam. initData fills the screen with local placeholders or cached
 * data and then fires independent HTTP requests; each success callback parses JSON with fastjson
 * into a field and calls the matching show method. The patient field is the shared state: the
 * summary, the click handlers, the push-message routing and the navigation helpers all read it.
 * Pages are opened in an HTML activity or a React Native host; for the latter, an entry name is
 * first stored in shared preferences. A nested AsyncTask turns images returned from the new-record
 * screen into a Base64 JSON upload and clears their local classification rows once the server
 * answers.
 */
package com.landatro.mobilemrb.home.ui;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.base.BaseFragment;
import com.landatro.mobilemrb.common.db.db.ReportClassifyDbHelper;
import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.view.CustomedDialog;
import com.landatro.mobilemrb.home.adapter.LoopPagerAdapter;
import com.landatro.mobilemrb.home.adapter.ServiceAdapter;
import com.landatro.mobilemrb.home.vo.Advertisement;
import com.landatro.mobilemrb.home.vo.LastPhysical;
import com.landatro.mobilemrb.home.vo.NoticeInfo;
import com.landatro.mobilemrb.home.vo.ServiceInfo;
import com.landatro.mobilemrb.launcher.ui.MainActivity;
import com.landatro.mobilemrb.launcher.vo.Item;
import com.landatro.mobilemrb.mr.ui.DiagnoseReportScanActivity;
import com.landatro.mobilemrb.mr.ui.MRecordDetailsActivity;
import com.landatro.mobilemrb.mr.ui.NewMedicineActivity;
import com.landatro.mobilemrb.mr.ui.PhysicalExaminationActivity;
import com.landatro.mobilemrb.mr.vo.CustomDocInfo;
import com.landatro.mobilemrb.mr.vo.CustomMrInfo;
import com.landatro.mobilemrb.mr.vo.RecipeData;
import com.landatro.mobilemrb.others.adapter.DividerGridItemDecoration;
import com.landatro.mobilemrb.others.adapter.MyRecyclerAdapter;
import com.landatro.mobilemrb.others.ui.HtmlActivity;
import com.landatro.mobilemrb.others.ui.HtmlActivity0;
import com.landatro.mobilemrb.others.ui.HtmlActivity2;
import com.landatro.mobilemrb.rn.MyReactNativeActivity;
import com.landatro.mobilemrb.utils.BitmapUtil;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.DateUtils;
import com.landatro.mobilemrb.utils.DesAlgorithm;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.utils.UmengAnalyticsUtils;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.orhanobut.logger.Logger;
import com.zhuxing.frame.utils.NetUtils;
import com.zhuxing.frame.utils.SPUtils;
import com.zhuxing.frame.utils.encrypt.SystemBarUtils;
import com.zhuxing.frame.view.CircleIndicator;
import com.zhuxing.frame.view.CollapsingLayout;
import com.zhuxing.frame.view.HeaderScrollHelper;
import com.zhuxing.frame.view.LoopViewPager;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.extras.Base64;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页面实现类
 */

public class HomeFragment extends BaseFragment implements View.OnClickListener, HeaderScrollHelper.ScrollableContainer {

    private Button titleBar_navigation;
    private RelativeLayout rl_cardShow;
    private RelativeLayout rl_lastVisit, rl_lastDrug, rl_lastPhysical;
    private TextView tv_cardCount, tv_memberName;
    private TextView tv_lastVisit_date, tv_lastVisit_title, tv_lastVisit_des;
    private TextView tv_lastDrug_date, tv_lastDrug_des;
    private TextView tv_lastPhysical_date, tv_lastPhysical_des;
    private Button btn_bindCard, btn_bindCard_waiting;
    private RelativeLayout rl_bindCard_blank, rl_bindCard_blank_waiting;
    private FrameLayout fl_bindCard_blank;
    private RelativeLayout rl_health_archives;
    private CollapsingLayout collapsingLayout;
    private LoopViewPager loopViewPager;
    private LoopPagerAdapter loopPagerAdapter;
    private CircleIndicator circleIndicator;
    private ListView lv_service;
    /**
     * Service list from the hospital-service request; showServiceUI hands it to a fresh
     * ServiceAdapter, and the list click handler reads items back through that adapter.
     */
    private List<ServiceInfo> serviceInfoList;
    private ScrollView scrollView;
    private View include_titleBar;
    private View statusBar_fill;
    private View titleBar_bg;
    private ImageButton titleBar_msg;
    /**
     * Set only by the server advertisement response; the placeholder list built in initData is a
     * local variable that shadows this field.
     */
    private List<Advertisement> adList;
    /**
     * Current member, from the server or from CacheUtils; null until one of them delivers. The
     * summary UI, card binding, health record, drug reminder and the last-visit, last-drug and
     * last-physical click handlers all read it.
     */
    private Patient patient;
    /**
     * Only the first entry is ever shown or opened, both in showNoticeUI and in the tv_notice
     * click.
     */
    private List<NoticeInfo> noticeInfoList;
    private RelativeLayout rl_notice;
    private TextView tv_notice;
    private ImageView iv_notice;
    private RecyclerView rv_module;
    /**
     * Read once when the fragment is constructed, so a later change of the current user is not
     * seen by the request methods that use this field; healthRecordFromH5 reads the user id afresh
     * instead.
     */
    String userId = MainApplication.getCurrentUserId();
    /**
     * Sent as the serviceVersion query parameter by both the hospital-service request and the
     * member-info request.
     */
    String serviceVersion = "1.2.0";
    /**
     * Loading dialog for the member-info request; created on the first request that has a context
     * and reused after that.
     */
    private CustomedDialog waitInstance;
    private ReactRootView rnView;
    private MainActivity mainActivity;
    /**
     * Obtained when the fragment is constructed; UpLoadTask queries it before each image so it can
     * skip images when memory is low.
     */
    ActivityManager activityManager = (ActivityManager) MainApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
    /**
     * One MemoryInfo instance that getMemoryInfo overwrites on each query, so only its latest
     * lowMemory value counts.
     */
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    /**
     * Built on the first post-registration prompt and reused on later ones, so repeated prompts do
     * not stack separate dialogs.
     */
    private AlertDialog alertDialog;
    /**
     * Module items from the service-items request; the span lookup and the item click handler both
     * index into this same list.
     */
    private List<Item> moduleItemList;
    /**
     * Makes sure the push message type from MainActivity is acted on once per fragment instance,
     * even when member info is loaded again.
     */
    private boolean pushMessageHandled;

    public HomeFragment() {
        // Required empty public constructor
    }


    /**
     * Plain factory; no arguments bundle is attached.
     */
    public static HomeFragment newInstance() {
        HomeFragment homeFragment = new HomeFragment();
        return homeFragment;
    }



    /**
     * Runs the UrlWrapper ticket check only while the fragment is the visible page, so hidden tabs
     * that also resume make no check.
     */
    @Override
    public void onResume() {
        super.onResume();

        // getUserVisibleHint is true by default and is changed only by whoever hosts this fragment
        // as a page.
        if (getUserVisibleHint()) {
            UrlWrapper.CheckTicketSimply();
        }
    }

    /**
     * Inflated without a parent, so layout params on the root of fragment_home are not resolved
     * against the container.
     */
    @Override
    public View creatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, null);
        return view;
    }

    /**
     * Only looks views up; setListener and the show methods use these fields, and setListener
     * calls methods on them with no null check, so every id here must exist in fragment_home.
     */
    @Override
    public void initWidget(View convertView) {
        statusBar_fill = convertView.findViewById(R.id.statusBar_fill);
        titleBar_bg = convertView.findViewById(R.id.titleBar_bg);
        titleBar_msg = (ImageButton) convertView.findViewById(R.id.titleBar_msg);
        collapsingLayout = (CollapsingLayout) convertView.findViewById(R.id.collapsingLayout);
        scrollView = (ScrollView) convertView.findViewById(R.id.scrollView);
        loopViewPager = (LoopViewPager) convertView.findViewById(R.id.loopViewPager);
        circleIndicator = (CircleIndicator) convertView.findViewById(R.id.circleIndicator);
        titleBar_navigation = (Button) convertView.findViewById(R.id.titleBar_navigation);
        lv_service = (ListView) convertView.findViewById(R.id.lv_service);
        include_titleBar = convertView.findViewById(R.id.include_titleBar);
        tv_memberName = (TextView) convertView.findViewById(R.id.tv_memberName);
        tv_cardCount = (TextView) convertView.findViewById(R.id.tv_cardCount);
        rnView = (ReactRootView) convertView.findViewById(R.id.rnView);
        rl_cardShow = (RelativeLayout) convertView.findViewById(R.id.rl_cardShow);
        rl_health_archives = (RelativeLayout) convertView.findViewById(R.id.rl_health_archives);
        rl_lastVisit = (RelativeLayout) convertView.findViewById(R.id.rl_lastVisit);
        tv_lastVisit_date = (TextView) convertView.findViewById(R.id.tv_lastVisit_date);
        tv_lastVisit_title = (TextView) convertView.findViewById(R.id.tv_lastVisit_title);
        tv_lastVisit_des = (TextView) convertView.findViewById(R.id.tv_lastVisit_des);
        rl_lastDrug = (RelativeLayout) convertView.findViewById(R.id.rl_lastDrug);
        tv_lastDrug_date = (TextView) convertView.findViewById(R.id.tv_lastDrug_date);
        tv_lastDrug_des = (TextView) convertView.findViewById(R.id.tv_lastDrug_des);
        rl_lastPhysical = (RelativeLayout) convertView.findViewById(R.id.rl_lastPhysical);
        tv_lastPhysical_date = (TextView) convertView.findViewById(R.id.tv_lastPhysical_date);
        tv_lastPhysical_des = (TextView) convertView.findViewById(R.id.tv_lastPhysical_des);
        fl_bindCard_blank = (FrameLayout) convertView.findViewById(R.id.fl_bindCard_blank);
        rl_bindCard_blank = (RelativeLayout) convertView.findViewById(R.id.rl_bindCard_blank);
        btn_bindCard = (Button) convertView.findViewById(R.id.btn_bindCard);
        rl_bindCard_blank_waiting = (RelativeLayout) convertView.findViewById(R.id.rl_bindCard_blank_waiting);
        btn_bindCard_waiting = (Button) convertView.findViewById(R.id.btn_bindCard_waiting);
        rl_notice = (RelativeLayout) convertView.findViewById(R.id.rl_notice);
        tv_notice = (TextView) convertView.findViewById(R.id.tv_notice);
        iv_notice = (ImageView) convertView.findViewById(R.id.iv_notice);
        rv_module = (RecyclerView) convertView.findViewById(R.id.rv_module);

    }

    /**
     * Configures the collapsing header, sets the message icon, shows placeholder and cached
     * content, then starts the ad, service, member, notice and module requests. These requests run
     * independently, and each one updates only its own part of the screen.
     */
    @Override
    public void initData(Bundle savedInstanceState) {
        // Registers this fragment as the scrollable container, so the collapsing layout asks
        // getScrollableView for the ScrollView.
        collapsingLayout.setCurrentScrollableContainer(this);
        int statusHeight = SystemBarUtils.getStatusHeight(context);
        // Converts 48dp to pixels for the current density, e.g. 48 × 3.0 = 144px; on API 19 and
        // above the status bar height is added, e.g. 144 + 72 = 216, so the header collapses
        // beneath both bars.
        int titleBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());

        if (Build.VERSION.SDK_INT >= 19) {
            collapsingLayout.setTopOffset(titleBarHeight + statusHeight);
        } else {
            collapsingLayout.setTopOffset(titleBarHeight);
        }
        //Api4.4以上，可以设置沉浸式状态栏
        if (Build.VERSION.SDK_INT >= 19) {
            setFillStatusBarHeight();
        }

        // The filler and title background start fully transparent; the collapsing scroll listener
        // in setListener raises their alpha as the header collapses.
        statusBar_fill.setAlpha((float) 0);
        titleBar_bg.setAlpha((float) 0);


        // Red-dot flag shared with the registration path in getMemberInfoBySever (which sets it)
        // and the message button click (which clears it).
        boolean isNewReport = (boolean) SPUtils.get(MainApplication.getContext(), "report_push", false);

        if (isNewReport) {
            titleBar_msg.setImageResource(R.drawable.vector_menu_message_new_24);
        } else {
            titleBar_msg.setImageResource(R.drawable.vectort_menu_message_24);
        }

        //1.初始化AdList
        List<Advertisement> adList = new ArrayList<>();
        //2.测试数据
        int[] adPicResIds = {
                R.mipmap.ad_replace,
        };
        // Builds one placeholder advertisement per local drawable, all with the same target URL,
        // so the carousel has a page before the server answers.
        for (int picRes : adPicResIds) {
            Advertisement advertisement = new Advertisement();
            advertisement.setPicRes(picRes);
            advertisement.setTargetUrl("http://www.test.example/");
            adList.add(advertisement);
        }

        //展示数据
        showAdPageUI(adList);
        //向服务器正式请求
        getAdPageByServer();

        getHospitalServiceByServer();
        // An empty network type means no connection, so the last cached patient is shown instead
        // of starting a request.
        if (TextUtils.isEmpty(NetUtils.GetNetworkType(context))) {
            getMemberInfoByCache();
        } else {
            getMemberInfoBySever();
        }

        //获取最新的公告
        getNoticeByServer();

        //获取服务列表
        getModuleItemByServer();

    }


    /**
     * Requests advertisements for one fixed location code; on success the parsed list is stored in
     * adList and the carousel is rebuilt with it.
     */
    public void getAdPageByServer() {
        String locationCode = "Mobile_Android_Homepage";
        // /app/getAdvert##1.2.0##
        HttpHelper.get(UrlWrapper.getRequestUrl("/app/getAdvert##1.2.0##",
                new String[]{"locationCode"}, new String[]{locationCode}),

                new BaseEntryResponse(Constant.URIEncoding) {

                    @Override
                    public void success(BaseEntry baseEntry) {

                        String data = baseEntry.getData();
                        // Replaces the placeholder list; nothing here handles a failed request, so
                        // in that case the placeholder page stays.
                        adList = JSON.parseArray(data, Advertisement.class);
                        showAdPageUI(adList);

                    }
                });
    }


    /**
     * Requests the hospital service list for the user id and the current pid, and on success
     * renders it in lv_service.
     */
    public void getHospitalServiceByServer() {
        String pid = MainApplication.getCurrentPid();
        HttpHelper.get(UrlWrapper.getRequestUrl("/app/hospital_service/all##1.2.0##",
                new String[]{"userId", "pid", "serviceVersion"},
                new String[]{userId, pid, serviceVersion}),

                new BaseEntryResponse(Constant.URIEncoding) {
                    @Override
                    public void success(BaseEntry baseEntry) {
                        String data = baseEntry.getData();
                        serviceInfoList = JSON.parseArray(data, ServiceInfo.class);
                        showServiceUI();
                    }
                });
    }


    /**
     * Loads the member from the server behind a wait dialog; success updates the screen, shows the
     * prompt that follows registration, stores pid and name in MainApplication, routes any pending
     * push message and writes the patient to cache.
     */
    public void getMemberInfoBySever() {
        String pid = MainApplication.getCurrentPid();
        //##1.3.5##
        HttpHelper.get(UrlWrapper.getRequestUrl("/app/patient/getInfos##1.3.5##",
                new String[]{"userId", "pid", "serviceVersion"},
                new String[]{userId, pid, serviceVersion}),

                new BaseEntryResponse(Constant.URIEncoding) {

                    // Shows the wait dialog when the request starts; the dialog is created only
                    // once a context is available.
                    @Override
                    public void onStart() {
                        super.onStart();
                        if (waitInstance == null && context != null) {
                            waitInstance = CustomedDialog.getWaitInstance(context, "正在加载...");
                        }
                        CustomedDialog.showDialog(waitInstance);

                    }


                    // Steps run in order: display, registration prompt, store pid and name, push
                    // routing, caching. bindCardFromRN, which push routing may call, needs patient
                    // to be set already.
                    @Override
                    public void success(BaseEntry baseEntry) {
                        String data = baseEntry.getData();
                        patient = JSON.parseObject(data, Patient.class);
                        showMemberInfoUI();
                        //注册后进入：标记新消息，并弹出绑卡提示对话框
                        if (mainActivity != null && mainActivity.isFromRegist()) {
                            SPUtils.put(MainApplication.getContext(), "report_push", true);
                            if (titleBar_msg != null) {
                                titleBar_msg.setImageResource(R.drawable.vector_menu_message_new_24);
                            }
                            if (context != null) {
                                dialogBindCardFromRegist();
                            }
                        }

                        //缓存pid和姓名
                        if (patient != null) {
                            // Empty values from the server do not overwrite the pid or member name
                            // held in MainApplication.
                            if (!TextUtils.isEmpty(patient.getPid())) {
                                MainApplication.setCurrentPid(patient.getPid());
                            }
                            if (!TextUtils.isEmpty(patient.getName())) {
                                MainApplication.setCurrentMemberName(patient.getName());
                            }
                        }
                        //处理消息推送
                        pushMessageHandler();

                        //在子线程缓存当前用户基本信息
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Written off the main thread; the thread captures the patient
                                // field, so it writes whatever the field holds when it runs.
                                CacheUtils.saveCurrentPatient(patient);
                            }
                        }).start();
                    }

                    // The dialog is dismissed in both terminal callbacks, so the dialog shown in
                    // onStart closes whether the request succeeds or fails.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                        super.onSuccess(statusCode, headers, rawJsonResponse, response);
                        CustomedDialog.dismissDialog(waitInstance);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                        super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                        CustomedDialog.dismissDialog(waitInstance);
                    }
                });
    }


    /**
     * Offline path: shows whatever CacheUtils returns; when that is null, showMemberInfoUI leaves
     * the views untouched.
     */
    private void getMemberInfoByCache() {
        patient = CacheUtils.getCurrentPatient();
        showMemberInfoUI();
    }

    /**
     * 获取最新的公告
     */
    private void getNoticeByServer() {
        // Requests notices for the running app version name; on success the first notice is shown,
        // and on failure the notice bar is hidden.
        String versionName = MainApplication.APP_VERSION_NAME;
        //  /app/getNotice##1.2.8##
        HttpHelper.get(UrlWrapper.getRequestUrl("/app/getNotice##1.2.8##",
                new String[]{"version"}, new String[]{versionName}),

                new BaseEntryResponse(Constant.URIEncoding) {
                    @Override
                    public void success(BaseEntry baseEntry) {
                        String data = baseEntry.getData();
                        noticeInfoList = JSON.parseArray(data, NoticeInfo.class);
                        showNoticeUI(noticeInfoList);
                    }

                    // Only hides the bar; it does not call the superclass handler.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                        if (rl_notice != null) {
                            rl_notice.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Shows the first notice's title; an empty or null list, or a null first entry, hides the bar
     * instead.
     */
    private void showNoticeUI(List<NoticeInfo> noticeInfoList) {
        if (noticeInfoList != null && noticeInfoList.size() > 0) {
            NoticeInfo noticeInfo = noticeInfoList.get(0);
            if (rl_notice != null && tv_notice != null && noticeInfo != null) {
                rl_notice.setVisibility(View.VISIBLE);
                tv_notice.setText(noticeInfo.getNoticeTitle());
            } else if (rl_notice != null) {
                rl_notice.setVisibility(View.GONE);
            }
        } else if (rl_notice != null) {
            rl_notice.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the member summary from patient. Its output depends on two things: whether cardCount
     * is positive, and which of last visit, last drug and last physical are present.
     */
    private void showMemberInfoUI() {

        // With no patient nothing changes, so the views keep their layout defaults or the previous
        // member's values.
        if (patient != null) {
            try {
                String name = patient.getName();
                int cardCount = patient.getCardCount();

                if (titleBar_navigation != null) {
                    titleBar_navigation.setText(name);
                }

                // The member name is also copied into the title bars of the medical-record and
                // doctor fragments, which MainActivity exposes.
                if (mainActivity != null && mainActivity.getMrFragment().getTitleBar_navigation() != null) {
                    mainActivity.getMrFragment().getTitleBar_navigation().setText(name);
                }

                if (mainActivity != null && mainActivity.getDoctorFragment().getTitleBar_navigation() != null) {
                    mainActivity.getDoctorFragment().getTitleBar_navigation().setText(name);
                }

                if (tv_memberName != null) {
                    tv_memberName.setText(name);
                }
                if (tv_cardCount != null) {
                    tv_cardCount.setText(String.valueOf(cardCount));
                }

                // With at least one card the blank bind-card frame is hidden, and each history
                // panel is shown only when its record exists.
                if (cardCount > 0) {

                    if (fl_bindCard_blank != null) {
                        fl_bindCard_blank.setVisibility(View.GONE);
                    }

                    // The panel is hidden first and shown only if a record exists, so a stale
                    // panel from an earlier member disappears.
                    ClinicVisitRecord lastClinicVisit = patient.getLastClinicVisit();
                    if (rl_lastVisit != null) {
                        rl_lastVisit.setVisibility(View.GONE);
                    }
                    String lastVisitDate, lastVisitTitle, lastVisitDes;
                    if (lastClinicVisit != null) {
                        if (rl_lastVisit != null) {
                            rl_lastVisit.setVisibility(View.VISIBLE);
                        }
                        lastVisitDate = DateUtils.getDate(lastClinicVisit.getStartDateTime());
                        if (tv_lastVisit_date != null) {
                            tv_lastVisit_date.setText(lastVisitDate);
                        }
                        lastVisitTitle = lastClinicVisit.getDiagnosis();
                        // Missing diagnosis, hospital and department each get their own
                        // placeholder text.
                        if (TextUtils.isEmpty(lastVisitTitle)) {
                            lastVisitTitle = "暂无诊断结果";
                        }
                        if (tv_lastVisit_title != null) {
                            tv_lastVisit_title.setText(lastVisitTitle);
                        }
                        String lastH = lastClinicVisit.getHospitalName();
                        if (TextUtils.isEmpty(lastH)) {
                            lastH = "暂无医院";
                        }
                        String lastD = lastClinicVisit.getVisitDept();
                        if (TextUtils.isEmpty(lastD)) {
                            lastD = "暂无科室";
                        }
                        // For example hospital "H" and an empty department give "H|暂无科室".
                        lastVisitDes = lastH + "|" + lastD;
                        if (tv_lastVisit_des != null) {
                            tv_lastVisit_des.setText(lastVisitDes);
                        }
                    }


                    // The drug panel is hidden when there is no last prescription; otherwise it
                    // shows the date and a joined list of drug names.
                    RecipeData lastDrug = patient.getLastDrug();
                    if (lastDrug == null) {
                        if (rl_lastDrug != null) {
                            rl_lastDrug.setVisibility(View.GONE);
                        }
                    } else {
                        if (rl_lastDrug != null) {
                            rl_lastDrug.setVisibility(View.VISIBLE);
                        }
                        String lastDrugsDate = lastDrug.getLastDrugsDate();
                        if (tv_lastDrug_date != null) {
                            tv_lastDrug_date.setText(lastDrugsDate);
                        }


                        List<String> drugs = lastDrug.getDrugs();
                        String lastDrugDes = "";
                        String tok = "";
                        // Joins names with ";" and puts no separator after the last one:
                        // ["A","B","C"] becomes "A;B;C". A null or empty list gives "".
                        for (int i = 0; drugs != null && i < drugs.size(); i++) {
                            String drug = drugs.get(i);
                            if (i == drugs.size() - 1) {
                                tok = "";
                            } else {
                                tok = ";";
                            }
                            lastDrugDes = lastDrugDes + drug + tok;
                            drug = null;
                            tok = null;
                        }
                        if (tv_lastDrug_des != null) {
                            tv_lastDrug_des.setText(lastDrugDes);
                        }
                    }


                    // The physical exam panel follows the same hide-then-show pattern as the visit
                    // panel; its description is hospital name and appointment type joined by "-".
                    LastPhysical lastPhysical = patient.getLastMedical();
                    if (rl_lastPhysical != null) {
                        rl_lastPhysical.setVisibility(View.GONE);
                    }
                    String lastPhysicalDate, lastPhysicalDes;
                    if (lastPhysical != null) {
                        if (rl_lastPhysical != null) {
                            rl_lastPhysical.setVisibility(View.VISIBLE);
                        }
                        if (tv_lastPhysical_date != null) {
                            lastPhysicalDate = lastPhysical.getCheckinTime();
                            tv_lastPhysical_date.setText(lastPhysicalDate);

                        }
                        String lastH = lastPhysical.getHospitalName();
                        String lastT = lastPhysical.getTestAppointmentType();
                        lastPhysicalDes = lastH + "-" + lastT;
                        if (tv_lastPhysical_des != null) {
                            tv_lastPhysical_des.setText(lastPhysicalDes);
                        }
                    }

                    // When the member has cards but none of the three records exist, the blank
                    // frame comes back with the waiting panel, whose button reloads member info,
                    // in place of the bind button.
                    if (rl_lastVisit != null && rl_lastDrug != null && rl_lastPhysical != null
                            && rl_lastVisit.getVisibility() == View.GONE && rl_lastDrug.getVisibility() == View.GONE
                            && rl_lastPhysical.getVisibility() == View.GONE) {
                        if (fl_bindCard_blank != null) {
                            fl_bindCard_blank.setVisibility(View.VISIBLE);
                        }
                        if (rl_bindCard_blank != null) {
                            rl_bindCard_blank.setVisibility(View.GONE);
                        }
                        if (rl_bindCard_blank_waiting != null) {
                            rl_bindCard_blank_waiting.setVisibility(View.VISIBLE);
                        }
                    }


                } else {

                    // With no cards all history panels are hidden, and the blank frame shows the
                    // bind-card panel.
                    if (rl_lastVisit != null) {
                        rl_lastVisit.setVisibility(View.GONE);
                    }
                    if (rl_lastDrug != null) {
                        rl_lastDrug.setVisibility(View.GONE);
                    }
                    if (rl_lastPhysical != null) {
                        rl_lastPhysical.setVisibility(View.GONE);
                    }
                    if (fl_bindCard_blank != null) {
                        fl_bindCard_blank.setVisibility(View.VISIBLE);
                    }
                    if (rl_bindCard_blank_waiting != null) {
                        rl_bindCard_blank_waiting.setVisibility(View.GONE);
                    }
                    if (rl_bindCard_blank != null) {
                        rl_bindCard_blank.setVisibility(View.VISIBLE);
                    }
                }
            }catch (NullPointerException e){
                // A NullPointerException anywhere in the summary is swallowed and reported as an
                // analytics event named after this class; the views stay as far as they had been
                // updated.
                UmengAnalyticsUtils.onEvent(MainApplication.getContext(),HomeFragment.class.getName());
            }
        }
    }

    /**
     * Builds a new adapter on each call and skips rendering while the fragment has no context.
     */
    private void showServiceUI() {
        if (context != null) {
            ServiceAdapter serviceAdapter = new ServiceAdapter(context);
            lv_service.setAdapter(serviceAdapter);
            serviceAdapter.setData(serviceInfoList);
        }

    }


    /**
     * 广告展示控件初始化
     *
     * @param adList
     */
    private void showAdPageUI(List<Advertisement> adList) {
        // Rebuilds the adapter and indicator on each call; tapping a page opens its target URL in
        // HtmlActivity with urlType 10.
        if (context != null) {
            loopPagerAdapter = new LoopPagerAdapter(context, adList);
            loopViewPager.setAdapter(loopPagerAdapter);
            circleIndicator.setViewPager(loopViewPager);
            loopPagerAdapter.setOnLoopPagerClickListener(new LoopPagerAdapter.OnLoopPagerClickListener() {
                @Override
                public void onLoopPagerClick(String targetUrl) {
                    //点击广告
                    Intent intent = new Intent(context, HtmlActivity.class);
                    intent.putExtra("urlType", 10);
                    intent.putExtra("url", targetUrl);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * 获取服务项目列表
     */
    private void getModuleItemByServer() {
        // Requests the module items for the app version name; on success initModuleItem builds the
        // grid. On failure the grid is left as it was.
        String appVersion = MainApplication.APP_VERSION_NAME;
        //  /app/service/items##1.3.3##
        HttpHelper.get(UrlWrapper.getRequestUrl("/app/service/items##1.3.3##",
                new String[]{"appVersion"}, new String[]{appVersion}),

                new BaseEntryResponse(Constant.URIEncoding) {
                    @Override
                    public void success(BaseEntry baseEntry) {
                        String data = baseEntry.getData();
                        moduleItemList = JSON.parseArray(data, Item.class);
                        initModuleItem();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                        super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);

                    }
                });
    }

    /**
     * 初始化item布局，或区别size的位置
     */
    private void initModuleItem() {
        // An empty or missing list leaves rv_module without a layout manager or adapter.
        if (moduleItemList == null || moduleItemList.size() == 0) {
            return;
        }
        // The grid has 6 spans, so a span size of 2 puts three items in a row and a span size of 3
        // puts two.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 6);
        int spanSize = gridLayoutManager.getSpanCount() / 3;
        final int finalSpanSize;
        // Two or four items are laid out two per row; every other count uses three per row, e.g. 3
        // or 6 items fill one or two full rows.
        switch (moduleItemList.size()) {
            case 2:
            case 4:
                spanSize = gridLayoutManager.getSpanCount() / 2;
                break;
            default:
                break;
        }
        finalSpanSize = spanSize;
        // With exactly five items, positions 0 to 2 take 2 spans each and positions 3 and 4 take 3
        // each, giving rows of three and two that both fill all 6 spans.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                //5个的时候
                if (moduleItemList.size() == 5) {
                    //在第4个或者第5个元素的时候
                    if (position == 3 || position == 4) {
                        return gridLayoutManager.getSpanCount() / 2;
                    } else {
                        return finalSpanSize;
                    }
                } else {
                    return finalSpanSize;
                }
            }
        });
        // Each call adds another divider decoration to the same RecyclerView.
        rv_module.setLayoutManager(gridLayoutManager);
        rv_module.addItemDecoration(new DividerGridItemDecoration(context));
        MyRecyclerAdapter myRecyclerAdapter = new MyRecyclerAdapter(context, R.layout.fragment_home_module_item, moduleItemList);
        // Item clicks are routed first by service code; any other code is routed by target page
        // type.
        myRecyclerAdapter.setOnItemClickListener(new MyRecyclerAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Item item = moduleItemList.get(position);
                String serviceCode = item.getServiceCode();
                String targetPageType = item.getTargetPageType();
                String targetUrl = item.getTargetUrl();
                int itemClick = -1;
                // The four codes with their own handlers open card binding, a new order, the
                // health record and the drug reminder.
                switch (serviceCode) {
                    case "000001"://绑定就诊卡
                        bindCardFromRN();
                        break;
                    case "000002"://新开医嘱单
                        newMedicine();
                        break;
                    case "000003"://健康档案
                        healthRecordFromH5();
                        break;
                    case "000004"://服药提醒
                        drugRemindFromRN();
                        break;
                    default:
                        //服务未定义
                        switch (targetPageType) {
                            case "1":
                                itemClick = 0;
                                break;
                            case "2":
                                itemClick = 1;
                                break;
                            case "3":
                                itemClick = 2;
                                break;
                        }
                        //根据目标页面类型，跳转不同页面
                        switch (itemClick) {
                            case 0://H5
                                undefinedModuleFromH5(targetUrl);
                                break;
                            case 1://原生
                                ToastUtils.showToast("请升级新版后使用");
                                break;
                            case 2://RN
                                undefinedModuleFromRN(serviceCode);
                                break;
                        }
                        break;
                }
            }

            // Long clicks are accepted and ignored.
            @Override
            public void onItemLongClick(int position) {

            }
        });
        rv_module.setAdapter(myRecyclerAdapter);
        rv_module.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Sends all header, summary and notice clicks to onClick; also adds the collapse effect and
     * the service list click handler.
     */
    @Override
    public void setListener() {

        titleBar_msg.setOnClickListener(this);
        rl_cardShow.setOnClickListener(this);
        titleBar_navigation.setOnClickListener(this);
        include_titleBar.setOnClickListener(this);
        rl_health_archives.setOnClickListener(this);
        rl_lastVisit.setOnClickListener(this);
        rl_lastDrug.setOnClickListener(this);
        rl_lastPhysical.setOnClickListener(this);
        btn_bindCard.setOnClickListener(this);
        btn_bindCard_waiting.setOnClickListener(this);
        tv_notice.setOnClickListener(this);
        iv_notice.setOnClickListener(this);
        //1.收放部局的监听
        collapsingLayout.setOnScrollListener(new CollapsingLayout.OnScrollListener() {
            @Override
            public void onScroll(int currentY, int maxY) {

                // Integer division moves the carousel at half the scroll speed, e.g. currentY 151
                // gives 75 pixels, which gives a parallax effect.
                loopViewPager.setTranslationY(currentY / 2);

                // Fades the title bar in linearly: currentY 150 of maxY 300 gives alpha 0.5, and a
                // fully collapsed header gives 1.0.
                float alpha = 1.0f * currentY / maxY;
                statusBar_fill.setAlpha(alpha);
                titleBar_bg.setAlpha(alpha);
            }
        });

        // Opens the tapped service's URL in HtmlActivity with urlType 9 and passes the service
        // name as the page title extra.
        lv_service.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //点击了服务
                ServiceInfo serviceInfo = (ServiceInfo) lv_service.getAdapter().getItem(i);
                String targetUrl = serviceInfo.getTargetUrl();
                Logger.i("====================服务" + "  " + "targetUrl:" + targetUrl);
                Intent intent = new Intent(context, HtmlActivity.class);
                intent.putExtra("url", targetUrl);
                intent.putExtra("urlType", 9);
                intent.putExtra("home_service_title", serviceInfo.getServiceName());
                startActivity(intent);
            }
        });

    }

    /**
     * Dispatches by view id; each case either navigates, toggles a panel or reloads data.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_bindCard:
                bindCardFromRN();
                break;
            case R.id.tv_notice:
                // Opens the same first notice whose title the bar shows, with urlType 13.
                if (noticeInfoList != null && noticeInfoList.size() > 0) {
                    NoticeInfo noticeInfo = noticeInfoList.get(0);
                    if (noticeInfo != null) {
                        Intent intent = new Intent(context, HtmlActivity.class);
                        intent.putExtra("url", noticeInfo.getUrl());
                        intent.putExtra("urlType", 13);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.iv_notice:
                // The close icon hides the notice bar until a notice is shown again.
                if (rl_notice != null && rl_notice.getVisibility() == View.VISIBLE) {
                    rl_notice.setVisibility(View.GONE);
                }
                break;
            case R.id.rl_health_archives:
                Intent intent_archives = new Intent(context, HealthArchivesActivity.class);
                startActivity(intent_archives);
                break;
            case R.id.rl_lastVisit:
                // Passes the last clinic visit to the record details screen as a Serializable
                // extra.
                ClinicVisitRecord clinicVisitRecord = patient.getLastClinicVisit();
                if (clinicVisitRecord != null) {
                    Intent intent = new Intent(context, MRecordDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("clinicVisitRecord", clinicVisitRecord);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                break;
            case R.id.rl_lastDrug:
                // Opens the recent drug report list only when the last prescription has at least
                // one drug.
                if (patient.getLastDrug() != null && patient.getLastDrug().getDrugs().size() > 0) {
                    ArrayList<DocIndex> docIndexs = patient.getLastDrug().getDocIndexs();

                    // On API 21 and above, the document index list and its size go through
                    // CacheUtils and the React Native host opens with the reportScanRecentDrug
                    // entry; older devices get the list as an extra in DiagnoseReportScanActivity.
                    if (Build.VERSION.SDK_INT >= 21) {
                        //low memory on demond
                        CacheUtils.saveCurrentVisitRecentDrugRecordList(docIndexs);
                        CacheUtils.saveCurrentVisitRecentDrugDataCount(docIndexs.size());
                        Intent intent = new Intent(context, MyReactNativeActivity.class);
                        SPUtils.put(MainApplication.getContext(), "RNModuleEnter", "reportScanRecentDrug");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, DiagnoseReportScanActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("docIndexes", docIndexs);
                        intent.putExtras(bundle);
                        startActivity(intent);

                    }

                }

                break;
            case R.id.rl_lastPhysical:

                if (patient.getLastMedical() != null) {
                    LastPhysical lastMedical = patient.getLastMedical();
                    // Converts the last physical exam into a ClinicVisitRecord, the type
                    // PhysicalExaminationActivity reads. The member name and id number go into the
                    // relationship and next-of-ken fields, and the data source is set to 1.
                    ClinicVisitRecord lastPhysical = new ClinicVisitRecord();
                    lastPhysical.setStartDateTime(DateUtils.getDate(lastMedical.getCheckinTime()));
                    lastPhysical.setHospitalName(lastMedical.getHospitalName());
                    lastPhysical.setDiagnosis(lastMedical.getTestAppointmentType());
                    lastPhysical.setRelationship(patient.getName());
                    lastPhysical.setNextOfKen(patient.getIdNo());
                    lastPhysical.setVisitId(lastMedical.getVisitId());
                    lastPhysical.setHospitalNo(lastMedical.getHospitalNo());
                    lastPhysical.setDataResoure(1);
                    lastPhysical.setPatientId(lastMedical.getPatientId());
                    Intent intent = new Intent(context, PhysicalExaminationActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("clinicVisitRecord", lastPhysical);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                break;
            case R.id.btn_bindCard_waiting:
                // Same network check as initData: with no network the cached patient is shown,
                // otherwise the member info is requested again.
                if (TextUtils.isEmpty(NetUtils.GetNetworkType(context))) {
                    getMemberInfoByCache();
                } else {
                    getMemberInfoBySever();
                }
                break;
            case R.id.titleBar_navigation:
                // Opens MainActivity's drawer from the start edge; nothing happens if setActivity
                // was never called.
                if (mainActivity != null) {
                    mainActivity.openDrawerLayout(Gravity.START);
                }
                break;
            case R.id.titleBar_msg:
                //将红点灭掉
                SPUtils.put(MainApplication.getContext(), "report_push", false);
                // Clears the red dot both in preferences and on the icon before opening the
                // message list.
                titleBar_msg.setImageResource(R.drawable.vectort_menu_message_24);
                pushToMsgList();
                break;
        }
    }


    /**
     * Handles the result of the new-order screen that newMedicine starts with request code 8212.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 8212:
                if (intent != null) {
                    //重新构造的内容
                    ArrayList<String> fileList = intent.getStringArrayListExtra("fileList");
                    CustomMrInfo customMrInfo = (CustomMrInfo) intent.getSerializableExtra("customMrInfo");
                    String visitId = intent.getStringExtra("visitId");
                    // An upload starts only when there is at least one file, a visit id and a
                    // record; any of them missing drops the result without feedback.
                    if ((fileList != null && fileList.size() > 0) && !TextUtils.isEmpty(visitId) && customMrInfo != null) {
                        // Encoding runs in the background; the POST is sent from onPostExecute.
                        new UpLoadTask(visitId, customMrInfo, fileList).execute();
                    }
                }
                break;
        }


    }


    /**
     * 新开一个activity
     */
    public void bindCardFromRN() {
        // Does nothing until a patient is loaded; otherwise stores bindCard as the React Native
        // entry and also passes it as the params extra.
        if (patient != null) {
            SPUtils.put(MainApplication.getContext(), "RNModuleEnter", "bindCard");
            Intent intent = new Intent(context, MyReactNativeActivity.class);
            intent.putExtra("params", "bindCard");
            startActivity(intent);
        }
    }


    /**
     * Request code 8212 links this launch to the branch in onActivityResult that uploads images.
     */
    public void newMedicine() {
        Intent intent_mr = new Intent(context, NewMedicineActivity.class);
        startActivityForResult(intent_mr, 8212);
    }

    /**
     * Builds a query string from user id, pid and the optional name and id number, encrypts it
     * with DesAlgorithm, and opens the resulting URL in HtmlActivity2 with urlType 12.
     */
    public void healthRecordFromH5() {
        if (patient != null) {
            StringBuffer stringBuffer = new StringBuffer();
            String userId = MainApplication.getCurrentUserId();
            String pid = patient.getPid();
            String patientName = patient.getName();
            String idNo = patient.getIdNo();
            // For example user id u1, pid p1, an empty name and an id number n give
            // "userId=u1&pid=p1&idNo=n"; values are not URL-encoded before encryption.
            stringBuffer.append("userId=").append(userId).append("&").append("pid=").append(pid);
            if (!TextUtils.isEmpty(patientName)) {
                stringBuffer.append("&").append("patientName=").append(patientName);
            }
            if (!TextUtils.isEmpty(idNo)) {
                stringBuffer.append("&").append("idNo=").append(idNo);

            }
            String s = stringBuffer.toString();
            //加密
            try {
                // If encryption or URL building throws, the stack trace is printed and no page
                // opens.
                String des = DesAlgorithm.encrypt(s, "your_key");
                String healthRecordUrl = UrlWrapper.getHealthRecordUrl(new String[]{"parameter"}, new String[]{des});
                Intent intent = new Intent(context, HtmlActivity2.class);
                intent.putExtra("urlType", 12);
                intent.putExtra("url", healthRecordUrl);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 服药提醒，RN
     */
    private void drugRemindFromRN() {
        // Requires a loaded patient; stores drugRemind as the entry name before starting the React
        // Native host.
        if (patient != null) {
            SPUtils.put(MainApplication.getContext(), "RNModuleEnter", "drugRemind");
            Intent intent = new Intent(context, MyReactNativeActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 服务未定义的，H5
     */
    private void undefinedModuleFromH5(String targetUrl) {
        // Opens the module's target URL in HtmlActivity0; no urlType extra is set here.
        Intent intent = new Intent(context, HtmlActivity0.class);
        intent.putExtra("url", targetUrl);
        startActivity(intent);
    }

    /**
     * 服务未定义的，RN
     */
    private void undefinedModuleFromRN(String serviceCode) {
        // The raw service code becomes the entry name for the React Native host.
        SPUtils.put(MainApplication.getContext(), "RNModuleEnter", serviceCode);
        Intent intent = new Intent(context, MyReactNativeActivity.class);
        startActivity(intent);
    }

    /**
     * 注册成功后的对话框，提示用户绑卡
     */
    private void dialogBindCardFromRegist() {
        // Not cancelable, so the user has to pick one of the two buttons in the custom layout.
        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(context).setCancelable(false).create();
        }
        // The content view is set after show(), because an AlertDialog installs its own layout
        // when first shown, which would replace content set earlier.
        alertDialog.show();
        alertDialog.getWindow().setContentView(R.layout.dialog_regist_success);
        alertDialog.getWindow().findViewById(R.id.btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Either button clears MainActivity's registration flag; positive starts card
                // binding first.
                mainActivity.setFromRegist(false);
                alertDialog.dismiss();
            }
        });
        alertDialog.getWindow().findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bindCardFromRN();
                mainActivity.setFromRegist(false);
                alertDialog.dismiss();
            }
        });
    }

    /**
     * 跳转到消息列表
     */
    public void pushToMsgList() {
        // Shared by the message button and push routing; stores messageList as the entry name for
        // the React Native host.
        SPUtils.put(MainApplication.getContext(), "RNModuleEnter", "messageList");
        Intent intent = new Intent(context, MyReactNativeActivity.class);
        startActivity(intent);
    }

    /**
     * 根据推送消息类型做不同的处理：0、5 跳转消息列表，7 绑定就诊卡
     */
    private void pushMessageHandler() {
        // Acts once per fragment instance and only after setActivity; message types "0" and "5"
        // open the message list, "7" starts card binding, and any other type does nothing.
        if (mainActivity != null && !pushMessageHandled) {
            pushMessageHandled = true;
            String msgType = mainActivity.getMsgType();
            switch (msgType) {
                case "0":
                case "5":
                    pushToMsgList();
                    break;
                case "7"://绑定就诊卡
                    bindCardFromRN();
                    break;
            }
        }
    }







    /**
     * API 大于4.4的时候，设置沉浸式标题布局，为了少侵入，把高度设置写代码里
     */
    @TargetApi(19)
    private void setFillStatusBarHeight() {
        // Width -1 is MATCH_PARENT; the height equals the status bar, so the filler sits exactly
        // behind it.
        int statusHeight = SystemBarUtils.getStatusHeight(context);
        statusBar_fill.setLayoutParams(new LinearLayout.LayoutParams(-1, statusHeight));
    }


    /**
     * RN中发送消息
     *
     * @param reactContext
     * @param eventName
     * @param params
     */
    private void sendEventToRN(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        // Looks up the device event emitter JS module on the given React context and emits the
        // named event; params may be null.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }


    /**
     * Hands the collapsing layout the ScrollView whose position decides when the header may expand
     * again.
     */
    @Override
    public View getScrollableView() {
        return scrollView;
    }

    /**
     * Off the main thread, encodes each selected image together with its stored report
     * classification into one JSON body. Back on the main thread, posts that body, and after
     * success deletes the local classification rows for the files the server returns.
     */
    private class UpLoadTask extends AsyncTask {
        private String visitId;
        private CustomMrInfo customMrInfo;
        private ArrayList<String> fileList;
        /**
         * Produced by doInBackground and read by onPostExecute; it stays null when there are no
         * files, and then nothing is posted.
         */
        private StringEntity stringEntity;

        public UpLoadTask(String visitId, CustomMrInfo customMrInfo, ArrayList<String> fileList) {
            this.visitId = visitId;
            this.customMrInfo = customMrInfo;
            this.fileList = fileList;
        }

        /**
         * Record-level fields come from customMrInfo, while the per-document pid, hospital, visit
         * type, user and start time all come from its first document.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            if (fileList != null && fileList.size() > 0) {
                //遍历文件路径，并组装JSONObject
                JSONObject jsonObject = new JSONObject();

                //封装客户信息
                jsonObject.put("diagnosis", customMrInfo.getDiagnosis());
                jsonObject.put("doctorName", customMrInfo.getDoctorName());
                jsonObject.put("endDateTime", customMrInfo.getEndDateTime());
                jsonObject.put("hospitalName", customMrInfo.getHospitalName());
                jsonObject.put("hospitalNo", customMrInfo.getHospitalNo());
                jsonObject.put("pid", customMrInfo.getPid());
                jsonObject.put("startDateTime", customMrInfo.getStartDateTime());
                jsonObject.put("userId", customMrInfo.getUserId());
                jsonObject.put("visitDept", customMrInfo.getVisitDept());
                jsonObject.put("visitDeptCode", customMrInfo.getVisitDeptCode());
                jsonObject.put("visitType", customMrInfo.getVisitType());


                //封装活动信息
                //Doucuments
                JSONArray jsonArray = new JSONArray();
                // With no documents the body is still built, carrying an empty documents array.
                ArrayList<CustomDocInfo> doucuments = customMrInfo.getDoucuments();

                //获取第一个

                if (doucuments != null && doucuments.size() > 0) {
                    CustomDocInfo customDocInfo = doucuments.get(0);
                    // Opened once for the whole loop; each file path is looked up for its
                    // classification.
                    ReportClassifyDbHelper dbHelper = new ReportClassifyDbHelper(context);

                    for (int i = 0; i < fileList.size(); i++) {
                        String filePath = fileList.get(i);

                        // path, reportType, reportTypeName, reportClass, reportClassName 从数据库里取值
                        String reportType = "";
                        String reportTypeName = "";
                        String reportClass = "";
                        String reportClassName = "";

                        Cursor cursor = dbHelper.selectByPath(filePath);

                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                String cursorPath = cursor.getString(cursor.getColumnIndex("path"));
                                // The first row whose path exactly matches supplies all four
                                // classification values; without a match they stay empty.
                                if (!TextUtils.isEmpty(cursorPath) && cursorPath.equals(filePath)) {
                                    reportType = cursor.getString(cursor.getColumnIndex("reportType"));
                                    reportTypeName = cursor.getString(cursor.getColumnIndex("reportTypeName"));
                                    reportClass = cursor.getString(cursor.getColumnIndex("reportClass"));
                                    reportClassName = cursor.getString(cursor.getColumnIndex("reportClassName"));
                                    break;
                                }
                            }
                            cursor.close();
                        }

                        JSONObject docJson = new JSONObject();
                        docJson.put("reportName", filePath);
                        docJson.put("reportType", reportType);
                        // An empty or null type name is sent as "未分类".
                        if (TextUtils.isEmpty(reportTypeName)) {
                            reportTypeName = "未分类";
                        }

                        docJson.put("reportTypeName", reportTypeName);
                        docJson.put("reportClass", reportClass);
                        docJson.put("reportClassName", reportClassName);


                        String fileType = "";
                        // The extension is the text after the last dot and is compared
                        // case-sensitively: "a.jpg" or "a.jpeg" give "1", "a.png" gives "2", and
                        // "a.JPG" or a path without a dot gives "".
                        int j = filePath.lastIndexOf(".");
                        String substring1 = filePath.substring(j + 1, filePath.length());
                        switch (substring1) {
                            case "jpg":
                            case "jpeg":
                                fileType = "1";
                                break;
                            case "png":
                                fileType = "2";
                                break;
                            default:
                                break;
                        }


                        docJson.put("fileType", fileType);
                        docJson.put("pid", customDocInfo.getPid());
                        docJson.put("hospitalNo", customDocInfo.getHospitalNo());
                        docJson.put("visitType", customDocInfo.getVisitType());
                        docJson.put("userId", customDocInfo.getUserId());
                        docJson.put("startDateTime", customDocInfo.getStartDateTime());

                        //把图片转为字符串放到JSONObject，内存不足时跳过该图片

                        activityManager.getMemoryInfo(memoryInfo);
                        // Memory is checked again for every file, so a low-memory state can begin
                        // partway through the list.
                        boolean lowMemory = memoryInfo.lowMemory;

                        // The first three files (i = 0, 1, 2) are always encoded; from the fourth
                        // on, a file is left out of the documents array entirely when memory is
                        // low, with one toast for each file left out.
                        if (i > 2 && lowMemory) {
                            if (mainActivity != null) {
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.showToast("内存不足，部分图片未能上传");
                                    }
                                });
                            }
                        } else {
                            // Decodes the file, applies the rotation read from the file by
                            // BitmapUtil, and compresses with a limit argument of 300 before
                            // Base64 encoding without line breaks.
                            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                            int degree = BitmapUtil.readPictureDegree(filePath);
                            bitmap = BitmapUtil.rotaingImageView(degree, bitmap);
                            byte[] bytesByBitmap = BitmapUtil.compressImage(bitmap, 300);
                            // When compression returns null the entry is still added, but without
                            // a doc field.
                            if (bytesByBitmap != null) {
                                String docStr = Base64.encodeToString(bytesByBitmap, Base64.NO_WRAP);
                                docJson.put("doc", docStr);
                                docStr = null;
                                bitmap = null;
                                bytesByBitmap = null;
                            }
                            docJson.put("visitId", visitId);
                            jsonArray.add(docJson);
                        }

                    }

                }
                // The array is stored under the key "doucuments", spelled as the record getter
                // spells it.
                jsonObject.put("doucuments", jsonArray);

                String s = jsonObject.toString();
                Logger.i("================图片上传参数：" + s);
                // Encoded with Constant.URIEncoding, while the response handler in onPostExecute
                // decodes as utf-8.
                stringEntity = new StringEntity(s, Constant.URIEncoding);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // A POST is sent only when doInBackground produced a body; the wait dialog is cleared
            // either way.
            if (fileList != null && fileList.size() > 0 && stringEntity != null) {

                HttpHelper.post(context,
                        UrlWrapper.getRequestUrl("/app/clinic_visit/updateImgs##1.2.0##", new String[0], new String[0])
                        , stringEntity, ContentType.APPLICATION_JSON.getMimeType(), new BaseEntryResponse("utf-8") {

                            @Override
                            public void success(BaseEntry baseEntry) {
                                String data = baseEntry.getData();
                                List<CustomDocInfo> customDocInfoList;
                                customDocInfoList = JSON.parseArray(data, CustomDocInfo.class);
                                if (customDocInfoList != null && customDocInfoList.size() > 0) {
                                    ReportClassifyDbHelper dbHelper = new ReportClassifyDbHelper(context);
                                    // Deletes the local classification row for each report path
                                    // that the server lists in its response.
                                    for (CustomDocInfo customDocInfo : customDocInfoList) {
                                        //parser key
                                        String reportNamePath = customDocInfo.getReportNamePath();
                                        //删除本地缓存
                                        dbHelper.deleteByPath(reportNamePath);
                                    }
                                }
                            }
                        });
            }
            // Runs whether or not a POST was sent, so any shared wait dialog is cleared once the
            // task finishes.
            CustomedDialog.clearWaitInstanceDismiss();
        }
    }

    /**
     * Gives access to the drawer, the registration flag, the push message type and the sibling
     * fragments; the null checks on mainActivity elsewhere cover the time before this is called.
     */
    public void setActivity(MainActivity activity) {
        this.mainActivity = activity;
    }

    /**
     * Exposed so other screens can update or react to this fragment's title bar views.
     */
    public Button getTitleBar_navigation() {
        return titleBar_navigation;
    }


    public ImageButton getTitleBar_msg() {
        return titleBar_msg;
    }

    public ReactRootView getRnView() {
        return rnView;
    }
}
