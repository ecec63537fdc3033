/*
 * Collects a hand-entered visit and a set of photo paths, posts the visit as JSON, and returns the
 * created visit with one document entry per photo. initWidget pairs the inputs with FIELDS by
 * position, and onActivityResult appends paths from the photo picker. save validates the input and
 * builds both the body and a CustomMrInfo from the same values. Only on success does it fill in
 * the server's values and finish with RESULT_OK.
 */
package com.landatro.mobilemrb.mr.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.popup.PhotoSelectPermisionPopup;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.mr.vo.CustomDocInfo;
import com.landatro.mobilemrb.mr.vo.CustomMrInfo;
import com.landatro.mobilemrb.utils.ToastUtils;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;

/**
 * A new medical record of the current member, typed in by hand with photos from the camera (8199,
 * "filelist") or the album (8200, "photos"). Saving creates the visit (UrlWrapper.CREATE_MEDICAL_RECORD)
 * and hands back "visitId", "customMrInfo" and "fileList": the caller uploads the photos.
 */
public class NewMedicineActivity extends BaseActivity implements View.OnClickListener {

    /**
     * JSON keys in the same order as editTexts; save pairs them by index, so both arrays must
     * change together.
     */
    private static final String[] FIELDS = {"hospitalName", "visitDept", "doctorName", "diagnosis", "startDateTime"};
    private EditText[] editTexts;
    private TextView tv_photoCount;
    /**
     * Grows with each pick and is never cleared, so several picks add up and a path picked twice
     * is kept twice.
     */
    private ArrayList<String> photoPaths = new ArrayList<>();

    @Override
    protected int getLayoutView() {
        return R.layout.activity_new_medicine;
    }

    @Override
    public void initWidget() {
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.title_bar);
        titleBarView.setTitleText("新建病历");
        titleBarView.setBtnLeft(R.mipmap.nav_back);
        titleBarView.getBtnLeft().setOnClickListener(this);
        editTexts = new EditText[]{(EditText) findViewById(R.id.et_hospitalName), (EditText) findViewById(R.id.et_visitDept),
                (EditText) findViewById(R.id.et_doctorName), (EditText) findViewById(R.id.et_diagnosis),
                (EditText) findViewById(R.id.et_startDate)};
        tv_photoCount = (TextView) findViewById(R.id.tv_photoCount);
        findViewById(R.id.btn_addPhoto).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The extras key depends on the request code: 8199 reads "filelist", any other code
        // "photos". A result with no intent gives null and changes nothing.
        ArrayList<String> files = intent == null ? null
                : intent.getStringArrayListExtra(requestCode == 8199 ? "filelist" : "photos");
        // Only the two photo request codes count; results of other codes are read but ignored.
        if ((requestCode == 8199 || requestCode == 8200) && files != null) {
            photoPaths.addAll(files);
            tv_photoCount.setText("已选照片 " + photoPaths.size() + " 张");
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_addPhoto) {
            new PhotoSelectPermisionPopup(this).show(view);
        } else if (view.getId() == R.id.btn_save) {
            save();
        } else {
            // Any other click comes from the title bar's back button, which closes the screen
            // without saving.
            finish();
        }
    }

    private void save() {
        final CustomMrInfo info = new CustomMrInfo();
        JSONObject body = new JSONObject();
        // Each value is trimmed, so a field holding only spaces counts as empty.
        for (int i = 0; i < FIELDS.length; i++) {
            body.put(FIELDS[i], editTexts[i].getText().toString().trim());
        }
        // A hospital name and at least one photo are required; if either is missing, a toast shows
        // and nothing is sent.
        if (TextUtils.isEmpty(body.getString("hospitalName"))) {
            ToastUtils.showToast("请填写就诊医院");
            return;
        }
        if (photoPaths.isEmpty()) {
            ToastUtils.showToast("请添加病历照片");
            return;
        }
        body.put("userId", MainApplication.getCurrentUserId());
        body.put("pid", MainApplication.getCurrentPid());
        // Visits made here always get visit type "0", both in the body and in the returned info.
        body.put("visitType", "0");
        // The info copies the body's values, so the caller gets what was sent.
        info.setUserId(body.getString("userId"));
        info.setPid(body.getString("pid"));
        info.setHospitalName(body.getString("hospitalName"));
        info.setVisitDept(body.getString("visitDept"));
        info.setDoctorName(body.getString("doctorName"));
        info.setDiagnosis(body.getString("diagnosis"));
        info.setStartDateTime(body.getString("startDateTime"));
        info.setVisitType("0");
        HttpHelper.post(this, UrlWrapper.getRequestUrl(UrlWrapper.CREATE_MEDICAL_RECORD, new String[0], new String[0]),
                new StringEntity(body.toString(), Constant.URIEncoding), ContentType.APPLICATION_JSON.getMimeType(),
                new BaseEntryResponse(Constant.URIEncoding) {
                    @Override
                    public void success(BaseEntry baseEntry) {
                        JSONObject visit = JSON.parseObject(baseEntry.getData());
                        // The hospital number comes from the response, so it is set only here.
                        info.setHospitalNo(visit.getString("hospitalNo"));
                        ArrayList<CustomDocInfo> docs = new ArrayList<>();
                        // One document entry per photo path, in pick order; each takes the
                        // response's start time, not the typed text, and the path as its report
                        // name path.
                        for (String path : photoPaths) {
                            CustomDocInfo doc = new CustomDocInfo();
                            doc.setPid(info.getPid());
                            doc.setUserId(info.getUserId());
                            doc.setHospitalNo(info.getHospitalNo());
                            doc.setVisitType(info.getVisitType());
                            doc.setStartDateTime(visit.getString("startDateTime"));
                            doc.setReportNamePath(path);
                            docs.add(doc);
                        }
                        info.setDoucuments(docs);
                        Intent result = new Intent();
                        // Hands back the paths, the info with its documents and the new visit id;
                        // nothing is uploaded here.
                        result.putStringArrayListExtra("fileList", photoPaths);
                        result.putExtra("customMrInfo", info);
                        result.putExtra("visitId", visit.getString("visitId"));
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });
    }
}
