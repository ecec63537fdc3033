/*
 * Shows a patient's visit records filtered by disease, by doctor, or by both, with three tabs
 * counting inpatient, outpatient and emergency visits. onCreate takes the display mode and filter
 * objects from saved state or intent extras. It then either shows the restored records or starts a
 * record request (by disease or by doctor) plus a statistics request. Each success callback writes
 * a shared field (sickDetailsList, staticDatas, voteList) and pushes it into the
 * MRecordListAdapter or the tabs. Pull-down reloads from page 1, pull-up appends the next doctor
 * page, and the separately fetched vote list is refreshed on EventBus message 16.
 */
package com.landatro.mobilemrb.doctor.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.EventBusMessage;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.common.enums.VisitType;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.view.CustomedDialog;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.common.view.refresh.ILoadingLayout;
import com.landatro.mobilemrb.common.view.refresh.PullToRefreshBase;
import com.landatro.mobilemrb.common.view.refresh.PullToRefreshListView;
import com.landatro.mobilemrb.doctor.vo.DoctorInfo;
import com.landatro.mobilemrb.doctor.vo.PatientMedicineInfo;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.mr.adapter.MRecordListAdapter;
import com.landatro.mobilemrb.mr.ui.DiagnoseReportScanActivity;
import com.landatro.mobilemrb.mr.ui.MRecordDetailsActivity;
import com.landatro.mobilemrb.rn.MyReactNativeActivity;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.DateUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.orhanobut.logger.Logger;
import com.zhuxing.frame.utils.NetUtils;
import com.zhuxing.frame.utils.SPUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 疾病详情界面
 *
 */
public class SickVisitDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bound in initWidget; tab1, tab2 and tab3 show the inpatient, outpatient and emergency counts
     * written by setDisplayTabText.
     */
    TitleBarView titleBarView;
    PullToRefreshListView visitList;
    LinearLayout bottomLayout;
    LinearLayout tab1;
    LinearLayout tab2;
    LinearLayout tab3;

    private MRecordListAdapter mRecordListAdapter;

    /**
     * Saved and restored but only read in onCreate, where -1 (the restore default when the key is
     * absent) forces a reload from the server even if records were restored.
     */
    private int currentPos;
    private String disease;
    private ArrayList<ClinicVisitRecord> sickDetailsList;
    private int maxBottomMargin = 0;
    /**
     * Both come from intent extras or saved state; a null doctor makes getStaticDataByDoctor and
     * getSickDetailByDoctor return without sending anything.
     */
    private Patient patient = null;
    private DoctorInfo doctor = null;
    /**
     * Created lazily by whichever record request starts first, then shared by both record requests
     * for showing and dismissing.
     */
    private CustomedDialog dialog = null;

    // 用于标识此页面的显示内容有三种：
    // 只按疾病显示
    // 只按医生显示
    // 既按疾病，又按医生
    private int display_type = -1;
    /**
     * Values of display_type, as passed by the caller in the displayType extra.
     */
    public static int DISPAY_TYPE_DISEASE = 1;
    public static int DISPAY_TYPE_DOCTOR = 2;
    public static int DISPAY_TYPE_DOCTOR_DISEASE = 3;

    /**
     * Maps a visit type code, as decimal text, to its visit count; getStaticDataByDoctor fills it
     * and refreshSickInfo reads it, so an empty map paints all three tabs as 0.
     */
    private HashMap<String, Integer> staticDatas = new HashMap<>();
    /**
     * Null means not yet fetched or reset by pull-down; a successful doctor-list load fetches it
     * again only while it is null.
     */
    private List<DocIndex> voteList;
    private String lastRefreshTime = "";
    private ILoadingLayout loadingLayoutProxy_start;
    /**
     * 1-based page number sent only to the doctor list endpoint; the disease endpoint gets no page
     * parameter and always replaces the whole list.
     */
    private int currentPage = 1;
    /**
     * Request code matched in onActivityResult; results 8193 and 8194 for it trigger a reload.
     */
    public static final int REQUEST_EDIT_DELETE = 2;

    // 过滤条件
    private ArrayList hospitalList;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * Saves records, counts, filter and mode so that onCreate can rebuild without a network call;
     * voteList is not saved, so after a restore the adapter first receives a null vote list.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null list is stored under the key too; on restore containsKey is then true but the
        // value is null, so onCreate still reloads from the server.
        outState.putSerializable("visitList", sickDetailsList);
        outState.putSerializable("static", staticDatas);
        outState.putString("disease", disease);
        outState.putInt("display_type", display_type);
        outState.putInt("currentPos", currentPos);
        // Patient and doctor are written only when set, so their absence after restore leaves the
        // fields null.
        if (patient != null) outState.putSerializable("patient", patient);
        if (doctor != null) outState.putSerializable("doctor", doctor);
    }

    @Override
    protected int getLayoutView() {
        return R.layout.activity_sick_visit_detail;
    }

    @Override
    public void initWidget() {
        titleBarView = (TitleBarView) findViewById(R.id.title_bar);
        visitList = (PullToRefreshListView) findViewById(R.id.content_list);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        tab1 = (LinearLayout) findViewById(R.id.tab1);
        tab2 = (LinearLayout) findViewById(R.id.tab2);
        tab3 = (LinearLayout) findViewById(R.id.tab3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over intent extras; the extras are read only on a fresh
        // start.
        if (savedInstanceState != null) {
            restoreSaveInstance(savedInstanceState);
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle.containsKey("doctor")) {
                doctor = (DoctorInfo) bundle.getSerializable("doctor");
            }

            if (bundle.containsKey("disease")) {
                disease = bundle.getString("disease");
            }

            if (bundle.containsKey("patient")) {
                patient = (Patient) bundle.getSerializable("patient");
            }
        }

        // On a fresh start display_type is still -1 here, so the intent's displayType extra
        // decides it; if that extra is missing, -1 remains and the final else branch runs.
        if (display_type == -1) {
            display_type = getIntent().getExtras().getInt("displayType", -1);
        }
        // Must come before the branches below, because the restore paths call
        // mRecordListAdapter.setDataAndVote.
        initView();

        if (display_type == DISPAY_TYPE_DISEASE) {
            // Reload when nothing was restored or currentPos is -1; otherwise the restored records
            // are bound directly with the current voteList.
            if (sickDetailsList == null || currentPos == -1) {
                titleBarView.setTitleText(disease == null ? "" : disease);
                // 初始化疾病信息
                // 首次加载数据
                refreshSickInfo();
                getSickDetailByDisease();
                getStaticDataByDoctor();
            } else {
                MainApplication.getCurrentPid();
                mRecordListAdapter.setDataAndVote(sickDetailsList, voteList);
                // 初始化疾病信息
                refreshSickInfo();
            }
        } else if (display_type == DISPAY_TYPE_DOCTOR) {
            // Doctor mode falls back to the intent extra when saved state held no doctor, so the
            // title and the doctor requests have something to use.
            if (doctor == null) {
                doctor = (DoctorInfo) getIntent().getExtras()
                        .getSerializable("doctor");
            }
            if (doctor != null) {
                titleBarView.setTitleText(doctor.getDoctorName() + doctor.getEduationTitle());
            }
            if (sickDetailsList == null || currentPos == -1) {
                refreshSickInfo();
                getSickDetailByDoctor();
                getStaticDataByDoctor();
            } else {
                MainApplication.getCurrentPid();
                mRecordListAdapter.setDataAndVote(sickDetailsList, voteList);
                // 初始化疾病信息
                refreshSickInfo();
            }
        } else {
            // The title uses the doctor from saved state or the extras read at the top of
            // onCreate.
            if (doctor != null) {
                titleBarView.setTitleText(doctor.getDoctorName()
                        + doctor.getEduationTitle() + "的诊断记录");
            }
            if (sickDetailsList == null || currentPos == -1) {
                // Re-reads the doctor extra before loading, overwriting any doctor restored
                // earlier in this branch.
                doctor = (DoctorInfo) getIntent().getExtras().getSerializable("doctor");
                refreshSickInfo();
                getSickDetailByDoctor();
                getStaticDataByDoctor();
            } else {
                MainApplication.getCurrentPid();
                mRecordListAdapter.setDataAndVote(sickDetailsList, voteList);
                // 初始化疾病信息
                refreshSickInfo();
            }
        }

        // BOTH enables pull-down and pull-up; onRefresh tells them apart with getCurrentMode.
        visitList.setMode(PullToRefreshBase.Mode.BOTH); // 设置为滑动刷新和上拉加载模式
        initTitleBar();
        // Must run before any pull, because onRefresh writes the last-updated label through
        // loadingLayoutProxy_start.
        initPullToRefresh();
        initListener();
        //注册eventbus
        EventBus.getDefault().register(this);
    }

    /**
     * 获取eventbus消息
     */
    @Subscribe
    public void onEventBus(EventBusMessage event) {
        // Only message 16 is handled. @Subscribe without a threadMode delivers on the posting
        // thread, so the vote request is started through runOnUiThread.
        switch (event.getWhat()) {
            case 16:
                //	刷新病历文件列表的投票信息
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getVoteListBySerer();
                    }
                });
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_EDIT_DELETE:
                Logger.e("========requestCode:" + requestCode + "==============");
                // 8193 and 8194 both mean the records may have changed. Disease mode reloads the
                // whole disease list, while other modes repaint the tabs and reload the current
                // doctor page.
                if (resultCode == 8194 || resultCode == 8193) {
                    if (display_type == DISPAY_TYPE_DISEASE) {
                        Logger.e("========display_type==dispay_type_disease==============");
                        getSickDetailByDisease();
                        getStaticDataByDoctor();
                    } else {
                        Logger.e("========display_type!=dispay_type_disease==============");
                        refreshSickInfo();
                        getSickDetailByDoctor();
                        getStaticDataByDoctor();
                    }
                }
                break;
            // Result 8195 from this request is acted on only in disease mode; every other
            // combination is ignored.
            case 4120:
                if (8195 == resultCode &&
                        display_type == DISPAY_TYPE_DISEASE) {
                    getSickDetailByDisease();
                    getStaticDataByDoctor();
                }
                break;
            case 8209:
                // Handled the same way as REQUEST_EDIT_DELETE.
                if (8194 == resultCode || 8193 == resultCode) {
                    if (display_type == DISPAY_TYPE_DISEASE) {
                        getSickDetailByDisease();
                        getStaticDataByDoctor();
                    } else {
                        refreshSickInfo();
                        getSickDetailByDoctor();
                        getStaticDataByDoctor();
                    }
                }
                break;
            case 8196:
                // A returned filter holds three string lists. The plain screen icon comes back
                // only when all three are empty; for example, one visit type and no other choices
                // gives nav_screened.
                if (data != null) {
                    //已经有筛选了，标题图片颜色加深
                    ToastUtils.showToast("筛选结果存在");
                    ArrayList<String> visitTypeResult = data.getStringArrayListExtra("visitTypeResult");
                    Logger.i("============就诊类别：" + visitTypeResult.size());
                    ArrayList<String> docTypeResult = data.getStringArrayListExtra("docTypeResult");
                    Logger.i("============文档类别：" + docTypeResult.size());
                    ArrayList<String> visitHospitalResult = data.getStringArrayListExtra("visitHospitalResult");
                    Logger.i("============就诊医院：" + visitHospitalResult.size());
                    if (visitTypeResult.size() <= 0 && docTypeResult.size() <= 0 && visitHospitalResult.size() <= 0) {
                        titleBarView.setBtnRight(R.mipmap.nav_screen);
                    } else {
                        titleBarView.setBtnRight(R.mipmap.nav_screened);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * ************************** 界面回复 **************************
     */
    private void restoreSaveInstance(Bundle bundle) {
        // The casts are unchecked. disease defaults to "", display_type to 0 and currentPos to -1
        // when their keys are absent.
        if (bundle.containsKey("visitList")) {
            sickDetailsList = (ArrayList<ClinicVisitRecord>) bundle
                    .getSerializable("visitList");
        }
        if (bundle.containsKey("static")) {
            staticDatas = (HashMap<String, Integer>) bundle
                    .getSerializable("static");
        }
        disease = bundle.getString("disease", "");
        display_type = bundle.getInt("display_type");
        currentPos = bundle.getInt("currentPos", -1);
        if (bundle.containsKey("patient")) {
            patient = (Patient) bundle.getSerializable("patient");
        }
        if (bundle.containsKey("doctor")) {
            doctor = (DoctorInfo) bundle.getSerializable("doctor");
        }

    }

    /**
     * ************************** 初始化 **************************
     */

    // 初始化界面
    private void initView() {

        // The adapter starts empty and is filled later by setDataAndVote calls from the request
        // callbacks or from restored data.
        mRecordListAdapter = new MRecordListAdapter(SickVisitDetailActivity.this);
        visitList.setAdapter(mRecordListAdapter);
    }

    private void initListener() {

        titleBarView.getBtnLeft().setOnClickListener(this);
        visitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /*****
             *
             * 病历文件列表点击
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The list position counts the header views of the refreshable list, so the header
                // count is subtracted to index the adapter; with one header, a tap at position 3
                // opens adapter item 2.
                ListView list = visitList.getRefreshableView();
                int headerCount = list.getHeaderViewsCount();

                ClinicVisitRecord clinicVisitRecord = (ClinicVisitRecord) mRecordListAdapter.getItem(position - headerCount);

                // The vote flag passed to the details screen is taken from the tapped row: a
                // VISIBLE tv_vote gives true, and anything else gives false.
                View viewVoteText = view.findViewById(R.id.tv_vote);
                int visibility = viewVoteText.getVisibility();
                Intent intent = new Intent(SickVisitDetailActivity.this, MRecordDetailsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("clinicVisitRecord", clinicVisitRecord);

                if (visibility == View.VISIBLE){
                    bundle.putBoolean("isVote", true);
                }else{
                    bundle.putBoolean("isVote",false);
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });


        mRecordListAdapter.setOnAdapterItemClickListener(new MRecordListAdapter.OnAdapterItemClickListener() {
            @Override
            public void onReportTypeClick(ClinicVisitRecord clinicVisitRecord, String reportType, int reportCount) {

                // 5.0及以上使用react-native页面，否则使用原生诊间扫描界面
                if (Build.VERSION.SDK_INT >= 21) {
                    String currentVisitDoctorNetParams = CacheUtils.getCurrentVisitDoctorNetParams();
                    // Starts from the JSON cached by the last successful doctor-list load and
                    // overwrites hospitalNo, reportType, visitId and patientId with this record's
                    // values.
                    JSONObject jsonOld = JSON.parseObject(currentVisitDoctorNetParams);
                    jsonOld.put("hospitalNo", clinicVisitRecord.getHospitalNo());
                    jsonOld.put("reportType", reportType);
                    jsonOld.put("visitId", clinicVisitRecord.getVisitId());
                    jsonOld.put("patientId", clinicVisitRecord.getPatientId());
                    //保存这个最新的值
                    CacheUtils.saveCurrentVisitDoctorNetParams(jsonOld.toString());
                    CacheUtils.saveCurrentVisitDoctorTagDataCount(reportCount);
                    Intent intent = new Intent(SickVisitDetailActivity.this, MyReactNativeActivity.class);
                    // The RNModuleEnter preference is written before starting
                    // MyReactNativeActivity, so the value is in place when that screen opens.
                    SPUtils.put(MainApplication.getContext(), "RNModuleEnter", "reportScanDoctorTag");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SickVisitDetailActivity.this, DiagnoseReportScanActivity.class);
                    Bundle bundle = new Bundle();
                    // enterflag 2 is passed with the report type, count and record to the native
                    // scan screen.
                    bundle.putInt("enterflag", 2);
                    bundle.putString("reportType", reportType);
                    bundle.putInt("reportCount", reportCount);
                    bundle.putSerializable("clinicVisitRecord", clinicVisitRecord);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        visitList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // An empty network type is taken to mean no connection.
                String networkType = NetUtils.GetNetworkType(SickVisitDetailActivity.this);
                PullToRefreshBase.Mode currentMode = refreshView.getCurrentMode();
                if (PullToRefreshBase.Mode.PULL_FROM_START.equals(currentMode)) {
                    //下拉刷新
                    lastRefreshTime = DateUtils.getDate();
                    // Only pull-down updates the timestamp shown in the header's last-updated
                    // label.
                    loadingLayoutProxy_start.setLastUpdatedLabel("最后更新: " + lastRefreshTime);
                    //下拉刷新回到第一页，重新获取统计数据，投票状态也重置
                    resetVote();
                    // Page 1 makes the next success clear the list instead of appending to it.
                    // Disease mode without a doctor reloads by disease; otherwise the list loads by doctor.
                    currentPage = 1;
                    getStaticDataByDoctor();
                    if (display_type == DISPAY_TYPE_DISEASE && doctor == null) {
                        getSickDetailByDisease();
                    } else {
                        getSickDetailByDoctor();
                    }
                } else if (PullToRefreshBase.Mode.PULL_FROM_END.equals(currentMode)) {
                    //上拉加载更多
                    if (TextUtils.isEmpty(networkType)) {
                        //没有网络
                        ToastUtils.showToast(R.string.tip_no_internet);
                    } else {
                        // The page is advanced before the request is made, so the success handler
                        // appends the next page. It is rolled back if the request fails.
                        currentPage++;
                        // Pull-up always pages through the doctor endpoint, even in disease mode.
                        getStaticDataByDoctor();
                        getSickDetailByDoctor();
                    }
                }
                // With no connection the spinner is stopped here; otherwise the request callbacks
                // stop it.
                if (TextUtils.isEmpty(networkType)) {
                    visitList.onRefreshComplete();
                }
            }
        });
    }

    private void initPullToRefresh() {
        // The proxy covers only the start (pull-down) loading layout, so the label changes apply
        // to the header and not the footer.
        loadingLayoutProxy_start = visitList.getLoadingLayoutProxy(true, false);
        loadingLayoutProxy_start.setLastUpdatedLabel("最后更新: 无");
    }

    /**
     * Clearing voteList makes the next successful doctor-list load fetch the vote list again.
     */
    public void resetVote(){
        voteList = null;
    }

    /*****
     * 获取静态数据
     */
    private void getStaticDataByDoctor() {
        // Needs a doctor, a current pid and a doctorId. hospitalNo may be empty, and a null
        // disease is sent as "".
        if (doctor != null) {
            String doctorId = doctor.getDoctorId();
            String hospitalNo = doctor.getHospitalNo();
            String pid = MainApplication.getCurrentPid();
            if (!TextUtils.isEmpty(pid) && !TextUtils.isEmpty(doctorId)) {
                String url = null;
                if (display_type == DISPAY_TYPE_DOCTOR) {
                }
                url = UrlWrapper.getRequestUrl(
                        "/app/doctor/statistic##1.2.0##",
                        new String[]{"pid", "doctorId", "hospitalNo",
                                "disease"},
                        new String[]{pid, doctorId, hospitalNo,
                                disease == null ? "" : disease});
                HttpHelper.get(url, new BaseEntryResponse("utf-8") {
                    public void success(BaseEntry baseEntry) {
                        // Replaces the whole map. Only elements whose numeric code VisitType.getRc
                        // recognises are kept as code-to-count pairs, and the tabs are repainted
                        // at the end.
                        JSONArray jsonArray = JSON.parseArray(baseEntry.getData());
                        staticDatas.clear();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            VisitType type = VisitType.getRc(Integer.valueOf(Integer.parseInt(jsonObject.getString("code"))));
                            if (type != null) {
                                staticDatas.put(jsonObject.getString("code"), jsonObject.getIntValue("count"));
                            }
                        }
                        refreshSickInfo();
                    }
                });
            }
        }
    }

    /*****
     * 获取当前就诊人在本疾病下的所有就诊记录
     */
    private void getSickDetailByDisease() {
        // Requires a user id and pid. The result replaces sickDetailsList outright, uses whatever
        // voteList already holds, and does not fetch votes.
        String userId = MainApplication.getCurrentUserId();
        String pid = MainApplication.getCurrentPid();
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(pid)) {
            String url = UrlWrapper.getRequestUrl("/app/clinic_visit/list##1.2.2##", new String[]{"userId", "pid", "disease"}, new String[]{userId, pid, disease});

            HttpHelper.get(url, new BaseEntryResponse("utf-8") {
                public void success(BaseEntry baseEntry) {

                    String data = baseEntry.getData();

                    PatientMedicineInfo patientMedicineInfo = JSON.parseObject(data, PatientMedicineInfo.class);

                    sickDetailsList = patientMedicineInfo.getContent();

                    mRecordListAdapter.setDataAndVote(sickDetailsList, voteList);
                }

                // Shows the shared wait dialog, creating it on first use.
                public void onStart() {
                    super.onStart();
                    if (dialog == null) {
                        dialog = CustomedDialog
                                .getWaitInstance(SickVisitDetailActivity.this,
                                        "正在加载...");
                    }
                    CustomedDialog.showDialog(dialog);
                }

                // Runs after success or failure, so the dialog closes and the pull indicator stops
                // either way.
                public void onFinish() {
                    super.onFinish();
                    CustomedDialog.dismissDialog(dialog);
                    visitList.onRefreshComplete();
                }
            });
        }
    }

    private void getSickDetailByDoctor() {
        final String userId = MainApplication.getCurrentUserId();
        // Without a user id or a doctor nothing is sent, and no callback stops the refresh
        // indicator.
        if (!TextUtils.isEmpty(userId) && doctor != null) {
            final String pid = MainApplication.getCurrentPid();
            final String doctorId = doctor.getDoctorId();
            final String hospitalNo = doctor.getHospitalNo();
            // All four ids must be non-empty for the request to be sent.
            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(pid)
                    && !TextUtils.isEmpty(doctorId)
                    && !TextUtils.isEmpty(hospitalNo)) {
                String url = UrlWrapper
                        .getRequestUrl(
                                "/app/doctor/p_visit_list##1.2.2##",
                                new String[]{"hospitalNo", "doctorId", "userId",
                                        "pid", "currentPage", "disease"},
                                new String[]{hospitalNo, doctorId, userId, pid,
                                        String.valueOf(currentPage),
                                        disease == null ? disease : disease});


                HttpHelper.get(url, new BaseEntryResponse("utf-8") {

                    public void success(BaseEntry baseEntry) {
                        // The list may still be null on a fresh load, because nothing was restored
                        // or loaded before.
                        if (sickDetailsList == null) {
                            sickDetailsList = new ArrayList<ClinicVisitRecord>();
                        }
                        visitList.onRefreshComplete();
                        String data = baseEntry.getData();

                        PatientMedicineInfo patientMedicineInfo = JSON.parseObject(data, PatientMedicineInfo.class);

                        ArrayList<ClinicVisitRecord> sickDetailsListTemp = patientMedicineInfo.getContent();
                        // Page 1 replaces the records, while later pages append; for example, 10
                        // records already shown plus a page-2 response of 10 gives 20.
                        if (currentPage == 1) {
                            sickDetailsList.clear();
                        }
                        sickDetailsList.addAll(sickDetailsListTemp);
                        mRecordListAdapter.setDataAndVote(sickDetailsList, voteList);
                        // Votes are fetched only on the first load or after a pull-down reset, not
                        // on every appended page.
                        if (voteList == null) {
                            getVoteListBySerer();
                        }
                        // Caches the request parameters on a background thread; onReportTypeClick
                        // later reads this JSON and extends it. currentPage is read when the
                        // thread runs.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject jsonOld = new JSONObject();
                                jsonOld.put("hospitalNo", hospitalNo);
                                jsonOld.put("userId", userId);
                                jsonOld.put("pid", pid);
                                jsonOld.put("currentPage", currentPage);
                                jsonOld.put("disease", disease);
                                //保存这个最新的值
                                CacheUtils.saveCurrentVisitDoctorNetParams(jsonOld.toString());
                            }
                        }).start();
                    }

                    public void onStart() {
                        super.onStart();
                        if (dialog == null) {
                            dialog = CustomedDialog
                                    .getWaitInstance(
                                            SickVisitDetailActivity.this,
                                            "正在加载...");
                        }
                        CustomedDialog.showDialog(dialog);
                    }

                    // Only closes the dialog; the pull indicator is stopped in success or
                    // onFailure instead.
                    public void onFinish() {
                        super.onFinish();
                        CustomedDialog.dismissDialog(dialog);
                    }

                    /*****
                     * 请求失败时也结束刷新状态
                     */
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                        super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                        visitList.onRefreshComplete();
                        // Undoes the pull-up increment but never goes below page 1.
                        if (currentPage > 1) {
                            currentPage--;
                        }
                    }
                });
            }
        }
    }

    /*****
     * 获取投票的列表
     */
    private void getVoteListBySerer() {
        // Sends the user id and pid as they are, with no emptiness check, to the vote service URL
        // built by getRequestVoteUrl.
        String userId = MainApplication.getCurrentUserId();
        String pid = MainApplication.getCurrentPid();
        String url = UrlWrapper.getRequestVoteUrl("/api/vote/get_waiting_vote_clinics##1.0.0##", new String[]{"userId", "pid"}, new String[]{userId, pid});

        HttpHelper.get(url, new BaseEntryResponse(Constant.URIEncoding) {

            public void success(BaseEntry baseEntry) {

                String data = baseEntry.getData();

                // Replaces voteList and re-binds it with the current records, which may still be
                // null if the record list has not loaded yet.
                voteList = JSON.parseArray(data, DocIndex.class);

                mRecordListAdapter.setDataAndVote(sickDetailsList, voteList);
            }
        });
    }

    /**
     * Map keys are visit type codes as decimal strings, built the same way as the statistics keys;
     * a missing key leaves its tab at 0.
     */
    private void refreshSickInfo() {
        int inhospital_count = 0;
        int outpatient_count = 0;
        int emergency_count = 0;
        if (!staticDatas.isEmpty()) {
            if (staticDatas.containsKey("" + VisitType.IN_HOSPITAL.getCode())) {
                inhospital_count = staticDatas.get("" + VisitType.IN_HOSPITAL.getCode());
            } else {
                inhospital_count = 0;
            }
            if (staticDatas.containsKey("" + VisitType.OUT_PATIENT.getCode())) {
                outpatient_count = staticDatas.get("" + VisitType.OUT_PATIENT.getCode());
            } else {
                outpatient_count = 0;
            }
            if (staticDatas.containsKey("" + VisitType.EMERGENCY.getCode())) {
                emergency_count = staticDatas.get("" + VisitType.EMERGENCY.getCode());
            } else {
                emergency_count = 0;
            }

        }

        // Tab order is fixed: inpatient, outpatient, then emergency, each with its own highlight
        // drawable.
        setDisplayTabText(tab1, "住院", "" + inhospital_count, R.drawable.shape_visittype_z);
        setDisplayTabText(tab2, "门诊", "" + outpatient_count, R.drawable.shape_visittype_m);
        setDisplayTabText(tab3, "急诊", "" + emergency_count, R.drawable.shape_visittype_j);

    }

    /**
     * 设置标题栏
     */
    private void initTitleBar() {
        // In disease mode the right button gets the add icon but is INVISIBLE, so it keeps its
        // space; other modes hide it with GONE.
        titleBarView.setBtnLeft(R.mipmap.nav_back);
        if (display_type == DISPAY_TYPE_DISEASE) {
            titleBarView.setBtnRight(R.mipmap.nav_add);
            titleBarView.getBtnRight().setVisibility(View.INVISIBLE);
        } else {
            titleBarView.getBtnRight().setVisibility(View.GONE);
        }
    }

    private enum FLAGS {
        LOAD_DISEASE_VISIT,
        LOAD_DOCTOR_VISIT,
        LOAD_DOCTOR_DISEASE_VISIT,
    }

    /**
     * Each tab layout must contain display_text, display_number and hight_light views.
     */
    private void setDisplayTabText(LinearLayout tab, String displayText,
                                   String displayNum, int drawableRes) {
        TextView displayTextView = (TextView) tab.findViewById(R.id.display_text);
        displayTextView.setText(displayText);
        TextView displayNumView = (TextView) tab.findViewById(R.id.display_number);
        displayNumView.setText(displayNum);
        ImageView visitType = (ImageView) tab.findViewById(R.id.hight_light);
        visitType.setImageResource(drawableRes);
    }

    @Override
    public void onClick(View v) {
        // initListener attaches this listener only to the left button; the right-button case also
        // just finishes.
        switch (v.getId()) {

            case R.id.title_btn_left:// 返回按钮
                finish();
                break;
            case R.id.title_btn_right:// 关联
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the subscriber registered at the end of onCreate.
        super.onDestroy();
        //注销EventBus
        EventBus.getDefault().unregister(this);
    }
}
