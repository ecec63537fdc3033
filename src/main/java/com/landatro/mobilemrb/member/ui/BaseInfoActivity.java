/*
 * Shows a family member's profile (nickname, real name, ID number, insurance number, phone, blood
 * type, height, weight, authorization switch, allergy tags and head image) and posts the edited
 * values as JSON to the patient edit endpoint. onCreate reads the patient, the experience flag and
 * fromFlag from the intent. With fromFlag 2 outside experience mode it fetches the patient from
 * the server first; otherwise the passed patient fills the form at once. A new head image goes
 * from the photo popup to ImageCropActivity and returns through onActivityResult into headBitmap,
 * which submitForm sends as Base64. In experience mode the fields are not focusable and saving
 * just shows a toast and closes.
 */
package com.landatro.mobilemrb.member.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.landatro.jhlibrary.view.SwitchButton;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.base.BaseAsyncTask;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.imagezoomcrop.ImageCropActivity;
import com.landatro.mobilemrb.common.model.JHMessage;
import com.landatro.mobilemrb.common.picker.BloodTypePicker;
import com.landatro.mobilemrb.common.utils.AttentionCache;
import com.landatro.mobilemrb.common.utils.AttentionHelper;
import com.landatro.mobilemrb.utils.BitmapUtil;
import com.landatro.mobilemrb.common.utils.FieldValidator;
import com.landatro.mobilemrb.common.utils.IdCardValidator;
import com.landatro.mobilemrb.common.utils.PrefKeys;
import com.zhuxing.frame.utils.SPUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.HexagonView;
import com.landatro.mobilemrb.common.view.LoadingDialog;
import com.landatro.mobilemrb.common.view.TagGroup;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.vo.TagRelation;
import com.landatro.mobilemrb.common.popup.PhotoSelectPopup;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import com.landatro.mobilemrb.utils.StringUtil;
/**
 * One onClick handles the title buttons, the blood type text and the allergy row, choosing by view
 * id.
 */
public class BaseInfoActivity extends BaseActivity implements
        View.OnClickListener {

    private TitleBarView titleBar;
    private HexagonView headHexagon;
    private EditText nickNameEdit;
    private EditText nameEdit;
    private EditText idCardEdit;
    private EditText insuranceEdit;
    private EditText phoneEdit;
    private EditText heightEdit;
    private EditText weightEdit;
    private TextView bloodTypeText;
    private SwitchButton authorizeSwitch;
    private LinearLayout contentLayout;
    private BloodTypePicker bloodTypePicker;
    private TagGroup allergyTagGroup;
    private RelativeLayout heightLayout;
    private RelativeLayout weightLayout;
    private RelativeLayout allergyLayout;
    private ScrollView rootScrollView;//头像选择弹窗的锚点

    private LoadingDialog loadingDialog;

    /**
     * Written by bloodTypeListener; submitForm reads the blood type back from bloodTypeText, not
     * from these fields.
     */
    private String bloodAbo;
    private String bloodRh;

    /**
     * Masked ID number as first shown in the field. submitForm compares the field text to it to
     * tell whether the user typed a new number.
     */
    private String originalIdNo;

    /**
     * Replaced as a whole each time the allergy editor returns; buildAllergyArray turns it into
     * the request's allergic array.
     */
    private ArrayList<String> allergyTags = null;

    private PhotoSelectPopup photoPicker;
    /**
     * Read-only demo mode: the fields are not focusable, saving only shows a toast and finishes,
     * and loadHeadIcon does nothing.
     */
    private boolean experienceFlag = false;
    /**
     * 为2时根据关注人从服务器加载患者信息
     */
    private int fromFlag = 1;
    private Patient patient;
    private Attention attention;

    /**
     * Set in onDestroy and checked and reset by populateForm, so a server response that arrives
     * after the screen is gone skips one form fill.
     */
    private boolean destroyed = false;
    /**
     * Head image currently shown when it came from a picked or cropped file; submitForm sends it
     * only when it is non-null.
     */
    private Bitmap headBitmap;

    private Bitmap cropBitmap;//用于裁剪的图片
    private RelativeLayout doctorAuthorityLayout;
    private TextView doctorAuthorityDes;
    /**
     * Set by loadImageFromPath. After a successful save it is stored under pid + "icon", which
     * populateForm reads to show the local file instead of loading the remote icon.
     */
    private String imagePath = "";//用于传递加载的图片路径


    /**
     * Layout resource whose view ids initViews looks up.
     */
    @Override
    protected int getLayoutView() {
        return R.layout.activity_home_addmember;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before initTitleBar and bindListeners because both use the view
        // fields. The extras must be read before bindListeners, since experienceFlag decides which
        // listeners are bound.
        super.onCreate(savedInstanceState);

        initViews();
        patient = (Patient) getIntent().getSerializableExtra("patient");
        experienceFlag = getIntent().getBooleanExtra("experience_flag", false);
        fromFlag = getIntent().getIntExtra("fromFlag", 1);

        initTitleBar();
        bindListeners();

        // In experience mode a fromFlag of 2 falls through to populateForm with the intent's
        // patient, so that patient extra must then be present.
        if (fromFlag == 2 && !experienceFlag) {
            doctorAuthorityLayout.setVisibility(View.GONE);
            doctorAuthorityDes.setVisibility(View.GONE);

            attention = (Attention) getIntent().getSerializableExtra("attention");
            loadPatientFromServer();
        } else {
            populateForm();
        }
    }

    /**
     * Empty; all setup happens in onCreate.
     */
    @Override
    public void initWidget() {

    }

    /**
     * Each cast must match the view type in the layout, otherwise it throws ClassCastException at
     * start.
     */
    private void initViews() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        headHexagon = (HexagonView) findViewById(R.id.hexagon_view);
        headHexagon.setInterceptTouch(true);
        nickNameEdit = (EditText) findViewById(R.id.nick_name);
        nameEdit = (EditText) findViewById(R.id.et_name);
        idCardEdit = (EditText) findViewById(R.id.nick_idcard);
        insuranceEdit = (EditText) findViewById(R.id.et_insurance);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        heightEdit = (EditText) findViewById(R.id.et_hight);
        weightEdit = (EditText) findViewById(R.id.et_weight);
        authorizeSwitch = (SwitchButton) findViewById(R.id.switch_btn);
        bloodTypeText = (TextView) findViewById(R.id.et_blood_type);
        allergyTagGroup = (TagGroup) findViewById(R.id.ellergic_taggroup);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        heightLayout = (RelativeLayout) findViewById(R.id.rl_hight);
        weightLayout = (RelativeLayout) findViewById(R.id.rl_weight);
        allergyLayout = (RelativeLayout) findViewById(R.id.rl_allergy);
        authorizeSwitch = (SwitchButton) findViewById(R.id.switch_btn);
        rootScrollView = (ScrollView) findViewById(R.id.sl_root_view);

        doctorAuthorityLayout = (RelativeLayout) findViewById(R.id.rl_doctor_authority);
        doctorAuthorityDes = (TextView) findViewById(R.id.tv_doctor_authority_des);

    }

    private void initTitleBar() {
        titleBar.setTitleText("基本信息");
        titleBar.setBtnLeft(R.drawable.quit);
        titleBar.setBtnRight(R.drawable.finish);
    }

    /**
     * Populate form
     */
    private void populateForm() {
        // Consumes the flag, so only the first call after onDestroy is skipped.
        if (destroyed) //页面销毁后的下一次调用跳过加载
        {
            destroyed = false;
            return;
        }
        //load icon
        String patientIcon = (String) SPUtils.get(context, patient.getPid() + "icon", "");
        if (!TextUtils.isEmpty(patientIcon)) {
            Bitmap bitmap = BitmapFactory.decodeFile(patientIcon);
            if (bitmap != null) {
                headHexagon.setImageBitmap(bitmap);
            }
        } else {
            loadHeadIcon();
        }

        nickNameEdit.setText(patient.getNickName());
        nameEdit.setText(patient.getName());
        // The field shows the masked form, so the full number never appears in the editor unless
        // the user types it.
        originalIdNo = FieldValidator.maskIdNo(patient.getIdNo());
        idCardEdit.setText(originalIdNo);
        insuranceEdit.setText(patient.getMedicalInstruanceNo());
        phoneEdit.setText(patient.getMobile());
        // For example, "A" and "Rh+" give "A  Rh+". Null parts become empty, so two nulls give
        // just two spaces, which submitForm trims to an empty blood type.
        bloodTypeText.setText((patient.getAboBlood() == null ? "" : patient.getAboBlood()) + "  "
                + (patient.getRhBlood() == null ? "" : patient.getRhBlood()));
        heightEdit.setText(patient.getHeight());
        weightEdit.setText(patient.getWeight());
        //是否授权:0表示未授权,1表示授权
        int isAuthorize = patient.getIsAuthorize();
        // Any value other than 0 or 1 leaves the switch in its layout state.
        if (isAuthorize == 0) {
            authorizeSwitch.setToggleOff(false);
        } else if (isAuthorize == 1) {
            authorizeSwitch.setToggleOn(false);
        }
        //过敏史
        List<TagRelation> allergic = patient.getAllergic();
        // Tags are appended to whatever the group already holds; nothing is cleared first.
        for (TagRelation tagRelation : allergic) {
            allergyTagGroup.appendTag((CharSequence) tagRelation.getTagName());
        }
        //已有卡片时不可修改姓名和身份证号
        if (patient.getCards() != null && patient.getCards().size() > 0) {
            nameEdit.setFocusableInTouchMode(false);
            idCardEdit.setFocusable(false);
        }

        doctorAuthorityLayout.setVisibility(View.GONE);
        doctorAuthorityDes.setVisibility(View.GONE);
    }

    /**
     * 从服务器加载患者信息
     */
    private void loadPatientFromServer() {
        String userId = MainApplication.getCurrentUserId();
        if (!TextUtils.isEmpty(userId) && attention != null) {
            String url = UrlBuilder.buildUrl("/app/patient/getInfos", new String[]{"userId", "pid"},
                    new String[]{userId, attention.getPid()});

            ApiClient.get(url, new ResponseCallback() {
                @Override
                public void onSuccess(BaseEntry baseEntry) {
                    String data = baseEntry.getData();
                    patient = JSON.parseObject(data, Patient.class);
                    populateForm();
                }
            });
        }
    }

    /**
     * Takes the attention at the cache's current position in the shown list, or the intent's
     * attention when fromFlag is 2, and loads its remote head icon into the hexagon.
     */
    private void loadHeadIcon() {
        if (!experienceFlag) {
            ArrayList<Attention> needShowAttentions = AttentionCache.getNeedShowAttentions(context);
            int currentPos = AttentionCache.getCurrentPosition();
            Attention attention = needShowAttentions.get(currentPos);

            if (fromFlag == 2) {
                attention = this.attention;
            }
            String headIcon = attention.getHeadIcon();

            loadImage(headHexagon, headIcon, false, 1);
            headHexagon.setDisplayStyle(HexagonView.DISPLAY_STYLE_IMAGE);
        }
    }

    private void bindListeners() {
        titleBar.getBtnRight().setOnClickListener(this); // 完成
        titleBar.getBtnLeft().setOnClickListener(this); // 退出

        // In experience mode only the two title buttons get listeners, so the blood type text, the
        // allergy row and the head image do not react.
        if (!experienceFlag) {
            bloodTypeText.setOnClickListener(this); //血型
            allergyLayout.setOnClickListener(this);//过敏史
            headHexagon.setInterceptTouch(true);
            headHexagon.setOnHexagonClickListener(new HexagonView.HexagonClickListener() {
                @Override
                public void onHexagonClick(View view) {
                    // The popup is built once and reused; its menu listener is set again on each
                    // show.
                    if (photoPicker == null) {
                        photoPicker = new PhotoSelectPopup(BaseInfoActivity.this);
                    }
                    photoPicker.show(rootScrollView);
                    photoPicker.setClickMenuListener(new PhotoSelectPopup.ClickMenuListener() {
                        @Override
                        public void onClickMenu(String action) {
                            // The action chosen in the popup goes to the crop screen as "ACTION";
                            // the result comes back to onActivityResult under request code 4368.
                            Intent intent = new Intent(BaseInfoActivity.this, ImageCropActivity.class);
                            intent.putExtra("ACTION", action);
                            startActivityForResult(intent, 4368);
                        }
                    });
                }
            });

        } else {
            nickNameEdit.setFocusable(false);
            nameEdit.setFocusable(false);
            idCardEdit.setFocusable(false);
            insuranceEdit.setFocusable(false);
            phoneEdit.setFocusable(false);
            heightEdit.setFocusable(false);
            weightEdit.setFocusable(false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.et_blood_type:
                // Hides the keyboard so the picker shown at the bottom is not covered.
                ToastUtils.hideSoftInputForced(bloodTypeText);
                // Created on first use, so the listener is attached only once.
                if (bloodTypePicker == null) {
                    bloodTypePicker = new BloodTypePicker(context);
                    bloodTypePicker.setListener(bloodTypeListener);
                }
                bloodTypePicker.show(contentLayout);
                break;
            case R.id.rl_allergy:
                if (experienceFlag) {
                    ToastUtils.showToast(R.string.experience_str);
                    return;
                } else {
                    // The editor gets the current patient and isRequestServer false. Its tags come
                    // back through onActivityResult and are saved only with the next submit.
                    Intent intent = new Intent(context, AllergicHistoryActivity.class);
                    intent.putExtra("patient", patient);
                    intent.putExtra("isRequestServer", false);
                    startActivityForResult(intent, 4114);//编辑过敏史
                }
                break;
            case R.id.title_btn_left:
                // Hides the keyboard of whichever view has focus before leaving without saving.
                ToastUtils.hideSoftInputForced(getCurrentFocus());
                finish();
                break;
            case R.id.title_btn_right:
                if (experienceFlag) {
                    ToastUtils.showToast(R.string.experience_str);
                    finish();
                } else {
                    submitForm();
                }
                break;
            default:
                break;
        }
    }

    @SuppressWarnings(value = {"unchecked"})
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two separate switches run, the first on resultCode and the second on requestCode, so one
        // result can go through both. The allergy editor's return is matched by result code 4120,
        // not by the request code 4114 it was started with.
        switch (resultCode) {
            case 4120: //过敏史编辑返回
                // If this result never arrives, allergyTags stays null and submitForm sends no
                // allergy list, so the stored one stays.
                allergyTags = (ArrayList<String>) data.getExtras().getSerializable("tags");
                if (allergyTags != null) {
                    // Clearing first makes the shown tags match the returned list exactly, for
                    // example three tags returned after five shown leaves three.
                    allergyTagGroup.removeAllTags();//先清空
                    for (String tg : allergyTags) {
                        // 往布局里面添加标签
                        allergyTagGroup.appendTag(tg);
                    }
                }
                break;
            default:
                break;
        }

        switch (requestCode) {
            // A bitmap returned in the "data" extra goes straight to the crop screen as "bitmap",
            // and its result arrives under request code 4374.
            case 4145: {
                if (data != null) {
                    cropBitmap = (Bitmap) data.getExtras().get("data");
                    Intent cropIntent = new Intent(context, ImageCropActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("bitmap", cropBitmap);
                    cropIntent.putExtras(bundle);
                    startActivityForResult(cropIntent, 4374);
                }
                break;
            }
            case 4146: {
                if (data != null) {
                    // Resolves the file path from the returned intent, decodes it, passes it
                    // through processBitmap and sends it on to cropping with the same 4374 code.
                    String picturePath = BitmapUtil.getPicturePath(context, data);
                    cropBitmap = BitmapFactory.decodeFile(picturePath);
                    cropBitmap = BitmapUtil.processBitmap(cropBitmap);
                    Intent albumIntent = new Intent(context, ImageCropActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("bitmap", cropBitmap);
                    albumIntent.putExtras(bundle);
                    startActivityForResult(albumIntent, 4374);
                }
                break;
            }
            case 4368:
                // Any code other than OK or cancelled is treated as an error, and its "error_msg"
                // extra is shown as a toast.
                if (resultCode == RESULT_OK) {
                    String imagePath = data.getStringExtra("image-path");
                    loadImageFromPath(imagePath);
                } else if (resultCode != RESULT_CANCELED) {
                    String errorMsg = data.getStringExtra("error_msg");
                    ToastUtils.showToast(errorMsg);
                }
                break;
            case 4374:
                if (data != null) {
                    String path = data.getStringExtra("path");
                    // Decodes the cropped file with 400 by 400 as the requested size, which keeps
                    // the preview bitmap smaller than a full decode.
                    headBitmap = BitmapUtil.decodeSampledBitmap(context, path, 400, 400);
                    headHexagon.setImageBitmap(headBitmap);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ignores a null path. Otherwise it records the path for saving after submit and decodes the
     * file at full size into headBitmap.
     */
    private void loadImageFromPath(String path) {
        if (path != null) {
            imagePath = path;
            headBitmap = BitmapFactory.decodeFile(path);
            headHexagon.setImageBitmap(headBitmap);
        }
    }

    /**
     * 根据返回的Intent加载图片
     */
    private class PictureLoadTask extends BaseAsyncTask {
        private Intent sourceIntent;
        private Bitmap decodedBitmap;

        public PictureLoadTask(Intent intent) {
            sourceIntent = intent;
        }

        protected JHMessage loadBitmap(Object... params) {
            String picturePath = BitmapUtil.getPicturePath(context, sourceIntent);
            decodedBitmap = BitmapFactory.decodeFile(picturePath);
            return null;
        }

        @Override
        protected void onPageLoaded(JHMessage result) {
            super.onPageLoaded(result);
            headHexagon.setImageBitmap(decodedBitmap);
        }
    }

    /**
     * 提交表单
     */
    private void submitForm() {
        // Checks run in order and the first failure shows a toast and returns, so no request is
        // sent until every field passes. After that it builds the JSON body and posts it.
        ToastUtils.hideSoftInputForced(nameEdit);

        String userId = MainApplication.getCurrentUserId();
        String pid = patient.getPid();

        //头像处理
        String headIcon = "";
        // A missing user id or pid returns silently, with no toast.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(pid)) {
            return;
        }

        //身份证校验
        String idNo = idCardEdit.getText().toString();
        // With no ID on record, any non-empty entry must be valid. With one on record, leaving the
        // masked text unchanged skips validation, and an empty field is always accepted.
        if (TextUtils.isEmpty(originalIdNo)) {
            if (!TextUtils.isEmpty(idNo) && !IdCardValidator.isValid(idNo)) {
                ToastUtils.showToast(R.string.tip_idcard_error);
                titleBar.getBtnRight().setClickable(true);
                return;
            }
        } else {
            if (!TextUtils.isEmpty(idNo)
                    && !originalIdNo.equals(idNo)
                    && !IdCardValidator.isValid(idNo)) {
                ToastUtils.showToast(R.string.tip_idcard_error);
                titleBar.getBtnRight().setClickable(true);
                return;
            }
        }
        // Unchanged masked text sends the stored full number; anything else, including an empty
        // field, is sent as typed. For example, if the field still shows the masked value,
        // patient.getIdNo() is sent.
        idNo = (originalIdNo.equals(idNo)) ? patient.getIdNo() : idNo;

        //true name校验
        String patientName = nameEdit.getText().toString();
        // Real name is required and must pass isValidName; nickname and mobile below are checked
        // only when non-empty.
        if (TextUtils.isEmpty(patientName)) {
            ToastUtils.showToast(R.string.tip_realname_null);
            titleBar.getBtnRight().setClickable(true);
            return;
        } else {
            if (!FieldValidator.isValidName(patientName)) {
                ToastUtils.showToast(R.string.tip_realname_error);
                return;
            }
        }

        //昵称校验
        String nickname = nickNameEdit.getText().toString();
        if (!TextUtils.isEmpty(nickname) && !FieldValidator.isValidNickName(nickname)) {
            ToastUtils.showToast(R.string.tip_nickname_error);
            return;
        }
        //手机号码校验
        String mobile = phoneEdit.getText().toString();
        if (!TextUtils.isEmpty(mobile) && !StringUtil.isMobileNO(mobile)) {
            ToastUtils.showToast(R.string.tip_phoneNo_error);
            titleBar.getBtnRight().setClickable(true);
            return;
        }

        // Whatever this sets is replaced below whenever headBitmap is non-null.
        if (cropBitmap != null) {
            headIcon = BitmapUtil.encodeBitmap(headBitmap, 1.0f);
        }

        String height = heightEdit.getText().toString();
        //身高范围校验
        if (!TextUtils.isEmpty(height) && (Float.valueOf(height) < 40 || Float.valueOf(height) > 270)) {
            ToastUtils.showToast(R.string.tip_height_error);
            titleBar.getBtnRight().setClickable(true);
            return;
        }

        //体重范围校验
        String weight = weightEdit.getText().toString();
        // Accepts 2 to 300 inclusive, so "1.5" is rejected and "60" passes.
        if (!TextUtils.isEmpty(weight) && (Float.valueOf(weight) < 2 || Float.valueOf(weight) > 300)) {
            ToastUtils.showToast(R.string.tip_weight_error);
            titleBar.getBtnRight().setClickable(true);
            return;
        }

        // headBitmap is set only by a picked or cropped image in this session, so without one
        // headIcon is sent as an empty string.
        if (headBitmap != null) {
            byte[] headBytes = BitmapUtil.bitmapToBytes(headBitmap);
            if (headBytes != null) {
                headIcon = cz.msebera.android.httpclient.extras.Base64.encodeToString(headBytes, 2);
            }
        }

        String blood_abo = "";
        String blood_rh = "";
        String bloodType = bloodTypeText.getText().toString();
        // For example, "AB  Rh-" splits into "AB" and "Rh-". A missing second part leaves the Rh
        // value empty.
        if (!TextUtils.isEmpty(bloodType.trim())) {
            String blood[] = bloodType.trim().split(" +");
            blood_abo = blood[0];
            blood_rh = blood.length > 1 ? blood[1] : "";
        }
        // Sent below as 1 when on and 0 when off, the same coding populateForm reads.
        boolean toggleOn = authorizeSwitch.isToggleOn();


        JSONObject json = new JSONObject();
        try {
            // Key names are sent exactly as spelled here, e.g. isAuthoRize. Renaming
            // them changes the request body.
            json.put("userId", userId);
            json.put("pid", pid);
            json.put("nickName", nickNameEdit.getText().toString());
            json.put("headIcon", headIcon);
            json.put("name", patientName);
            json.put("idNo", idNo);
            json.put("medicalInstruanceNo", insuranceEdit.getText().toString());
            json.put("aboBlood", blood_abo);
            json.put("rhBlood", blood_rh);
            json.put("mobile", mobile);
            json.put("weight", weight);
            json.put("height", height);
            json.put("isAuthoRize", toggleOn ? 1 : 0);
            // Omitting the key when no allergy edit came back keeps the list already on the
            // server.
            if (allergyTags != null) json.put("allergic", new org.json.JSONArray(buildAllergyArray(allergyTags)));
            // The body is encoded with the charset from PrefKeys and posted with a JSON content
            // type.
            StringEntity stringEntity = new StringEntity(json.toString(), PrefKeys.CHARSET);

            // Empty name and value arrays build the URL with no query parameters.
            ApiClient.post(context, UrlBuilder.buildUrl("/app/patient/edit", new String[0], new String[0]), stringEntity,
                    ContentType.APPLICATION_JSON.toString(), new ResponseCallback() {
                        @Override
                        public void onSuccess(BaseEntry baseEntry) {
                            String data = baseEntry.getData();
                            Patient temPatient = JSON.parseObject(data, Patient.class);
                            Logger.d("提交成功返回的headIcon:" + temPatient.getHeadIcon());

                            // Only a path recorded by loadImageFromPath is stored, so images that
                            // went through the 4374 crop route are not saved locally.
                            if (!TextUtils.isEmpty(imagePath) && !TextUtils.isEmpty(patient.getPid())) {
                                //图片地址和患者id
                                SPUtils.put(context, patient.getPid() + "icon", imagePath);
                            }

                            // The caller receives the patient parsed from the response, not the
                            // local form values.
                            Intent intent = new Intent();
                            intent.putExtra("patient", temPatient);
                            setResult(RESULT_OK, intent);

                            if (fromFlag == 2) {
                                AttentionHelper.refresh(temPatient.getPid());
                            }
                            finish();
                            titleBar.getBtnRight().setClickable(true);
                        }

                        @Override
                        public void onStart() {
                            // Disabling the save button while the request runs blocks double
                            // submission; onFinish enables it again.
                            titleBar.getBtnRight().setClickable(false);

                            // The dialog is created here, so onFinish and onFailure depend on
                            // onStart having run first.
                            loadingDialog = LoadingDialog.create(context, "档案信息提交中...");
                            loadingDialog.show();
                        }

                        @Override
                        public void onFinish() {
                            loadingDialog.dismiss();
                            titleBar.getBtnRight().setClickable(true);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                            // On failure only the dialog is closed; the screen stays open with the
                            // entered values.
                            loadingDialog.dismiss();
                        }
                    });
        } catch (JSONException e) {
            // On a JSON error the stack trace is printed, no request is sent and no message is
            // shown.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 标记页面已销毁
        destroyed = true;
    }

    /**
     * Builds a full-width bottom popup holding two wheel columns, each filled with the two-item
     * array shown. Touching the root view dismisses it, and submit reads the first wheel's index
     * and dismisses.
     */
    private void showColumnPicker() {

        final PopupWindow popupWindow = new PopupWindow();
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setFocusable(true); //获取焦点
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is needed for setOutsideTouchable to dismiss the window on outside
        // touches.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        LayoutInflater mInflater = LayoutInflater.from(context);
        View view1 = mInflater.inflate(R.layout.col_num_view, null);
        popupWindow.setContentView(view1);
        popupWindow.setAnimationStyle(R.style.bottomToTopAnim);
        popupWindow.showAtLocation(contentLayout, Gravity.BOTTOM, 0, 0);
        View rootView = popupWindow.getContentView().findViewById(R.id.root_view);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                // Returning false lets the touch still reach the child views after dismissing.
                return false;
            }
        });
        final WheelView colFirst = (WheelView) popupWindow.getContentView().findViewById(R.id.col_first);
        final WheelView colSecond = (WheelView) popupWindow.getContentView().findViewById(R.id.col_second);
        TextView submit = (TextView) popupWindow.getContentView().findViewById(R.id.submit);

        colFirst.setVisibility(View.VISIBLE);
        colSecond.setVisibility(View.VISIBLE);
        // 设置滚轮适配器
        colFirst.setViewAdapter(new ArrayWheelAdapter<>(context, new String[]{"a", "b"}));
        colSecond.setViewAdapter(new ArrayWheelAdapter<>(context, new String[]{"a", "b"}));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colFirst.getCurrentItem();
                popupWindow.dismiss();

            }
        });
    }

    //提交时候使用

    /**
     * 构建过敏史JSON数组
     */
    private JSONArray buildAllergyArray(List<String> tags) {
        JSONArray jsonArray = new JSONArray();
        if (tags != null && !tags.isEmpty()) {
            try {
                for (int i = 0; i < tags.size(); i++) {
                    String tag = tags.get(i);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("tagId", "");
                    jsonObject.put("tagName", tag);
                    jsonObject.put("orderNo", i);//顺序
                    jsonArray.add(jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }


    /**
     * Joins the two parts with two spaces, the format submitForm splits on one or more spaces, so
     * "O" and "Rh+" round-trip as "O" and "Rh+".
     */
    private BloodTypePicker.BloodTypeListener bloodTypeListener = new BloodTypePicker.BloodTypeListener() {
        @Override
        public void onSelected(String abo, String rh) {
            bloodAbo = abo;
            bloodRh = rh;
            bloodTypeText.setText(abo + "  " + rh);
        }
    };
}
