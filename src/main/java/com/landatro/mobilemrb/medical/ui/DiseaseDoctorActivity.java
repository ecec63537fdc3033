/*
 * Lists the doctors linked to one disease and opens a detail screen for the tapped doctor. The
 * "experience_flag" extra picks the mode: true reads a map of doctor lists for the passed patient
 * from the local database, false requests the clinic doctor list from the server for the attention
 * at the cached current position. Only the chosen mode's adapter is created, so code for each mode
 * touches only its own adapter. Both modes pass the doctor, patient and disease name to
 * SickVisitDetailActivity.
 */
package com.landatro.mobilemrb.medical.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.db.DbService;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.utils.AttentionCache;
import com.landatro.mobilemrb.common.view.LoadingDialog;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.doctor.vo.DoctorInfo;
import com.landatro.mobilemrb.doctor.vo.DoctorWrapper;
import com.landatro.mobilemrb.friend.adapter.DoctorExperienceAdapter;
import com.landatro.mobilemrb.friend.adapter.DoctorInfoAdapter;

import cz.msebera.android.httpclient.Header;

import java.util.List;
import java.util.Map;

/**
 * 显示就诊过该疾病门诊和主诊医生列表窗口
 */

public class DiseaseDoctorActivity extends BaseActivity{
    TitleBarView titleBar;
    ListView doctorListView;

    private DoctorInfoAdapter doctorListAdapter;//门诊和主诊医生数据列表适配器
    private DoctorExperienceAdapter experienceAdapter; //就诊经历中主任医生列表
    private LoadingDialog loadingDialog;

    private boolean experienceFlag = false; //false是门诊医生列表窗口，true是就诊过医生列表
    /**
     * Disease name from the extras, used in the title, in both queries and in the detail bundle.
     */
    private String disease;
    private Patient patient; //就诊经历中的患者信息，传递给详情窗口

    @Override
    protected int getLayoutView() {
        return R.layout.activity_disease_doctor_layout;
    }

    @Override
    public void initWidget() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        doctorListView = (ListView) findViewById(R.id.doctor_visit_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // The mode is read before initAdapter because initAdapter chooses its adapter from
        // experienceFlag.
        experienceFlag = bundle.getBoolean("experience_flag", false);
        disease = bundle.getString("disease");
        initAdapter();

        if (experienceFlag) {//获取就诊经历中主任医生列表
            patient = (Patient) bundle.getSerializable("patient");
            loadExperienceDoctors(patient);
        } else {//获取既往病史中门诊医生列表
            // In clinic mode the patient field is not set and stays null, and the click handler
            // still puts it into the bundle.
            int currentPos = AttentionCache.getCurrentPosition();
            // The attention is picked from AttentionCache's list at its current position, and its
            // pid identifies the patient in the server request.
            Attention attention = (Attention) AttentionCache.getNeedShowAttentions(context).get(currentPos);
            loadClinicDoctors(attention);
        }

        titleBar.setBtnLeft(R.drawable.go_back);
        titleBar.setTitleText(disease + "的主诊医生");
        bindListeners();
    }

    private void bindListeners() {
        titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        doctorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Experience mode sends the first DoctorInfo of the group at the tapped position,
                // plus a display type and the flag; clinic mode sends one doctor with no display
                // type.
                if (experienceFlag) {
                    List<DoctorInfo> doctorInfos = experienceAdapter.getDoctors(position);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("doctor", doctorInfos.get(0));
                    bundle.putSerializable("patient", patient);
                    bundle.putString("disease", disease);
                    bundle.putInt("displayType", SickVisitDetailActivity.DISPLAY_TYPE_DOCTOR_DISEASE);
                    bundle.putBoolean("experience_flag", experienceFlag);
                    Intent intent = new Intent(context, SickVisitDetailActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    DoctorInfo doctorInfo = doctorListAdapter.getDoctor(position);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("doctor", doctorInfo);
                    bundle.putSerializable("patient", patient);
                    bundle.putString("disease", disease);
                    Intent intent = new Intent(context, SickVisitDetailActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 绑定适配器
     */
    private void initAdapter() {
        if (experienceFlag) {
            experienceAdapter = new DoctorExperienceAdapter(experienceFlag, context);
            doctorListView.setAdapter(experienceAdapter);
        } else {
            doctorListAdapter = new DoctorInfoAdapter(context);
            doctorListView.setAdapter(doctorListAdapter);
        }
    }

    /**
     * 从本地数据库中获取就诊经历主任医生
     */
    private void loadExperienceDoctors(Patient patient) {
        // The database read runs on the calling thread, which is the UI thread when called from
        // onCreate; the map of doctor lists goes to the adapter unchanged.
        Map<String, List<DoctorInfo>> doctorInfos = DbService.getInstance(context).getExperienceDoctor(patient, disease);
        experienceAdapter.setData(doctorInfos);
    }

    /**
     * 从网络获取既往病史门诊医生
     */
    private void loadClinicDoctors(Attention attention) {
        // Names and values are paired by index, giving pid, disease and currentPage=1, so only the
        // first page is requested.
        String[] pNames = new String[]{"pid", "disease", "currentPage"};
        String[] pValues = new String[]{attention.getPid(), disease, "1"};
        String targetUrl = UrlBuilder.build("/app/doctor/clinic_list", pNames, pValues);
        ApiClient.request(targetUrl, new ResponseCallback("utf-8") {
            @Override
            public void onSuccess(BaseEntry baseEntry) {
                super.onSuccess(baseEntry);
                String data = baseEntry.getData();
                DoctorWrapper doctorWrapper = JSON.parseObject(data, DoctorWrapper.class);
                // The adapter is updated only when the count is positive, so an empty result
                // leaves the list empty.
                if (doctorWrapper.getCount() > 0) {
                    doctorListAdapter.setData(doctorWrapper);
                }
                // The dialog shown in onStart is dismissed on both success and failure.
                loadingDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                loadingDialog.dismiss();
            }

            @Override
            public void onStart() {
                super.onStart();
                // The dialog is created once and reused if the request runs again.
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialog.create(context, "正在加载...");
                }
                loadingDialog.show();
            }
        });
    }
}
