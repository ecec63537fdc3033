/*
 * Collects a patient's name, ID number, card type, card number and optional outpatient hospital,
 * validates them and posts them to the card-binding endpoint. onCreate reads the patient from the
 * intent, prefills and locks the fields it already knows, and wires the listeners. A tap on the
 * bind button runs the empty and duplicate checks in onClick, then bindCard does the format checks
 * and sends the request. On success, handleBindResult writes the returned cards into the patient
 * and either stays for another card or returns the patient. The canSubmit flag is shared by
 * onClick, bindCard and the request callbacks, so only one bind request is in flight at a time.
 */
package com.landatro.mobilemrb.member.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.db.DbService;
import com.landatro.mobilemrb.common.entry.HospitalInfo;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.enums.UmengEventType;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.utils.UmengAnalyticsUtils;
import com.landatro.mobilemrb.common.utils.FieldValidator;
import com.landatro.mobilemrb.common.utils.IdCardValidator;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.LoadingDialog;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.vo.ResultCard;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * 提交绑定信息
 */
public class BindCardActivity extends BaseActivity implements View.OnClickListener {

    private CheckBox continueCheckBox;      // 是否继续绑定
    private TitleBarView titleBar;          // 标题栏
    private EditText nameEditText;          // 姓名
    private EditText medicalCardEditText;   // 医疗卡号

    private Button beginBindButton;            // 开始绑定
    private LinearLayout contentLayout;     // 布局

    /**
     * Mirrors the checkbox; handleBindResult reads it to decide whether to stay on this screen or
     * finish.
     */
    private boolean continueBind = false;   // 是否继续绑定
    private Patient patient;                // 就诊人
    private TextView medicalCardTypeView;   // 卡类型
    private EditText idCardEditText;        // 身份证编辑处
    private LoadingDialog loadingDialog;    // 绑定时进度框
    /**
     * Holds the unmasked ID number once one is known, from the patient or from the first card the
     * server returns; while it is set, the ID field shows only masked text.
     */
    private String idNo;                    // 正确的身份证号码
    private LinearLayout outpatientHospitalLayout;  // 就诊医院布局
    private View outpatientHospitalLine;    // 就诊医院分隔线
    /**
     * Set to false while a bind is being prepared or sent; every path in bindCard that stops
     * before sending, and every request callback, sets it back to true.
     */
    private boolean canSubmit = true;       //是否可以提交
    private EditText outpatientHospitalEditText;    // 就诊医院编辑框
    /**
     * Derived from the card-type label: 就诊卡号 gives 1, 医保卡号 gives 2, 居民健康卡号 gives 3; the default 1
     * matches the label that setupData shows first.
     */
    private int cardType = 1;               //卡类型


    @Override
    protected int getLayoutView() {
        return R.layout.activity_home_bindcard;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be looked up before setupData fills them, and setupData runs before
        // setListeners, so the initial checkbox state is read directly rather than through the
        // listener.
        initViews();
        setupData();
        setListeners();
    }

    @Override
    public void initWidget() {

    }

    private void initViews() {
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        continueCheckBox = (CheckBox) findViewById(R.id.binding);
        beginBindButton = (Button) findViewById(R.id.begin_bind);
        outpatientHospitalLayout = (LinearLayout) findViewById(R.id.ll_outpatient_hospital);
        outpatientHospitalLine = findViewById(R.id.line_outpatient_hospital);
        nameEditText = (EditText) findViewById(R.id.et_name);
        idCardEditText = (EditText) findViewById(R.id.ID_card);
        medicalCardEditText = (EditText) findViewById(R.id.et_medical_card);
        medicalCardTypeView = (TextView) findViewById(R.id.tv_medical_card);
        outpatientHospitalEditText = (EditText) findViewById(R.id.et_outpatient_hospital);
    }

    private void setupData() {
        // The "patient" extra is required; a null card list is replaced with an empty one so the
        // duplicate loop in onClick and the clear/addAll in handleBindResult can run.
        patient = (Patient) getIntent().getSerializableExtra("patient");
        if (patient.getCards() == null) patient.setCards(new ArrayList<ResultCard>());
        titleBar.setTitleText("绑定医疗卡");
        titleBar.setBtnLeft(R.drawable.nav_back);
        medicalCardTypeView.setText("就诊卡号");
        outpatientHospitalLayout.setVisibility(View.VISIBLE);
        outpatientHospitalLine.setVisibility(View.VISIBLE);
        // The change listener only fires on later changes, so the checkbox's starting state is
        // copied here.
        continueBind = continueCheckBox.isChecked();
        // The name can be typed only when the patient has none; a known name is shown and the
        // field is made unfocusable.
        if (TextUtils.isEmpty(patient.getName())) { //姓名为空时,文本框可以编辑
            nameEditText.setFocusableInTouchMode(true);
            nameEditText.setEnabled(true);
        } else {
            nameEditText.setFocusableInTouchMode(false); //已有姓名时不可修改
            nameEditText.setText(patient.getName());
            nameEditText.setFocusable(false);
            nameEditText.setFocusableInTouchMode(false);
        }
        if (TextUtils.isEmpty(patient.getIdNo())) {
            idCardEditText.setFocusableInTouchMode(true);
            idCardEditText.setEnabled(true);
        } else {
            idCardEditText.setFocusableInTouchMode(false);
            // The real number is kept in the field idNo and only the masked form is shown, so
            // bindCard must not send the text of this field in that case.
            idNo = patient.getIdNo();
            String idNo_hide = FieldValidator.maskIdNo(idNo);
            idCardEditText.setText(idNo_hide);
            idCardEditText.setFocusable(false);
            idCardEditText.setFocusableInTouchMode(false);
        }
    }

    private void setListeners() {
        titleBar.getBtnLeft().setOnClickListener(this);
        beginBindButton.setOnClickListener(this);
        medicalCardTypeView.setOnClickListener(this);
        continueCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                continueBind = isChecked;
                if (isChecked) {
                    UmengAnalyticsUtils.onEvent(context, UmengEventType.CONTINUATION_BIND_CARD_CLICK.getEventId());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Hides the keyboard, then returns the patient with result code 4117, the same result
            // the success path without continue-binding sends, so the caller gets any cards bound
            // so far.
            case R.id.title_btn_left:
                ToastUtils.hideSoftInputForced(getCurrentFocus());
                Intent intent = new Intent();
                intent.putExtra("patient", patient);
                setResult(4117, intent);
                finish();
                break;
            case R.id.tv_medical_card:
                // The order of this array is the order of the wheel items; showCardTypePicker maps
                // the chosen index back into it.
                showCardTypePicker(new String[]{"医保卡号", "就诊卡号", "居民健康卡号"});
                break;
            case R.id.begin_bind:
                // Each failed check breaks out of the switch without sending anything.
                if (TextUtils.isEmpty(nameEditText.getText().toString())) {
                    ToastUtils.showToast(R.string.tip_realname_null);
                    break;
                }
                // Collects the patientId of every card already bound; the typed card number is
                // compared with these by exact string match. For example, if a bound card has
                // patientId "123" and the user types "123", the text is selected, a toast is shown
                // and nothing is sent.
                List<String> tempPatientIdList = new ArrayList<>();
                for (ResultCard resultCard : patient.getCards()) {
                    String patientId = resultCard.getPatientId();
                    tempPatientIdList.add(patientId);
                }
                String editCardNo = medicalCardEditText.getText().toString();
                if (TextUtils.isEmpty(editCardNo)) {
                    ToastUtils.showToast("请输入医疗卡号");
                    break;
                }
                if (tempPatientIdList.contains(editCardNo)) {
                    medicalCardEditText.selectAll();
                    ToastUtils.showToast("您要绑定的就诊卡/社保卡/居民健康卡已经存在！");
                    break;
                }
                // While a request is pending canSubmit is false, so repeated taps are ignored.
                if (canSubmit)
                    bindCard();
                break;
        }
    }

    /**
     * 绑定就诊卡
     */
    private void bindCard() {
        String cardNoCheck = medicalCardEditText.getText().toString();
        // On a bad format the toast names the currently chosen card type; canSubmit has not been
        // changed yet, so nothing needs resetting.
        if (!FieldValidator.isValidCardNo(cardNoCheck)) {
            ToastUtils.showToast("请输入正确的" + medicalCardTypeView.getText().toString());
        } else {
            // Cleared before the remaining checks; each check that fails below sets it back to
            // true.
            canSubmit = false;
            String userId = MainApplication.getCurrentUserId();
            String pid = patient.getPid();
            // With no logged-in user or no patient pid, the method stops without any message.
            if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(pid)) {
                canSubmit = true;
                return;
            }
            // These defaults are sent when the hospital field is empty or its text matches no
            // partner hospital name exactly; the loop does not stop at a match, so if several
            // entries share the name, the last one wins.
            String hospitalNo = "400686312";
            String hospitalName = "示例门诊中心";
            List<HospitalInfo> hospitalInfos = DbService.getInstance(context).getPartnerHospitalList();
            //获取医院名称及医院编号
            if (!TextUtils.isEmpty(outpatientHospitalEditText.getText().toString())) {
                for (HospitalInfo hospitalInfo : hospitalInfos) {
                    if (outpatientHospitalEditText.getText().toString().equals(hospitalInfo.getHospitalName())) {
                        hospitalName = hospitalInfo.getHospitalName();
                        hospitalNo = hospitalInfo.getHospitalNo();
                    }
                }
            }
            String name = nameEditText.getText().toString();
            if (TextUtils.isEmpty(name)) {
                ToastUtils.showToast("姓名不能为空");
                canSubmit = true;
            } else if (!FieldValidator.isValidName(name)) {
                ToastUtils.showToast(R.string.tip_realname_error);
                canSubmit = true;
            } else {
                // cardType is recomputed from the label text here, so the label on screen decides
                // the value that is sent.
                switch (medicalCardTypeView.getText().toString()) {
                    case "医保卡号":
                        cardType = 2;
                        break;
                    case "就诊卡号":
                        cardType = 1;
                        break;
                    case "居民健康卡号":
                        cardType = 3;
                        break;
                }
                String cardNo = medicalCardEditText.getText().toString();
                // The local idNo shadows the field; this.idNo says whether an ID number is already
                // known.
                String idNo = idCardEditText.getText().toString();
                if (TextUtils.isEmpty(this.idNo)) {
                    // With no known ID the typed value is sent as is; an empty value passes, and
                    // only a non-empty value has to pass IdCardValidator.
                    if (!TextUtils.isEmpty(idNo) && !IdCardValidator.isValid(idNo)) {
                        ToastUtils.showToast("您填写的身份证号码不正确，请核对后再次填写");
                        canSubmit = true;
                        return;
                    }
                } else {
                    // The field holds masked text in this case, so the patient's stored number is
                    // sent instead.
                    idNo = patient.getIdNo();
                }

                RequestParams params = new RequestParams();
                params.put("userId", userId);
                params.put("pid", pid);
                params.put("hospitalNo", hospitalNo);
                params.put("hospitalName", hospitalName);
                params.put("name", name);
                params.put("cardType", cardType);
                params.put("cardNo", cardNo);
                params.put("idNo", idNo);

                // The callbacks run in this order: onRequestStart shows the dialog, then
                // handleResponse or onRequestFailure, and onRequestFinish dismisses it.
                ApiClient.request(UrlBuilder.build("/app/patient/app_band", new String[]{}, new String[]{}),
                        params,
                        new ResponseCallback() {

                            @Override
                            public void handleResponse(BaseEntry baseEntry) {
                                // An error code of 0 means success, and the data field is parsed
                                // as a JSON array of the patient's cards; any other code shows the
                                // server's message and re-enables submitting.
                                if (baseEntry.getErrCode() == 0) {
                                    String data = baseEntry.getData();
                                    List<ResultCard> tempList = JSON.parseArray(data, ResultCard.class);
                                    ToastUtils.showToast("绑定成功");
                                    // handleBindResult may call finish, but the lines after it
                                    // still run in this callback.
                                    handleBindResult(tempList);
                                    patient.setCards(tempList);
                                    canSubmit = true;
                                } else {
                                    ToastUtils.showToast(baseEntry.getErrMsg());
                                    canSubmit = true;
                                }
                            }

                            @Override
                            public void onRequestStart() {
                                // A new dialog is created for each request and kept in the field
                                // so the finish and failure callbacks can dismiss it.
                                loadingDialog = LoadingDialog.create(context, "绑定中...");
                                loadingDialog.show();
                            }

                            @Override
                            public void onRequestFinish() {
                                loadingDialog.dismiss();
                                canSubmit = true;
                            }

                            @Override
                            public void onRequestFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
                                          BaseEntry errorResponse) {
                                super.onRequestFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                                canSubmit = true;
                                loadingDialog.dismiss();
                            }
                        });
            }
        }
    }

    /**
     * Clears and refills the patient's existing card list in place, so the Patient put into the
     * result intent already holds the new cards. Continue mode reads the ID number from the first
     * returned card, so it requires the server to return at least one card; it then shows that
     * number masked, keeps the real value in this.idNo and clears the card number for the next
     * entry.
     */
    private void handleBindResult(List<ResultCard> tempList) {
        List<ResultCard> cards = patient.getCards();
        cards.clear();
        cards.addAll(tempList);
        if (continueBind) { // 继续绑定 保存身份证号
            String idNo = tempList.get(0).getIdNo();
            idCardEditText.setFocusableInTouchMode(false);
            String displayTxt = FieldValidator.maskIdNo(idNo);
            this.idNo = idNo;
            idCardEditText.setText(displayTxt);
            medicalCardEditText.setText("");
        } else {    // 返回上一页
            Intent intent = new Intent();
            intent.putExtra("patient", patient);
            setResult(4117, intent);
            finish();
        }

    }

    /**
     * 卡类型选择器
     *
     * @param strs 可选的卡类型
     */
    private void showCardTypePicker(final String[] strs) {
        // A full-width popup with a single wheel, anchored to the bottom of the content layout.
        final PopupWindow popupWindow = new PopupWindow();
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setContentView(LayoutInflater.from(context).inflate(R.layout.col_num_view, null));
        popupWindow.setAnimationStyle(R.style.bottomToTopAnim);
        popupWindow.showAtLocation(contentLayout, Gravity.BOTTOM, 0, 0);

        View rootView = popupWindow.getContentView().findViewById(R.id.root_view);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so a touch on the root view
                // dismisses the popup and still reaches the view that was touched.
                popupWindow.dismiss();
                return false;
            }
        });

        TextView submit = (TextView) popupWindow.getContentView().findViewById(R.id.submit);
        final WheelView colFirst = (WheelView) popupWindow.getContentView().findViewById(R.id.col_first);
        WheelView colSecond = (WheelView) popupWindow.getContentView().findViewById(R.id.col_second);
        WheelView colThird = (WheelView) popupWindow.getContentView().findViewById(R.id.col_third);
        // Only the first of the three wheels in the shared layout is used here.
        colFirst.setVisibility(View.VISIBLE);
        colSecond.setVisibility(View.GONE);
        colThird.setVisibility(View.GONE);
        colFirst.setViewAdapter(new ArrayWheelAdapter<>(context, strs));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wheel index selects the label from strs; for example, index 2 gives
                // "居民健康卡号", so cardType becomes 3 and the hospital row is hidden.
                String str = strs[colFirst.getCurrentItem()];
                medicalCardTypeView.setText(str);
                switch (medicalCardTypeView.getText().toString()) {
                    case "医保卡号":
                        cardType = 2;
                        break;
                    case "就诊卡号":
                        cardType = 1;
                        break;
                    case "居民健康卡号":
                        cardType = 3;
                        break;
                }
                // The hospital row is shown only for 就诊卡号; INVISIBLE keeps its space in the
                // layout, so the form does not shift.
                if ("就诊卡号".equals(str)) {
                    outpatientHospitalLayout.setVisibility(View.VISIBLE);
                    outpatientHospitalLine.setVisibility(View.VISIBLE);
                } else {
                    outpatientHospitalLayout.setVisibility(View.INVISIBLE);
                    outpatientHospitalLine.setVisibility(View.INVISIBLE);
                }
                popupWindow.dismiss();
            }
        });
    }

}
