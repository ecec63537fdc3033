/*
 * Shows one person's clinic visit history as a pinned-header timeline, with that person's avatar
 * and a row of disease hexagons above it, and a title that opens a person switcher. In normal mode
 * the data comes from the server. requestDiagnosisList fetches the disease names for the selected
 * attention's pid, then chains to requestVisitRecords, which fetches pages of visits that
 * showVisitRecords adds to the list and hands to VisitRecordAdapter. In experience mode a
 * SyncLoadVisitRecordTask reads patients and records from DbService instead. Maps keyed by pid
 * keep diseases, records and page numbers, so switching back to a person can skip the network;
 * these maps survive recreation through onSaveState and onRestoreState. initData relies on the
 * views that initWidget binds, and setListener relies on the listView that initData assigns.
 */
package com.landatro.mobilemrb.medical.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.common.view.refresh.LoadingLayoutProxy;
import com.landatro.mobilemrb.common.view.refresh.PullToRefreshBase;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseFragment;
import com.landatro.mobilemrb.common.db.DbService;
import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.utils.AttentionCache;
import com.landatro.mobilemrb.common.utils.AttentionHelper;
import com.landatro.mobilemrb.utils.DateUtils;
import com.landatro.mobilemrb.utils.DeviceInfoUtil;
import com.zhuxing.frame.utils.SPUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.HexagonView;
import com.landatro.mobilemrb.common.view.LoadingDialog;
import com.landatro.mobilemrb.common.view.PinnedHeaderListView;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.doctor.vo.PatientMedicineInfo;
import com.landatro.mobilemrb.medical.popup.AttentionPopup;
import com.landatro.mobilemrb.medical.popup.PatientPopup;
import com.landatro.mobilemrb.medical.popup.SlideYearListPopup;
import com.landatro.mobilemrb.medical.popup.VisitRecordPopup;
import com.landatro.mobilemrb.medical.adapter.SectionAdapter;
import com.landatro.mobilemrb.medical.adapter.VisitRecordAdapter;
import com.landatro.mobilemrb.medical.view.CHTableScrollView;
import com.landatro.mobilemrb.medical.view.PinnedHeaderRefreshListView;
import com.landatro.mobilemrb.medical.vo.VisitRecordCoordinate;
import com.landatro.mobilemrb.ui.MainActivity;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import com.landatro.mobilemrb.utils.DensityUtil;
/**
 * Fragment behind the medical record tab. It keeps working lists for the person on screen
 * (visitRecords, diseaseList, filterDiseases and currentPage) next to per-pid caches, and it
 * refreshes the title bar, hexagon row and adapter whenever either of them changes.
 */
public class MedicalRecordFragment extends BaseFragment implements VisitRecordAdapter.TimelineHost {

    /**
     * Request code for ClinicRecordDetailsActivity, used by openVisitRecord; onActivityResult
     * dismisses the record popup and may reload when it returns with this code.
     */
    public static final int REQUEST_RECORD_DETAIL = 2;

    TitleBarView titleBar;
    RelativeLayout userHeadLayout;
    CHTableScrollView diagnosisScrollView;
    LinearLayout diagnosisLayout;
    PinnedHeaderRefreshListView refreshListView;
    LinearLayout contentView;
    LinearLayout contentLayout;
    LinearLayout noVisitLayout;
    // 上方表格
    public HorizontalScrollView horizontalScrollView;
    // 病历列表数据
    VisitRecordAdapter listAdapter;
    // 年份索引
    SectionAdapter sectionAdapter;
    // 就诊记录控件
    private PinnedHeaderListView listView;
    // 需要同步滚动的横向控件列表
    protected List<CHTableScrollView> scrollViews = new ArrayList<CHTableScrollView>();
    // 患者选单
    private PatientPopup patientPopup;
    // 当前患者选下标
    private int currentIndex;
    // 是否已经加载过数据
    private boolean initialized;
    // 病种过滤器右侧图标
    private ImageButton rightButton;
    // 头像六边形
    private HexagonView headHexagonView;
    // 标题下拉箭头
    Drawable downArrow = null;
    Drawable upArrow = null;

    /**
     * Horizontal offset of the disease row, restored from saved state and applied to
     * diagnosisScrollView in initData.
     */
    int scrollX = 0;

    // 所有的患者
    private ArrayList<Patient> patients;
    // 所有的关注
    private ArrayList<Attention> attentions;

    // 接收数据
    private PatientMedicineInfo patientMedicineInfo;

    ArrayList<String> diagnosisCache = new ArrayList<String>();

    private VisitRecordPopup visitRecordPopup;

    // LoadingLayout
    private LoadingLayoutProxy headerLoadingLayout;

    private LoadingDialog loadingDialog;
    private AttentionPopup attentionPopup;

    // MainActivity
    private MainActivity mainActivity;

    // 过滤的病种
    private ArrayList<String> filterDiseases;

    // 病种缓存
    private HashMap<String, ArrayList<String>> diseaseCache;

    // 诊疗记录缓存
    private HashMap<String, ArrayList<ClinicVisitRecord>> visitRecordCache;

    // 当前页缓存
    private HashMap<String, Integer> pageCache;

    private Set<ClinicVisitRecord> visitRecordSet;

    /**
     * Records of the person on screen, built up across pages. Pull-to-refresh and clearCaches
     * empty it, and the filter result parses it again to rebuild the timeline.
     */
    private ArrayList<ClinicVisitRecord> visitRecords;
    /**
     * Timeline entries last parsed from visitRecords after a cache hit or a local database load.
     */
    private ArrayList<VisitRecordCoordinate> visitRecordCoordinates;
    /**
     * Disease names of the person on screen, drawn as hexagons and passed to the adapter and to
     * the filter screen.
     */
    private ArrayList<String> diseaseList;

    /**
     * One-based page number sent with the visit list request. A new disease list or a
     * pull-to-refresh resets it to 1, pull-from-end raises it, and pageCache stores it per pid.
     */
    private int currentPage;
    /**
     * Text for the header's last-updated label; it stays empty until the first pull-to-refresh.
     */
    private String lastRefreshTime;

    /**
     * Takes the host activity so isExperience can be read even before onAttach; it creates the
     * same empty collections as the no-argument constructor.
     */
    @SuppressLint("ValidFragment")
    public MedicalRecordFragment(MainActivity mainActivity) {
        this.initialized = true;
        this.currentIndex = 0;

        this.visitRecords = new ArrayList<ClinicVisitRecord>();
        this.visitRecordCache = new HashMap<String, ArrayList<ClinicVisitRecord>>();
        this.diseaseList = new ArrayList<String>();
        this.filterDiseases = new ArrayList<String>();
        this.diseaseCache = new HashMap<String, ArrayList<String>>();
        this.pageCache = new HashMap<>();
        this.currentPage = 1;
        this.lastRefreshTime = "";

        this.mainActivity = mainActivity;
    }

    /**
     * Used when the system recreates the fragment; mainActivity stays null here until onAttach
     * assigns it.
     */
    public MedicalRecordFragment() {
        this.initialized = true;
        this.currentIndex = 0;

        this.visitRecords = new ArrayList<ClinicVisitRecord>();
        this.visitRecordCache = new HashMap<String, ArrayList<ClinicVisitRecord>>();
        this.diseaseList = new ArrayList<String>();
        this.filterDiseases = new ArrayList<String>();
        this.diseaseCache = new HashMap<String, ArrayList<String>>();
        this.pageCache = new HashMap<>();
        this.currentPage = 1;
        this.lastRefreshTime = "";
    }

    /**
     * 创建View
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return View
     */
    @Override
    public View creatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root element's layout parameters are not resolved
        // against container.
        rootView = inflater.inflate(R.layout.fragment_record, null);
        return rootView;
    }

    /**
     * 初始化View
     * @param view
     */
    @Override
    public void initWidget(View view) {
        // Binds the views that initData and setListener use afterwards.
        titleBar = (TitleBarView) view.findViewById(R.id.title_bar);
        userHeadLayout = (RelativeLayout) view.findViewById(R.id.user_head_icon);
        diagnosisScrollView = (CHTableScrollView) view.findViewById(R.id.diagnosis_scroll);
        diagnosisLayout = (LinearLayout) view.findViewById(R.id.diagnosis_layout);
        refreshListView = (PinnedHeaderRefreshListView) view.findViewById(R.id.scroll_list);
        contentView = (LinearLayout) view.findViewById(R.id.content_view);
        contentLayout = (LinearLayout) view.findViewById(R.id.content);
        noVisitLayout = (LinearLayout) view.findViewById(R.id.no_visit_record);

    }

    /**
     * 恢复实例
     *
     * @param savedInstanceState
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        if (savedInstanceState != null) {
            this.scrollX = savedInstanceState.getInt("ScrollX");
            // These keys must match the ones onSaveState writes. If that method wrote nothing,
            // each getSerializable returns null and the field becomes null; requestDiagnosisList
            // and showVisitRecords recreate the maps when they find them null.
            this.diagnosisCache = (ArrayList<String>) savedInstanceState.getSerializable("diagonisCahce");
            this.filterDiseases = (ArrayList<String>) savedInstanceState.getSerializable("filterDiseaseList");
            this.diseaseList = (ArrayList<String>) savedInstanceState.getSerializable("diseaseList");
            // The selected position is read from AttentionCache rather than the bundle, so the
            // persisted selection wins.
            this.currentIndex = AttentionCache.getCurrentPosition();
            this.diseaseCache = (HashMap<String, ArrayList<String>>) savedInstanceState.getSerializable("diseaseCache");
            this.visitRecordCache = (HashMap<String, ArrayList<ClinicVisitRecord>>) savedInstanceState.getSerializable("visitRecordCache");
            this.pageCache = (HashMap<String, Integer>) savedInstanceState.getSerializable("pageCache");
        }
    }

    /**
     * 保存实例
     *
     * @param outState
     */
    @Override
    protected void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        // State is written only once at least one scroll view is registered, which initData does.
        // The shared offset comes from the first registered view, which is diagnosisScrollView.
        if (scrollViews != null && scrollViews.size() > 0) {
            CHTableScrollView chs = scrollViews.get(0);
            int scrollX = chs.getScrollX();
            outState.putInt("ScrollX", scrollX);
            if (this.diseaseList != null)
                outState.putSerializable("diseaseList", this.diseaseList);
            if (this.visitRecordCache != null)
                outState.putSerializable("visitRecordCache", this.visitRecordCache);
            if (this.pageCache != null)
                outState.putSerializable("pageCache", this.pageCache);
            if (this.diseaseCache != null)
                outState.putSerializable("diseaseCache", this.diseaseCache);
            if (this.filterDiseases != null)
                outState.putSerializable("filterDiseaseList", this.filterDiseases);
            outState.putSerializable("diagonisCahce", this.diagnosisCache);

        }
    }

    /**
     * 初始化数据
     * @param savedInstanceState
     */
    @Override
    public void initData(Bundle savedInstanceState) {

        // The arrows are loaded before refreshTitle, because bindTitle sets their bounds and draws
        // them.
        downArrow = getResources().getDrawable(R.drawable.down_arrow);
        upArrow = getResources().getDrawable(R.drawable.nav_arrow_up);

        // In normal mode refreshTitle also fills attentions from AttentionCache, and the
        // attentions.get call below depends on that.
        refreshTitle();

        // Clearing first means the list is empty when diagnosisScrollView registers, so
        // registerScrollView skips its alignment branch. That branch posts through listView, which
        // is only assigned a few lines below.
        scrollViews.clear();
        // 初始化诊疗/病种滚动控制
        diagnosisScrollView.setFragment(this);
        // Applies the offset restored by onRestoreState, or 0 on a fresh start.
        diagnosisScrollView.setScrollX(scrollX);
        this.registerScrollView(diagnosisScrollView);

        // 初始化Adapter
        sectionAdapter = new SectionAdapter();
        // The adapter shares this SectionAdapter with showYearPopup, which uses it to turn a year
        // index into a list position.
        listAdapter = new VisitRecordAdapter(context, sectionAdapter);
        listAdapter.setParentFragment(this);

        listView = refreshListView.getRefreshableView();
        listView.setIsHiddenHeaderOnScroll(false);
        listView.setAdapter(listAdapter);

        // 当前关注的下标
        this.currentIndex = mainActivity.isExperience() ? AttentionCache.getExperiencePosition() : AttentionCache.getCurrentPosition();
        if (mainActivity.isExperience()) {
            // 设置下拉刷新
            setupRefreshHeader();
            // In experience mode the people come from the local database, and the task reads the
            // selected person's records there too.
            List<Patient> patients = DbService.getInstance(context).getAllPatients();
            this.patients = new ArrayList<Patient>(patients);
            // 加载就诊记录
            loadVisitRecords();
        } else {
            // 设置下拉刷新
            setupRefreshHeader();
            Attention currentAttention = attentions.get(currentIndex);
            this.bindTitle(titleBar.getCenterTitle(), currentAttention);

            String pid = currentAttention.getPid();
            // Without a pid the cache lookup is skipped and the disease list request goes out
            // directly.
            if (AttentionHelper.isPidEmpty(pid)) {
                loadDiagnosisList();
                initialized = true;
                return;
            }
            // A cache hit needs both maps to hold this pid. The records, diseases and page number
            // are then restored without a request. If either restored list is empty, the data is
            // fetched from the server instead.
            if (visitRecordCache != null && visitRecordCache.size() > 0 && diseaseCache != null && diseaseCache.size() > 0
                    && visitRecordCache.containsKey(currentAttention.getPid()) && diseaseCache.containsKey(currentAttention.getPid())) {
                clearCaches();
                // The cached lists are copied into the working lists, so a later clearCaches
                // empties only the copies and the cache entries stay whole.
                this.visitRecords.addAll(visitRecordCache.get(currentAttention.getPid()));
                this.diseaseList.addAll(diseaseCache.get(currentAttention.getPid()));
                if (this.visitRecords.size() > 0 && this.diseaseList.size() > 0) {
                    this.currentPage = pageCache.get(currentAttention.getPid());
                    this.visitRecordCoordinates = VisitRecordCoordinate.parseVisitRecordCoordinate(this.visitRecords);
                    showDiseaseHexagons(this.diseaseList);
                    listAdapter.updateData(this.visitRecordCoordinates, this.diseaseList);
                    return;
                } else
                    loadDiagnosisList();
            } else
                loadDiagnosisList();
        }
        // Reached after a local load or a network request has started; the network success path
        // calls updateFilterButton again once the diseases arrive.
        updateFilterButton();

    }

    /**
     * 加载诊疗记录
     */
    private void loadVisitRecords() {
        // 当前所关注的个人
        Patient patient = patients.get(currentIndex);
        // Runs the database read for the person at currentIndex off the UI thread; the results are
        // applied in handleLoadResult.
        SyncLoadVisitRecordTask syncLoadVisitRecordTask = new SyncLoadVisitRecordTask(patient);
        syncLoadVisitRecordTask.execute();
    }

    private void loadDiagnosisList() {
        requestDiagnosisList();
    }

    /**
     * Does nothing when attentions is null or empty. On success it clears the working lists,
     * resets the page to 1, caches the names under pid, redraws the hexagons and title, and then
     * asks for the first page of visits.
     */
    private void requestDiagnosisList() {
        if (attentions != null && attentions.size() > 0) {
            final String pid = attentions.get(currentIndex).getPid();
            String url = UrlBuilder.build("/app/clinic_visit/show_diagnosis_list", new String[]{"pid"}, new String[]{pid});
            ApiClient.get(url, new ResponseCallback("utf-8") {
                @Override
                public void onSuccess(BaseEntry baseEntry) {
                    ArrayList<String> diseases = new ArrayList<String>();

                    String disease = baseEntry.getData();
                    // Splits the data on brackets, commas and quotes, so data ["A","B"] gives the
                    // tokens A and B. Data [] gives no tokens, which leaves diseaseList empty and
                    // lets updateFilterButton disable the filter.
                    StringTokenizer st = new StringTokenizer(disease, "[],\"");
                    while (st.hasMoreElements()) {
                        String dis = (String) st.nextToken();
                        diseases.add(dis);
                    }
                    clearCaches();
                    // A new disease list always restarts the visit list at the first page.
                    currentPage = 1;
                    if (diseaseCache == null)
                        diseaseCache = new HashMap<String, ArrayList<String>>();
                    diseaseCache.put(pid, diseases);
                    diseaseList.addAll(diseases);
                    showDiseaseHexagons(diseaseList);
                    refreshTitle();
                    updateFilterButton();
                    // Visits are requested only after diseaseList is filled, because
                    // showVisitRecords passes that list to the adapter.
                    requestVisitRecords();
                }
            });
        }
    }

    /**
     * Requests page currentPage for the current user and attention. Nothing is sent, and no
     * callback runs, when either id is empty.
     */
    private void requestVisitRecords() {
        String userId = MainApplication.getCurrentUserId();
        final String pid = attentions.get(currentIndex).getPid();
        Logger.i("===pid: " + pid + "=== userId: " + userId);
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(pid)) {
            String url = UrlBuilder.build("/app/clinic_visit/list", new String[]{
                    "userId", "pid", "currentPage"
            }, new String[]{
                    userId, pid, String.valueOf(currentPage)
            });
            ApiClient.get(url, new ResponseCallback("utf-8") {
                @Override
                public void onSuccess(BaseEntry baseEntry) {
                    String data = baseEntry.getData();
                    patientMedicineInfo = JSON.parseObject(data, PatientMedicineInfo.class);
                    if (pageCache == null) {
                        pageCache = new HashMap<String, Integer>();
                        Logger.d("=======病历_获取就诊记录_当前页缓存集合为空");
                    }
                    // The stored page is the one just loaded, so a person restored from the cache
                    // continues pull-from-end at the following page.
                    pageCache.put(pid, currentPage);
                    showVisitRecords(pid);
                }

                @Override
                public void onStart() {
                    // A loading dialog is shown for each request; onFinish dismisses it whether
                    // the request succeeds or fails.
                    loadingDialog = LoadingDialog.create(context, "");
                    loadingDialog.show();
                }

                @Override
                public void onFinish() {
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                    // A failed load-more gives its page number back, so the next pull asks for it again.
                    if (currentPage > 1)
                        --currentPage;
                    // Ends the pull animation on failure; on success showVisitRecords does this.
                    refreshListView.onRefreshComplete();

                }
            });
        }
    }

    /**
     * Appends the new page to visitRecords and parses the whole list again, so the adapter always
     * gets every page loaded so far.
     */
    private void showVisitRecords(String pid) {
        ArrayList<ClinicVisitRecord> vrlist = patientMedicineInfo.getContent();
        visitRecords.addAll(vrlist);

        if (visitRecordCache == null) {
            visitRecordCache = new HashMap<String, ArrayList<ClinicVisitRecord>>();
        }
        // The cache gets its own copy, so clearing visitRecords later does not empty the cached
        // entry. For example, after pages 1 and 2 of 20 records each, the entry for pid holds 40
        // records.
        ArrayList<ClinicVisitRecord> cacheRds = new ArrayList<ClinicVisitRecord>();
        cacheRds.addAll(visitRecords);
        visitRecordCache.put(pid, cacheRds);

        if (visitRecords != null && visitRecords.size() > 0) {
            // A non-empty list shows the timeline; an empty list shows the no-visit layout
            // instead.
            contentLayout.setVisibility(View.VISIBLE);
            noVisitLayout.setVisibility(View.GONE);
            // 解析结果
            ArrayList<VisitRecordCoordinate> visitRecordCoordinatesTmp = VisitRecordCoordinate.parseVisitRecordCoordinate(visitRecords);
            listAdapter.updateData(visitRecordCoordinatesTmp, diseaseList);
        } else {
            contentLayout.setVisibility(View.GONE);
            noVisitLayout.setVisibility(View.VISIBLE);
        }
        refreshListView.onRefreshComplete();
        // While later pages remain the list also allows pull-from-end with "load more" labels. For
        // example, pageCount 1 with currentPage 1 allows only pull-to-refresh. A pageCount of 0
        // matches neither branch and leaves the mode as it was.
        if (patientMedicineInfo.getPageCount() > 1 && currentPage < patientMedicineInfo.getPageCount()) {
            refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            LoadingLayoutProxy loadingLayoutProxy = refreshListView.getLoadingLayoutProxy(false, true);
            loadingLayoutProxy.setPullLabel("加载更多");
            loadingLayoutProxy.setRefreshingLabel("正在加载...");
            loadingLayoutProxy.setReleaseLabel("松开加载");

        } else if (currentPage == patientMedicineInfo.getPageCount()) {
            refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }

    }

    /**
     * 绑定监听
     */
    @Override
    public void setListener() {

        // Both scroll callbacks are left empty.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // 切换患者
        titleBar.getCenterTitle().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the title opens the person switcher.
                showPatientSelector();
            }
        });

        // 悬停头部点击
        listView.setOverLapClickListener(new PinnedHeaderListView.OnOverlapClickListener() {
            @Override
            public void onOverlapClick(int currentSection) {
            }
        });
        // 顶部过滤器
        titleBar.getBtnRight().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both modes open the filter screen with the full disease list and, if one is set,
                // the current filter; the answer comes back to onActivityResult under request code
                // 4137.
                if (mainActivity.isExperience()) {
                    Intent intent = new Intent(context, FilterVisitRecordActivity.class);
                    intent.putStringArrayListExtra("diseaseList", diseaseList);
                    if (filterDiseases != null && filterDiseases.size() > 0)
                        intent.putStringArrayListExtra("filterDiseaseList", filterDiseases);
                    startActivityForResult(intent, 4137);
                } else {
                    Intent intent = new Intent(context, FilterVisitRecordActivity.class);
                    intent.putStringArrayListExtra("diseaseList", diseaseList);
                    if (filterDiseases != null && filterDiseases.size() > 0)
                        intent.putStringArrayListExtra("filterDiseaseList", filterDiseases);
                    startActivityForResult(intent, 4137);
                }

            }
        });
        // 下拉刷新与上拉加载
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<PinnedHeaderListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<PinnedHeaderListView> refreshView) {
                // Pull from start restarts at page 1, clears the records and stamps the header.
                // Normal mode then reloads the diseases, which chains to the visits; experience
                // mode runs the database task again.
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    // Request refresh data;
                    currentPage = 1;
                    visitRecords.clear();
                    lastRefreshTime = DateUtils.getDate();
                    headerLoadingLayout.setLastUpdatedLabel("上次刷新: " + lastRefreshTime);
                    if (!mainActivity.isExperience())
                        loadDiagnosisList();
                    else
                        loadVisitRecords();
                } else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                    // The page is raised before the request, and onFailure lowers it again if the
                    // request fails.
                    ++currentPage;
                    // 加载下一页，不重新请求病种（会把页码重置为1）
                    if (!mainActivity.isExperience() && attentions != null && attentions.size() > 0)
                        requestVisitRecords();
                }
            }
        });

    }

    /**
     * 滑动同步滚动TableScrollView
     */
    public void syncScroll(int left, int top, int oldLeft, int oldTop) {
        // Moves every registered CHTableScrollView to (left, top), skipping a view that is the
        // same object as horizontalScrollView, so the horizontally scrolling rows stay aligned.
        for (final CHTableScrollView scrollView : scrollViews) {
            if (horizontalScrollView != scrollView) {
                scrollView.smoothScrollTo(left, top);
            }
        }
    }

    /**
     * 注册CHTableScrollView的滚动监听
     */
    public void registerScrollView(final CHTableScrollView hScrollView) {
        // A view registered after the first one takes the first view's current offset. The scroll
        // is posted through listView, so it runs later on the UI thread instead of during
        // registration.
        if (!scrollViews.isEmpty()) {
            scrollViews.size();
            final CHTableScrollView scrollView = scrollViews.get(0);
            final int scrollX = scrollView.getScrollX();
            listView.post(new Runnable() {
                @Override
                public void run() {
                    hScrollView.scrollTo(scrollX, 0);
                }
            });
        }
        scrollViews.add(hScrollView);
    }

    private void clearPlaceholder() {

    }

    /**
     * 绑定标题
     *
     * @param tv
     */
    private void bindTitle(TextView tv, Attention attention) {
        // setCompoundDrawables draws a drawable at its own bounds, so the bounds are first set to
        // the intrinsic size. The arrow then appears at its natural size, 5 dp to the right of the
        // name.
        tv.setText(attention.getDisplayName());
        int width = downArrow.getIntrinsicWidth();
        int height = downArrow.getIntrinsicHeight();
        downArrow.setBounds(0, 0, width, height);
        tv.setCompoundDrawables(null, null, downArrow, null);
        tv.setCompoundDrawablePadding(DensityUtil.dip2px(context, 5.0F));
    }

    /**
     * Same layout as the Attention overload, used for experience-mode nicknames.
     */
    private void bindTitle(TextView tv, String nickName) {
        tv.setText(nickName);
        int width = downArrow.getIntrinsicWidth();
        int height = downArrow.getIntrinsicHeight();
        downArrow.setBounds(0, 0, width, height);
        tv.setCompoundDrawables(null, null, downArrow, null);
        tv.setCompoundDrawablePadding(DensityUtil.dip2px(context, 5.0F));
    }

    /**
     * 显示下拉框
     */
    private void showPatientSelector() {
        if (mainActivity.isExperience()) {
            // The popup height fills the space between the title bar and the bottom bar. For
            // example, a 1920 px screen minus a 60 px status bar, a 144 px title and a 150 px
            // bottom bar gives 1566 px.
            patientPopup = new PatientPopup(context, DeviceInfoUtil.getScreenWidth(context),
                    DeviceInfoUtil.getScreenHeight(context) - DeviceInfoUtil.getStatusBarHeight(context) - titleBar.getHeight() - getActivity().findViewById(R.id.include_bottom).getHeight());

            patientPopup.setSelectedIndex(currentIndex);
            if (patients != null && !patients.isEmpty()) {
                for (Patient patient : patients) {
                    patientPopup.addPatient(patient);
                }
            }
            patientPopup.setOnPatientSelectListener(new PatientPopup.OnPatientSelectListener() {
                @Override
                public void onPatientSelected(Patient item, int position) {
                    // Saves the experience position and reloads from the local database;
                    // handleLoadResult then updates the title through refreshTitle.
                    currentIndex = position;
                    AttentionCache.saveExperiencePosition(context, currentIndex);
                    loadVisitRecords();
                    patientPopup.dismiss();
                }
            });
            patientPopup.showAt(titleBar);
            // The title arrow points up while the popup is open, and the dismiss listener turns it
            // back down.
            bindUpArrow(titleBar.getCenterTitle());
            patientPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    bindDownArrow(titleBar.getCenterTitle());
                }
            });
        } else {
            attentionPopup = new AttentionPopup(context, DeviceInfoUtil.getScreenWidth(context),
                    DeviceInfoUtil.getScreenHeight(context) - DeviceInfoUtil.getStatusBarHeight(context) - titleBar.getHeight() - getActivity().findViewById(R.id.include_bottom).getHeight());
            attentionPopup.setSelectedIndex(currentIndex);
            for (int i = 0; i < attentions.size(); i++) {
                Attention attention = attentions.get(i);
                attentionPopup.addAttention(attention);
            }
            attentionPopup.setOnAttentionSelectListener(new AttentionPopup.OnAttentionSelectListener() {
                @Override
                public void onAttentionSelected(Attention item, int position) {
                    // Switching people resets the filter icon and re-enables the button before any
                    // data loads; updateFilterButton below disables it again if the new person has
                    // no diseases.
                    titleBar.setBtnRight(R.drawable.nav_screen);
                    titleBar.getBtnRight().setClickable(true);
                    titleBar.getCenterTitle().setText(item.getDisplayName());
                    currentIndex = position;
                    AttentionCache.saveCurrentPosition(context, currentIndex);
                    // The pid is read back from AttentionCache after the new position has been
                    // saved.
                    String pid = AttentionCache.getPid(context);
                    if (filterDiseases != null)
                        filterDiseases.clear();
                    if (AttentionHelper.isPidEmpty(pid)) {
                        loadDiagnosisList();
                    } else {
                        // Same cache rule as in initData. On a hit the page number is restored and
                        // the cached data is shown right away, with the timeline made visible.
                        if (diseaseCache != null && diseaseCache.containsKey(pid) && visitRecordCache.containsKey(pid)) {
                            clearCaches();
                            diseaseList.addAll(diseaseCache.get(pid));
                            visitRecords.addAll(visitRecordCache.get(pid));
                            currentPage = pageCache.get(pid);
                            if (diseaseList != null && diseaseList.size() > 0 && visitRecords != null && visitRecords.size() > 0) {
                                visitRecordCoordinates = VisitRecordCoordinate.parseVisitRecordCoordinate(visitRecords);
                                showDiseaseHexagons(diseaseList);
                                listAdapter.updateData(visitRecordCoordinates, diseaseList);
                                contentLayout.setVisibility(View.VISIBLE);
                                noVisitLayout.setVisibility(View.GONE);
                            } else
                                loadDiagnosisList();
                        } else
                            loadDiagnosisList();
                    }
                    updateFilterButton();
                    attentionPopup.dismiss();
                }
            });
            attentionPopup.showAt(titleBar);
            bindUpArrow(titleBar.getCenterTitle());
            attentionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    bindDownArrow(titleBar.getCenterTitle());
                }
            });
        }
    }

    /**
     * Empties only the working lists and the filter. The per-pid maps are left alone so that
     * cached people can be restored.
     */
    private void clearCaches() {
        if (diseaseList != null && diseaseList.size() > 0)
            diseaseList.clear();
        if (visitRecords != null && visitRecords.size() > 0)
            visitRecords.clear();
        if (filterDiseases != null && filterDiseases.size() > 0)
            filterDiseases.clear();
    }

    /**
     * 显示疾病的六边形
     *
     * @param diseaseList
     */
    private void showDiseaseHexagons(ArrayList<String> diseaseList) {
        // The disease row is cleared here. The previous avatar in userHeadLayout is replaced below.
        diagnosisLayout.removeAllViews();
        // The avatar hexagon is 55 by 65 dp in userHeadLayout.
        HexagonView hexagonView = (HexagonView) LayoutInflater.from(context).inflate(R.layout.hexagon, null);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                DensityUtil.dip2px(55F),
                DensityUtil.dip2px(65F));
        if (mainActivity.isExperience()) {
            hexagonView.setImageResource(R.drawable.defaul_m_icon);
        } else {
            // In normal mode the avatar comes from a local image path stored in SPUtils under pid
            // + "icon". If no path is stored, loadImage fetches the head icon. If a path is stored
            // but cannot be decoded, the hexagon keeps what the layout gives it.
            Attention attention = AttentionCache.getNeedShowAttentions(context).get(currentIndex);
            if (attention != null) {
                String patientIcon = (String) SPUtils.get(context, attention.getPid() + "icon", "");
                if (!TextUtils.isEmpty(patientIcon)) {
                    Bitmap bitmap = BitmapFactory.decodeFile(patientIcon);
                    if (bitmap != null && bitmap instanceof Bitmap)
                        hexagonView.setImageBitmap(bitmap);
                } else
                    loadImage(hexagonView, attention.getHeadIcon(), false, 1);
            }
        }
        // Removing the earlier avatar keeps exactly one hexagon from this method in
        // userHeadLayout.
        if (headHexagonView != null)
            userHeadLayout.removeView(headHexagonView);
        headHexagonView = hexagonView;
        userHeadLayout.addView(hexagonView, llp);
        // 显示病种
        if (diseaseList != null) {
            // Each disease gets a 65 by 65 dp text hexagon that handles its own touches.
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    DensityUtil.dip2px(65F),
                    DensityUtil.dip2px(65F));
            for (int i = 0; i < diseaseList.size(); i++) {
                final String disease = diseaseList.get(i);
                HexagonView hexagonView_text = (HexagonView) LayoutInflater.from(context).inflate(R.layout.hexagon, null);
                hexagonView_text.setmAutoText(disease);
                hexagonView_text.setPadding(5, 0, 5, 0);
                hexagonView_text.setLayoutParams(rlp);
                hexagonView_text.setDisplayStyle(HexagonView.DISPLAY_STYLE_TEXT);
                hexagonView_text.setInterceptTouch(true);
                hexagonView_text.setOnHexagonClickListener(new HexagonView.HexagonClickListener() {
                    @Override
                    public void onHexagonClick(View view) {
                        // Tapping a disease opens SickVisitDetailActivity in disease mode with the
                        // current position. Experience mode also passes the local Patient object.
                        Intent intent = new Intent(context, SickVisitDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("disease", disease);
                        bundle.putInt("displayType", SickVisitDetailActivity.DISPLAY_TYPE_DISEASE);
                        bundle.putBoolean("experience_flag", mainActivity.isExperience());
                        bundle.putInt("currentPos", currentIndex);
                        if (mainActivity.isExperience())
                            bundle.putSerializable("patient", (Serializable) patients.get(currentIndex));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
                diagnosisLayout.addView(hexagonView_text);
            }
        }
    }

    private void refreshTitle() {
        // The "screened" icon appears only when the filter is non-empty and its size differs from
        // diseaseList. With 3 diseases, a filter of 3 shows the plain icon, while a filter of 1
        // shows the screened icon.
        if (filterDiseases == null || filterDiseases.size() == 0 || (filterDiseases != null && filterDiseases.size() == diseaseList.size())) {
            titleBar.setBtnRight(R.drawable.nav_screen);
        } else {
            titleBar.setBtnRight(R.drawable.nav_screened);
        }
        rightButton = titleBar.getBtnRight();
        if (mainActivity.isExperience()) {
            if (patients != null) {
                // Reads the patient list from DbService again and picks the entry at currentIndex.
                Patient pt = DbService.getInstance(context).getAllPatients().get(currentIndex);
                bindTitle(titleBar.getCenterTitle(), pt.getNickName());
            }
        } else {
            // In normal mode this is where the attentions field gets filled.
            attentions = AttentionCache.getNeedShowAttentions(context);
            if (attentions != null && !attentions.isEmpty()) {
                Attention attention = attentions.get(currentIndex);
                bindTitle(titleBar.getCenterTitle(), attention);
            }
        }
    }

    private void updateFilterButton() {
        // With no diseases the button is greyed out and cannot be clicked. Otherwise only
        // clickability is restored, and the icon stays as refreshTitle or the filter result set
        // it.
        if (diseaseList == null || diseaseList.size() == 0) {
            titleBar.getBtnRight().setClickable(false);
            titleBar.getBtnRight().setImageResource(R.drawable.nav_screen_disable);
        } else {
            titleBar.getBtnRight().setClickable(true);
        }
    }

    /**
     * 显示年份列表弹出框
     *
     * @param visitYears
     */
    public void showYearPopup(List<String> visitYears) {
        // The popup is 90 dp wide and as tall as contentView. A chosen year index is turned into a
        // list position through sectionAdapter, and the list then jumps there with setSelection.
        SlideYearListPopup slideYearListPopup = new SlideYearListPopup(context, DensityUtil.dip2px(context, 90.0F), contentView.getHeight());
        slideYearListPopup.clear();
        for (int i = 0; i < visitYears.size(); i++) {
            slideYearListPopup.addYear(visitYears.get(i));
        }
        slideYearListPopup.setFocusable(true);
        slideYearListPopup.setOnYearSelectListener(new SlideYearListPopup.OnYearSelectListener() {
            @Override
            public void onYearSelected(String item, int position) {
                int pos = sectionAdapter.getPositionForSection(position);
                scrollToPosition(pos);
            }
        });
        slideYearListPopup.showAt(contentView);
    }

    /**
     * 滑动到指定位置
     *
     * @param position
     */
    private void scrollToPosition(int position) {
        listView.setSelection(position);
    }

    /**
     * 打开就诊记录详情页面
     *
     * @param visitRecordCoordinate
     */
    public void openVisitRecord(VisitRecordCoordinate visitRecordCoordinate) {
        // A single record opens its detail screen directly. Any other count, including zero, opens
        // a 250 dp wide popup where picking a record opens the detail. Both paths use
        // REQUEST_RECORD_DETAIL, so the popup is dismissed when the detail screen returns.
        if (visitRecordCoordinate != null) {
            final List<ClinicVisitRecord> visitRecords = visitRecordCoordinate.getVisitRecordList();
            if (visitRecords.size() == 1) {
                Intent intent = new Intent(context, ClinicRecordDetailsActivity.class);
                Bundle bundle = new Bundle();
                if (mainActivity.isExperience())
                    bundle.putBoolean("experience_flag", true);
                bundle.putSerializable("visitRecord", visitRecords.get(0));
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_RECORD_DETAIL);
            } else {
                visitRecordPopup = new VisitRecordPopup(context,
                        DensityUtil.dip2px(context, 250.0F),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                visitRecordPopup.setRecords(visitRecords);
                visitRecordPopup.showAt(contentLayout);
                visitRecordPopup.setOnRecordSelectListener(new VisitRecordPopup.OnRecordSelectListener() {
                    @Override
                    public void onRecordSelected(ClinicVisitRecord clinicVisitRecord) {
                        Intent intent = new Intent(context, ClinicRecordDetailsActivity.class);
                        Bundle bundle = new Bundle();
                        if (mainActivity.isExperience())
                            bundle.putBoolean("experience_flag", true);
                        bundle.putSerializable("visitRecord", clinicVisitRecord);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, REQUEST_RECORD_DETAIL);
                    }
                });
            }
        }
    }

    /**
     * 返回数据
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 4137:
                // A null intent leaves everything unchanged. The timeline is always rebuilt from
                // every loaded record; only the disease list handed to the hexagons and the
                // adapter changes, and an empty filter falls back to the full list.
                if (intent != null) {
                    filterDiseases = intent.getStringArrayListExtra("filterDiseaseList");
                    ArrayList<VisitRecordCoordinate> visitRecordCoordinatesTemp = VisitRecordCoordinate.parseVisitRecordCoordinate(visitRecords);
                    if (filterDiseases != null && filterDiseases.size() > 0) {
                        showDiseaseHexagons(filterDiseases);
                        listAdapter.updateData(visitRecordCoordinatesTemp, filterDiseases);
                    } else {
                        showDiseaseHexagons(diseaseList);
                        listAdapter.updateData(visitRecordCoordinatesTemp, diseaseList);
                    }
                    if (filterDiseases != null && filterDiseases.size() > 0) {
                        titleBar.setBtnRight(R.drawable.nav_screened);
                    } else {
                        titleBar.setBtnRight(R.drawable.nav_screen);
                    }
                }
                break;
            case 4120:
                // Any result except 0, which is Activity.RESULT_CANCELED, reloads the diseases and
                // the first page.
                if (resultCode != 0)
                    loadDiagnosisList();
                break;
            case REQUEST_RECORD_DETAIL:
                if (visitRecordPopup != null)
                    visitRecordPopup.dismiss();
                // A reload happens only for these two result codes, and only outside experience
                // mode.
                if ((resultCode == 8194 || resultCode == 8193) && !mainActivity.isExperience())
                    loadDiagnosisList();
                break;
            default:
                break;
        }
    }

    /**
     * 绑定向上箭头
     *
     * @param tv
     */
    private void bindUpArrow(TextView tv) {
        // Same bounds rule as bindTitle, applied to the up arrow.
        int width = upArrow.getIntrinsicWidth();
        int height = upArrow.getIntrinsicHeight();
        upArrow.setBounds(0, 0, width, height);
        tv.setCompoundDrawables(null, null, upArrow, null);
        tv.setCompoundDrawablePadding(DensityUtil.dip2px(context, 5.0F));
    }

    /**
     * 绑定下方箭头
     *
     * @param tv
     */
    private void bindDownArrow(TextView tv) {
        int width = downArrow.getIntrinsicWidth();
        int height = downArrow.getIntrinsicHeight();
        downArrow.setBounds(0, 0, width, height);
        tv.setCompoundDrawables(null, null, downArrow, null);
        tv.setCompoundDrawablePadding(DensityUtil.dip2px(context, 5.0F));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The fragment works only inside MainActivity; any other host fails at attach with a
        // ClassCastException that carries the activity's string form.
        try {
            mainActivity = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * 初始化下拉列表
     */
    private void setupRefreshHeader() {
        // The list starts with pull-from-start only; showVisitRecords turns on pull-from-end once
        // more pages exist.
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        headerLoadingLayout = refreshListView.getLoadingLayoutProxy(true, false);
        headerLoadingLayout.setPullLabel("下拉刷新");
        headerLoadingLayout.setReleaseLabel("松开刷新");
        headerLoadingLayout.setRefreshingLabel("正在刷新");
        // Shows the stored refresh time, which is empty before the first pull-to-refresh.
        headerLoadingLayout.setLastUpdatedLabel(lastRefreshTime);
    }


    /**
     * 同步加载就诊记录任务
     */
    private class SyncLoadVisitRecordTask extends AsyncTask<Boolean, Boolean, Boolean> {

        /**
         * The person whose records are read, fixed when the task is created.
         */
        private Patient patient;
        /**
         * This field shadows the fragment's visitRecords. Records loaded from the local database
         * are copied into the fragment's list in handleLoadResult.
         */
        ArrayList<ClinicVisitRecord> visitRecords;

        public SyncLoadVisitRecordTask(Patient patient) {
            super();
            this.patient = patient;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            return loadRecordsInBackground(params);
        }

        /**
         * Runs on the worker thread. It reads this patient's records and rebuilds diseaseList as
         * sorted, distinct names; records with diseases B, A and B give [A, B].
         */
        protected Boolean loadRecordsInBackground(Boolean... booleen) {
            visitRecords = (ArrayList<ClinicVisitRecord>) DbService.getInstance(context).getAllVisitRecords(patient);
            diseaseList.clear();
            TreeSet<String> diseaseTree = new TreeSet<String>();
            for (ClinicVisitRecord visitRecord : visitRecords) {
                diseaseTree.add(visitRecord.getDisease());
            }
            diseaseList.addAll(diseaseTree);
            Collections.sort(diseaseList);
            return true;
        }

        /**
         * Runs on the UI thread through onPostExecute. It ends the pull animation, replaces the
         * fragment's records with the loaded ones, and redraws the title, hexagons and timeline.
         */
        protected void handleLoadResult(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            refreshListView.onRefreshComplete();
            if (aBoolean) {
                MedicalRecordFragment.this.visitRecords.clear();
                MedicalRecordFragment.this.visitRecords.addAll(visitRecords);
                refreshTitle();
                showDiseaseHexagons(diseaseList);
                visitRecordCoordinates = VisitRecordCoordinate.parseVisitRecordCoordinate(visitRecords);
                listAdapter.updateData(visitRecordCoordinates, diseaseList);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean booleen) {
            // Forwards the background result to handleLoadResult.
            handleLoadResult(booleen);
        }


    }
}
