/*
 * Shows one clinic visit record passed in the "visitRecord" intent extra, lets the user edit it
 * unless it came from the hospital channel (data source 1), and saves or deletes it on the server.
 * onCreate runs setTitleBar, initVisitTypeVisibility, fillRecordData and then bindListeners, and
 * that order matters: fillRecordData decides editable and bindListeners only wires the edit
 * controls when it is true. While the screen is open, the user's choices live partly in views and
 * partly in fields (visitType, deptCode, hospitalNo, selectedFilePaths, deletedDocs).
 * collectInputs reads the views back into fields, and saveRecord then validates everything and
 * posts it as JSON with new files Base64-encoded. Documents come from the record itself, from the
 * server, or from the local database in experience mode.
 */
package com.landatro.mobilemrb.medical.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.popup.DatePickerPopup;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.db.DbService;
import com.landatro.mobilemrb.common.entry.ClinicVisitRecord;
import com.landatro.mobilemrb.common.entry.Dict;
import com.landatro.mobilemrb.common.entry.DocIndex;
import com.landatro.mobilemrb.common.enums.OperateType;
import com.landatro.mobilemrb.common.enums.VisitType;
import com.landatro.mobilemrb.common.utils.AttentionCache;
import com.landatro.mobilemrb.common.utils.AttentionHelper;
import com.landatro.mobilemrb.utils.DateUtils;
import com.landatro.mobilemrb.utils.FileUtil;
import com.landatro.mobilemrb.common.utils.PrefKeys;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.LoadingDialog;
import com.landatro.mobilemrb.common.view.NoScrollListView;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.medical.popup.DeptSelectPopup;
import com.landatro.mobilemrb.medical.popup.DoctorTitlePopup;
import com.landatro.mobilemrb.common.popup.PhotoSelectPermisionPopup;
import com.landatro.mobilemrb.others.ui.CameraActivity;
import com.landatro.mobilemrb.medical.adapter.DocGridAdapter;
import com.landatro.mobilemrb.medical.adapter.NoDocAdapter;
import com.landatro.mobilemrb.medical.view.GridViewInScrollView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.extras.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.landatro.mobilemrb.common.utils.FieldValidator;
/**
 * Screen-level controller; it is also the click listener for every clickable view it wires, and
 * onClick dispatches on the view id.
 */
public class ClinicRecordDetailsActivity extends BaseActivity implements View.OnClickListener {

    LinearLayout contentLayout;

    TitleBarView titleBar;

    LinearLayout pageLayout;    //最底层的layout

    LinearLayout hospitalVisitTypeLayout;          //医院通道就诊类型

    EditText hospitalVisitTypeEdit;            //医院通道就诊类型Text

    LinearLayout selfVisitTypeLayout;              //自录数据就诊类型layout

    RadioGroup visitTypeGroup;                       //就诊类型单选button

    LinearLayout inHospitalLayout;         //入院时间layout

    TextView visitDateLabel;                    //就诊日期或入院日期的文字

    TextView inHospitalDateView;               //就诊日期或入院日期text

    LinearLayout outHospitalLayout;        //出院时间layout

    LinearLayout outHospitalDateLayout;              //出院日期layout

    TextView outHospitalDateView;               //出院日期text

    LinearLayout diagnosisLayout;           //诊断结果layout

    TextView diagnosisView;                //诊断结果text

    /**
     * Clickable parent row of the diagnosis text; clicks on it open the diagnosis picker.
     */
    RelativeLayout diagnoseResultLayout;                //诊断结果layout (parent)

    ImageView diagnoseArrow;                    //箭头图标（诊断结果）

    ImageView hospitalArrow;              //箭头图标（就诊医院）

    RelativeLayout hospitalLayout;                   //就诊医院名称layout

    TextView hospitalNameView;                 //医院名称text

    TextView deptView;                     //科室信息text

    EditText doctorNameEdit;                   //主治医生名称edittext

    TextView doctorTitleView;                  //医生职称text

    /**
     * Gets a click listener in bindListeners, but onClick has no case for its id, so a tap falls
     * to the default branch.
     */
    EditText customTagsEdit;

    /**
     * Grid of hospital-channel documents, filled by setupDocViews or by SyncDocIndexTask in
     * experience mode.
     */
    GridViewInScrollView hospitalDocGrid;

    /**
     * Grid of self-recorded documents; it only gets an adapter for records whose data source is
     * not 1.
     */
    GridViewInScrollView selfDocGrid;

    LinearLayout selfDocLayout;

    LinearLayout hospitalDocLayout;

    RadioButton outpatientRadio;                    //门诊Radio button

    RadioButton inHospitalRadio;                   //住院Radio button

    RadioButton emergencyRadio;                     //急诊Radio button

    RadioButton healthyTestRadio;                  //体检Radio button

    Button deleteButton;                      //删除按钮

    /**
     * Holds a list of hospital entries that filterNoDocs separates from the grid documents; it is
     * shown only when that list is non-empty.
     */
    LinearLayout noDocLayout;


    /**
     * Created lazily by whichever of the save or delete callbacks starts first, then reused for
     * later requests.
     */
    private LoadingDialog loadingDialog;

    /**
     * Read by almost every method; setTitleBar and initVisitTypeVisibility dereference it without
     * a check, so the intent must carry it.
     */
    private ClinicVisitRecord visitRecord;      //就诊记录对象
    /**
     * startDate, endDate and diagnosis are only meaningful right after collectInputs; deptCode and
     * deptName start from the record and are replaced by the department popup.
     */
    private String startDate, endDate, diagnosis,
            deptCode, deptName, doctorName;

    /**
     * Set by fillRecordData to false for data source 1 and to true otherwise; it gates listener
     * wiring, the delete dialog and deleteRecord itself.
     */
    private boolean editable = false;        //是否可编辑

    // 文件处理相关参数
    private ArrayList<String> selectedFilePaths = new ArrayList<>();
    /**
     * Document indexes already on the server that the user removed in the self grid; saveRecord
     * sends each one as a DELETE entry. The selectedFilePaths list above holds local paths of
     * newly added files, which are sent as ADD entries.
     */
    private ArrayList<DocIndex> deletedDocs = new ArrayList<>();
    /**
     * Used both as an activity request code in onActivityResult and as a permission request code
     * in onRequestPermissionsResult, with different meanings in each.
     */
    public final static int FILE_SELECT_REQUEST = 1;      //选择文件的requestCode

    /**
     * Exists only after setupDocViews has run for a non-hospital record; it stays null in
     * experience mode.
     */
    private DocGridAdapter selfDocAdapter;
    private DocGridAdapter hospitalDocAdapter;

    /**
     * Taken from the "experience_flag" extra; when true, documents come from the local database
     * and delete is refused with a toast.
     */
    private boolean experienceMode = false;

    @Override
    protected int getLayoutView() {
        // Layout that BaseActivity inflates; initWidget's ids must exist in it.
        return R.layout.activity_clinicrecord_details;
    }

    @Override
    public void initWidget() {
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        pageLayout = (LinearLayout) findViewById(R.id.page_layout);
        hospitalVisitTypeLayout = (LinearLayout) findViewById(R.id.hospital_data_visit_type);
        hospitalVisitTypeEdit = (EditText) findViewById(R.id.et_hospital_visit_type);
        selfVisitTypeLayout = (LinearLayout) findViewById(R.id.self_data_visit_type);
        visitTypeGroup = (RadioGroup) findViewById(R.id.rg_category);
        inHospitalLayout = (LinearLayout) findViewById(R.id.in_hospital_linear_layout);
        visitDateLabel = (TextView) findViewById(R.id.visit_date_txt);
        inHospitalDateView = (TextView) findViewById(R.id.et_in_hospital_date);
        outHospitalLayout = (LinearLayout) findViewById(R.id.out_hospital_linear_layout);
        outHospitalDateLayout = (LinearLayout) findViewById(R.id.ll_out_hospital_date);
        outHospitalDateView = (TextView) findViewById(R.id.et_outhospital_date);
        diagnosisLayout = (LinearLayout) findViewById(R.id.diagnosis_linear_layout);
        diagnosisView = (TextView) findViewById(R.id.diagnosis_edit_txt);
        diagnoseResultLayout = (RelativeLayout) findViewById(R.id.rl_diagonse_result);
        diagnoseArrow = (ImageView) findViewById(R.id.arrow_right);
        hospitalLayout = (RelativeLayout) findViewById(R.id.hospital_layout);
        hospitalNameView = (TextView) findViewById(R.id.et_visit_hospital);
        deptView = (TextView) findViewById(R.id.et_visit_dept);
        doctorNameEdit = (EditText) findViewById(R.id.et_visit_doctor);
        hospitalArrow = (ImageView) findViewById(R.id.arrow_right_hospital);
        doctorTitleView = (TextView) findViewById(R.id.et_doctor_level);
        customTagsEdit = (EditText) findViewById(R.id.et_custom_tags);
        hospitalDocGrid = (GridViewInScrollView) findViewById(R.id.hospital_doc_grid);
        selfDocGrid = (GridViewInScrollView) findViewById(R.id.self_doc_grid);
        selfDocLayout = (LinearLayout) findViewById(R.id.self_doc_layout);
        hospitalDocLayout = (LinearLayout) findViewById(R.id.hospital_doc_layout);
        outpatientRadio = (RadioButton) findViewById(R.id.rb_outpatient);
        inHospitalRadio = (RadioButton) findViewById(R.id.rb_in_hospital);
        emergencyRadio = (RadioButton) findViewById(R.id.rb_emergency);
        healthyTestRadio = (RadioButton) findViewById(R.id.rb_healthy_test);
        deleteButton = (Button) findViewById(R.id.delete_clinic);
        noDocLayout = (LinearLayout) findViewById(R.id.no_doc_layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getExtras() is used without a null check, so the launching intent must carry extras.
        Bundle extras = getIntent().getExtras();

        // Both branches below read the same "visitRecord" extra; only the document loading path
        // differs in experience mode.
        experienceMode = extras.getBoolean("experience_flag", false);
        if (experienceMode) {   //体验模式
            visitRecord = (ClinicVisitRecord) extras.getSerializable("visitRecord");
        } else {
            visitRecord = (ClinicVisitRecord) extras.getSerializable("visitRecord");
        }

        // Must follow initWidget's lookups. checkVisitTypeRadio runs inside
        // initVisitTypeVisibility before bindListeners registers the radio listener, so the
        // initial check does not trigger onCheckedChanged.
        setTitleBar();
        initVisitTypeVisibility();
        fillRecordData();
        bindListeners();

    }

    /**
     * 初始化"就诊类型"选择部分的可见性
     */
    private void initVisitTypeVisibility() {
        // Unboxed by the switch, so a null data source throws. Value 1 is the read-only hospital
        // layout and value 2 the self-recorded layout; any other value keeps the layout's default
        // visibility.
        Integer dataResoure = visitRecord.getDataResoure();
        String visitType = visitRecord.getVisitType();
        switch (dataResoure) {
            case 1:
                selfVisitTypeLayout.setVisibility(View.GONE);
                hospitalDocLayout.setVisibility(View.VISIBLE);
                diagnoseArrow.setVisibility(View.GONE);
                hospitalArrow.setVisibility(View.GONE);
                // Hides the save button, so a hospital record can never reach saveRecord.
                titleBar.getBtnRight().setVisibility(View.GONE);
                break;
            case 2:
                hospitalDocLayout.setVisibility(View.GONE);
                hospitalVisitTypeLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // Visit-type codes are strings. "1" is the only code that shows the discharge row. "2"
        // leaves the date rows as the layout declares them. applyVisitType later repeats this
        // choice and also fills the dates.
        if ("0".equals(visitType)) {
            visitDateLabel.setText("就诊日期");
            inHospitalLayout.setVisibility(View.VISIBLE);
            outHospitalLayout.setVisibility(View.GONE);
        } else if ("1".equals(visitType)) {
            visitDateLabel.setText("入院日期");
            inHospitalLayout.setVisibility(View.VISIBLE);
            outHospitalLayout.setVisibility(View.VISIBLE);
        } else if ("3".equals(visitType)) {     //急诊
            visitDateLabel.setText("就诊日期");
            inHospitalLayout.setVisibility(View.VISIBLE);
            outHospitalLayout.setVisibility(View.GONE);
        } else if ("2".equals(visitType)) {     //体检
            //体检
        }
        // Parses visitType as an integer, so a null or non-numeric code throws
        // NumberFormatException here.
        checkVisitTypeRadio(visitType);
    }

    private void setTitleBar() {
        // The disease name becomes the screen title, not the visit type.
        titleBar.setTitleText(visitRecord.getDisease());
        titleBar.setBtnLeft(R.drawable.nav_back);
        titleBar.setBtnRight(R.drawable.finish);
        leftButton = titleBar.getBtnLeft();
        rightButton = titleBar.getBtnRight();
    }

    private ImageButton leftButton;
    private ImageButton rightButton;

    /**
     * Current visit-type code string. It starts from the record and is overwritten by the radio
     * listener; saveRecord sends it as is.
     */
    private String visitType;
    /**
     * Starts from the record and is replaced by the hospital chooser result (request 4136); it is
     * sent only when both number and name are non-empty.
     */
    private String hospitalNo;
    private String hospitalName;

    /**
     * 填充就诊记录中的文本信息
     */
    private void fillRecordData() {
        if (visitRecord != null) {
            visitType = visitRecord.getVisitType();
            // Repeats the editable/visibility split of initVisitTypeVisibility and adds the delete
            // button and the editable flag; it must run before bindListeners reads editable.
            if (visitRecord.getDataResoure() == 1) {
                deleteButton.setVisibility(View.GONE);
                editable = false;
                hospitalVisitTypeLayout.setVisibility(View.VISIBLE);
                selfVisitTypeLayout.setVisibility(View.GONE);
                if (visitRecord.getVisitType() != null) {
                    // For hospital records, the type is shown as read-only text from VisitType's
                    // message instead of the radio group.
                    VisitType vt = VisitType.getRc(Integer.valueOf(Integer.parseInt(visitType)));
                    if (null != vt) {
                        hospitalVisitTypeEdit.setText(vt.getMsg());
                    }
                }
            } else {
                editable = true;
                deleteButton.setVisibility(View.VISIBLE);
                hospitalVisitTypeLayout.setVisibility(View.GONE);
                selfVisitTypeLayout.setVisibility(View.VISIBLE);
            }
            // Fills the date views from the record's stored start/end times according to the type.
            applyVisitType(visitType);
            diagnosisView.setText(visitRecord.getDiagnosis());
            hospitalNameView.setText(visitRecord.getHospitalName());
            deptView.setText(visitRecord.getVisitDept());
            // The code and name are kept separately from the view text because saveRecord sends
            // both, and only when both are non-empty.
            deptCode = visitRecord.getVisitDeptCode();
            deptName = visitRecord.getVisitDept();
            doctorNameEdit.setText(visitRecord.getDoctorName());
            doctorTitleView.setText(visitRecord.getEduationTitle());
            hospitalNo = visitRecord.getHospitalNo();
            hospitalName = visitRecord.getHospitalName();

            // Documents are loaded last, after the layouts that setupDocViews toggles have their
            // initial visibility.
            loadDocIndexes();
        }
    }


    /**
     * 绑定监听事件
     */
    private void bindListeners() {
        // Back and save buttons are wired for every record; the save button is already hidden for
        // hospital records.
        titleBar.setBtnLeftOnclickListener(this);
        titleBar.setBtnRightOnclickListener(this);

        // Disabled first so hospital records stay read-only; re-enabled just below only for
        // editable ones.
        doctorNameEdit.setEnabled(false);
        if (editable) {
            doctorNameEdit.setEnabled(true);
            inHospitalDateView.setOnClickListener(this);
            diagnoseResultLayout.setOnClickListener(this);
            diagnoseArrow.setOnClickListener(this);
            hospitalLayout.setOnClickListener(this);
            hospitalNameView.setOnClickListener(this);
            doctorTitleView.setOnClickListener(this);
            deptView.setOnClickListener(this);
            outHospitalDateView.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            visitTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    // Maps the checked radio to its VisitType code string. applyVisitType then
                    // resets the date views from the record's stored dates, so switching type
                    // discards dates picked on this screen. Choosing the examination radio changes
                    // visitType but leaves the rows as they were.
                    if (checkedId == R.id.rb_outpatient) {            //门诊
                        visitType = VisitType.OUT_PATIENT.getCodeStr();
                    }
                    if (checkedId == R.id.rb_in_hospital) {   //住院
                        visitType = VisitType.IN_HOSPITAL.getCodeStr();
                    }
                    if (checkedId == R.id.rb_emergency) {  //急诊
                        visitType = VisitType.EMERGENCY.getCodeStr();
                    }
                    if (checkedId == R.id.rb_healthy_test) { //体检
                        visitType = VisitType.EXAMINATION.getCodeStr();
                    }
                    applyVisitType(visitType);
                }
            });
        }
        customTagsEdit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.delete_clinic:
                hideKeyboard();
                confirmDelete();
                break;
            case R.id.title_btn_left:        //返回按钮
                hideKeyboard();
                // Leaving without changes finishes at once; otherwise the user must confirm before
                // edits are discarded.
                if (hasUnsavedChanges()) {
                    new AlertDialog.Builder(this)
                            .setTitle("提示：")
                            .setMessage(R.string.is_confirm_quit)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    finish();
                }
                break;
            case R.id.title_btn_right:
                hideKeyboard();
                // Validation, upload and finishing all happen in saveRecord; a failed check only
                // shows a toast and keeps the screen open.
                saveRecord();
                break;
            case R.id.et_outhospital_date:        //出院时间 选择时间
                hideKeyboard();
                // The picked string goes straight into the view; saveRecord normalises it with
                // DateUtils.formatDate and validates it later.
                DatePickerPopup selectDatePopup2 = new DatePickerPopup(context);
                selectDatePopup2.setOnDatePickListener(new DatePickerPopup.DatePickListener() {
                    @Override
                    public void onDatePicked(String dateStr) {
                        outHospitalDateView.setText(dateStr);
                    }
                });
                // Popups are anchored to the page's bottom edge.
                selectDatePopup2.showAtLocation(pageLayout, Gravity.BOTTOM, 1, 1);
                break;
            case R.id.et_in_hospital_date:        //入院时间(or就诊时间)，选择时间
                hideKeyboard();
                DatePickerPopup selectDatePopup1 = new DatePickerPopup(context);
                selectDatePopup1.setOnDatePickListener(new DatePickerPopup.DatePickListener() {
                    @Override
                    public void onDatePicked(String dateStr) {
                        inHospitalDateView.setText(dateStr);
                    }
                });
                selectDatePopup1.showAtLocation(pageLayout, Gravity.BOTTOM, 1, 1);
                break;
            case R.id.rl_diagonse_result:   //诊断结果选择
                hideKeyboard();
                Intent diagnoseResultI = new Intent(context, DiagnoseResultActivity.class);
                // The diagnosis screen starts from the record's current diagnoses.
                diagnoseResultI.putStringArrayListExtra("resultList", new ArrayList<>(java.util.Arrays.asList(TextUtils.split(diagnosisView.getText().toString(), ","))));
                // Request code 4150 is handled in onActivityResult, which joins the returned list
                // back into comma-separated text.
                startActivityForResult(diagnoseResultI, 4150);
                break;
            case R.id.et_visit_hospital:    //就诊医院名称
                hideKeyboard();
                intent = new Intent(context, ChooseHospitalActivity.class);
                // The chooser's result arrives as request 4136 with "hospitalNo" and
                // "hospitalName" extras.
                startActivityForResult(intent, 4136);
                break;
            case R.id.et_visit_dept:     //就诊科室弹窗
                hideKeyboard();
                // 加载科室信息
                Map<String, List<Dict>> deptDicts = DbService.getInstance(context).getDeptInfoList();
                final DeptSelectPopup deptSelectPopup = new DeptSelectPopup(context, deptDicts);
                deptSelectPopup.setDeptSelectListener(new DeptSelectPopup.DeptSelectListener() {
                    @Override
                    public void onDeptSelected(Dict dict) {
                        // Code and name are both kept because the save payload carries both.
                        deptCode = dict.getDictCode();
                        deptName = dict.getDictName();
                        deptView.setText(deptName);
                    }
                });
                deptSelectPopup.showAtLocation(pageLayout, Gravity.BOTTOM, 1, 1);
                break;
            case R.id.et_doctor_level:          //医生职称选择
                hideKeyboard();
                // The title popup is created once and reused; its listener is reassigned on each
                // open with the same effect.
                if (doctorTitlePopup == null) {
                    doctorTitlePopup = new DoctorTitlePopup(context);
                }
                doctorTitlePopup.setOnDoctorTitleSelectedListener(new DoctorTitlePopup.OnDoctorTitleSelectedListener() {
                    @Override
                    public void onDoctorTitleSelected(String doctorTitle) {
                        doctorTitleView.setText(doctorTitle);
                    }
                });
                doctorTitlePopup.showAtLocation(pageLayout, Gravity.BOTTOM, 1, 1);
                break;
            default:
                break;
        }
    }

    private DoctorTitlePopup doctorTitlePopup;
    private String educationTitle;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case FILE_SELECT_REQUEST:
                if (data != null) {
                    ArrayList<String> tmpFiles = data.getStringArrayListExtra("filelist");
                    if (tmpFiles != null && !tmpFiles.isEmpty()) {
                        // Paths are appended, not replaced, and duplicates are kept, so a file
                        // picked twice is encoded and sent twice.
                        selectedFilePaths.addAll(tmpFiles);
                    }
                }
                // This branch guards against a missing self grid; the 8197, 8199 and 8200 branches
                // below call selfDocAdapter directly and assume setupDocViews has created it.
                if (selfDocAdapter != null) {
                    selfDocAdapter.setFilePaths(selectedFilePaths);
                    selfDocAdapter.notifyDataSetChanged();
                }
                break;
            case 4136:
                if (data != null) {
                    hospitalNo = data.getStringExtra("hospitalNo");
                    hospitalName = data.getStringExtra("hospitalName");
                    hospitalNameView.setText(hospitalName);
                }
                break;
            // Result of the camera launched after the FILE_SELECT_REQUEST permission was granted.
            case 8197:
                if (data != null) {
                    ArrayList<String> tmpFiles = data.getStringArrayListExtra("filelist");
                    if (tmpFiles != null && !tmpFiles.isEmpty()) {
                        selectedFilePaths.addAll(tmpFiles);
                        selfDocAdapter.updateFilePaths(selectedFilePaths);
                    }
                }
                break;
            // Photos come back under the "photos" extra rather than "filelist".
            case 8200:
                if (data != null) {
                    ArrayList<String> photoPathList = data.getStringArrayListExtra("photos");
                    if (photoPathList != null && photoPathList.size() > 0) {
                        selectedFilePaths.addAll(photoPathList);
                        selfDocAdapter.updateFilePaths(selectedFilePaths);
                    }
                }
                break;
            // Result of the camera launched after the 8201 permission grant.
            case 8199:
                if (data != null) {
                    ArrayList<String> filelist = data.getStringArrayListExtra("filelist");
                    if (filelist != null && filelist.size() > 0) {
                        selectedFilePaths.addAll(filelist);
                        selfDocAdapter.updateFilePaths(selectedFilePaths);
                    }
                }
                break;
            // Joins the returned items with commas and drops the last one: ["a","b"] gives "a,b,"
            // and then "a,b"; an empty list gives "". The local variable only feeds the view; the field is reread in
            // collectInputs.
            case 4150:   //常用诊断结果返回
                if (data != null) {
                    ArrayList<String> resultList = data.getStringArrayListExtra("resultList");
                    StringBuffer sBuilder = new StringBuffer();
                    // resultList is used without a null check, so a result that carries data but
                    // no "resultList" extra would throw.
                    for (int index = 0; index < resultList.size(); index++) {
                        sBuilder.append(resultList.get(index).toString()).append(",");
                    }
                    String diagnosis = sBuilder.length() > 0 ? sBuilder.substring(0, sBuilder.length() - 1) : "";
                    diagnosisView.setText(diagnosis);
                }
                break;
            default:
                break;
        }
    }


    /**
     * 加载文件列表
     */
    private void loadDocIndexes() {
        // In experience mode documents come from the local database on a background thread and
        // setupDocViews is not called, so only the hospital grid is filled there.
        if (experienceMode) {
            new SyncDocIndexTask().execute();
        } else {
            if (visitRecord != null) {
                // The server is queried only when the record carries no documents in either list;
                // a record that already has either list is shown as is.
                if ((visitRecord.getHospitalDocIndexList() == null || visitRecord.getHospitalDocIndexList().size() <= 0)
                        && (visitRecord.getSelfDocIndexList() == null || visitRecord.getSelfDocIndexList().size() <= 0)) {
                    loadDocIndexesFromServer(visitRecord);
                } else {
                    setupDocViews();
                }
            }
        }
    }

    /**
     * 收集所有输入框的信息
     */
    private void collectInputs() {
        // Shared by saveRecord and hasUnsavedChanges. The doctor name is not trimmed, unlike the
        // dates and diagnosis.
        doctorName = doctorNameEdit.getText().toString();
        educationTitle = doctorTitleView.getText().toString();
        startDate = inHospitalDateView.getText().toString().trim();
        // The discharge date counts only while its row is visible, so types without that row
        // always give an empty endDate.
        endDate = outHospitalLayout.getVisibility() == View.VISIBLE ? outHospitalDateView.getText().toString().trim() : "";
        diagnosis = diagnosisView.getText().toString().trim();

    }

    /**
     * 保存病历/相关文件
     */
    private void saveRecord() {
        // Missing user id, patient id (pid) or record id makes save return silently, without a
        // toast.
        String userId = MainApplication.getCurrentUserId();
        String visitRecordId = visitRecord.getVisitRecordId();
        String pid = AttentionCache.getPid(context);
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(pid) || TextUtils.isEmpty(visitRecordId)) {
            return;
        }
        collectInputs();
        // This overload takes the code string directly, unlike the parseInt form used elsewhere.
        VisitType vt = VisitType.getRc(visitType);
        if (TextUtils.isEmpty(startDate)) {
            //就诊日期/入院日期不能为空
            ToastUtils.showToast(R.string.tip_must_input_empty);
            return;
        }
        if (TextUtils.isEmpty(diagnosis)) {
            //诊断结果不能为空
            ToastUtils.showToast(R.string.diagnosis_input_empty);
            return;
        }
        // An empty doctor name is allowed; only a non-empty one must pass
        // FieldValidator.isValidName.
        if (!TextUtils.isEmpty(doctorName) && !FieldValidator.isValidName(doctorName)) {
            //主治医生名字格式不正确
            ToastUtils.showToast(R.string.tip_doctor_name_error);
            return;
        }

        boolean dateInvalid;

        // Outpatient and emergency normalise and validate the visit date. In-hospital also
        // normalises the discharge date but does not run isInvalidDate on it. Examination and
        // other types skip date formatting.
        switch (vt) {
            case OUT_PATIENT:
            case EMERGENCY:
                if (TextUtils.isEmpty(startDate) || TextUtils.isEmpty(diagnosis)) {
                    //就诊日期 或 诊断结果为空
                    ToastUtils.showToast(R.string.tip_param_error);
                    return;
                }
                startDate = DateUtils.formatDate(startDate);
                dateInvalid = DateUtils.isInvalidDate(startDate);
                if (dateInvalid) {
                    //就诊时间格式不正确
                    ToastUtils.showToast(R.string.tip_visit_date_error);
                    return;
                }
                break;
            case IN_HOSPITAL:
                if (TextUtils.isEmpty(startDate) || TextUtils.isEmpty(diagnosis)) {  //入院日期 或 诊断结果为空
                    ToastUtils.showToast(R.string.tip_param_error);
                    return;
                }
                startDate = DateUtils.formatDate(startDate);
                dateInvalid = DateUtils.isInvalidDate(startDate);
                if (dateInvalid) {
                    //入院时间格式不正确
                    ToastUtils.showToast(R.string.tip_visit_date_error);
                    return;
                }
                endDate = DateUtils.formatDate(endDate);
                break;
            default:
                break;
        }

        // compareDates returning a positive value means the start is after the end, so a discharge
        // date earlier than the admission date is rejected. An empty endDate skips the check.
        if (!TextUtils.isEmpty(endDate) && DateUtils.compareDates(startDate, endDate) > 0) {
            //出院日期不能小于入院日期！
            ToastUtils.showToast(R.string.tip_date_error);
            return;
        }

        // Mandatory keys always go in; most optional keys are added only when non-empty, so
        // clearing a field sends no key for it.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userId", userId);
        jsonObject.put("pid", pid);
        jsonObject.put("visitRecordId", visitRecordId);
        if (!TextUtils.isEmpty(diagnosis)) {
            jsonObject.put("diagnosis", diagnosis);
        }
        if (!TextUtils.isEmpty(doctorName)) {
            jsonObject.put("doctorName", doctorName);
        }
        if (!TextUtils.isEmpty(startDate)) {
            jsonObject.put("startDateTime", startDate);
        }
        if (!TextUtils.isEmpty(endDate)) {
            jsonObject.put("endDateTime", endDate);
        }

        if (!TextUtils.isEmpty(deptName) && !TextUtils.isEmpty(deptCode)) {
            jsonObject.put("visitDept", deptName);
            jsonObject.put("visitDeptCode", deptCode);
        }

        // Always sent, even when the radio selection left it unchanged.
        jsonObject.put("visitType", visitType);   //就诊类型

        if (!TextUtils.isEmpty(hospitalNo) && !TextUtils.isEmpty(hospitalName)) {
            jsonObject.put("hospitalNo", hospitalNo);
            jsonObject.put("hospitalName", hospitalName);
        }

        if (!TextUtils.isEmpty(educationTitle)) {
            jsonObject.put("educationTitle", educationTitle);
        }

        //处理字段"文件/操作类型"
        JSONArray jsonArray = new JSONArray();

        // 新添加的
        if (selectedFilePaths != null && selectedFilePaths.size() > 0) {
            // Each file is read fully into memory and Base64-encoded without line breaks into the
            // request body; a file that readFile returns null for is skipped without a message.
            for (String filePath : selectedFilePaths) {
                byte[] bytes = FileUtil.readFile(filePath);
                if (bytes != null) {
                    JSONObject jsonObject1 = new JSONObject();
                    String docStr = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    jsonObject1.put("doc", docStr);
                    jsonObject1.put("operateType", OperateType.ADD.getCode());
                    jsonArray.add(jsonObject1);
                }
            }
        }

        // 本地删除的
        if (deletedDocs != null && deletedDocs.size() > 0) {
            // Deleted server documents are sent by docId only.
            for (DocIndex docIndex : deletedDocs) {
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("docId", docIndex.getDocId());
                jsonObject1.put("operateType", OperateType.DELETE.getCode());
                jsonArray.add(jsonObject1);
            }
        }

        // The server reads the combined ADD and DELETE list under this key.
        jsonObject.put("doucuments", jsonArray);

        // The whole payload, including every encoded file, is sent as one JSON string in the
        // PrefKeys.CHARSET encoding.
        StringEntity stringEntity = new StringEntity(jsonObject.toString(), PrefKeys.CHARSET);
        String url = UrlBuilder.build("/app/clinic_visit/update", new String[0], new String[0]);

        // Only success, start and finish are overridden here; other outcomes are left to
        // ResponseCallback.
        ApiClient.post(context, url, stringEntity, ContentType.APPLICATION_JSON.getMimeType(), new ResponseCallback() {

            @Override
            public void onSuccess(BaseEntry baseEntry) {
                ToastUtils.showToast(R.string.save_medical_success);

                // Result code 8193 tells the caller that the record was updated.
                setResult(8193);
                finish();
            }

            @Override
            public void onStart() {
                // The dialog is created on the first request and reused afterwards.
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialog.create(context, "");
                }
                loadingDialog.show();
            }

            @Override
            public void onFinish() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }

        });
    }

    /**
     * Compares the current inputs with the stored record and stops at the first difference. Start
     * dates are compared after formatting the stored value. Discharge date, diagnosis, department
     * and hospital count only when non-empty, so clearing them is not seen as a change. Visit type
     * and doctor title popups are compared only through the fields listed. Any added file or
     * deleted document counts as a change.
     */
    private boolean hasUnsavedChanges() {
        boolean changed = false;
        if (visitRecord != null) {
            collectInputs();
            // Null stored values are treated as "" so an untouched empty field matches.
            if (!doctorName.equals(visitRecord.getDoctorName() == null ? "" : visitRecord.getDoctorName())) {
                changed = true;
            } else if (!educationTitle.equals(visitRecord.getEduationTitle() == null ? "" : visitRecord.getEduationTitle())) {
                changed = true;
            } else if (!DateUtils.formatDate(visitRecord.getStartDateTime()).equals(startDate)) {
                changed = true;
            } else if (!TextUtils.isEmpty(endDate) && !DateUtils.formatDate(visitRecord.getEndDateTime()).equals(endDate)) {
                changed = true;
            } else if (!TextUtils.isEmpty(diagnosis) && !diagnosis.equals(visitRecord.getDiagnosis())) {
                changed = true;
            } else if (!TextUtils.isEmpty(deptName) && !deptName.equals(visitRecord.getVisitDept())) {
                changed = true;
            } else if (!TextUtils.isEmpty(hospitalName) && !hospitalName.equals(visitRecord.getHospitalName())) {
                changed = true;
            } else if (selectedFilePaths.size() > 0) {
                changed = true;
            } else if (deletedDocs != null && deletedDocs.size() > 0) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * 询问确认是否删除
     */
    private void confirmDelete() {
        // Experience mode refuses deletion with a toast. For non-editable records the method does
        // nothing, and no dialog appears.
        if (experienceMode) {
            ToastUtils.showToast(R.string.experience_str);
            return;
        }
        if (editable) {
            new android.support.v7.app.AlertDialog.Builder(context).setIcon(R.mipmap.ic_launcher_new)
                    .setMessage("是否确定删除该病历")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // The request is started before the dialog closes; its result finishes
                            // the activity asynchronously.
                            deleteRecord();
                            dialog.dismiss();
                        }
                    })//点击按钮
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }




    /**
     * 删除病历信息
     */
    private void deleteRecord() {
        // Checked again here because deleteRecord may be reached without confirmDelete's gate.
        if (!editable) {        //如果是医院通道中的病历，不能进行删除！
            return;
        }
        String userId = MainApplication.getCurrentUserId();
        if (visitRecord == null || TextUtils.isEmpty(userId)) {
            return;
        }
        // Deletion is a GET with the user id and record id as query parameters.
        String url = UrlBuilder.build("/app/clinic_visit/delete", new String[]{"userId", "visitRecordId"}, new String[]{userId, visitRecord.getVisitRecordId()});

        ApiClient.get(url, new ResponseCallback("utf-8") {

            @Override
            public void onSuccess(BaseEntry baseEntry) {
                // Result code 8194 tells the caller the record was deleted. The attention data is
                // refreshed because the current person's records changed.
                setResult(8194);

                // 删除当前疾病后更新关注
                refreshAttentionPid();

                finish();
            }

            @Override
            public void onStart() {
                super.onStart();
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialog.create(context, "");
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

            @Override
            public void onFailure(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                super.onFailure(statusCode, headers, rawJsonResponse, response);
                // Error code 18 is treated like a successful delete: the record is gone, so the
                // attention data is refreshed and the screen closes. Other error codes keep the
                // screen open and are left to the base callback. The result code is not set in
                // this branch.
                if (response.getErrCode() == 18) {    //当前病历信息不存在
                    ToastUtils.showToast("未找到此记录");
                    refreshAttentionPid();
                    finish();
                }
            }
        });
    }


    /**
     * 加载就诊文件概述列表
     *
     * @param clinicVisitRecord 就诊记录
     */
    private void loadDocIndexesFromServer(ClinicVisitRecord clinicVisitRecord) {
        if (clinicVisitRecord == null) {
            return;
        }
        // The list request is keyed by the record's patient id and visit id, not by visitRecordId.
        String visitId = clinicVisitRecord.getVisitId();
        String url = UrlBuilder.build("/app/doc/list", new String[]{"patientId", "visitId"}, new String[]{clinicVisitRecord.getPatientId(), visitId});
        ApiClient.get(url, new ResponseCallback("utf-8") {
            @Override
            public void onSuccess(BaseEntry baseEntry) {
                String data = baseEntry.getData();
                com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(data);
                // Both arrays are expected in the response; their parsed lists are stored back on
                // the record so later calls see them.
                com.alibaba.fastjson.JSONArray selfData = jsonObject.getJSONArray("selfData");
                com.alibaba.fastjson.JSONArray hospitalData = jsonObject.getJSONArray("hospitalData");
                List<DocIndex> selfDocIndexes = JSON.parseArray(selfData.toString(), DocIndex.class);
                List<DocIndex> hospitalIndexes = JSON.parseArray(hospitalData.toString(), DocIndex.class);
                clinicVisitRecord.setSelfDocIndexList((ArrayList<DocIndex>) selfDocIndexes);
                clinicVisitRecord.setHospitalDocIndexList((ArrayList<DocIndex>) hospitalIndexes);

                // Runs only on success; on failure no document views are set up.
                setupDocViews();
            }
        });

    }


    /**
     * 设置就诊文件概述视图
     */
    private void setupDocViews() {
        // Self grid for any record whose data source is not 1. It is editable, so the user can add
        // and remove files even when the record has no documents yet.
        if (visitRecord.getDataResoure() != 1) {
            selfDocLayout.setVisibility(View.VISIBLE);
            selfDocAdapter = new DocGridAdapter(context, experienceMode, true);
            selfDocGrid.setAdapter(selfDocAdapter);
            selfDocAdapter.setEditable(true);
            selfDocAdapter.setDocGridListener(new DocGridAdapter.DocGridListener() {
                @Override
                public void onAddDocClick() {
                    // Adding opens the photo/file source popup; the chosen files come back through
                    // onActivityResult.
                    showPhotoSelectPopup();
                }

                @Override
                public void onDocDeleted(DocIndex docIndex, int position) {
                    // Server documents are only marked for deletion here; the server drops them
                    // when the record is saved.
                    deletedDocs.add(docIndex);
                    selfDocAdapter.removeDocAt(position);
                }

                @Override
                public void onFileDeleted(String filePath, int index) {
                    // Removes by position, so the adapter's index must match the order of
                    // selectedFilePaths.
                    selectedFilePaths.remove(index);
                    selfDocAdapter.updateFilePaths(selectedFilePaths);
                }
            });

        }

        // The section runs only if at least one document list is non-empty; otherwise the layouts
        // keep their earlier visibility and the self grid stays empty.
        if (visitRecord.getHospitalDocIndexList() != null && visitRecord.getHospitalDocIndexList().size() > 0
                || (visitRecord.getSelfDocIndexList() != null && visitRecord.getSelfDocIndexList().size() > 0)) {

            List<DocIndex> noDocList;
            List<DocIndex> docList;
            if (visitRecord.getHospitalDocIndexList() != null && visitRecord.getHospitalDocIndexList().size() > 0) {
                hospitalDocLayout.setVisibility(View.VISIBLE);
                // The hospital list is split into two groups by the ToastUtils filters: one feeds
                // the grid and the other the list inside noDocLayout.
                noDocList = ToastUtils.filterNoDocs(visitRecord.getHospitalDocIndexList());
                docList = ToastUtils.filterDocs(visitRecord.getHospitalDocIndexList());
                if (docList != null && docList.size() > 0) {
                    hospitalDocAdapter = new DocGridAdapter(context, experienceMode, false);
                    hospitalDocGrid.setAdapter(hospitalDocAdapter);
                    hospitalDocAdapter.setDocs((ArrayList<DocIndex>) docList);
                }
                if (noDocList != null && noDocList.size() > 0) {
                    noDocLayout.setVisibility(View.VISIBLE);
                    NoScrollListView noScrollListView = (NoScrollListView) noDocLayout.findViewById(R.id.no_doc_list);
                    NoDocAdapter noDocShowAdapter = new NoDocAdapter(context);
                    noScrollListView.setAdapter(noDocShowAdapter);
                    noDocShowAdapter.setData(noDocList);
                } else {
                    noDocLayout.setVisibility(View.GONE);
                }
            } else {
                hospitalDocLayout.setVisibility(View.GONE);
            }
            // When the record has hospital documents but no self documents, this branch hides the
            // self grid, even for an editable record.
            if (selfDocAdapter != null && visitRecord.getSelfDocIndexList() != null && visitRecord.getSelfDocIndexList().size() > 0) {
                selfDocAdapter.setDocs(visitRecord.getSelfDocIndexList());
            } else {
                selfDocLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 选择照片的popup
     */
    private void showPhotoSelectPopup() {
        // The popup takes this activity, so its results arrive in onActivityResult and
        // onRequestPermissionsResult here.
        PhotoSelectPermisionPopup photoSelectPermisionPopup = new PhotoSelectPermisionPopup(this);
        photoSelectPermisionPopup.show(pageLayout);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case FILE_SELECT_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //相机使用选择相机后返回文件
                    Intent intent_camera = new Intent(context, CameraActivity.class);
                    // The camera's files return as request 8197.
                    startActivityForResult(intent_camera, 8197);
                } else {
                    ToastUtils.showToast("相机授权被拒绝");
                }
                break;
            case 8201:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, CameraActivity.class);
                    startActivityForResult(intent, 8199);
                    return;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Shared denial handling: whatever the request code, a first result of PERMISSION_DENIED
        // shows the settings hint dialog.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                new AlertDialog.Builder(context)
                        .setTitle("获取拍照权限失败")
                        .setMessage("请尝试在手机应用权限管理中打开权限")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }

    /**
     * Parses the code as an integer, so a non-numeric code throws. Outpatient falls through to
     * emergency and both show only the visit date. In-hospital shows both dates. Dates are always
     * re-read from the stored record, never from the views. Examination leaves the views
     * untouched.
     */
    private void applyVisitType(String visitType) {
        VisitType vt = VisitType.getRc(Integer.valueOf(Integer.parseInt(visitType)));
        switch (vt) {
            case OUT_PATIENT:   //门诊
                //就诊日期=入院日期
            case EMERGENCY:     //急诊
                //就诊时间 = 入院时间
                inHospitalLayout.setVisibility(View.VISIBLE);
                visitDateLabel.setText("就诊日期");
                outHospitalLayout.setVisibility(View.GONE);
                String date = DateUtils.formatDate(visitRecord.getStartDateTime());
                inHospitalDateView.setText(date);
                break;
            case IN_HOSPITAL:    //住院
                inHospitalLayout.setVisibility(View.VISIBLE);
                visitDateLabel.setText("入院日期");
                outHospitalLayout.setVisibility(View.VISIBLE);
                String startDate = DateUtils.formatDate(visitRecord.getStartDateTime());
                inHospitalDateView.setText(startDate);
                String endDate = DateUtils.formatDate(visitRecord.getEndDateTime());
                outHospitalDateView.setText(endDate);
                break;
            case EXAMINATION:   //体检
                break;
            default:
                break;
        }
    }


    /**
     * 根据病历对象的visitType设置Radio button选中的值
     */
    private void checkVisitTypeRadio(String visitType) {
        // Examination checks no radio, so the group keeps whatever was already checked, even
        // though a health-test radio exists.
        VisitType vt = VisitType.getRc(Integer.valueOf(Integer.parseInt(visitType)));
        switch (vt) {
            case OUT_PATIENT:      //门诊
                visitTypeGroup.check(R.id.rb_outpatient);
                break;
            case EMERGENCY:        //急诊
                visitTypeGroup.check(R.id.rb_emergency);
                break;
            case IN_HOSPITAL:      //住院
                visitTypeGroup.check(R.id.rb_in_hospital);
                break;
            case EXAMINATION:      //体检
                break;
        }
    }

    /**
     * 刷新当前关注人的数据
     */
    private void refreshAttentionPid() {
        // Refreshes the person currently selected in the attention cache by pid; a position of -1
        // or an empty list means no one is selected and nothing is refreshed.
        ArrayList<Attention> needShowAttentions = AttentionCache.getNeedShowAttentions(context);
        int currentPos = AttentionCache.getCurrentPosition();
        if (needShowAttentions != null && needShowAttentions.size() > 0 && currentPos != -1) {
            Attention attention = needShowAttentions.get(currentPos);
            if (attention != null) {
                String refreshPid = attention.getPid();
                AttentionHelper.refresh(refreshPid);
            }
        }
    }


    /**
     * Loads the record's documents from the local database off the main thread and then fills the
     * hospital grid on the main thread. As an inner class it reads the activity's fields directly.
     */
    private class SyncDocIndexTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible on the main thread.
         */
        private ArrayList<DocIndex> docIndexes;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // False means the database read threw; in that case the grid is left unchanged.
            if (aBoolean) {
                // The adapter is created only if setupDocViews has not already made one, so
                // repeated runs reuse it.
                if (hospitalDocAdapter == null) {
                    hospitalDocAdapter = new DocGridAdapter(context, experienceMode,false);
                    hospitalDocGrid.setAdapter(hospitalDocAdapter);
                }
                hospitalDocGrid.setVisibility(View.VISIBLE);
                hospitalDocAdapter.setDocs(docIndexes);
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                if (visitRecord != null) {
                    docIndexes = (ArrayList<DocIndex>) DbService.getInstance(context).getDocIndexByVisitRecord(visitRecord);
                }
                // Returns true even when visitRecord is null, in which case docIndexes stays null
                // and that is what onPostExecute passes to the adapter.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
