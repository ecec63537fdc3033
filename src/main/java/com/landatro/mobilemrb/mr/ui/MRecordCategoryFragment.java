/*
 * Shows the user's medical-record report categories as an always-expanded, pull-to-refresh list,
 * loading them from the server, or from the local cache when there is no network type. Filter
 * conditions arrive as FilterCondition events, are kept in five string lists, are encoded into
 * each request by parseFilterCondition, and also decide which blank page and which title-bar
 * filter icon showCategoryUI shows. Tapping a group with no first child, or any child, builds a
 * side-slip fragment carrying the category and the filters, opens the activity's end drawer and
 * sets openFlag, which onResume uses to reopen or close the drawers. setListener uses
 * expandableListView, which is assigned in initData, so initData must run first; the drawer and
 * title-bar steps are skipped while setMainActivity or setParentFragment has not been called.
 */
package com.landatro.mobilemrb.mr.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.base.BaseFragment;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.view.CustomedDialog;
import com.landatro.mobilemrb.common.view.refresh.ILoadingLayout;
import com.landatro.mobilemrb.common.view.refresh.PullToRefreshBase;
import com.landatro.mobilemrb.common.view.refresh.PullToRefreshExpandableListView;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.launcher.ui.MainActivity;
import com.landatro.mobilemrb.mr.adapter.MRecordCategoryAdapter;
import com.landatro.mobilemrb.mr.vo.FilterCondition;
import com.landatro.mobilemrb.mr.vo.ReportClass;
import com.landatro.mobilemrb.mr.vo.ReportType;
import com.landatro.mobilemrb.others.ui.HtmlActivity;
import com.landatro.mobilemrb.rn.MyReactNativeActivity;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.DateUtils;
import com.orhanobut.logger.Logger;
import com.zhuxing.frame.utils.NetUtils;
import com.zhuxing.frame.utils.SPUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Keeps the category list, paging and filter state in fields shared by the network callbacks, the
 * cache path, the saved-state hooks and the click listeners, all running on the UI thread except
 * the cache write.
 */
public class MRecordCategoryFragment extends BaseFragment {

    /**
     * Pull-to-refresh wrapper; the ExpandableListView inside it is fetched once in initData and
     * kept in expandableListView.
     */
    private PullToRefreshExpandableListView ptr_expandableListview;
    private MRecordCategoryAdapter mRecordCategoryAdapter;
    private String userId;
    /**
     * Holds the three alternative blank pages; when the list is empty showCategoryUI makes exactly
     * one of them VISIBLE and the other two INVISIBLE.
     */
    private FrameLayout fl_blank;
    private LinearLayout ll_blank_noCard;
    private LinearLayout ll_blank_haveCard;
    private LinearLayout ll_blank_filter; // 高级筛选无结果时的空页面
    private Button btn_bindCard;
    private Button btn_refresh;
    /**
     * Label proxy for the pull-from-start header, set up in initPullToRefresh and updated with the
     * refresh time on every pull.
     */
    private ILoadingLayout loadingLayoutProxy_start;
    private String lastRefreshTime = "";
    /**
     * Page number sent to the server; 1 makes a successful response replace the list, any other
     * value appends to it. Filter events, refreshUI and pulls reset it to 1.
     */
    private int currentPage = 1;
    /**
     * Null or empty selects the blank-page branch of showCategoryUI; it survives recreation
     * through onSaveState/onRestoreState, so initData can render it again without a request.
     */
    private ArrayList<ReportType> reportTypeList;
    /**
     * Created lazily in the request's onStart once the parent fragment has a context, then reused
     * for later requests.
     */
    private CustomedDialog waitInstance;
    /**
     * Injected through setMainActivity; every use is null-checked, so drawer handling is simply
     * skipped until it is set.
     */
    private MainActivity mainActivity;
    /**
     * Parent fragment injected through setParentFragment; used for the title-bar filter icon and
     * as the context for the wait dialog.
     */
    private MrFragment mRecordFragment;
    private ExpandableListView expandableListView;
    /**
     * Floating public-data prompt, shown only when categories exist and the "publicDataType"
     * preference is still true.
     */
    private LinearLayout ll_publicDataType;
    private Button bt_publicDataType;

    public MRecordCategoryFragment() {
    }

    /**
     * 创建此fragment
     */
    public static MRecordCategoryFragment newInstance() {
        MRecordCategoryFragment mRecordCategoryFragment = new MRecordCategoryFragment();
        return mRecordCategoryFragment;
    }

    @Override
    public View creatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mrecord_category, null);
        return view;
    }

    @Override
    public void initWidget(View view) {
        ptr_expandableListview = (PullToRefreshExpandableListView) view.findViewById(R.id.ptr_expandableListview);
        fl_blank = (FrameLayout) view.findViewById(R.id.fl_blank);
        ll_blank_noCard = (LinearLayout) view.findViewById(R.id.ll_blank_noCard);
        ll_blank_haveCard = (LinearLayout) view.findViewById(R.id.ll_blank_haveCard);
        ll_blank_filter = (LinearLayout) view.findViewById(R.id.ll_blank_filter);
        btn_bindCard = (Button) view.findViewById(R.id.btn_bindCard);
        btn_refresh = (Button) view.findViewById(R.id.btn_refresh);
        ll_publicDataType = (LinearLayout) view.findViewById(R.id.ll_publicDataType);
        bt_publicDataType = (Button) view.findViewById(R.id.bt_publicDataType);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // userId is read once here and reused by every later request, while pid is read again on
        // each request.
        userId = MainApplication.getCurrentUserId();
        //1.初始化Adapter
        mRecordCategoryAdapter = new MRecordCategoryAdapter(context);

        //2.获取可扩展列表
        expandableListView = ptr_expandableListview.getRefreshableView();

        //3.设置基本属性
        expandableListView.setGroupIndicator(null);
        // A zero cache colour hint and zero divider height let the adapter's own item views draw
        // the background and spacing.
        expandableListView.setCacheColorHint(0);
        expandableListView.setDividerHeight(0);

        //4.设置Adapter
        expandableListView.setAdapter(mRecordCategoryAdapter);

        // Must run after initWidget has found ptr_expandableListview, and before any pull can
        // update the label.
        initPullToRefresh();

        // Only pull-down is enabled, which matches onRefresh handling only PULL_FROM_START.
        ptr_expandableListview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        // A list restored in onRestoreState is shown straight away; otherwise an empty network
        // type means offline, so the cached list is used instead of a request.
        if (reportTypeList != null && reportTypeList.size() > 0) {
            showCategoryUI();
        } else {
            if (TextUtils.isEmpty(NetUtils.GetNetworkType(context))) {
                getReportCategoryByCache();
            } else {
                getReportCategoryByServer();
            }
        }

    }

    /**
     * Filter selections, taken by reference from the last FilterCondition event; a list that is
     * null or empty counts as no filter for that dimension.
     */
    private ArrayList<String> filter_medicalTypes;
    private ArrayList<String> filter_visitTypes;
    private ArrayList<String> filter_reportTypes;
    private ArrayList<String> filter_visitDates;
    private ArrayList<String> filter_diseases;

    /**
     * Stores the new filters and reloads from page 1; a null event keeps the previous filters but
     * still triggers the reload.
     */
    @Subscribe
    public void onEventBus(FilterCondition object) {
        if (object != null) {
            filter_medicalTypes = object.getMedicalTypes();
            filter_visitTypes = object.getVisitTypes();
            filter_reportTypes = object.getReportType();
            filter_visitDates = object.getVisitDates();
            filter_diseases = object.getDiseases();
        }
        currentPage = 1;
        getReportCategoryByServer();
    }

    private FilterCondition filterCondition;

    /**
     * 侧滑菜单是否处于打开状态
     */
    private boolean openFlag = false;

    /**
     * Restores the drawer to match openFlag after the fragment returns: reopens the end drawer if
     * a side menu was open, otherwise closes every drawer.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (openFlag) {
            if (mainActivity != null) {
                mainActivity.openDrawerLayout(Gravity.END);
            }
        } else {
            if (mainActivity != null) {
                mainActivity.getDrawerLayout().closeDrawers();
            }
        }

    }

    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        // Saves the drawer state and the loaded categories so a recreated fragment can restore
        // both without refetching.
        outState.putBoolean("openFlag", openFlag);
        outState.putSerializable("reportTypeList", reportTypeList);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        if (savedInstanceState != null) {
            openFlag = savedInstanceState.getBoolean("openFlag", false);
            // Unchecked cast back to the list type written by onSaveState under the same key.
            reportTypeList = (ArrayList<ReportType>) savedInstanceState.getSerializable("reportTypeList");
        }
    }

    /**
     * 从服务器获取大类数据
     */
    public void getReportCategoryByServer() {
        // The patient id is read fresh on each call, so a switch of the current patient is picked
        // up by the next request.
        String pid = MainApplication.getCurrentPid();

        // 大类列表接口分页
        JSONObject object = new JSONObject();
        // Request body always carries page, user and patient; parseFilterCondition then adds one
        // key per non-empty filter list.
        object.put("currentPage", currentPage);
        object.put("userId", userId);
        object.put("pid", pid);
        // 增加高级筛选参数
        object = parseFilterCondition(object);
        // The JSON is sent as a raw string body in Constant.URIEncoding, with the content type
        // given separately in HttpHelper.post.
        StringEntity stringEntity = new StringEntity(object.toString(), Constant.URIEncoding);
        Logger.e("addition to filter condition param result:::" + object.toString());

        String url = UrlWrapper.getRequestUrl("/app/doc/get_report_type##1.2.2##", new String[0], new String[0]);
        HttpHelper.post(context, url,
                stringEntity,
                ContentType.APPLICATION_JSON.getMimeType(),
                new BaseEntryResponse() {

                    // On success the page is merged into reportTypeList, the UI is redrawn, and a
                    // copy is written to the cache off the UI thread.
                    @Override
                    public void success(BaseEntry baseEntry) {
                        // 关闭加载动画
                        CustomedDialog.dismissDialog(waitInstance);
                        //加载结束时结束下拉刷新
                        ptr_expandableListview.onRefreshComplete();

                        // The list may still be null on the first load or after a cache read that
                        // found nothing.
                        if (reportTypeList == null) {
                            reportTypeList = new ArrayList<>();
                        }

                        String list = baseEntry.getData();
                        // A null parse result adds nothing, so on page 1 the list ends up empty
                        // and the blank page is shown.
                        List<ReportType> reportTypeListTemp = JSON.parseArray(list, ReportType.class);

                        // Example: page 1 returning 3 types gives a list of 3, and a later page 2
                        // returning 2 types makes it 5.
                        if (currentPage == 1) {
                            reportTypeList.clear();
                        }

                        if (reportTypeListTemp != null) {
                            reportTypeList.addAll(reportTypeListTemp);
                        }

                        showCategoryUI();
                        // The background thread gets its own copy, so later clears or appends to
                        // reportTypeList on the UI thread don't change what is being cached.
                        final ArrayList<ReportType> reportTypeListSnapshot = new ArrayList<>(reportTypeList);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                CacheUtils.saveCurrentReportTypeList(reportTypeListSnapshot);
                            }
                        }).start();


                    }

                    @Override
                    public void onStart() {
                        // Shows the wait dialog at every request start; it cannot be created
                        // before the parent fragment and its context are available.
                        super.onStart();
                        if (waitInstance == null && mRecordFragment != null && mRecordFragment.getContext() != null) {
                            waitInstance = CustomedDialog.getWaitInstance(mRecordFragment.getContext(), "正在加载...");
                        }
                        CustomedDialog.showDialog(waitInstance);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
                                          BaseEntry errorResponse) {
                        // On failure only the dialog and the refresh header are stopped;
                        // reportTypeList and the views are left as they were, so the previous
                        // categories stay on screen.
                        super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                        // 关闭加载动画
                        CustomedDialog.dismissDialog(waitInstance);
                        //加载结束时结束下拉刷新
                        ptr_expandableListview.onRefreshComplete();
                    }
                });

    }

    /**
     * 从缓存中获取大类数据
     */
    public void getReportCategoryByCache() {
        // Replaces the list with whatever the cache holds, possibly null, which showCategoryUI
        // treats as empty.
        reportTypeList = CacheUtils.getCurrentReportTypeList();
        showCategoryUI();
    }

    /**
     * Used for a full reload without filters: clearing first means the request carries no filter
     * keys and the title icon goes back to the unfiltered state.
     */
    public void refreshUI() {
        //1.清空筛选条件
        clearFilterCondition();
        //2.重新获取大类数据
        currentPage = 1;
        getReportCategoryByServer();
    }

    /**
     * 用于显示大类页面，根据条件处理空界面
     */
    private void showCategoryUI() {
        // 从缓存 中获取是否绑定卡的标识
        int cardFlag = 0;
        ArrayList<Attention> attentionCacheList = CacheUtils.getAttentions(context);
        // If several attentions have showFlag 1, the last one's card count wins. With none,
        // cardFlag stays 0 and the no-card page is shown, as it is while the member list has not
        // arrived yet (first sign-in).
        for (Attention attention : attentionCacheList == null ? new ArrayList<Attention>() : attentionCacheList) {
            if (attention.getShowFlag() == 1) {
                cardFlag = attention.getCardCount();
            }
        }
        // Empty branch, in order of precedence: any active filter shows the no-result-for-filter
        // page; otherwise a card count above 0 shows the have-card page with the filter button
        // enabled; otherwise the no-card page is shown with the filter button disabled.
        if (reportTypeList == null || reportTypeList.size() == 0) {
            // 隐藏 公共资源悬浮页面
            ll_publicDataType.setVisibility(View.GONE);
            ptr_expandableListview.setVisibility(View.GONE);
            fl_blank.setVisibility(View.VISIBLE);
            //根据条件显示不同的空页面
            if ((filter_medicalTypes != null && filter_medicalTypes.size() > 0)
                    || (filter_visitTypes != null && filter_visitTypes.size() > 0)
                    || (filter_visitDates != null && filter_visitDates.size() > 0)
                    || (filter_reportTypes != null && filter_reportTypes.size() > 0)
                    || (filter_diseases != null && filter_diseases.size() > 0)) {
                if (mRecordFragment != null) {
                    mRecordFragment.getTitleBar_filter().setImageResource(R.mipmap.nav_screened);
                }
                ll_blank_noCard.setVisibility(View.INVISIBLE);
                ll_blank_haveCard.setVisibility(View.INVISIBLE);
                ll_blank_filter.setVisibility(View.VISIBLE);
            }
            // 显示绑定就诊卡或添加就诊人
            else if (cardFlag > 0) {
                if (mRecordFragment != null) {
                    mRecordFragment.getTitleBar_filter().setImageResource(R.mipmap.nav_screen);
                    mRecordFragment.getTitleBar_filter().setClickable(true);
                }
                ll_blank_noCard.setVisibility(View.INVISIBLE);
                ll_blank_filter.setVisibility(View.INVISIBLE);
                ll_blank_haveCard.setVisibility(View.VISIBLE);
            }
            // 默认按钮是不可点击
            else {
                if (mRecordFragment != null) {
                    mRecordFragment.getTitleBar_filter().setImageResource(R.mipmap.nav_screen_disable);
                    mRecordFragment.getTitleBar_filter().setClickable(false);
                }
                ll_blank_haveCard.setVisibility(View.INVISIBLE);
                ll_blank_filter.setVisibility(View.INVISIBLE);
                ll_blank_noCard.setVisibility(View.VISIBLE);
            }
        } else {
            // With data, the icon only shows whether filters are active; clickability is left as
            // the empty branch last set it.
            if ((filter_medicalTypes != null && filter_medicalTypes.size() > 0)
                    || (filter_visitTypes != null && filter_visitTypes.size() > 0)
                    || (filter_visitDates != null && filter_visitDates.size() > 0)
                    || (filter_reportTypes != null && filter_reportTypes.size() > 0)
                    || (filter_diseases != null && filter_diseases.size() > 0)) {
                if (mRecordFragment != null) {
                    mRecordFragment.getTitleBar_filter().setImageResource(R.mipmap.nav_screened);
                }
            } else {
                if (mRecordFragment != null) {
                    mRecordFragment.getTitleBar_filter().setImageResource(R.mipmap.nav_screen);
                }
            }
            ptr_expandableListview.setVisibility(View.VISIBLE);
            fl_blank.setVisibility(View.GONE);
            // 公共资源悬浮页面的显示处理
            boolean publicDataType = (boolean) SPUtils.get(context, "publicDataType", true);
            if (publicDataType) {
                ll_publicDataType.setVisibility(View.VISIBLE);
            } else {
                ll_publicDataType.setVisibility(View.GONE);
            }
        }
        // The adapter always receives the current list, including null, so it never keeps showing
        // stale groups.
        mRecordCategoryAdapter.setData(reportTypeList);
        if (reportTypeList != null && reportTypeList.size() > 0) {
            // Expands every group so the subclasses are visible without a tap.
            for (int i = reportTypeList.size() - 1; i >= 0; i--) {
                expandableListView.expandGroup(i);  //展开所有分组
            }

        }
    }


    @Override
    public void setListener() {
        // 公共资源悬浮页面点击事件
        bt_publicDataType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context != null) {
                    String url = (String) SPUtils.get(context, Constant.PUBLIC_DATA_CHOOSE_HOSPITAL, "");
                    if (!TextUtils.isEmpty(url)) {
                        Intent intent = new Intent(context, HtmlActivity.class);
                        intent.putExtra("urlType", 14);
                        intent.putExtra("url", url);
                        startActivity(intent);
                        ll_publicDataType.setVisibility(View.GONE);
                        SPUtils.put(context, "publicDataType", false);
                    }
                }
            }
        });
        //大类点击事件
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // 点击了大类
                ReportType group = (ReportType) mRecordCategoryAdapter.getGroup(groupPosition);
                String reportType = group.getReportType();
                String reportTypeName = group.getReportTypeName();
                //判断组中表是否存在孩子
                if (mainActivity != null) {
                    if (mRecordCategoryAdapter.getChild(groupPosition, 0) == null) {
                        Integer reportClassCount = group.getReportTypeCount();
                        initSideSlipMenu(reportType, "", reportClassCount, reportTypeName);
                        mainActivity.getDrawerLayout().openDrawer(Gravity.END);
                    }
                }
                // Returning false leaves the list's default expand/collapse handling in place.
                return false;
            }
        });
        //小类点击事件
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if (mainActivity != null) {
                    ReportType group = (ReportType) mRecordCategoryAdapter.getGroup(groupPosition);
                    String reportType = group.getReportType();
                    // A child tap opens the side menu for that subclass, passing its class and
                    // count with an empty type name.
                    String reportClass = ((ReportClass) group.getReportClasses().get(childPosition)).getReportClass();
                    Integer reportClassCount = ((ReportClass) group.getReportClasses().get(childPosition)).getReportClassCount();
                    initSideSlipMenu(reportType, reportClass, reportClassCount, "");
                    mainActivity.getDrawerLayout().openDrawer(Gravity.END);
                }
                return false;
            }
        });

        ptr_expandableListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                // A pull stamps the label with the current time and reloads from page 1.
                PullToRefreshBase.Mode currentMode = refreshView.getCurrentMode();
                if (PullToRefreshBase.Mode.PULL_FROM_START.equals(currentMode)) {
                    lastRefreshTime = DateUtils.getDate();
                    loadingLayoutProxy_start.setLastUpdatedLabel("最后更新: " + lastRefreshTime);

                    currentPage = 1;
                    //重新获取大类数据
                    getReportCategoryByServer();
                }

                // With no network the request cannot end the header itself in time, so the refresh
                // is completed here right away.
                String networkType = NetUtils.GetNetworkType(context);
                if (TextUtils.isEmpty(networkType)) {
                    ptr_expandableListview.onRefreshComplete();
                }
            }


        });

        btn_bindCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //跳转到RN的绑卡页面
                bindCardFromRN();
            }
        });

        // Retries the load from the blank page using the current page number, falling back to the
        // cache when offline.
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(NetUtils.GetNetworkType(context))) {
                    getReportCategoryByCache();
                } else {
                    getReportCategoryByServer();
                }
            }
        });


    }

    private void bindCardFromRN() {
        // The stored "RNModuleEnter" value and the "params" extra both name the bind-card screen
        // for the React Native activity.
        SPUtils.put(MainApplication.getContext(), "RNModuleEnter", "bindCard");
        Intent intent = new Intent(context, MyReactNativeActivity.class);
        intent.putExtra("params", "bindCard");
        startActivity(intent);
    }

    /**
     * Clears each list in place rather than nulling it; empty lists count as no filter in
     * showCategoryUI, parseFilterCondition and the side menu.
     */
    public void clearFilterCondition() {
        if (filter_medicalTypes != null) {
            filter_medicalTypes.clear();
        }
        if (filter_visitTypes != null) {
            filter_visitTypes.clear();
        }
        if (filter_reportTypes != null) {
            filter_reportTypes.clear();
        }
        if (filter_visitDates != null) {
            filter_visitDates.clear();
        }
        if (filter_diseases != null) {
            filter_diseases.clear();
        }
    }


    private enum FLAG {
        LOAD_TYPE_DATA, // 加载分类数据
        LOAD_CHOOSE_DATA // 加载筛选数据
    }


    /**
     * Adds encoded filter keys to the given object and returns that same object; a dimension whose
     * list is null or empty adds no key.
     */
    private JSONObject parseFilterCondition(JSONObject object) {

        // 资源类型 院方 1 其他 2
        if (filter_medicalTypes != null && filter_medicalTypes.size() > 0) {
            JSONArray array = new JSONArray();
            for (String s : filter_medicalTypes) {
                // Only the exact label "院方" maps to 1; every other label becomes 2.
                array.add(s.equals("院方") ? 1 : 2);
            }
            object.put("dataResoures", array);
        }
        // 就诊类型 0=门诊, 1=住院, 2=体检,3=急诊
        if (filter_visitTypes != null && filter_visitTypes.size() > 0) {
            JSONArray array = new JSONArray();
            for (String s : filter_visitTypes) {
                // Labels that match no case add nothing, so ["门诊", "x"] is sent as ["0"], and a
                // list of unknown labels is sent as an empty array.
                switch (s) {
                    case "门诊":
                        array.add("0");
                        break;
                    case "住院":
                        array.add("1");
                        break;
                    case "体检":
                        array.add("2");
                        break;
                    case "急诊":
                        array.add("3");
                        break;
                }
            }
            object.put("visitTypes", array);
        }
        // 报告类型 0=其他,1=检验,2=检查,4=病理,5=处方,6=病历,7=体检
        if (filter_reportTypes != null && filter_reportTypes.size() > 0) {
            JSONArray array = new JSONArray();
            for (String s : filter_reportTypes) {
                switch (s) {
                    case "其他":
                        array.add("0");
                        break;
                    case "检验":
                        array.add("1");
                        break;
                    case "检查":
                        array.add("2");
                        break;
                    case "病理":
                        array.add("4");
                        break;
                    case "处方":
                        array.add("5");
                        break;
                    case "病历":
                        array.add("6");
                        break;
                    case "体检":
                        array.add("7");
                        break;
                }
            }
            object.put("reportTypes", array);
        }
        // 就诊时间
        if (filter_visitDates != null && filter_visitDates.size() > 0) {
            JSONArray array = new JSONArray();
            // minYear is the current year; "更早" is sent with isCurrentYear 1 and the year five
            // below it, while every other entry is sent as given with isCurrentYear 0.
            String year = DateUtils.getYear(new Date());
            Integer minYear = Integer.valueOf(year);
            // 更早就是（今年-5）
            for (String s : filter_visitDates) {
                JSONObject obj = new JSONObject();
                if ("更早".equals(s)) {
                    obj.put("isCurrentYear", 1);
                    String more_early_year = String.valueOf(minYear - 5);
                    obj.put("year", more_early_year);
                } else {
                    obj.put("isCurrentYear", 0);
                    obj.put("year", s);
                }
                array.add(obj);
            }

            object.put("yearCondition", array);
        }
        // 疾病
        if (filter_diseases != null && filter_diseases.size() > 0) {
            JSONArray array = new JSONArray();
            // Disease names are sent unchanged, in selection order.
            for (String s : filter_diseases) {
                array.add(s);
            }
            object.put("diseases", array);
        }

        return object;
    }

    private MRecordSideSlipCategoryFragment mRecordSideSlipCategoryFragment;

    /**
     * Builds a new side-slip fragment for each tap, passing the category plus the five filter
     * lists, which may be null, so the drawer lists the same filtered records.
     */
    private void initSideSlipMenu(String reportType, String reportClass, int reportClassCount, String reportTypeName) {
        mRecordSideSlipCategoryFragment = MRecordSideSlipCategoryFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("reportType", reportType);
        bundle.putString("reportTypeName", reportTypeName);
        bundle.putString("reportClass", reportClass);
        bundle.putInt("reportClassCount", reportClassCount);
        bundle.putStringArrayList("filter_medicalTypes", filter_medicalTypes);
        bundle.putStringArrayList("filter_visitTypes", filter_visitTypes);
        bundle.putStringArrayList("filter_reportTypes", filter_reportTypes);
        bundle.putStringArrayList("filter_visitDates", filter_visitDates);
        bundle.putStringArrayList("filter_diseases", filter_diseases);

        mRecordSideSlipCategoryFragment.setArguments(bundle);

        // The fragment is only installed when the activity is known, but openFlag is set either
        // way so onResume can reopen the drawer.
        if (mainActivity != null) {
            mainActivity.replaceSideSlipFragment(mRecordSideSlipCategoryFragment);
        }
        openFlag = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops FilterCondition events from reaching this fragment once it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setParentFragment(MrFragment mrFragment) {
        this.mRecordFragment = mrFragment;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    private void initPullToRefresh() {
        // Keeps the proxy for the pull-from-start header, the only mode initData enables, and
        // gives it a placeholder until the first pull.
        loadingLayoutProxy_start = ptr_expandableListview.getLoadingLayoutProxy(true, false);
        loadingLayoutProxy_start.setLastUpdatedLabel("最后更新: 无");
    }

    /**
     * Lets the host record that the drawer was closed or opened, so onResume restores the right
     * state.
     */
    public void setOpenFlag(boolean openFlag) {
        Logger.i("=======================openFlag: " + openFlag);
        this.openFlag = openFlag;
    }
}
