/*
 * Android screen that builds one new member record from a form and posts it to the
 * "/app/patient/create" endpoint. Input is checked in two passes, first in onClick and then in
 * validateAndSubmit, before createPatient turns the fields, a Base64 avatar and allergy tags into
 * JSON. The avatar comes from a photo popup through ImageCropActivity, and the allergy tags come
 * from AllergicHistoryActivity; both results arrive in onActivityResult, which stores them in
 * fields that createPatient later reads. On success the new Attention is appended to the cached
 * list, EventBus message 2 is posted, and the screen finishes with result code 4149. When the
 * "experience_flag" extra is true, editing is blocked and submitting only shows a toast.
 */
package com.landatro.mobilemrb.others.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.jhlibrary.view.SwitchButton;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.picker.BloodTypePicker;
import com.landatro.mobilemrb.common.imagezoomcrop.ImageCropActivity;
import com.landatro.mobilemrb.common.utils.AttentionCache;
import com.landatro.mobilemrb.utils.BitmapUtil;
import com.landatro.mobilemrb.common.utils.FieldValidator;
import com.landatro.mobilemrb.common.utils.IdCardValidator;
import com.zhuxing.frame.utils.NetUtils;
import com.landatro.mobilemrb.common.utils.PrefKeys;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.HexagonView;
import com.landatro.mobilemrb.common.view.LoadingDialog;
import com.landatro.mobilemrb.common.view.TagGroup;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.EventBusMessage;
import org.greenrobot.eventbus.EventBus;
import com.landatro.mobilemrb.common.popup.PhotoSelectPopup;
import com.landatro.mobilemrb.member.ui.AllergicHistoryActivity;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.extras.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.StringUtil;
public class AddMemberActivity extends BaseActivity implements View.OnClickListener {
    private EditText nickNameEdit;
    private EditText nameEdit;
    private EditText idCardEdit;
    private EditText insuranceEdit;
    private EditText phoneEdit;
    private EditText heightEdit;
    private EditText weightEdit;
    private TextView bloodTypeText;
    private TextView doctorAuthorityDesc;
    private TagGroup allergyTagGroup;
    private TitleBarView titleBar;
    private SwitchButton authorizeSwitch;
    /**
     * Bitmap that came back from the camera or gallery before cropping; it is handed to
     * ImageCropActivity under the "bitmap" key.
     */
    private Bitmap pickedBitmap;
    /**
     * Cropped avatar shown in the hexagon; when it is non-null, createPatient sends it as Base64
     * in "headIcon", otherwise "headIcon" is an empty string.
     */
    private Bitmap headBitmap;
    private HexagonView hexagonView;
    private BloodTypePicker bloodTypePicker;
    private LinearLayout contentLayout;
    private RelativeLayout doctorAuthorityLayout;
    private LoadingDialog loadingDialog;
    /**
     * Stays null until AllergicHistoryActivity returns a list; null or empty produces an empty
     * "allergic" array.
     */
    private ArrayList<String> allergyTags = null;
    private ScrollView scrollRoot;
    /**
     * A new popup is created on each hexagon click rather than reused.
     */
    private PhotoSelectPopup avatarPicker;
    /**
     * Read once in onCreate; when true, disableEditing runs and onClick turns the submit and
     * allergy actions into a toast.
     */
    private boolean experienceMode = false;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_home_addmember;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        experienceMode = getIntent().getBooleanExtra("experience_flag", false);
        initViews();
        initTitleBar();
        initDefaultValues();
        bindListeners();
        // Must run after bindListeners, because bindListeners attaches the blood-type and allergy
        // click listeners that disableEditing clears; in the reverse order those listeners would
        // be attached again.
        if (experienceMode) disableEditing();

    }

    @Override
    public void initWidget() {

    }

    private void initViews() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        hexagonView = (HexagonView) findViewById(R.id.hexagon_view);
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

        scrollRoot = (ScrollView) findViewById(R.id.sl_root_view);
        doctorAuthorityLayout = (RelativeLayout) findViewById(R.id.rl_doctor_authority);
        doctorAuthorityDesc = (TextView) findViewById(R.id.tv_doctor_authority_des);
    }

    /**
     * Removes focus so the fields cannot be typed into, and drops two click listeners. The title
     * bar buttons and the hexagon stay active, which is why onClick checks experienceMode again.
     */
    private void disableEditing(){
        nickNameEdit.setFocusable(false);
        nameEdit.setFocusable(false);
        idCardEdit.setFocusable(false);
        insuranceEdit.setFocusable(false);
        phoneEdit.setFocusable(false);
        heightEdit.setFocusable(false);
        weightEdit.setFocusable(false);
        authorizeSwitch.setFocusable(false);
        bloodTypeText.setOnClickListener(null);
        allergyTagGroup.setOnClickListener(null);
    }

    /**
     * Starting state of the form: placeholder avatar, authorization switch off, and the
     * doctor-authority row and its description hidden.
     */
    private void initDefaultValues() {
        hexagonView.setImageResource(R.drawable.add_member_icon);
        authorizeSwitch.setToggleOn(false);
        doctorAuthorityLayout.setVisibility(View.GONE);
        doctorAuthorityDesc.setVisibility(View.GONE);
    }

    private void bindListeners() {
        titleBar.getBtnRight().setOnClickListener(this);
        titleBar.getBtnLeft().setOnClickListener(this);
        bloodTypeText.setOnClickListener(this);
        allergyTagGroup.setOnClickListener(this);
        hexagonView.setInterceptTouch(true);
        // Tapping the avatar opens the photo popup anchored on the scroll view. The chosen menu
        // action is forwarded as "ACTION" to ImageCropActivity, and its answer comes back to
        // onActivityResult under request 4368.
        hexagonView.setOnHexagonClickListener(new HexagonView.HexagonClickListener() {
            @Override
            public void onHexagonClick(View womenView) {

                avatarPicker = new PhotoSelectPopup(AddMemberActivity.this);
                avatarPicker.show(scrollRoot);
                avatarPicker.setClickMenuListener(new PhotoSelectPopup.ClickMenuListener() {
                    @Override
                    public void onClickMenu(String action) {
                        Intent intent = new Intent(AddMemberActivity.this, ImageCropActivity.class);
                        intent.putExtra("ACTION", action);
                        startActivityForResult(intent, 4368);
                    }
                });
            }
        });
    }

    private void initTitleBar() {
        titleBar.setTitleText("新增档案");
        titleBar.setBtnLeft(R.drawable.quit);
        titleBar.setBtnRight(R.drawable.finish);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; ids that match no case are ignored.
        switch (v.getId()) {
            case R.id.et_blood_type:
                // Closes the soft keyboard before the blood-type picker is shown over
                // contentLayout.
                ToastUtils.hideSoftInputForced(bloodTypeText);
                // The picker is built once, on first use, and reused afterwards; its selection
                // reaches bloodTypeListener.
                if (bloodTypePicker == null) {
                    bloodTypePicker = new BloodTypePicker(context);
                    bloodTypePicker.setListener(bloodTypeListener);
                }
                bloodTypePicker.show(contentLayout);
                break;
            case R.id.ellergic_taggroup:
                if (experienceMode){
                    ToastUtils.showToast(R.string.experience_str);
                    return;
                }
                Intent tIntent = new Intent(context, AllergicHistoryActivity.class);
                tIntent.putExtra("isRequestServer", false);
                // The chosen tags come back under request 4114 as a "tags" list.
                startActivityForResult(tIntent, 4114);
                break;
            case R.id.title_btn_left:
                hideKeyboard();
                this.finish();
                break;
            case R.id.title_btn_right:
                if (experienceMode){
                    ToastUtils.showToast(R.string.experience_str);
                    return;
                }
                // First validation pass. Each failed check shows one toast and returns without
                // submitting, in this order: weight parse, height parse, name required, ID card,
                // mobile, weight range, height range.
                String idNo = idCardEdit.getText().toString();
                String mobile = phoneEdit.getText().toString();
                // Zero stands for an empty field, so the range checks below skip it; for example
                // an empty weight field keeps weight at 0 and passes.
                float weight = 0, height = 0;
                if (!TextUtils.isEmpty(weightEdit.getText().toString())) {
                    try {
                        weight = Float.parseFloat(weightEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        ToastUtils.showToast(R.string.tip_weight_error);
                        return;
                    }
                }

                if (!TextUtils.isEmpty(heightEdit.getText().toString())) {
                    try {
                        height = Float.parseFloat(heightEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        ToastUtils.showToast(R.string.tip_height_error);
                        return;
                    }
                }
                if (TextUtils.isEmpty(nameEdit.getText().toString())) {
                    ToastUtils.showToast(R.string.tip_realname_null);
                    return;
                }
                // ID card and mobile are optional and are checked only when something was typed.
                if (!TextUtils.isEmpty(idNo)) {
                    if (!IdCardValidator.isValid(idNo)) {
                        ToastUtils.showToast(R.string.tip_idcard_error);
                        return;
                    }
                }
                if (!TextUtils.isEmpty(mobile)) {
                    if (!StringUtil.isMobileNO(mobile)) {
                        ToastUtils.showToast(R.string.tip_phoneNo_error);
                        return;
                    }
                }
                // A weight that was given must lie within 2 to 300 inclusive: 60 passes, while 1.5
                // or 350 is rejected.
                if (weight != 0 && (weight > 300 || weight < 2)) {
                    ToastUtils.showToast(R.string.tip_weight_error);
                    return;
                }
                // A height that was given must lie within 40 to 270 inclusive: 170 passes, while
                // 30 or 300 is rejected.
                if (height != 0 && (height > 270 || height < 40)) {
                    ToastUtils.showToast(R.string.tip_height_error);
                    return;
                }
                validateAndSubmit();
                break;
        }
    }

    /**
     * Second validation pass, written as an else-if chain so that only the first failing rule
     * shows a toast. The name format is always checked; nickname and insurance number are checked
     * only when non-empty; network availability is checked last.
     */
    private void validateAndSubmit() {
        String nickName = nickNameEdit.getText().toString();
        if (!FieldValidator.isValidName(nameEdit.getText().toString())) {
            ToastUtils.showToast(R.string.tip_realname_error);
        } else if (!TextUtils.isEmpty(nickName) && !FieldValidator.isValidNickName(nickName)) {
            ToastUtils.showToast(R.string.tip_nickname_error);
        } else if (!TextUtils.isEmpty(insuranceEdit.getText().toString())
                && !FieldValidator.isValidCardNo(insuranceEdit.getText().toString())) {
            ToastUtils.showToast(R.string.tip_cardNo_error);
        } else if (TextUtils.isEmpty(NetUtils.GetNetworkType(context))) {
            ToastUtils.showLongToast(R.string.tip_no_internet);
        } else {
            // Blocks a second tap on submit while the request runs; createPatient's callbacks, or
            // its branch for an empty user id, make the button clickable again.
            titleBar.getBtnRight().setClickable(false);
            createPatient();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Each request code is one step of a flow. Only 4368 looks at resultCode; the other steps
        // react only to a non-null intent.
        switch (requestCode) {
            case 4114:
                if (intent == null) break; // the device's back key returns no list
                // The returned list replaces every tag shown in the group and is kept in
                // allergyTags for createPatient.
                allergyTags = (ArrayList<String>) intent.getExtras().getSerializable("tags");
                if (allergyTags != null) {
                    allergyTagGroup.removeAllTags();
                    for (String tg : allergyTags) {
                        allergyTagGroup.addTag(tg);
                    }
                }
                break;
            case 4145:
                if (intent != null) {
                    // A bitmap carried directly in the "data" extra is sent on to the cropper,
                    // whose result returns under 4374.
                    pickedBitmap = (Bitmap) intent.getExtras().get("data");
                    Intent intent_crop = new Intent(context, ImageCropActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("bitmap", pickedBitmap);
                    intent_crop.putExtras(bundle);
                    startActivityForResult(intent_crop, 4374);
                }
                break;
            case 4146:
                if (intent != null) {
                    ArrayList<String> fileList = intent.getStringArrayListExtra("photos");
                    // Only the first path in "photos" is decoded and cropped; an empty or missing
                    // list leaves everything unchanged.
                    if (fileList != null && fileList.size() > 0) {
                        String picturePath = fileList.get(0);
                        pickedBitmap = BitmapFactory.decodeFile(picturePath);
                        Intent intent_crop = new Intent(context, ImageCropActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("bitmap", pickedBitmap);
                        intent_crop.putExtras(bundle);

                        startActivityForResult(intent_crop, 4374);
                    }
                }
                break;


            case 4374:
                if (intent != null) {
                    String path = intent.getStringExtra("path");
                    // The cropper returns a file path; the image is decoded with a 400 by 400
                    // target before it becomes the avatar.
                    headBitmap = BitmapUtil.decodeSampledBitmap(context, path, 400, 400);
                    hexagonView.setImageBitmap(headBitmap);
                }
                break;

            case 4368:
                // The result of the flow started from the avatar popup: on RESULT_OK the image is
                // loaded from "image-path", a cancel is silent, and any other result code shows
                // the "error_msg" text as a toast.
                if (resultCode == RESULT_OK) {
                    String imagePath = intent.getStringExtra("image-path");
                    loadHeadImage(imagePath);
                    break;
                }
                if (resultCode != RESULT_CANCELED) {
                    String errorMsg = intent.getStringExtra("error_msg");
                    ToastUtils.showToast(errorMsg);
                }
                break;
        }
    }

    /**
     * Decodes the file at full size with no sampling; a null path leaves the current avatar
     * unchanged.
     */
    private void loadHeadImage(String mImagePath) {
        if (mImagePath != null) {
            headBitmap = BitmapFactory.decodeFile(mImagePath);
            hexagonView.setImageBitmap(headBitmap);
        }
    }

    private BloodTypePicker.BloodTypeListener bloodTypeListener =
            new BloodTypePicker.BloodTypeListener() {
                @Override
                public void onSelected(String abo, String rh) {
                    // Joins the two parts with two spaces; createPatient splits on " +" to get
                    // them back, so "O" and "Rh+" become "O  Rh+" and later split into ["O",
                    // "Rh+"].
                    bloodTypeText.setText(abo + "  " + rh);
                }
            };

    private void createPatient() {

        // Without a user id nothing is sent, and only the submit button is made clickable again.
        String userId = MainApplication.getCurrentUserId();
        String headIcon = "";
        if (!TextUtils.isEmpty(userId)) {
            String idNo = idCardEdit.getText().toString();
            String patientName = nameEdit.getText().toString();
            String mobile = phoneEdit.getText().toString();
            String blood = bloodTypeText.getText().toString();
            String aboBlood = "";
            String rhBlood = "";
            // When no blood type was picked, both aboBlood and rhBlood are sent as empty strings.
            if (!TextUtils.isEmpty(blood)) {
                String[] split = blood.split(" +");
                aboBlood = split[0];
                rhBlood = split[1];
            }
            if (headBitmap != null) {
                // The avatar is optional; when there is no bitmap or no bytes, "headIcon" stays
                // empty. NO_WRAP keeps the Base64 text on a single line inside the JSON value.
                byte[] headBytes = BitmapUtil.bitmapToBytes(headBitmap);
                if (headBytes != null) {
                    headIcon = Base64.encodeToString(headBytes, Base64.NO_WRAP);
                }
            }
            boolean toggleOn = authorizeSwitch.isToggleOn();
            JSONObject json = new JSONObject();
            StringEntity stringEntity = null;
            try {
                json.put("userId", userId);
                json.put("nickName", nickNameEdit.getText().toString());
                json.put("headIcon", headIcon);
                json.put("name", patientName);
                json.put("idNo", idNo);
                json.put("medicalInstruanceNo", insuranceEdit.getText().toString());
                json.put("aboBlood", aboBlood);
                json.put("rhBlood", rhBlood);
                json.put("mobile", mobile);
                // Weight and height are sent as the raw field text, not as the parsed floats, so
                // an empty field is sent as "".
                json.put("weight", weightEdit.getText().toString());
                json.put("height", heightEdit.getText().toString());
                // The authorization switch is sent as 1 when on and 0 when off.
                json.put("isAuthoRize", toggleOn ? 1 : 0);
                json.put("allergic", buildAllergicJson(allergyTags));
                Logger.d("====create.patient :" + json.toString());
                stringEntity = new StringEntity(json.toString(), PrefKeys.CHARSET);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }


            // The URL is built with empty parameter arrays, and the body is posted with the JSON
            // content type.
            ApiClient.post(context, UrlBuilder.build("/app/patient/create", new String[0],
                            new String[0]),
                    stringEntity, ContentType.APPLICATION_JSON.getMimeType(),
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(BaseEntry baseEntry) {
                            titleBar.getBtnRight().setClickable(true);

                            String data = baseEntry.getData();
                            // The response data is parsed into an Attention and appended to the
                            // cached attention list, so later reads of that cache include the new
                            // member.
                            Attention attention = JSON.parseObject(data, Attention.class);
                            ArrayList<Attention> attentions = CacheUtils.getAttentions(context);
                            attentions.add(attention);
                            CacheUtils.saveAttentions(context, attentions);
                            // The current main screen reloads its member list on what 2.
                            EventBus.getDefault().post(new EventBusMessage(2));

                            // Result code 4149 with "isAddMember" set to true tells the calling
                            // screen that a member was added.
                            boolean isAddMember = true;
                            Intent intent = new Intent();
                            intent.putExtra("isAddMember", isAddMember);
                            setResult(4149, intent);
                            finish();
                        }

                        @Override
                        public void onStart() {
                            // The loading dialog is created when the request starts and is
                            // dismissed in onFinish and in onFailure.
                            loadingDialog = LoadingDialog.create(context,
                                    "档案信息提交中...");
                            loadingDialog.show();
                        }

                        @Override
                        public void onFinish() {
                            loadingDialog.dismiss();
                            // Makes submit clickable again whatever the outcome, so the user can
                            // retry after a failure.
                            titleBar.getBtnRight().setClickable(true);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable,
                                      String rawJsonData, BaseEntry errorResponse) {
                            loadingDialog.dismiss();
                        }
                    });
        } else {
            titleBar.getBtnRight().setClickable(true);
        }
    }

    /**
     * Turns each tag into an object with an empty tagId, the tag text, tagType 3 and its list
     * index as orderNo; for example ["A", "B"] gives orderNo 0 and 1. A null or empty list gives
     * an empty array.
     */
    private JSONArray buildAllergicJson(List<String> tags) {
        JSONArray jsonArray = new JSONArray();
        try {
            if (tags != null && !tags.isEmpty()) {
                for (int i = 0; i < tags.size(); i++) {
                    String tag = tags.get(i);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("tagId", "");
                    jsonObject.put("tagName", tag);
                    jsonObject.put("tagType", 3);
                    jsonObject.put("orderNo", i);
                    jsonArray.put(jsonObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.d("===jsonArray: " + jsonArray.toString());
        return jsonArray;
    }
}
