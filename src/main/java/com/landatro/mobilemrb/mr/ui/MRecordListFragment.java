/*
 * Shows a user's clinic visit records in a pull-to-refresh list that pages through the server, or
 * reads the cached list when there is no network. initData picks the first load.
 * getClinicListByServer sends currentPage, the user ids and any active filters, merges the
 * returned page into visitRecordList, caches it on a worker thread, and calls showVisitRecordUI.
 * That method chooses between the list and one of three blank panels, binds records and votes to
 * the adapter, and fetches votes when none are loaded. Row and report clicks open native or React
 * Native screens, passing the record in a Bundle or through cached parameters and preferences.
 */
package com.landatro.mobilemrb.mr.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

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
import com.landatro.mobilemrb.common.view.refresh.PullToRefreshListView;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.launcher.ui.MainActivity;
import com.landatro.mobilemrb.mr.adapter.MRecordListAdapter;
import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.mr.vo.FilterCondition;
import com.landatro.mobilemrb.mr.vo.VisitRecordWrapper;
import com.landatro.mobilemrb.others.ui.HtmlActivity;
import com.landatro.mobilemrb.rn.MyReactNativeActivity;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.DateUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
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
 * 就诊线程界面
 */
public class MRecordListFragment extends BaseFragment {
    /**
     * Read once in initData and sent with every list and vote request.
     */
    private String userId;

    /**
     * Set only on a pull-from-start refresh and shown in the header's last-updated label.
     */
    private String lastRefreshTime = "";
    /**
     * 1-based page to request next. It is reset to 1 for a fresh load and incremented for
     * load-more. After a successful response it is overwritten with the page the server reports,
     * and it is stepped back when a load-more fails.
     */
    private int currentPage = 1;
    /**
     * Scroll position restored with setSelection after each rebind. Click handlers save it before
     * leaving the screen, and each server load resets it to 0.
     */
    private int firstVisiablePos = 0;
    /**
     * Static, so every instance shares it. A row whose visitId is listed here only shows a toast
     * when tapped. The list is emptied when a list request fails.
     */
    public static ArrayList<String> uploadFlagList = new ArrayList<>();
    /**
     * 下拉刷新对象
     */
    private PullToRefreshListView pulltorefreshlistview;
    /**
     * Proxy for the pull-from-start header only (start true, end false), so label changes do not
     * reach the load-more footer.
     */
    private ILoadingLayout loadingLayoutProxy_start;

    private ListView listView;
    private MRecordListAdapter mRecordListAdapter;
    private FrameLayout fl_blank;
    private LinearLayout ll_blank_noCard;
    private LinearLayout ll_blank_haveCard;
    private LinearLayout ll_blank_filter;
    private Button btn_bindCard;
    private Button btn_refresh;
    /**
     * Records from every page loaded so far. It is emptied when page 1 arrives and may be filled
     * from CacheUtils instead of the server.
     */
    private ArrayList<ClinicVisitRecord> visitRecordList;
    /**
     * null means votes have not been fetched yet, and showVisitRecordUI then requests them.
     * resetVote returns it to null to force a refetch.
     */
    private List<DocIndex> voteList;
    /**
     * Loading dialog, created on the first request start and reused for later requests.
     */
    private CustomedDialog waitInstance;
    FilterCondition filterCondition;
    /**
     * The four filter lists come from the last FilterCondition event. A null or empty list means
     * no filter of that kind, and any non-empty one puts the title bar into the filtered-icon
     * state.
     */
    private ArrayList<String> filter_medicalTypes;
    private ArrayList<String> filter_visitTypes;
    private ArrayList<String> filter_visitDates;
    private ArrayList<String> filter_diseases;
    /**
     * Banner shown above the list while the "publicDataType" preference is true, which is its
     * default.
     */
    private LinearLayout ll_publicDataType;
    private Button bt_publicDataType;
    /**
     * Parent fragment that owns the title-bar filter icon and launches the record-detail screen
     * for result. Icon updates are skipped while it is null.
     */
    private MrFragment mRecordFragment;
    private MainActivity mainActivity;

    public static MRecordListFragment newInstance() {
        return new MRecordListFragment();
    }


    @Override
    public View creatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mrecord_list, null);
        return view;
    }

    @Override
    public void initWidget(View view) {
        pulltorefreshlistview = (PullToRefreshListView) view.findViewById(R.id.lv_pulltorefreshlistview);
        fl_blank = (FrameLayout) view.findViewById(R.id.fl_blank);
        ll_blank_noCard = (LinearLayout) view.findViewById(R.id.ll_blank_noCard);
        ll_blank_haveCard = (LinearLayout) view.findViewById(R.id.ll_blank_haveCard);
        ll_blank_filter = (LinearLayout) view.findViewById(R.id.ll_blank_filter);
        btn_bindCard = (Button) view.findViewById(R.id.btn_bindCard);
        btn_refresh = (Button) view.findViewById(R.id.btn_refresh);
        ll_publicDataType = (LinearLayout) view.findViewById(R.id.ll_publicDataType);
        bt_publicDataType = (Button) view.findViewById(R.id.bt_publicDataType);

    }

    /**
     * Uses the in-memory list when it already has records, as after onRestoreState, so a recreated
     * view does not refetch. Otherwise an empty network type is treated as offline and the cache
     * is shown.
     */
    @Override
    public void initData(Bundle savedInstanceState) {
        userId = MainApplication.getCurrentUserId();
        // BOTH enables pull-down refresh and pull-up load-more, and onRefresh tells them apart by
        // the current mode.
        pulltorefreshlistview.setMode(PullToRefreshBase.Mode.BOTH);
        initPullToRefresh();

        // setListener uses listView and mRecordListAdapter, so this method must have run before
        // it.
        listView = pulltorefreshlistview.getRefreshableView();

        mRecordListAdapter = new MRecordListAdapter(context);
        mRecordListAdapter.setmRecordListFragment(this);
        listView.setAdapter(mRecordListAdapter);

        if (visitRecordList != null && visitRecordList.size() > 0) {
            showVisitRecordUI();
        } else {
            String networkType = NetUtils.GetNetworkType(context);
            if (TextUtils.isEmpty(networkType)) {
                getClinicListByCache();
            } else {
                getClinicListByServer();
            }
        }
    }

    /**
     * Receives filter choices posted on EventBus. A null event keeps the previous filters but
     * still reloads from page 1, so the list always restarts after a filter event.
     */
    @Subscribe
    public void onEventBus(FilterCondition filterCondition) {
        if (filterCondition != null) {
            filter_medicalTypes = filterCondition.getMedicalTypes();
            filter_visitTypes = filterCondition.getVisitTypes();
            filter_visitDates = filterCondition.getVisitDates();
            filter_diseases = filterCondition.getDiseases();
        }
        currentPage = 1;
        getClinicListByServer();
    }


    /**
     * The list is stored under "visitRecordList", but onRestoreState reloads it from CacheUtils,
     * not from this bundle entry.
     */
    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        outState.putInt("firstVisiablePos", firstVisiablePos);
        if (visitRecordList != null) {
            outState.putSerializable("visitRecordList", visitRecordList);
        }
    }

    /**
     * With a saved state, the scroll position comes from the bundle and the records from the
     * cached list. initData then shows them without a network call when that list is non-empty.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        if (savedInstanceState != null) {
            firstVisiablePos = savedInstanceState.getInt("firstVisiablePos");
            visitRecordList = CacheUtils.getCurrentVisitRecordList();
        }
    }

    @Override
    public void setListener() {
        // Acts only when a hospital name is stored under PUBLIC_DATA_CHOOSE_HOSPITAL. It then
        // opens HtmlActivity with that name as "url", hides the banner, and stores false so
        // showVisitRecordUI keeps it hidden afterwards.
        bt_publicDataType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context != null) {
                    String hospitalName = (String) SPUtils.get(context, Constant.PUBLIC_DATA_CHOOSE_HOSPITAL, "");
                    if (!TextUtils.isEmpty(hospitalName)) {
                        Intent intent = new Intent(context, HtmlActivity.class);
                        int urlType = 14;
                        intent.putExtra("urlType", urlType);
                        intent.putExtra("url", hospitalName);
                        startActivity(intent);
                        ll_publicDataType.setVisibility(View.GONE);
                        SPUtils.put(context, "publicDataType", false);
                    }
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //1:positio减去headerview的个数
                //2：是否显示投票图标
                firstVisiablePos = listView.getFirstVisiblePosition();
                // position counts header rows, so subtracting headerViewsCount turns it into an
                // adapter index. For example, with one header, the first record is at position 1
                // and index 0.
                int headerViewsCount = listView.getHeaderViewsCount();
                ClinicVisitRecord clinicVisitRecord = (ClinicVisitRecord) mRecordListAdapter.getItem(position - headerViewsCount);
                String visitId = clinicVisitRecord.getVisitId();
                // A value of 0 is View.VISIBLE, so isVote below is true exactly when the row shows
                // its vote icon.
                int visibility = view.findViewById(R.id.tv_vote).getVisibility();

                // Records still uploading are blocked; the toast asks the user to wait.
                if (!uploadFlagList.contains(visitId)) {
                    String visitType = clinicVisitRecord.getVisitType();
                    // This is the same "2" that parseFilterCondition sends for the exam visit-type
                    // filter.
                    if ("2".equals(visitType)) {//体检报告
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("clinicVisitRecord", clinicVisitRecord);
                        Intent intent = new Intent(context, PhysicalExaminationActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, MRecordDetailsActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("clinicVisitRecord", clinicVisitRecord);
                        if (visibility == 0) {//显示投票图标
                            bundle.putBoolean("isVote", true);
                        } else {
                            bundle.putBoolean("isVote", false);
                        }
                        intent.putExtras(bundle);
                        // Launched through the parent fragment with request code 0X2015, so the
                        // result is delivered to that fragment, not to this one.
                        mRecordFragment.startActivityForResult(intent, 0X2015);
                    }
                } else {
                    ToastUtils.showToast("病历上传中，请稍候…");
                }
            }
        });

        //诊断报告，体检报告跳转使用
        mRecordListAdapter.setOnAdapterItemClickListener(new MRecordListAdapter.OnAdapterItemClickListener() {
            @Override
            public void onReportTypeClick(ClinicVisitRecord clinicVisitRecord, String reportType, int reportCount) {
                // Every report type except "7" opens a report scan screen. Type "7" takes the exam
                // path in the else branch.
                if (!"7".equals(reportType)) {
                    firstVisiablePos = listView.getFirstVisiblePosition();
                    // On API 21 and above, the React Native screen is used and its inputs go
                    // through the cache. The last saved list-request JSON gets the hospital,
                    // report type, visit and patient ids merged in, and the report count is saved
                    // alongside it.
                    if (Build.VERSION.SDK_INT >= 21) {
                        String currentVisitTagNetParams = CacheUtils.getCurrentVisitTagNetParams();
                        JSONObject jsonObject = JSON.parseObject(currentVisitTagNetParams);
                        jsonObject.put("hospitalNo", clinicVisitRecord.getHospitalNo());
                        jsonObject.put("reportType", reportType);
                        jsonObject.put("visitId", clinicVisitRecord.getVisitId());
                        jsonObject.put("patientId", clinicVisitRecord.getPatientId());
                        CacheUtils.saveCurrentVisitTagNetParams(jsonObject.toString());
                        CacheUtils.saveCurrentVisitTagDataCount(reportCount);
                        Intent intent = new Intent(context, MyReactNativeActivity.class);
                        // The exam and bind-card paths write other values to this same
                        // "RNModuleEnter" key before starting the same activity.
                        SPUtils.put(MainApplication.getContext(), "RNModuleEnter", "reportScanTag");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, DiagnoseReportScanActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("enterflag", 2);
                        bundle.putString("reportType", reportType);
                        bundle.putInt("reportCount", reportCount);
                        bundle.putSerializable("clinicVisitRecord", clinicVisitRecord);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                } else {
                    //特定医院的体检报告
                    if ("400686312".equals(clinicVisitRecord.getHospitalNo())) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("clinicVisitRecord", clinicVisitRecord);
                        Intent intent = new Intent(context, PhysicalExaminationScanActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        String physicalVisitId = clinicVisitRecord.getVisitId();
                        String hospitalNo = clinicVisitRecord.getHospitalNo();
                        if (!TextUtils.isEmpty(physicalVisitId)) {
                            SPUtils.put(MainApplication.getContext(), "physical_exam_visitId", physicalVisitId);
                            SPUtils.put(MainApplication.getContext(), "physical_exam_hospitalNo", hospitalNo);
                            SPUtils.put(MainApplication.getContext(), "RNModuleEnter", "physicalExam");
                            Intent intent = new Intent(context, MyReactNativeActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        pulltorefreshlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Read once and used for both the load-more check and the final offline check.
                String networkType = NetUtils.GetNetworkType(context);
                PullToRefreshBase.Mode mode = refreshView.getCurrentMode();

                if (PullToRefreshBase.Mode.PULL_FROM_START.equals(mode)) {
                    //下拉刷新
                    lastRefreshTime = DateUtils.getDate();
                    loadingLayoutProxy_start.setLastUpdatedLabel("最后更新: " + lastRefreshTime);

                    // Votes are cleared so the showVisitRecordUI call after this reload fetches
                    // them again. Pull-down requests the server even when offline and relies on
                    // the failure callback.
                    resetVote();
                    currentPage = 1;
                    getClinicListByServer();

                } else if (PullToRefreshBase.Mode.PULL_FROM_END.equals(mode)) {
                    //上拉加载更多
                    if (TextUtils.isEmpty(networkType)) {
                        ToastUtils.showToast(R.string.tip_no_internet);

                    } else {
                        // Incremented before the request. The failure callback steps it back if it
                        // still equals the requested page.
                        currentPage += 1;
                        getClinicListByServer();
                    }
                }

                // Offline, the spinner is stopped here at once, because load-more sent nothing and
                // the pull-down request will fail.
                if (TextUtils.isEmpty(networkType)) {
                    pulltorefreshlistview.onRefreshComplete();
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
                // Same online or cache choice as initData. currentPage is left as it is, so the
                // server reload asks for the page last set.
                String networkType = NetUtils.GetNetworkType(context);
                if (TextUtils.isEmpty(networkType)) {
                    getClinicListByCache();
                } else {
                    getClinicListByServer();
                }
            }
        });
    }


    /**
     * Posts one page request. The UI changes happen in callbacks: onStart shows the dialog,
     * success merges and displays the page, and failure stops the spinners and undoes a load-more
     * page step.
     */
    public void getClinicListByServer() {
        firstVisiablePos = 0;
        String pid = MainApplication.getCurrentPid();
        JSONObject requestJson = new JSONObject();
        requestJson.put("currentPage", currentPage);
        // Captured so the failure callback can tell whether currentPage still refers to this
        // request.
        final int requestedPage = currentPage;
        requestJson.put("userId", userId);
        requestJson.put("pid", pid);
        // parseFilterCondition adds to requestJson and returns that same object. The entity below
        // is built afterwards, so the filters are part of the body.
        final JSONObject finalRequestJson = parseFilterCondition(requestJson);
        StringEntity stringEntity = new StringEntity(requestJson.toString(), Constant.URIEncoding);
        Logger.e("addition to filter condition param result:::" + requestJson.toString());
        HttpHelper.post(context, UrlWrapper.getRequestUrl("/app/clinic_visit/list##1.2.2##", new String[]{}, new String[]{}),
                stringEntity, ContentType.APPLICATION_JSON.getMimeType(), new BaseEntryResponse() {
                    @Override
                    public void success(BaseEntry baseEntry) {
                        CustomedDialog.dismissDialog(waitInstance);
                        pulltorefreshlistview.onRefreshComplete();
                        // Both modes are restored after each successful load.
                        pulltorefreshlistview.setMode(PullToRefreshBase.Mode.BOTH);

                        if (visitRecordList == null) {
                            visitRecordList = new ArrayList<>();
                        }

                        String data = baseEntry.getData();
                        VisitRecordWrapper visitRecordWrapper = JSON.parseObject(data, VisitRecordWrapper.class);
                        // The server's page number decides merging. For example, pull-up from page
                        // 1 requests 2, and a response with page 2 appends. A response with page 1
                        // first clears the list, so a pull-down replaces the records.
                        currentPage = visitRecordWrapper.getCurrentPage();
                        List<ClinicVisitRecord> content = visitRecordWrapper.getContent();
                        if (currentPage == 1) {
                            visitRecordList.clear();
                        }
                        visitRecordList.addAll(content);

                        showVisitRecordUI();

                        // The snapshot is taken on the UI thread, so the worker thread saves a
                        // list that later appends and clears do not touch. The saved request
                        // params are what the report-click path later reads back and extends.
                        final ArrayList<ClinicVisitRecord> listToSave = new ArrayList<>(visitRecordList);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                CacheUtils.saveCurrentVisitTagNetParams(finalRequestJson.toString());
                                CacheUtils.saveCurrentVisitRecordList(listToSave);
                            }
                        }).start();
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        // Created lazily once a context exists, then reused by later requests.
                        if (waitInstance == null && context != null) {
                            waitInstance = CustomedDialog.getWaitInstance(context, "正在加载...");
                        }
                        CustomedDialog.showDialog(waitInstance);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                        super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                        pulltorefreshlistview.onRefreshComplete();
                        CustomedDialog.dismissDialog(waitInstance);
                        // Example: pull-up moves the page from 2 to 3 and the request fails while
                        // currentPage is still 3. It goes back to 2, so the next pull-up asks for
                        // 3 again. Failed page-1 requests leave it alone.
                        if (requestedPage > 1 && currentPage == requestedPage) {
                            currentPage = requestedPage - 1;
                        }
                        // Upload flags are dropped and the rows redrawn, so records are no longer
                        // blocked by the "uploading" toast.
                        if (uploadFlagList != null && uploadFlagList.size() > 0) {
                            uploadFlagList.clear();
                            mRecordListAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * Fetches the waiting-vote documents separately from the list. It then restores the scroll
     * position and rebinds the adapter with the current records and the new votes.
     */
    private void getVoteListBySerer() {
        String pid = MainApplication.getCurrentPid();
        HttpHelper.get(UrlWrapper.getRequestVoteUrl("/api/vote/get_waiting_vote_clinics##1.0.0##", new String[]{"userId", "pid"}
                        , new String[]{userId, pid}),
                new BaseEntryResponse(Constant.URIEncoding) {
                    @Override
                    public void success(BaseEntry baseEntry) {
                        String data = baseEntry.getData();
                        voteList = JSON.parseArray(data, DocIndex.class);
                        listView.setSelection(firstVisiablePos);
                        mRecordListAdapter.setDataAndVote(visitRecordList, voteList);
                    }
                });
    }

    /**
     * The cached list may be null or empty. showVisitRecordUI then shows a blank panel instead of
     * the list.
     */
    public void getClinicListByCache() {
        visitRecordList = CacheUtils.getCurrentVisitRecordList();
        showVisitRecordUI();
    }

    /**
     * 将筛选条件放入就诊记录查询参数
     */
    private JSONObject parseFilterCondition(JSONObject requestJson) {
        if (filter_medicalTypes != null && filter_medicalTypes.size() > 0) {
            JSONArray dataResoures = new JSONArray();
            for (String str : filter_medicalTypes) {
                dataResoures.add(str.equals("院方") ? 1 : 2);
            }
            requestJson.put("dataResoures", dataResoures);
        }
        if (filter_visitTypes != null && filter_visitTypes.size() > 0) {
            JSONArray visitTypes = new JSONArray();
            for (String str : filter_visitTypes) {
                switch (str) {
                    case "门诊":
                        visitTypes.add("0");
                        break;
                    case "住院":
                        visitTypes.add("1");
                        break;
                    case "体检":
                        visitTypes.add("2");
                        break;
                    case "急诊":
                        visitTypes.add("3");
                        break;
                }
            }
            requestJson.put("visitTypes", visitTypes);
        }
        if (filter_visitDates != null && filter_visitDates.size() > 0) {
            JSONArray yearCondition = new JSONArray();
            String currentYear = DateUtils.getYear(new Date());
            Integer intCurrentYear = Integer.valueOf(currentYear);

            for (String str : filter_visitDates) {
                JSONObject jsonObject = new JSONObject();
                if ("更早".equals(str)) {
                    jsonObject.put("isCurrentYear", 1);
                    String year = String.valueOf(intCurrentYear - 5);
                    jsonObject.put("year", year);
                } else {
                    jsonObject.put("isCurrentYear", 0);
                    jsonObject.put("year", str);
                }
                yearCondition.add(jsonObject);
            }

            requestJson.put("yearCondition", yearCondition);
        }
        if (filter_diseases != null && filter_diseases.size() > 0) {
            JSONArray diseases = new JSONArray();
            for (String str : filter_diseases) {
                diseases.add(str);
            }
            requestJson.put("diseases", diseases);
        }

        return requestJson;
    }

    private enum FLAG {LOAD_VISIT_DATA, LOAD_CHOOSE_DATA}

    private void showVisitRecordUI() {
        // cardCount comes from the last attention whose showFlag is 1. It stays 0 when none match,
        // or while the member list has not arrived yet (first sign-in).
        ArrayList<Attention> attentions = CacheUtils.getAttentions(context);
        int cardCount = 0;
        for (Attention attention : attentions == null ? new ArrayList<Attention>() : attentions) {
            if (attention.getShowFlag() == 1) {
                cardCount = attention.getCardCount();
            }
        }

        // A non-empty list shows the list and sets the filter icon to match whether any filter is
        // active.
        if (visitRecordList != null && visitRecordList.size() != 0) {
            if ((filter_medicalTypes != null && filter_medicalTypes.size() > 0) ||
                    (filter_visitTypes != null && filter_visitTypes.size() > 0) ||
                    (filter_visitDates != null && filter_visitDates.size() > 0) ||
                    (filter_diseases != null && filter_diseases.size() > 0)) {
                if (mRecordFragment != null) {
                    mRecordFragment.getTitleBar_filter().setImageResource(R.mipmap.nav_screened);
                }
            } else {//当没有筛选时，显示未筛选的筛选图标
                if (mRecordFragment != null) {
                    mRecordFragment.getTitleBar_filter().setImageResource(R.mipmap.nav_screen);
                }
            }

            pulltorefreshlistview.setVisibility(View.VISIBLE);
            fl_blank.setVisibility(View.GONE);
            // Default true, so the banner shows until the public-data button stores false.
            boolean publicDataType = (boolean) SPUtils.get(context, "publicDataType", true);
            if (publicDataType) {
                ll_publicDataType.setVisibility(View.VISIBLE);
            } else {
                ll_publicDataType.setVisibility(View.GONE);
            }
        } else {
            // An empty or null list hides the list and banner and shows exactly one of three blank
            // panels. The filter panel wins when any filter is active. Otherwise the bound-card
            // panel shows when cardCount is above 0, and the no-card panel shows when it is not.
            ll_publicDataType.setVisibility(View.GONE);
            pulltorefreshlistview.setVisibility(View.GONE);
            fl_blank.setVisibility(View.VISIBLE);

            if ((filter_medicalTypes != null && filter_medicalTypes.size() > 0) ||
                    (filter_visitTypes != null && filter_visitTypes.size() > 0) ||
                    (filter_visitDates != null && filter_visitDates.size() > 0) ||
                    (filter_diseases != null && filter_diseases.size() > 0)) {
                if (mRecordFragment != null) {
                    mRecordFragment.getTitleBar_filter().setImageResource(R.mipmap.nav_screened);
                }
                // INVISIBLE, not GONE, so the hidden panels keep their space inside fl_blank.
                ll_blank_noCard.setVisibility(View.INVISIBLE);
                ll_blank_haveCard.setVisibility(View.INVISIBLE);
                ll_blank_filter.setVisibility(View.VISIBLE);
            } else if (cardCount > 0) {
                if (mRecordFragment != null) {
                    mRecordFragment.getTitleBar_filter().setImageResource(R.mipmap.nav_screen);
                    // Filtering is possible once a card is bound, and the next branch makes the
                    // icon unclickable when none is.
                    mRecordFragment.getTitleBar_filter().setClickable(true);
                }
                ll_blank_noCard.setVisibility(View.INVISIBLE);
                ll_blank_filter.setVisibility(View.INVISIBLE);
                ll_blank_haveCard.setVisibility(View.VISIBLE);
            } else {
                if (mRecordFragment != null) {
                    mRecordFragment.getTitleBar_filter().setImageResource(R.mipmap.nav_screen_disable);
                    mRecordFragment.getTitleBar_filter().setClickable(false);
                }
                ll_blank_haveCard.setVisibility(View.INVISIBLE);
                ll_blank_filter.setVisibility(View.INVISIBLE);
                ll_blank_noCard.setVisibility(View.VISIBLE);
            }
        }

        // Runs on both branches, so the adapter always gets the current list, even a null or empty
        // one. Votes may still be null here, and getVoteListBySerer rebinds when they arrive.
        listView.setSelection(firstVisiablePos);
        mRecordListAdapter.setDataAndVote(visitRecordList, voteList);

        // Only one vote request is made per null voteList. A successful response assigns the list,
        // which stops later calls from refetching.
        if (voteList == null) {
            getVoteListBySerer();
        }
    }

    /**
     * Drops every filter and reloads from page 1.
     */
    public void refreshUI() {
        clearFilterCondition();//清除筛选条件
        currentPage = 1;
        getClinicListByServer();
    }

    /**
     * Refetches votes without reloading the records; the adapter is rebound when the response
     * arrives.
     */
    public void refreshVote() {
        getVoteListBySerer();
    }

    /**
     * Only clears the field. The refetch happens on the next showVisitRecordUI call.
     */
    public void resetVote() {
        voteList = null;
    }

    /**
     * Marks the bind-card entry both in the "RNModuleEnter" preference and in the "params" extra.
     */
    private void bindCardFromRN() {
        SPUtils.put(MainApplication.getContext(), "RNModuleEnter", "bindCard");
        Intent intent = new Intent(context, MyReactNativeActivity.class);
        intent.putExtra("params", "bindCard");
        startActivity(intent);
    }


    /**
     * Empties the in-memory records and unregisters from EventBus, so no filter events reach this
     * fragment afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (visitRecordList != null) {
            visitRecordList.clear();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Empties the filter lists in place and keeps the references, so showVisitRecordUI then sees
     * no active filter. It does not reload; refreshUI does that afterwards.
     */
    public void clearFilterCondition() {
        if (filter_medicalTypes != null) {
            filter_medicalTypes.clear();
        }
        if (filter_visitTypes != null) {
            filter_visitTypes.clear();
        }
        if (filter_visitDates != null) {
            filter_visitDates.clear();
        }
        if (filter_diseases != null) {
            filter_diseases.clear();
        }
    }

    /**********************************
     * 初始化下拉刷新
     **********************************/
    private void initPullToRefresh() {
        //开始显示的图标,状态，文字
        loadingLayoutProxy_start = pulltorefreshlistview.getLoadingLayoutProxy(true, false);

        //显示最后刷新时间
        loadingLayoutProxy_start.setLastUpdatedLabel("最后更新: 无");
    }

    /**
     * Must be called before plain record rows are tapped, since that path launches through this
     * fragment. It is also needed for any title-bar filter icon change.
     */
    public void setParentFragment(MrFragment parentFragment) {
        this.mRecordFragment = parentFragment;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * The value is sent as the page of the next server load, unless a response or refresh
     * overwrites it first.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }
}
