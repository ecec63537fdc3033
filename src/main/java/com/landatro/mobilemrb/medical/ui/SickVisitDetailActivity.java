/*
 * Shows one patient's clinic visit records in a pinned-header expandable list, filtered by
 * disease, by doctor, or by doctor and disease, with three tabs that count inpatient, outpatient
 * and emergency visits. onCreate takes its state from the saved bundle, or from the intent extras
 * on a fresh start. It then reuses the saved records, loads them from the local database when
 * experienceFlag is set, or requests the records and the counts from the server. visitRecords and
 * visitTypeCounts are shared by the background task, the network callbacks, refreshTabCounts and
 * the adapter, and both are saved across recreation. Child screens started for a result lead
 * onActivityResult to reload the data or change the filter icon.
 */
package com.landatro.mobilemrb.medical.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.db.DbService;
import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.enums.UmengEventType;
import com.landatro.mobilemrb.common.enums.VisitType;
import com.landatro.mobilemrb.utils.UmengAnalyticsUtils;
import com.landatro.mobilemrb.common.utils.AttentionCache;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.PinnedHeaderExpandableListView;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.doctor.vo.DoctorInfo;
import com.landatro.mobilemrb.doctor.vo.PatientMedicineInfo;
import com.landatro.mobilemrb.medical.adapter.VisitRecordAdapter;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class SickVisitDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code used when the adapter's record click opens ClinicRecordDetailsActivity.
     * onActivityResult reloads on result codes 8193 or 8194, except in experience mode.
     */
    public static final int REQUEST_VISIT_RECORD = 2;

    /**
     * Values for displayType, read from the intent extra "displayType". onCreate and
     * setupTitleBarButtons test only for 1 and 2, so 3 and any other value, including -1, take the
     * doctor-and-disease path.
     */
    public static int DISPLAY_TYPE_DISEASE = 1;
    public static int DISPLAY_TYPE_DOCTOR = 2;
    public static int DISPLAY_TYPE_DOCTOR_DISEASE = 3;
    TitleBarView titleBar;

    PinnedHeaderExpandableListView contentList;

    LinearLayout bottomLayout;
    LinearLayout inHospitalTab;
    LinearLayout outPatientTab;
    LinearLayout emergencyTab;
    Button diseaseDoctorButton;
    Button medicalKnowledgeButton;
    /**
     * Created in setupAdapter; every load path pushes its records in through setData.
     */
    private VisitRecordAdapter visitRecordAdapter;
    /**
     * Null until a load or restore sets it. Each load replaces the whole list rather than
     * appending to it.
     */
    private ArrayList<ClinicVisitRecord> visitRecords;
    private String disease;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys must match those read in restoreState. "static" holds the per-visit-type counts, so
        // the tabs can be redrawn without a request.
        outState.putSerializable("visitList", visitRecords);
        outState.putSerializable("static", visitTypeCounts);
        outState.putString("disease", disease);
        outState.putInt("display_type", displayType);
        outState.putBoolean("experience_flag", experienceFlag);

        // restoreState reads this back, and onCreate reuses the saved records only when it is not
        // -1.
        outState.putInt("currentPos", currentPos);
        // Written only when set, so restoreState's containsKey checks leave patient and doctor
        // null when they were never known.
        if (patient != null)
            outState.putSerializable("patient", patient);

        if (doctor != null)
            outState.putSerializable("doctor", doctor);
    }

    private int currentIndex = 0;


    @Override
    protected int getLayoutView() {
        return R.layout.activity_sick_visit_detail_old;
    }

    @Override
    public void initWidget() {


        // tab1, tab2 and tab3 show the inpatient, outpatient and emergency counts, in that order,
        // when refreshTabCounts fills them.
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        contentList = (PinnedHeaderExpandableListView) findViewById(R.id.content_list);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        inHospitalTab = (LinearLayout) findViewById(R.id.tab1);
        outPatientTab = (LinearLayout) findViewById(R.id.tab2);
        emergencyTab = (LinearLayout) findViewById(R.id.tab3);
        diseaseDoctorButton = (Button) findViewById(R.id.disease_visit_doctor);
        medicalKnowledgeButton = (Button) findViewById(R.id.medical_kownledge);
    }

    /**
     * When true, records come from the local DbService rather than the server, onActivityResult
     * skips reloads, and the add button shows a toast instead of opening a screen.
     */
    private boolean experienceFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //恢复现场
        if (savedInstanceState != null) {
            this.restoreState(savedInstanceState);
        } else {
            // Fresh start: doctor, disease and patient come from the extras only when present and
            // stay null otherwise. displayType is read separately below.
            Bundle bundle = getIntent().getExtras();
            this.experienceFlag = bundle.getBoolean("experience_flag", false);

            if (bundle.containsKey("doctor")) {
                doctor = (DoctorInfo) bundle.getSerializable("doctor");
            }

            if (bundle.containsKey("disease")) {
                this.disease = bundle.getString("disease");
            }

            if (bundle.containsKey("patient")) {
                patient = (Patient) bundle.getSerializable("patient");
            }
        }
        // After a restore, the saved value is kept. On a fresh start the field is still -1, so the
        // intent decides, and a missing extra leaves -1.
        if (this.displayType == -1)
            this.displayType = getIntent().getExtras().getInt("displayType", -1);
        // Must run before any load, because the database task and the network callbacks all call
        // visitRecordAdapter.setData. It must also run after experienceFlag is known, because the
        // adapter is built with it.
        this.setupAdapter();

        if (this.displayType == DISPLAY_TYPE_DISEASE) {
            //试验模式
            if (this.experienceFlag) {
                // The patient may already be set from restoreState or from the bundle read above;
                // the intent is the fallback.
                if (this.patient == null) {
                    this.patient = (Patient) getIntent().getExtras().getSerializable("patient");
                }
                titleBar.setTitleText(this.disease == null ? "" : this.disease);
                this.loadRecordsByType(LoadType.LOAD_DISEASE_VISIT);
            } else {
                // Reuse path, taken only after a restore with saved records and a saved position.
                // The pid comes from the cached attention list at currentPos rather than from
                // patient, and the tab counts come from the restored map.
                if (this.visitRecords != null && this.currentPos != -1) {
                    Attention attention = (Attention) AttentionCache.getNeedShowAttentions(context).get(this.currentPos);
                    String pid = attention.getPid();
                    visitRecordAdapter.setData(this.visitRecords, pid);
                    visitRecordAdapter.setActivity(this);
                    this.refreshTabCounts();
                } else {
                    // refreshTabCounts first draws whatever the map holds; on a fresh start that
                    // is zero on every tab. The two requests then run independently: one fills the
                    // list and the other refills the counts and redraws the tabs.
                    titleBar.setTitleText(this.disease == null ? "" : this.disease);
                    this.refreshTabCounts();
                    this.loadVisitRecords();
                    this.loadVisitCountsFromServer();
                }
            }
        } else if (this.displayType == DISPLAY_TYPE_DOCTOR) {
            //试验模式
            if (this.experienceFlag) {
                // Fallback to the intent for doctor and patient, in case neither the restore nor
                // the earlier bundle read supplied them.
                Bundle bt = getIntent().getExtras();
                if (doctor == null) {
                    this.doctor = (DoctorInfo) bt.getSerializable("doctor");
                }
                if (this.patient == null) {
                    this.patient = (Patient) bt.getSerializable("patient");
                }
                // The title is the doctor's name, then the education title, then a fixed suffix.
                // doctor must be non-null by this point.
                titleBar.setTitleText(doctor.getDoctorName() + doctor.getEduationTitle() + "的诊断记录");
                this.loadRecordsByType(LoadType.LOAD_DOCTOR_VISIT);
                // Views based on a doctor hide the disease-doctor and disease-knowledge buttons;
                // only the disease view keeps them.
                diseaseDoctorButton.setVisibility(View.INVISIBLE);
                medicalKnowledgeButton.setVisibility(View.INVISIBLE);

            } else {
                if (doctor == null) {
                    this.doctor = (DoctorInfo) getIntent().getExtras().getSerializable("doctor");
                }
                // In non-experience mode patient is not read here. The network loads use the pid
                // from AttentionCache instead.
                titleBar.setTitleText(doctor.getDoctorName() + doctor.getEduationTitle() + "的诊断记录");
                diseaseDoctorButton.setVisibility(View.INVISIBLE);
                medicalKnowledgeButton.setVisibility(View.INVISIBLE);

                if (this.visitRecords != null && this.currentPos != -1) {
                    Attention attention = (Attention) AttentionCache.getNeedShowAttentions(context).get(this.currentPos);
                    String pid = attention.getPid();
                    visitRecordAdapter.setData(this.visitRecords, pid);
                    visitRecordAdapter.setActivity(this);
                    this.refreshTabCounts();
                } else {

                    // Same order as the disease path: tabs redrawn from the current map, then
                    // records and counts requested from the doctor endpoints.
                    this.refreshTabCounts();
                    this.loadDoctorVisitRecords();
                    this.loadDoctorVisitCounts();
                }
            }
        } else {
            // Reached for display type 3 and any other unmatched value, including -1 when no
            // display type was supplied.
            if (this.experienceFlag) {
                if (this.patient == null) {
                    this.patient = (Patient) getIntent().getExtras().getSerializable("patient");
                }
                // In this branch doctor comes only from the earlier bundle read or from
                // restoreState; it is not read again from the intent before use.
                titleBar.setTitleText(doctor.getDoctorName() + doctor.getEduationTitle() + "的诊断记录");
                this.loadRecordsByType(LoadType.LOAD_DOCTOR_DISEASE_VISIT);
                diseaseDoctorButton.setVisibility(View.INVISIBLE);
                medicalKnowledgeButton.setVisibility(View.INVISIBLE);
            } else {
                titleBar.setTitleText(doctor.getDoctorName() + doctor.getEduationTitle() + "的诊断记录");
                diseaseDoctorButton.setVisibility(View.INVISIBLE);
                medicalKnowledgeButton.setVisibility(View.INVISIBLE);

                if (this.visitRecords != null && this.currentPos != -1) {
                    Attention attention = (Attention) AttentionCache.getNeedShowAttentions(context).get(this.currentPos);
                    String pid = attention.getPid();
                    visitRecordAdapter.setData(this.visitRecords, pid);
                    visitRecordAdapter.setActivity(this);
                    this.refreshTabCounts();
                } else {
                    // doctor is read from the intent here, after the title line above has already
                    // used it.
                    doctor = (DoctorInfo) getIntent().getExtras().getSerializable("doctor");
                    this.refreshTabCounts();
                    this.loadDoctorVisitRecords();
                    this.loadDoctorVisitCounts();
                }
            }
        }
        // Title bar buttons and listeners are set last, after the branch above has chosen the
        // title and hidden any buttons.
        this.setupTitleBarButtons();
        this.bindListeners();
    }


    /**
     * Rebuilt from visitRecords on each filter tap and passed to FilterVisitResultActivity.
     */
    private ArrayList hospitalNameList;
    /**
     * Read only in the reuse paths of onCreate, as an index into the cached attention list.
     */
    private int currentPos;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_VISIT_RECORD:
                Logger.d("========requestCode:" + requestCode + "==============");
                // Only result codes 8193 and 8194 lead to a reload; other codes are ignored. In
                // experience mode nothing is reloaded, so the local list stays as it was.
                if (resultCode == 8194 || resultCode == 8193) {
                    if (this.experienceFlag == true) {
                        break;
                    }
                    if (this.displayType == DISPLAY_TYPE_DISEASE) {
                        Logger.d("========display_type==dispay_type_disease==============");

                        this.loadVisitRecords();
                        this.loadVisitCountsFromServer();
                    } else {
                        Logger.d("========display_type!=dispay_type_disease==============");

                        // Redraws the tabs from the current map before the new doctor counts
                        // arrive and replace it.
                        this.refreshTabCounts();
                        this.loadDoctorVisitRecords();
                        this.loadDoctorVisitCounts();
                    }
                }
                break;
            // Request code used by the title bar's right button to open NewMedicineActivity. Only
            // result code 8195 reloads, and only in the disease view.
            case 4120:
                //新增数据
                if (resultCode == 8195) {
                    if (this.displayType == DISPLAY_TYPE_DISEASE) {
                        this.loadVisitRecords();
                        this.loadVisitCountsFromServer();
                    }
                }
                break;

            // Handled exactly like REQUEST_VISIT_RECORD. This class does not itself start anything
            // with this request code.
            case 8209:
                if (resultCode == 8194 || resultCode == 8193) {
                    if (this.experienceFlag == true) {
                        break;
                    }
                    if (this.displayType == DISPLAY_TYPE_DISEASE) {
                        this.loadVisitRecords();
                        this.loadVisitCountsFromServer();
                    } else {

                        this.refreshTabCounts();
                        this.loadDoctorVisitRecords();
                        this.loadDoctorVisitCounts();
                    }
                }
                break;
            // Result of FilterVisitResultActivity. It only switches the right button icon, to
            // nav_screen when all three lists are empty and to nav_screened otherwise. For
            // example, empty visit types, one document type and no hospitals give nav_screened.
            // The three lists are read without null checks once data is non-null.
            case 8196:
                if (data != null) {
                    ToastUtils.showToast("筛选结果存在");
                    ArrayList<String> visitTypeResult = data.getStringArrayListExtra("visitTypeResult");
                    Logger.i("============就诊类别：" + visitTypeResult.size());
                    ArrayList<String> docTypeResult = data.getStringArrayListExtra("docTypeResult");
                    Logger.i("============文档类别：" + docTypeResult.size());
                    ArrayList<String> visitHospitalResult = data.getStringArrayListExtra("visitHospitalResult");
                    Logger.i("============就诊医院：" + visitHospitalResult.size());
                    if (visitTypeResult.size() <= 0 && docTypeResult.size() <= 0 && visitHospitalResult.size() <= 0) {
                        titleBar.setBtnRight(R.drawable.nav_screen);
                    } else {
                        titleBar.setBtnRight(R.drawable.nav_screened);

                    }
                }
                break;
        }
    }

    private Patient patient = null;

    private DoctorInfo doctor = null;
    private com.landatro.mobilemrb.common.view.LoadingDialog loadingDialog = null;

    private int displayType = -1;

    /**
     * Mirror of onSaveInstanceState. A missing disease becomes "" rather than null, and a missing
     * currentPos becomes -1, which turns off the reuse path in onCreate.
     */
    private void restoreState(Bundle bundle) {
        if (bundle.containsKey("visitList")) {
            this.visitRecords = (ArrayList<ClinicVisitRecord>) bundle.getSerializable("visitList");
        }

        if (bundle.containsKey("static")) {
            this.visitTypeCounts = (HashMap<String, Integer>) bundle.getSerializable("static");
        }
        this.disease = bundle.getString("disease", "");
        this.displayType = bundle.getInt("display_type");
        this.experienceFlag = bundle.getBoolean("experience_flag", false);


        this.currentPos = bundle.getInt("currentPos", -1);
        if (bundle.containsKey("patient")) {
            this.patient = (Patient) bundle.getSerializable("patient");

        }

        if (bundle.containsKey("doctor")) {
            this.doctor = (DoctorInfo) bundle.getSerializable("doctor");
        }
    }

    /**
     * Maps a visit type code, as a decimal string, to its number of visits. It is filled three
     * ways: counted locally by the database task, or parsed from either of two server responses.
     * Each fill clears it first, so older counts never mix in.
     */
    private HashMap<String, Integer> visitTypeCounts = new HashMap<>();

    private void setupAdapter() {
        this.visitRecordAdapter = new VisitRecordAdapter(context, experienceFlag);
        contentList.setAdapter((android.widget.ExpandableListAdapter) visitRecordAdapter);
        // The adapter also handles pinned-header updates and group expand and collapse events, so
        // the list and the adapter stay in step.
        contentList.setOnHeaderUpdateListener(visitRecordAdapter);
        contentList.setOnGroupCollapseListener(visitRecordAdapter);
        contentList.setOnGroupExpandListener(visitRecordAdapter);
        visitRecordAdapter.setListView(contentList);
        visitRecordAdapter.setOnRecordClickListener(new VisitRecordAdapter.OnRecordClickListener() {
            @Override
            public void onRecordClick(ClinicVisitRecord clinicVisitRecord) {
                // Opens the record detail screen with the clicked record and the experience flag.
                // Its result comes back under REQUEST_VISIT_RECORD.
                Intent intent = new Intent(context, ClinicRecordDetailsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("visitRecord", clinicVisitRecord);
                bundle.putBoolean("experience_flag", experienceFlag);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_VISIT_RECORD);
            }
        });
    }

    private void bindListeners() {
        this.diseaseDoctorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes disease, patient and the flag on. Any of them may be null or empty here,
                // depending on how this screen was opened.
                Intent intent = new Intent(context, DiseaseDoctorActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("disease", disease);
                bundle.putSerializable("patient", patient);
                bundle.putBoolean("experience_flag", experienceFlag);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        this.medicalKnowledgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or null disease makes the tap do nothing.
                if (!TextUtils.isEmpty(disease)) {
                    Intent intent = new Intent(context, DiseaseKnowledgeActivity.class);
                    intent.putExtra("disease", disease);
                    startActivity(intent);
                }
            }
        });
        // Handled by onClick at the end of the class, which finishes the activity.
        titleBar.getBtnLeft().setOnClickListener(this);
        titleBar.setBtnRightOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In experience mode the button only shows a toast. Otherwise it logs an analytics
                // event and opens NewMedicineActivity under request code 4120.
                if (experienceFlag) {
                    ToastUtils.showToast(R.string.experience_str);
                } else {
                    UmengAnalyticsUtils.onEvent(context, UmengEventType.SELF_CREATE_MEDICAL_CLICK.getEventId());
                    Intent intent = new Intent(context, NewMedicineActivity.class);
                    startActivityForResult(intent, 4120);
                }
            }
        });
        titleBar.getBtnRight1().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is rebuilt on every tap with one entry per record, duplicates included.
                // When visitRecords is still null the list is left empty.
                hospitalNameList = new ArrayList<String>();
                if (visitRecords != null) {
                    for (ClinicVisitRecord clinicVisitRecord : visitRecords) {
                        String hospitalName = clinicVisitRecord.getHospitalName();
                        hospitalNameList.add(hospitalName);
                    }
                }
                // The filter result comes back under request code 8196 and only changes the filter
                // icon.
                Intent intent = new Intent(context, FilterVisitResultActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("hospitalList", hospitalNameList);
                intent.putExtras(bundle);
                startActivityForResult(intent, 8196);
            }
        });
    }

    /**
     * Chooses which DbService query LoadVisitRecordTask runs and which inputs it requires.
     */
    private enum LoadType {
        LOAD_DISEASE_VISIT,
        LOAD_DOCTOR_VISIT,
        LOAD_DOCTOR_DISEASE_VISIT
    }

    private void loadRecordsByType(LoadType loadType) {
        // Each call starts a new task; earlier tasks are not cancelled, so the last one to finish
        // decides what visitRecords holds.
        LoadVisitRecordTask syncLoadVisitRecordTask = new LoadVisitRecordTask(loadType);
        syncLoadVisitRecordTask.execute();
    }

    // Loads visit records from the local database (experience mode)
    private class LoadVisitRecordTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Fixed at construction and read both in loadInBackground and in onResult.
         */
        private LoadType loadType;

        @Override
        protected Boolean doInBackground(Object... objects) {
            // Runs off the main thread and writes visitRecords directly; onPostExecute then reads
            // that field back on the main thread.
            return loadInBackground(objects);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onResult(aBoolean);
        }

        public LoadVisitRecordTask(LoadType flag) {
            this.loadType = flag;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The three cases do the same thing: on success the records go to the adapter under
         * patient's pid. The counts below are rebuilt from visitRecords even when the load
         * returned false, so in that case they reflect whatever list the field held before.
         */
        protected void onResult(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            switch (this.loadType) {
                case LOAD_DISEASE_VISIT:
                    if (aBoolean) {
                        visitRecordAdapter.setData(visitRecords, patient.getPid());
                    }
                    break;
                case LOAD_DOCTOR_VISIT:
                    if (aBoolean) {
                        visitRecordAdapter.setData(visitRecords, patient.getPid());
                    }
                    break;
                case LOAD_DOCTOR_DISEASE_VISIT:
                    if (aBoolean) {
                        visitRecordAdapter.setData(visitRecords, patient.getPid());
                    }
                    break;

            }

            // Counts every visit type present, unlike the server paths, which drop codes VisitType
            // does not know. For example, types x, x, y give {x=2, y=1}. When visitRecords is null
            // the map stays empty and the tabs are not redrawn.
            visitTypeCounts.clear();
            if (visitRecords != null) {
                for (ClinicVisitRecord visitRecord : visitRecords) {
                    String visitType = visitRecord.getVisitType();
                    if (visitTypeCounts.containsKey(visitType)) {
                        int ct = visitTypeCounts.get(visitType);
                        visitTypeCounts.put(visitType, ct + 1);
                    } else {
                        visitTypeCounts.put(visitType, 1);
                    }
                }
                refreshTabCounts();
            }
        }

        /**
         * Returns true only when every input its query needs is present; otherwise visitRecords is
         * left untouched. The DbService result is cast to ArrayList, so the query must return that
         * type.
         */
        protected Boolean loadInBackground(Object... objects) {
            boolean result = false;

            switch (loadType) {
                case LOAD_DISEASE_VISIT:
                    if (patient != null && !TextUtils.isEmpty(disease)) {
                        visitRecords = (ArrayList<ClinicVisitRecord>) DbService.getInstance(context).getVisitRecordByPidAndDisease(patient.getPid(), disease);
                        result = true;
                    }
                    break;
                case LOAD_DOCTOR_VISIT:
                    if (patient != null && doctor != null) {
                        visitRecords = (ArrayList<ClinicVisitRecord>) DbService.getInstance(context).getVisitRecordByDoctorId(patient.getPid(), doctor.getDoctorId());
                        result = true;
                    }
                    break;
                case LOAD_DOCTOR_DISEASE_VISIT:
                    if (!TextUtils.isEmpty(disease) && doctor != null && patient != null) {
                        visitRecords = (ArrayList<ClinicVisitRecord>) DbService.getInstance(context).getVisitRecordByDoctorAndDisease(patient.getPid(), disease, doctor.getDoctorId());
                        result = true;
                    }
                    break;
            }
            return result;
        }

    }

    private void loadVisitCountsFromServer() {
        // The pid comes from AttentionCache, not from the patient field. The request is skipped
        // when it is empty, and the counts then stay as they were.
        final String pid = AttentionCache.getPid(context);
        if (!TextUtils.isEmpty(pid)) {
            String requestUrl = UrlBuilder.build("/app/statistic/diagnosis_visit_record",
                    new String[]{"pid", "disease"}, new String[]{pid, disease});
            com.landatro.mobilemrb.common.http.ApiClient.request(requestUrl, new ResponseCallback("utf-8") {
                @Override
                public void onSuccess(BaseEntry baseEntry) {
                    // The data is a JSON array of objects with code and count. Entries whose
                    // numeric code VisitType.getRc maps to null are dropped. For example,
                    // [{"code":"5","count":3}] stores "5"→3 only if getRc(5) is non-null. A code
                    // that is not a number makes Integer.parseInt throw.
                    JSONArray jsonArray = JSON.parseArray(baseEntry.getData());
                    visitTypeCounts.clear();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (VisitType.getRc(Integer.valueOf(Integer.parseInt(jsonObject.getString("code")))) != null) {
                            visitTypeCounts.put(jsonObject.getString("code"), jsonObject.getIntValue("count"));
                        }
                    }
                    refreshTabCounts();

                }
            });
        }
    }

    /**
     * Skips the request when doctor is null or when pid or doctorId is empty. hospitalNo is sent
     * without a check, and a null disease is sent as "".
     */
    private void loadDoctorVisitCounts() {
        if (doctor != null) {
            String doctorId = doctor.getDoctorId();
            String hospitalNo = doctor.getHospitalNo();
            String pid = AttentionCache.getPid(context);
            if (!TextUtils.isEmpty(pid) && !TextUtils.isEmpty(doctorId)) {
                if (this.displayType == DISPLAY_TYPE_DOCTOR) {

                }
                String url = UrlBuilder.build("/app/doctor/statistic", new String[]{"pid", "doctorId", "hospitalNo", "disease"}, new String[]{pid, doctorId, hospitalNo, disease != null ? disease : ""});
                com.landatro.mobilemrb.common.http.ApiClient.request(url, new ResponseCallback("utf-8") {
                    @Override
                    public void onSuccess(BaseEntry baseEntry) {
                        // Same parsing and filtering as loadVisitCountsFromServer, with the tabs
                        // redrawn after the map is rebuilt.
                        JSONArray jsonArray = JSON.parseArray(baseEntry.getData());
                        visitTypeCounts.clear();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            if (VisitType.getRc(Integer.valueOf(Integer.parseInt(jsonObject.getString("code")))) != null) {
                                visitTypeCounts.put(jsonObject.getString("code"), jsonObject.getIntValue("count"));
                            }
                        }
                        refreshTabCounts();

                    }
                });
            }

        }
    }

    /**
     * Needs both the current user id and a cached pid; if either is empty, nothing is requested
     * and the list keeps its current data.
     */
    private void loadVisitRecords() {
        final String userId = MainApplication.getCurrentUserId();
        final String pid = AttentionCache.getPid(context);
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(pid)) {
            String requestUrl = UrlBuilder.build("/app/clinic_visit/list",
                    new String[]{"userId", "pid", "disease"}, new String[]{userId, pid, disease});
            com.landatro.mobilemrb.common.http.ApiClient.request(requestUrl, new ResponseCallback("utf-8") {
                @Override
                public void onSuccess(BaseEntry baseEntry) {
                    String data = baseEntry.getData();
                    PatientMedicineInfo patientMedicineInfo = JSON.parseObject(data, PatientMedicineInfo.class);
                    // The response content is cast to ArrayList and replaces visitRecords, which
                    // is also what onSaveInstanceState stores.
                    visitRecords = (ArrayList<ClinicVisitRecord>) patientMedicineInfo.getContent();
                    visitRecordAdapter.setData(visitRecords, pid);

                }

                @Override
                public void onStart() {
                    super.onStart();
                    // A single dialog is created on first use and reused by both list loads, shown
                    // when a request starts and dismissed when it finishes.
                    if (loadingDialog == null) {
                        loadingDialog = com.landatro.mobilemrb.common.view.LoadingDialog.create(context, "正在努力加载病历数据...");
                    }
                    loadingDialog.show();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * doctor is dereferenced without a null check, so callers must have set it. All four of
     * hospitalNo, doctorId, userId and pid must be non-empty, and the request always asks for
     * currentPage 1.
     */
    private void loadDoctorVisitRecords() {
        final String userId = MainApplication.getCurrentUserId();
        if (!TextUtils.isEmpty(userId)) {
            final String pid = AttentionCache.getPid(context);
            String doctorId = doctor.getDoctorId();
            String hospitalNo = doctor.getHospitalNo();
            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(pid) && !TextUtils.isEmpty(doctorId) &&
                    !TextUtils.isEmpty(hospitalNo)) {
                String requestUrl = UrlBuilder.build("/app/doctor/p_visit_list",
                        new String[]{"hospitalNo", "doctorId", "userId", "pid", "currentPage", "disease"},
                        new String[]{hospitalNo, doctorId, userId, pid, "1", disease != null ? disease : disease});
                com.landatro.mobilemrb.common.http.ApiClient.request(requestUrl, new ResponseCallback("utf-8") {
                    @Override
                    public void onSuccess(BaseEntry baseEntry) {
                        String data = baseEntry.getData();
                        PatientMedicineInfo patientMedicineInfo = JSON.parseObject(data, PatientMedicineInfo.class);
                        visitRecords = (ArrayList<ClinicVisitRecord>) patientMedicineInfo.getContent();
                        // The same pid used in the request is passed to the adapter with the new
                        // records.
                        visitRecordAdapter.setData(visitRecords, pid);

                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        if (loadingDialog == null) {
                            loadingDialog = com.landatro.mobilemrb.common.view.LoadingDialog.create(context, "正在努力加载病历数据...");
                        }
                        loadingDialog.show();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }
                });
            }

        }
    }


    /**
     * Looks up each of the three known visit types by the string form of its code. A missing key
     * or an empty map gives 0. For example, a map holding only the inpatient code with count 4
     * shows 4, 0 and 0.
     */
    private void refreshTabCounts() {
        int inHospitalCount = 0;
        int outPatientCount = 0;
        int emergencyCount = 0;
        if (!visitTypeCounts.isEmpty()) {
            if (visitTypeCounts.containsKey("" + VisitType.IN_HOSPITAL.getCode())) {
                inHospitalCount = visitTypeCounts.get("" + VisitType.IN_HOSPITAL.getCode());
            } else {
                inHospitalCount = 0;

            }


            if (visitTypeCounts.containsKey("" + VisitType.OUT_PATIENT.getCode())) {
                outPatientCount = visitTypeCounts.get("" + VisitType.OUT_PATIENT.getCode());
            } else {
                outPatientCount = 0;
            }


            if (visitTypeCounts.containsKey("" + VisitType.EMERGENCY.getCode())) {
                emergencyCount = visitTypeCounts.get("" + VisitType.EMERGENCY.getCode());
            } else {
                emergencyCount = 0;
            }

        }

        // Counts are turned into strings because setupTab sets them as TextView text.
        this.setupTab(inHospitalTab, "住院", inHospitalCount + "", R.drawable.visittype_z);
        this.setupTab(outPatientTab, "门诊", outPatientCount + "", R.drawable.visittype_m);
        this.setupTab(emergencyTab, "急诊", emergencyCount + "", R.drawable.visittype_j);
    }

    /**
     * The back icon is always set. The right button gets the add icon only in the disease view and
     * is made invisible there, keeping its space; in other views it is GONE.
     */
    private void setupTitleBarButtons() {
        this.titleBar.setBtnLeft(R.drawable.nav_back);
        if (this.displayType == DISPLAY_TYPE_DISEASE) {
            this.titleBar.setBtnRight(R.drawable.nav_add);
            this.titleBar.getBtnRight().setVisibility(View.INVISIBLE);
        } else {
            this.titleBar.getBtnRight().setVisibility(View.GONE);
        }
    }

    /**
     * Each tab layout must contain the child ids display_text, display_number and hight_light, or
     * the lookups return null.
     */
    private void setupTab(LinearLayout tab, String displayText, String displayNum, int drawableRes) {
        TextView displayTextView = (TextView) tab.findViewById(R.id.display_text);
        displayTextView.setText(displayText);
        TextView displayNumView = (TextView) tab.findViewById(R.id.display_number);
        displayNumView.setText(displayNum);
        ImageView visitType = (ImageView) tab.findViewById(R.id.hight_light);
        visitType.setImageResource(drawableRes);
    }

    @Override
    public void onClick(View v) {
        // Both title buttons finish the activity when their clicks reach here. bindListeners
        // routes only the left button here and gives the right button its own listener.
        switch (v.getId()) {
            case R.id.title_btn_left:
                this.finish();
                break;
            case R.id.title_btn_right:
                this.finish();
                break;
        }
    }

}
