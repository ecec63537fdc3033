/*
 * Builds the screen for entering a new medical visit record (visit category, dates, hospital,
 * department, doctor, doctor title, diagnosis and attached photos) and posts it as one JSON body.
 * The category radio group sets which date rows are shown and which date rules saveRecord applies.
 * Sub-screens for diagnosis, hospital, camera and photo picking return through onActivityResult,
 * keyed by request code. They fill fields such as hospitalNo and diagnosis, and the static
 * photoPaths list that backs the grid adapter. Saving reads the widgets through collectInputs,
 * validates them, Base64-encodes each photo file into the body, and on success returns result code
 * 8195 and finishes.
 */
package com.landatro.mobilemrb.medical.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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
import com.landatro.mobilemrb.common.entry.Dict;
import com.landatro.mobilemrb.common.enums.UmengEventType;
import com.landatro.mobilemrb.common.enums.VisitType;
import com.landatro.mobilemrb.utils.UmengAnalyticsUtils;
import com.landatro.mobilemrb.common.utils.AttentionCache;
import com.landatro.mobilemrb.common.utils.AttentionHelper;
import com.landatro.mobilemrb.utils.DateUtils;
import com.landatro.mobilemrb.utils.DensityUtil;
import com.landatro.mobilemrb.utils.FileUtil;
import com.landatro.mobilemrb.common.utils.PrefKeys;
import com.landatro.mobilemrb.utils.DeviceInfoUtil;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.LoadingDialog;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.medical.popup.DeptSelectPopup;
import com.landatro.mobilemrb.medical.popup.DoctorTitlePopup;
import com.landatro.mobilemrb.common.popup.PhotoSelectPermisionPopup;
import com.landatro.mobilemrb.others.ui.CameraActivity;
import com.landatro.mobilemrb.medical.adapter.PhotoGridAdapter;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.extras.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.landatro.mobilemrb.common.utils.FieldValidator;
/**
 * Field rows and both title bar buttons share one onClick switch; the listeners are attached in
 * setListeners and setupTitleBar, and experience mode removes the field ones again.
 */
public class NewMedicineActivity extends BaseActivity implements View.OnClickListener {
    /*
     * 文档路径
     */
    private static ArrayList<String> photoPaths = new ArrayList<String>();
    /*
     * 标题栏
     */
    TitleBarView titleBar;
    /*
     * 页面布局
     */
    LinearLayout pageLayout;

    /**
     * Holds the four visit category radios; its change listener rewrites visitType and refreshes
     * the date rows.
     */
    RadioGroup categoryGroup;

    /*
     * 日期选择区域（就诊日期、入院日期）
     */
    LinearLayout inHospitalLayout;
    /**
     * Label above the first date field, switched between visit date and admission date text by
     * updateVisitLabels.
     */
    TextView visitDateText;
    /**
     * Shows the picked first date as plain text; collectInputs copies it into visitDate, and it is
     * only parsed and checked at save.
     */
    TextView inHospitalDateText;

    /*
     * 出院日期
     */
    LinearLayout outHospitalLayout;
    LinearLayout outHospitalDateLayout;
    /**
     * Discharge date text; collectInputs always reads it, but saveRecord blanks it for outpatient
     * and emergency visits.
     */
    TextView outHospitalDateText;

    /*
     * 诊断结果
     */
    LinearLayout diagnosisLayout;
    /**
     * Displays the comma-joined diagnosis list returned under request code 4150.
     */
    TextView diagnosisText;

    /*
     * 就诊医院
     */
    RelativeLayout hospitalLayout;
    /**
     * Displays hospitalName returned under request code 4136.
     */
    TextView visitHospitalText;
    ImageView arrowRight;
    /*
     * 就诊科室
     */
    LinearLayout visitDeptLayout;
    TextView visitDeptText;

    /*
     * 就诊医生
     */
    LinearLayout visitDoctorLayout;
    /**
     * Free text doctor name; it may be left empty, but any text given must pass
     * FieldValidator.isValidName on save.
     */
    EditText visitDoctorEdit;
    /*
     * 医生职称
     */
    TextView doctorLevelText;
    /*
     * 自定义标签
     */
    EditText customTagsEdit;
    /*
     * 预览结果
     */
    GridView previewGrid;

    /*
     * 门诊检查
     */
    RadioButton outpatientRadio;
    /*
     * 住院治疗
     */
    RadioButton inHospitalRadio;
    /*
     * 急诊检查
     */
    RadioButton emergencyRadio;
    /*
     * 体检
     */
    RadioButton healthyTestRadio;

    /**
     * Opens the diagnosis screen; it is made unclickable when that screen is launched and
     * re-enabled in onResume.
     */
    RelativeLayout diagnoseResultLayout;

    ScrollView rootScrollView;

    /*
     * 就诊医院编号及名称
     */
    private String hospitalNo;
    /**
     * Set only from the hospital chooser result, together with hospitalNo; both stay null until a
     * hospital is chosen and go into the save body as they are.
     */
    private String hospitalName;

    private final int stateOne = 1;
    private final int stateTwo = 2;

    /*
     * 就诊类别
     */
    private String visitType;

    /*
     * 就诊时间和（或）出院时间
     */
    private String visitDate = "";
    /**
     * Both date strings are refreshed from the widgets by collectInputs and reformatted by
     * DateUtils.formatDate during save.
     */
    private String outHospitalDate = "";

    /*
     * 就诊科室
     */
    private String visitDeptCode;
    /**
     * Department code and name are set together from one DeptSelectPopup pick and stay null until
     * then.
     */
    private String visitDeptName;
    /*
     * 医生职称
     */
    private DoctorTitlePopup doctorTitlePopup;
    /*
     * 就诊医生
     */
    private String doctorName;
    /**
     * Doctor title as shown in doctorLevelText, copied by collectInputs.
     */
    private String educationTitle;
    /*
     * 加载页面
     */
    private LoadingDialog loadingDialog = null;
    /*
     *预览图片宽度
     */
    private int columnWidth = 0;
    /*
     *间隔
     */
    private int spacing = 0;
    /*
     *总列数
     */
    private int columnCount = 4;
    /*
     * 当前诊断结果内容
     */
    private String diagnosis;

    /**
     * Last list returned by the diagnosis screen; it is sent back to that screen under resultList
     * on the next launch.
     */
    private ArrayList<String> diagnoseResults;

    LayoutInflater layoutInflater;

    /**
     * Created once in setupPhotoGrid; every setData call in this class passes photoPaths after
     * that list changes.
     */
    private PhotoGridAdapter photoAdapter;
    /*
     * 体验模式
     */
    private boolean experienceMode = false;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_newmedicine;
    }

    @Override
    public void initWidget() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        pageLayout = (LinearLayout) findViewById(R.id.page_layout);
        categoryGroup = (RadioGroup) findViewById(R.id.rg_category);
        inHospitalLayout = (LinearLayout) findViewById(R.id.in_hospital_linear_layout);
        visitDateText = (TextView) findViewById(R.id.visit_date_txt);
        inHospitalDateText = (TextView) findViewById(R.id.et_in_hospital_date);
        outHospitalLayout = (LinearLayout) findViewById(R.id.out_hospital_linear_layout);
        outHospitalDateLayout = (LinearLayout) findViewById(R.id.ll_out_hospital_date);
        outHospitalDateText = (TextView) findViewById(R.id.et_outhospital_date);
        diagnosisLayout = (LinearLayout) findViewById(R.id.diagnosis_linear_layout);
        diagnosisText = (TextView) findViewById(R.id.diagnosis_edit_txt);
        hospitalLayout = (RelativeLayout) findViewById(R.id.hospital_layout);
        visitHospitalText = (TextView) findViewById(R.id.et_visit_hospital);
        arrowRight = (ImageView) findViewById(R.id.arrow_right);
        visitDeptLayout = (LinearLayout) findViewById(R.id.visit_dept_linear_layout);
        visitDeptText = (TextView) findViewById(R.id.et_visit_dept);
        visitDoctorLayout = (LinearLayout) findViewById(R.id.visit_doctor_linear_layout);
        visitDoctorEdit = (EditText) findViewById(R.id.et_visit_doctor);
        doctorLevelText = (TextView) findViewById(R.id.et_doctor_level);
        customTagsEdit = (EditText) findViewById(R.id.et_custom_tags);
        previewGrid = (GridView) findViewById(R.id.gv_preview_result);
        outpatientRadio = (RadioButton) findViewById(R.id.rb_outpatient);
        inHospitalRadio = (RadioButton) findViewById(R.id.rb_in_hospital);
        emergencyRadio = (RadioButton) findViewById(R.id.rb_emergency);
        healthyTestRadio = (RadioButton) findViewById(R.id.rb_healthy_test);
        diagnoseResultLayout = (RelativeLayout) findViewById(R.id.rl_diagonse_result);
        rootScrollView = (ScrollView) findViewById(R.id.sl_root_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the window starts with the soft keyboard hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        /*
         * 默认隐藏软键盘
         */
        super.onCreate(savedInstanceState);
        // Experience mode comes from the launching intent and defaults to off.
        experienceMode = getIntent().getBooleanExtra("experience_flag", false);
        layoutInflater = LayoutInflater.from(this);
        // photoPaths is static and outlives any one instance of this screen, so it is emptied here
        // to keep earlier photos out of the new record.
        photoPaths.clear();
        setupTitleBar();
        /*
         * 默认门诊检查
         */
        visitType = "" + VisitType.OUT_PATIENT.getCode();
        // setupTitleBar and setupPhotoGrid dereference widget fields, so those views must already
        // be bound when super.onCreate returns. setupPhotoGrid also runs updateVisitType before
        // setListeners attaches the radio listener.
        setupPhotoGrid();
        setListeners();
        // Runs after setListeners so it can strip the click listeners just added; the title bar
        // buttons keep theirs.
        if (experienceMode) {
            clearClickListeners();
        }
    }

    /**
     * Configures the photo grid and computes its sizes. spacing is 5 dp converted to pixels, and
     * columnWidth divides what is left of the screen width after columnCount + 2 gaps. For
     * example, a 1080 px screen with 15 px spacing gives (1080 - 15 * 6) / 4 = 247 px per column,
     * using integer division.
     */
    private void setupPhotoGrid() {
        previewGrid.setVisibility(View.VISIBLE);
        previewGrid.setNumColumns(columnCount);
        // Syncs the radios and date labels to the default visitType.
        updateVisitType(visitType);
        if (photoAdapter == null) {
            photoAdapter = new PhotoGridAdapter(this);
        }
        // The adapter's add tile opens the photo source popup.
        photoAdapter.setOnAddPhotoListener(new PhotoGridAdapter.OnAddPhotoListener() {
            @Override
            public void onAddPhoto() {
                showPhotoSelectPopup();
            }
        });
        // The adapter is given photoPaths; later result handlers add to that list and call setData
        // again to refresh the grid.
        photoAdapter.setData(photoPaths);
        previewGrid.setAdapter(photoAdapter);
        /*
         * 获取间隔区域的长度
         */
        spacing = DensityUtil.dip2px(context, 5.0F);
        /*
         * 获取预览图片的宽度
         */
        columnWidth = (DeviceInfoUtil.getScreenWidth(context) - spacing * (columnCount + 2)) / columnCount;
    }

    /**
     * Checks the radio whose category code equals visitype, clears the others, then updates the
     * date rows. A null group or an empty code does nothing, and a null or non-numeric code makes
     * parseInt throw NumberFormatException.
     */
    private void updateVisitType(String visitype) {
        if (categoryGroup == null || "".equals(visitype)) {
            return;
        }
        outpatientRadio.setChecked(VisitType.OUT_PATIENT.getCode() == Integer.parseInt(visitype));
        inHospitalRadio.setChecked(VisitType.IN_HOSPITAL.getCode() == Integer.parseInt(visitype));
        emergencyRadio.setChecked(VisitType.EMERGENCY.getCode() == Integer.parseInt(visitype));
        healthyTestRadio.setChecked(VisitType.EXAMINATION.getCode() == Integer.parseInt(visitype));
        updateVisitLabels(visitype);
    }

    /**
     * Left button leaves the screen, asking first when data was entered; right button saves, or
     * only shows a notice in experience mode.
     */
    private void setupTitleBar() {
        titleBar.setTitleText("新病历");
        titleBar.setBtnRight(R.drawable.finish);
        titleBar.setBtnLeft(R.drawable.quit);
        findViewById(R.id.title_btn_left).setOnClickListener(this);
        findViewById(R.id.title_btn_right).setOnClickListener(this);
    }

    /**
     * Attaches the click listeners that clearClickListeners later removes, so both methods need to
     * name the same views. The focus, radio and touch listeners set here are not removed by it.
     */
    private void setListeners() {
        inHospitalDateText.setOnClickListener(this);
        inHospitalLayout.setOnClickListener(this);
        diagnosisLayout.setOnClickListener(this);
        arrowRight.setOnClickListener(this);
        hospitalLayout.setOnClickListener(this);
        customTagsEdit.setOnClickListener(this);
        doctorLevelText.setOnClickListener(this);
        visitDeptText.setOnClickListener(this);
        outHospitalDateText.setOnClickListener(this);
        diagnoseResultLayout.setOnClickListener(this);

        visitDoctorEdit.setOnFocusChangeListener(focusChangeListener);
        /*
         * 添加就诊类别单选的监听
         */
        categoryGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Each radio id maps to its VisitType code string; an unknown id leaves visitType
                // as it was.
                if (checkedId == R.id.rb_outpatient) {
                    visitType = VisitType.OUT_PATIENT.getCodeStr();
                }
                if (checkedId == R.id.rb_in_hospital) {
                    visitType = VisitType.IN_HOSPITAL.getCodeStr();
                }
                if (checkedId == R.id.rb_emergency) {
                    visitType = VisitType.EMERGENCY.getCodeStr();
                }
                if (checkedId == R.id.rb_healthy_test) {
                    visitType = VisitType.EXAMINATION.getCodeStr();
                }
                updateVisitType(visitType);
            }
        });

        // Any touch on the page leaves the adapter's delete mode and redraws the grid; returning
        // false lets the touch carry on to the touched views.
        pageLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (photoAdapter != null) {
                    boolean isDelete = photoAdapter.isDeleteMode();
                    if (isDelete) {
                        photoAdapter.setDeleteMode(false);
                        photoAdapter.notifyDataSetChanged();
                    }
                }
                return false;
            }
        });
        // Same delete-mode exit for touches that land on the scroll view.
        rootScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (photoAdapter != null) {
                    boolean isDelete = photoAdapter.isDeleteMode();
                    if (isDelete) {
                        photoAdapter.setDeleteMode(false);
                        photoAdapter.notifyDataSetChanged();
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            /**
             * 选择入院日期
             */
            case R.id.et_in_hospital_date:
                // Date popups write the picked string straight into the text view.
                hideKeyboard(inHospitalDateText);
                DatePickerPopup selectDatePopup1 = new DatePickerPopup(context);
                selectDatePopup1.setOnDatePickListener(new DatePickerPopup.DatePickListener() {
                    @Override
                    public void onDatePicked(String dateStr) {
                        inHospitalDateText.setText(dateStr);
                    }
                });
                selectDatePopup1.showAtLocation(pageLayout, Gravity.BOTTOM, 1, 1);
                break;
            // Discharge date works the same way, but does not hide the keyboard first.
            case R.id.et_outhospital_date:
                DatePickerPopup selectDatePopup2 = new DatePickerPopup(context);
                selectDatePopup2.setOnDatePickListener(new DatePickerPopup.DatePickListener() {
                    @Override
                    public void onDatePicked(String dateStr) {
                        outHospitalDateText.setText(dateStr);
                    }
                });
                selectDatePopup2.showAtLocation(pageLayout, Gravity.BOTTOM, 1, 1);
                break;
            case R.id.title_btn_left:
                // Asks before leaving only if a field or photo has been entered; otherwise the
                // screen closes at once.
                if (hasUnsavedData()) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.tip_newmr_quit)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    finish();
                }
                break;
            case R.id.title_btn_right:
                // Experience mode never saves and only shows a notice.
                if (experienceMode) {
                    ToastUtils.showToast(R.string.experience_str);
                } else {
                    saveRecord();
                }
                break;
            case R.id.arrow_right:
            case R.id.rl_diagonse_result:
                // Disabled so a second tap cannot launch the diagnosis screen again; onResume
                // turns it back on.
                diagnoseResultLayout.setClickable(false);
                Intent diagnoseResultI = new Intent(context, DiagnoseResultActivity.class);
                diagnoseResultI.putStringArrayListExtra("resultList", this.diagnoseResults);
                // The result arrives in onActivityResult under request code 4150.
                startActivityForResult(diagnoseResultI, 4150);
                break;
            case R.id.hospital_layout://就诊医院
                hideKeyboard(hospitalLayout);
                Intent intent = new Intent(context, ChooseHospitalActivity.class);
                // The chosen hospital returns under request code 4136.
                startActivityForResult(intent, 4136);
                break;
            case R.id.et_visit_dept:
                hideKeyboard(visitDeptText);
                // The department dictionary is read from the local database each time the popup
                // opens, as a map of keys to Dict lists.
                Map<String, List<Dict>> deptDicts = DbService.getInstance(context).getDeptInfoList();
                DeptSelectPopup deptSelectPopup = new DeptSelectPopup(context, deptDicts);
                deptSelectPopup.setDeptSelectListener(new DeptSelectPopup.DeptSelectListener() {
                    @Override
                    public void onDeptSelected(Dict dict) {
                        visitDeptCode = dict.getDictCode();
                        visitDeptName = dict.getDictName();
                        visitDeptText.setText(visitDeptName);
                    }
                });
                deptSelectPopup.showAtLocation(pageLayout, Gravity.BOTTOM, 1, 1);
                break;
            case R.id.et_doctor_level:
                hideKeyboard(doctorLevelText);
                // The title popup is created once and reused; its listener is set again on each
                // open.
                if (doctorTitlePopup == null) {
                    doctorTitlePopup = new DoctorTitlePopup(context);
                }
                doctorTitlePopup.setOnDoctorTitleSelectedListener(new DoctorTitlePopup.OnDoctorTitleSelectedListener() {
                    @Override
                    public void onDoctorTitleSelected(String doctorTitle) {
                        doctorLevelText.setText(doctorTitle);
                    }
                });
                doctorTitlePopup.showAtLocation(pageLayout, Gravity.BOTTOM, 1, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Removes the click listeners set in setListeners. The title bar buttons, the radio group, the
     * focus listener and the touch handlers stay active.
     */
    private void clearClickListeners() {
        inHospitalDateText.setOnClickListener(null);
        inHospitalLayout.setOnClickListener(null);
        diagnosisLayout.setOnClickListener(null);
        arrowRight.setOnClickListener(null);
        hospitalLayout.setOnClickListener(null);
        customTagsEdit.setOnClickListener(null);
        doctorLevelText.setOnClickListener(null);
        visitDeptText.setOnClickListener(null);
        outHospitalDateText.setOnClickListener(null);
        diagnoseResultLayout.setOnClickListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the diagnosis row disabled in onClick once this screen is shown again.
        diagnoseResultLayout.setClickable(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results are handled by request code only; resultCode is not checked, so any returned
        // intent is used.
        switch (requestCode) {
            case 4150:
                if (intent != null) {
                    // The returned list replaces diagnoseResults even when it is null.
                    diagnoseResults = intent.getStringArrayListExtra("resultList");
                    if (diagnoseResults != null && diagnoseResults.size() > 0) {
                        StringBuffer sBuilder = new StringBuffer();
                        for (int i = 0; i < diagnoseResults.size(); i++) {
                            sBuilder.append(diagnoseResults.get(i).toString()).append(",");
                        }
                        // Drops the trailing comma: ["A", "B"] builds "A,B," and becomes "A,B".
                        diagnosis = sBuilder.toString().substring(0, sBuilder.toString().length() - 1);
                        diagnosisText.setText(diagnosis);
                    } else {
                        // An empty or missing list clears the diagnosis, which saveRecord then
                        // rejects.
                        diagnosis = "";
                        diagnosisText.setText("");
                    }
                }
                break;
            /*
             * 就诊医院
             */
            case 4136:
                if (intent != null) {
                    // The hospital number and name are both taken from the chooser result and
                    // shown by name.
                    hospitalNo = intent.getStringExtra("hospitalNo");
                    hospitalName = intent.getStringExtra("hospitalName");
                    visitHospitalText.setText(hospitalName);
                }
                break;
            case 8197:
                if (intent != null) {
                    // Photos from the CameraActivity started after camera permission request 1;
                    // the new paths are appended to the existing ones.
                    ArrayList<String> tmpFiles = intent.getStringArrayListExtra("filelist");
                    if (tmpFiles != null && !tmpFiles.isEmpty()) {
                        photoPaths.addAll(tmpFiles);
                        photoAdapter.setData(photoPaths);
                    }
                }
                break;

            case 8199:
                if (intent != null) {
                    // Camera result for permission request 8201; paths are appended the same way.
                    ArrayList<String> filelist = intent.getStringArrayListExtra("filelist");
                    if (filelist != null && filelist.size() > 0) {
                        photoPaths.addAll(filelist);
                        photoAdapter.setData(photoPaths);
                    }
                }
                break;
            case 8200:
                if (intent != null) {
                    // Results under 8200 carry their paths under the photos key and are appended.
                    ArrayList<String> photoPathList = intent.getStringArrayListExtra("photos");
                    if (photoPathList != null && photoPathList.size() > 0) {
                        photoPaths.addAll(photoPathList);
                        photoAdapter.setData(photoPaths);
                    }

                }
                break;
            case 4148:
                if (intent != null) {
                    // 4148 replaces the whole list with the returned M_LIST instead of appending
                    // to it.
                    ArrayList<String> filePath = intent.getStringArrayListExtra("M_LIST");
                    photoPaths.clear();
                    photoPaths.addAll(filePath);
                    photoAdapter.setData(photoPaths);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.d("========requestCode:" + requestCode + "======");
        Logger.d("========grantResults[]:" + grantResults.length + "======");
        if (grantResults.length > 0) {
            Logger.d("========grantResults[0]:" + grantResults[0] + "======");
        }
        switch (requestCode) {
            case 1:
                // When request 1 is granted, the camera opens for result 8197. On denial a toast
                // is shown, and the code then carries on to the dialog check below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent_camera = new Intent(context, CameraActivity.class);
                    startActivityForResult(intent_camera, 8197);
                } else {
                    ToastUtils.showToast("相机授权被拒绝");
                }
                break;

            case 8201:
                // When 8201 is granted, the camera opens for result 8199 and the method returns
                // before the dialog check; on denial it breaks to that check.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent_camera = new Intent(this, CameraActivity.class);
                    startActivityForResult(intent_camera, 8199);
                    return;
                }
                break;
            default:
                // Other codes go to the base class and then still reach the denial dialog check.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Runs for every code that did not return above, whenever the first grant result is a
        // denial.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            new AlertDialog.Builder(context)
                    .setTitle("获取拍照权限失败").setMessage("请尝试在手机应用权限管理中打开权限").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }

    }

    private void showPhotoSelectPopup() {
        // The popup is anchored on the page layout.
        PhotoSelectPermisionPopup photoSelectPermisionPopup = new PhotoSelectPermisionPopup(this);
        photoSelectPermisionPopup.show(pageLayout);

    }

    /**
     * Copies widget text into fields; dates are trimmed, while doctor name and title are not. Both
     * saveRecord and hasUnsavedData call it, so each call overwrites dates formatted by an earlier
     * save attempt.
     */
    private void collectInputs() {
        visitDate = inHospitalDateText.getText().toString().trim();
        outHospitalDate = outHospitalDateText.getText().toString().trim();
        doctorName = visitDoctorEdit.getText().toString();
        educationTitle = doctorLevelText.getText().toString();
    }

    /*
     * 保存病历记录
     */
    private void saveRecord() {
        //用户id
        String userId = MainApplication.getCurrentUserId();
        //就诊人
        String pid = AttentionCache.getPid(context);

        // Saving needs a signed-in user id and a selected patient id; without either it returns
        // with no message.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(pid)) {
            return;
        }
        collectInputs();
        /*
         * 检查日期输入
         */
        VisitType vt = VisitType.getRc(visitType);
        switch (vt) {
            // Outpatient and emergency visits keep only the visit date, so any discharge text is
            // dropped here.
            case OUT_PATIENT:// 门诊、急诊只有就医时间
            case EMERGENCY:
                outHospitalDate = "";
                /*
                 * 检查就诊时间
                 */
                if (TextUtils.isEmpty(visitDate)) {
                    ToastUtils.showToast(com.landatro.mobilemrb.R.string.tip_must_input_empty);
                    return;
                } else {
                    // formatDate normalises the text before isInvalidDate checks it; the formatted
                    // value is the one sent.
                    visitDate = DateUtils.formatDate(visitDate);
                    if (DateUtils.isInvalidDate(visitDate)) {
                        ToastUtils.showToast(R.string.tip_visit_date_error);
                        return;
                    }
                }
                break;
            case IN_HOSPITAL: //住院有就医时间和出院时间
                /*
                 * 检查就诊时间和出院时间
                 */
                if (TextUtils.isEmpty(visitDate)) {
                    ToastUtils.showToast(R.string.tip_must_input_empty);
                    return;
                } else {
                    visitDate = DateUtils.formatDate(visitDate);
                    if (DateUtils.isInvalidDate(visitDate)) {
                        ToastUtils.showToast(R.string.tip_visit_date_error);
                        return;
                    }
                    // Discharge date is optional for in-hospital visits. When present it must not
                    // be earlier than the admission date, since compareDates above zero means
                    // visitDate is the later one.
                    outHospitalDate = DateUtils.formatDate(outHospitalDate);
                    if (!TextUtils.isEmpty(outHospitalDate)) {
                        if (DateUtils.compareDates(visitDate, outHospitalDate) > 0) {
                            ToastUtils.showToast(R.string.tip_date_error);
                            return;
                        }
                    }
                }
                break;
            // Health examination skips all date checks, so its dates are sent as collected,
            // unformatted.
            default:
                break;
        }

        // Checks run in order: the diagnosis is required, then the doctor name is validated only
        // when not empty. The first failure shows its toast and nothing is sent.
        if (TextUtils.isEmpty(diagnosis)) {
            ToastUtils.showToast(R.string.diagnosis_input_empty);
        } else if (!TextUtils.isEmpty(doctorName) && !FieldValidator.isValidName(doctorName)) {
            ToastUtils.showToast(R.string.tip_doctor_name_error);
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", userId);
            jsonObject.put("pid", pid);
            jsonObject.put("diagnosis", diagnosis);
            jsonObject.put("doctorName", doctorName);
            jsonObject.put("startDateTime", visitDate);
            Logger.i("visitDate:" + visitDate + ", outHospitalDate: " + outHospitalDate);
            jsonObject.put("endDateTime", outHospitalDate);
            jsonObject.put("visitDept", visitDeptName);
            jsonObject.put("visitDeptCode", visitDeptCode);
            jsonObject.put("visitType", visitType);
            jsonObject.put("hospitalNo", hospitalNo);
            Logger.d("==================hospitalNo:" + hospitalNo);
            jsonObject.put("hospitalName", hospitalName);
            jsonObject.put("educationTitle", educationTitle);
            // Each photo file is read whole and Base64-encoded into its own doc object; a file
            // that reads as null is skipped without notice.
            if (!photoPaths.isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                for (String filePath : photoPaths) {
                    byte[] bytes = FileUtil.readFile(filePath);
                    if (bytes != null) {
                        JSONObject jsonObject1 = new JSONObject();
                        String docStr = Base64.encodeToString(bytes, 2);
                        jsonObject1.put("doc", docStr);
                        jsonArray.add(jsonObject1);
                    }
                }
                // The photo array is added to the body only when there are photos.
                jsonObject.put("doucuments", jsonArray);
            }
            // The body is encoded with PrefKeys.CHARSET and posted as JSON.
            StringEntity stringEntity = new StringEntity(jsonObject.toString(), PrefKeys.CHARSET);
            ApiClient.post(context,
                    UrlBuilder.buildUrl("/app/clinic_visit/create", new String[0], new String[0]), stringEntity,
                    ContentType.APPLICATION_JSON.getMimeType(), new ResponseCallback() {

                        @Override
                        public void onSuccess(BaseEntry entry) {
                            // On success the caller gets result code 8195, the current attention
                            // entry is refreshed, and the screen closes.
                            ToastUtils.showToast(R.string.save_medical_success);
                            UmengAnalyticsUtils.onEvent(context, UmengEventType.SEFL_CREATE_MEDICAL_SUCCESS.getEventId());
                            Intent intent = new Intent();
                            setResult(8195, intent);
                            refreshAttention();
                            finish();
                        }

                        @Override
                        public void onStart() {
                            // The loading dialog is created on first use and reused across save
                            // attempts.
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
    }

    /**
     * Refreshes the patient at AttentionCache's current position; a null or empty list, or
     * position -1, means there is nothing to refresh.
     */
    private void refreshAttention() {
        ArrayList<Attention> needShowAttentions = AttentionCache.getNeedShowAttentions(context);
        int currentPos = AttentionCache.getCurrentPosition();
        if (needShowAttentions == null || needShowAttentions.size() <= 0 || currentPos == -1) {
            return;
        }
        Attention attention = needShowAttentions.get(currentPos);
        if (attention != null) {
            String refreshPid = attention.getPid();
            AttentionHelper.refresh(refreshPid);
        }
    }

    /*
     * 删除已选图片文件
     */
    private class TempFileCleaner implements Runnable {
        @Override
        public void run() {
            // Deletes each file listed in photoPaths that still exists; the results of delete are
            // ignored.
            if (photoPaths != null && photoPaths.size() > 0) {
                File file = null;
                for (String filePath : photoPaths) {
                    file = new File(filePath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }
    }

    /*
     * 检查是否填写就诊日期，诊断结果，或者拍照
     */
    private boolean hasUnsavedData() {
        // Counts the form as started if any collected text, department, hospital, diagnosis text
        // or photo is present; the category choice alone does not count.
        collectInputs();
        /*
         * 检查是否填写
         */
        return (!TextUtils.isEmpty(visitDate)
                || !TextUtils.isEmpty(outHospitalDate)
                || !TextUtils.isEmpty(doctorName)
                || !TextUtils.isEmpty(educationTitle)
                || !TextUtils.isEmpty(visitDeptName)
                || !TextUtils.isEmpty(hospitalName)
                || !TextUtils.isEmpty(diagnosisText.getText().toString())
                || (photoPaths != null && photoPaths.size() > 0));
    }

    /**
     * Hides the keyboard when the doctor name field loses focus.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                hideKeyboard(v);
            }
        }
    };

    /**
     * All keyboard hiding in this class goes through this helper.
     */
    private void hideKeyboard(View v) {
        ToastUtils.hideSoftInputForced(v);
    }

    /*
     * 根据就诊类型显示就诊时间标签
     */
    private void updateVisitLabels(String visitType) {
        // Outpatient and emergency show one date row labelled as the visit date and hide the
        // discharge row. In-hospital relabels it as the admission date and shows the discharge
        // row. Other codes leave both rows as they were.
        VisitType vt = VisitType.getRc(Integer.valueOf(Integer.parseInt(visitType)));
        switch (vt) {
            case OUT_PATIENT:
            case EMERGENCY:
                this.inHospitalLayout.setVisibility(View.VISIBLE);
                visitDateText.setText("就诊日期");
                this.outHospitalLayout.setVisibility(View.GONE);
                break;
            case IN_HOSPITAL:
                this.inHospitalLayout.setVisibility(View.VISIBLE);
                visitDateText.setText("入院日期");
                this.outHospitalLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Only defers to the base class.
        super.onDestroy();
    }
}
