/*
 * Shows a paged list of doctors, loading it from the server when a network type is reported and
 * from the local cache otherwise. initView looks up the views, and initData and setListener then
 * depend on them, so initView must run first. Successful responses are merged into doctorWrapper
 * according to currentPage, handed to the adapter, and saved to the cache on a background thread.
 * Pulling down reloads page 1 and pulling up asks for the next page. An empty result shows a blank
 * panel that either prompts to bind a card or offers a refresh, depending on the cached card
 * count.
 */
package com.landatro.mobilemrb.doctor.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaselazyFragment;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.view.CustomedDialog;
import com.landatro.mobilemrb.common.view.refresh.ILoadingLayout;
import com.landatro.mobilemrb.common.view.refresh.PullToRefreshBase;
import com.landatro.mobilemrb.common.view.refresh.PullToRefreshListView;
import com.landatro.mobilemrb.doctor.adapter.DoctorInfoAdapter;
import com.landatro.mobilemrb.doctor.vo.DoctorInfo;
import com.landatro.mobilemrb.doctor.vo.DoctorWrapper;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.launcher.ui.MainActivity;
import com.landatro.mobilemrb.rn.MyReactNativeActivity;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.DateUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.zhuxing.frame.utils.NetUtils;
import com.zhuxing.frame.utils.SPUtils;
import com.zhuxing.frame.utils.encrypt.SystemBarUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

/**
 * 医生列表Fragment
 */
public class DoctorFragment extends BaselazyFragment {

    /**
     * Static, so every instance shares it; it is set after each successful load and shown in the
     * pull-down header label.
     */
    private static String lastRefreshTime = "";
    private View statusBar_fill;
    private Button titleBar_navigation;
    private ILoadingLayout loadingLayoutProxy;
    private DoctorInfoAdapter doctorInfoAdapter;
    PullToRefreshListView doctorVisitList;
    private FrameLayout fl_blank;
    private LinearLayout ll_blank_noCard;
    private LinearLayout ll_blank_haveCard;
    private Button btn_bindCard;
    private Button btn_refresh;
    private Patient patient = null;
    /**
     * Page sent to the server, starting at 1; pull-down resets it to 1, pull-up adds one and a
     * failed request takes one back off.
     */
    private int currentPage = 1;
    /**
     * Holds every page loaded so far; it stays null until the first successful response or until
     * the cache is read.
     */
    private DoctorWrapper doctorWrapper;
    private CustomedDialog dialog;
    private MainActivity mainActivity;
    private Attention attention;

    public static DoctorFragment newInstance() {
        DoctorFragment doctorFragment = new DoctorFragment();
        return doctorFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ticket is checked only while the fragment is visible to the user.
        if (getUserVisibleHint()) {
            UrlWrapper.CheckTicketSimply();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_doctor_visit;
    }

    @Override
    protected void initView() {
        statusBar_fill = convertView.findViewById(R.id.statusBar_fill);
        titleBar_navigation = (Button) convertView.findViewById(R.id.titleBar_navigation);
        doctorVisitList = (PullToRefreshListView) convertView.findViewById(R.id.doctor_visit_list);
        fl_blank = (FrameLayout) convertView.findViewById(R.id.fl_blank);
        ll_blank_noCard = (LinearLayout) convertView.findViewById(R.id.ll_blank_noCard);
        ll_blank_haveCard = (LinearLayout) convertView.findViewById(R.id.ll_blank_haveCard);
        btn_bindCard = (Button) convertView.findViewById(R.id.btn_bindCard);
        btn_refresh = (Button) convertView.findViewById(R.id.btn_refresh);
    }

    @Override
    protected void initData() {
        if (Build.VERSION.SDK_INT >= 19) {
            setFillStatusBarHeight();
        }
        initPullToRefresh();
        // BOTH enables pull-down refresh from the top and pull-up loading from the bottom.
        doctorVisitList.setMode(PullToRefreshBase.Mode.BOTH);
        doctorInfoAdapter = new DoctorInfoAdapter(context);
        doctorVisitList.setAdapter(doctorInfoAdapter);
        // An empty network type is treated as offline.
        if (TextUtils.isEmpty(NetUtils.GetNetworkType(context))) {//未联网，根据缓存展示
            getDoctorListByCache();
        } else {//联网，获取网络数据
            getDoctorListByServer();
        }
    }

    /**
     * 请求服务器获取列表数据
     */
    public void getDoctorListByServer() {
        // A null adapter means initData has not run yet, so no request is made.
        if (doctorInfoAdapter != null) {
            String pid = MainApplication.getCurrentPid();
            // currentPage is read when the request is built, so callers must set it before
            // calling.
            HttpHelper.get(UrlWrapper.getRequestUrl("/app/doctor/clinic_list##1.2.0##", new String[]{"pid", "currentPage"}, new String[]{pid, String.valueOf(currentPage)}), new BaseEntryResponse("utf-8") {
                 @Override
                public void success(BaseEntry baseEntry) {
                    // Created on first use so that later pages have a list to append to.
                    if (doctorWrapper == null) {
                        doctorWrapper = new DoctorWrapper();
                    }
                    CustomedDialog.dismissDialog(dialog);
                    String data = baseEntry.getData();
                    DoctorWrapper doctorWrapperTmep = JSON.parseObject(data, DoctorWrapper.class);
                    int count = doctorWrapperTmep.getCount();
                    ArrayList<DoctorInfo> Temp = doctorWrapperTmep.getContent();
                    lastRefreshTime = DateUtils.getDate();
                    // Page 1 replaces the list and later pages append: page 1 with 10 items leaves
                    // 10, page 2 with 10 more makes 20. count always takes the latest response's
                    // value.
                    if (currentPage == 1) {//刷新
                        doctorWrapper.setCount(0);
                        doctorWrapper.getContent().clear();
                    }
                    doctorWrapper.setCount(count);
                    doctorWrapper.getContent().addAll(Temp);
                    refreshDoctorList();
                    //开一个子线程缓存
                    final DoctorWrapper wrapperToSave = JSON.parseObject(JSON.toJSONString(doctorWrapper), DoctorWrapper.class);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CacheUtils.saveCurrentDoctorWrapper(wrapperToSave);
                        }
                    }).start();
                }

                @Override
                public void onStart() {
                    // The wait dialog is created once and reused for later requests.
                    if (dialog == null && context != null) {
                        dialog = CustomedDialog.getWaitInstance(context, "");
                    }
                    CustomedDialog.showDialog(dialog);
                }

                @Override
                public void onFinish() {
                    CustomedDialog.dismissDialog(dialog);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                    CustomedDialog.dismissDialog(dialog);
                    // Undoes the pull-up increment so a retry asks for the same page; for example,
                    // a failure on page 4 returns currentPage to 3, while page 1 stays 1.
                    if (currentPage > 1) {
                        currentPage--;
                    }
                    // Stops the refresh animation, which success does through refreshDoctorList.
                    doctorVisitList.onRefreshComplete();
                }
            });
        }
    }

    /**
     * 获取缓存数据
     */
    private void getDoctorListByCache() {
        // The cached wrapper replaces the in-memory list completely and may be null.
        doctorWrapper = CacheUtils.getCurrentDoctorWrapper();
        refreshDoctorList();
    }

    private void refreshDoctorList() {
        // A null or empty list shows the blank panel instead of the list.
        if (doctorWrapper != null && doctorWrapper.getContent().size() > 0) {
            fl_blank.setVisibility(View.GONE);
            doctorVisitList.setVisibility(View.VISIBLE);
            doctorInfoAdapter.addDatas(doctorWrapper);
        } else {
            doctorVisitList.setVisibility(View.GONE);
            fl_blank.setVisibility(View.VISIBLE);
            //判断有无卡
            int cardCount = 0;
            ArrayList<Attention> attentions = CacheUtils.getAttentions(context);
            // If several attentions have showFlag 1, the last one decides; if none does, cardCount
            // stays 0.
            for (Attention attention : attentions) {
                if (attention.getShowFlag() == 1) {//当前显示的就是当前激活关注
                    cardCount = attention.getCardCount();
                }
            }
            // No card shows the bind-card prompt, otherwise the refresh prompt; INVISIBLE keeps
            // the hidden panel's layout space.
            if (cardCount == 0) {
                ll_blank_haveCard.setVisibility(View.INVISIBLE);
                ll_blank_noCard.setVisibility(View.VISIBLE);
            } else {
                ll_blank_noCard.setVisibility(View.INVISIBLE);
                ll_blank_haveCard.setVisibility(View.VISIBLE);
            }
        }
        // Runs on both branches, so the pull animation always ends after the list is redrawn.
        doctorVisitList.onRefreshComplete();
    }

    @Override
    public void setListener() {
        doctorVisitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, SickVisitDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("displayType", SickVisitDetailActivity.DISPAY_TYPE_DOCTOR);
                // ListView positions count header views, so they are subtracted to get the adapter
                // index; with one header, position 1 maps to item 0.
                int pos = position - doctorVisitList.getRefreshableView().getHeaderViewsCount();
                bundle.putSerializable("doctor", doctorInfoAdapter.getItem(pos));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        doctorVisitList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String networkType = NetUtils.GetNetworkType(context);
                PullToRefreshBase.Mode currentMode = refreshView.getCurrentMode();
                // Pull-down resets to page 1 and requests without checking the network, while
                // pull-up checks the network first and only toasts when offline.
                if (currentMode == PullToRefreshBase.Mode.PULL_FROM_START) {
                    loadingLayoutProxy.setLastUpdatedLabel("最后更新: " + lastRefreshTime);
                    currentPage = 1;
                    getDoctorListByServer();
                } else if (currentMode == PullToRefreshBase.Mode.PULL_FROM_END) {
                    if (TextUtils.isEmpty(networkType)) {
                        ToastUtils.showToast(R.string.tip_no_internet);
                    } else {
                        currentPage++;
                        getDoctorListByServer();
                    }
                }
                // When offline the spinner is closed here immediately instead of waiting for a
                // request callback.
                if (TextUtils.isEmpty(networkType)) {
                    doctorVisitList.onRefreshComplete();
                }
            }
        });
        titleBar_navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mainActivity is only set through setMainActivity; until then the click does
                // nothing.
                if (mainActivity != null) {
                    mainActivity.openDrawerLayout(Gravity.START);
                }
            }
        });

        btn_bindCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bindCardFromRN();
            }
        });
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same online or offline choice as initData.
                if (TextUtils.isEmpty(NetUtils.GetNetworkType(context))) {//未联网，根据缓存展示
                    getDoctorListByCache();
                } else {//联网，获取网络数据
                    getDoctorListByServer();
                }
            }
        });
    }

    private void bindCardFromRN() {
        // The same entry value is stored in shared preferences and also passed as the intent
        // extra.
        SPUtils.put(MainApplication.getContext(), "RNModuleEnter", "bindCard");
        Intent intent = new Intent(context, MyReactNativeActivity.class);
        intent.putExtra("params", "bindCard");
        startActivity(intent);
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the fragment sets the base-class isFirstLoad flag back to true, as destroying
        // the view also does.
        isFirstLoad = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isFirstLoad = true;
    }


    @TargetApi(19)
    private void setFillStatusBarHeight() {
        // The fill view is sized to the status bar height; LinearLayout params are used, which
        // match a LinearLayout parent.
        int statusHeight = SystemBarUtils.getStatusHeight(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusHeight);
        statusBar_fill.setLayoutParams(params);
    }

    private void initPullToRefresh() {
        // Only the start (pull-down) loading layout is configured; its label reads "none" until
        // the first refresh.
        loadingLayoutProxy = doctorVisitList.getLoadingLayoutProxy(true, false);
        loadingLayoutProxy.setLastUpdatedLabel("最后更新: 无");
    }

    public Button getTitleBar_navigation() {
        return titleBar_navigation;
    }

    public boolean isInitView() {
        return isInitView;
    }

    /**
     * Lets callers choose the page before calling getDoctorListByServer, which reads this field.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }
}
