/*
 * Changes the user's mobile number in steps. The user enters a new number, and the get-code button
 * asks the server to send a MSG_AMEND_PHONE code and starts a 60-second countdown on the button.
 * The server's reply supplies a code value and a mobile number that are kept. On finish, the typed
 * 4-character code is hashed with MD5 and checked against that value and number, the password
 * length is checked, and modify_mobile is called. On success the new number is returned to the
 * caller. canSendCode, lastPhone, codeExpired and the timers list are shared by the UI thread and
 * the Timer threads to control resending.
 */
package com.landatro.mobilemrb.persionset.ui;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.enums.MsgType;
import com.landatro.mobilemrb.utils.MD5Generator;
import com.zhuxing.frame.utils.NetUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.vo.MsgVerificationCode;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import com.landatro.mobilemrb.utils.StringUtil;
public class AlterUserPhoneActivity extends BaseActivity implements OnClickListener {
    private TitleBarView titleBar;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private EditText phoneEdit;
    private EditText codeEdit;
    private TextView codeButton;
    private EditText passwordEdit;
    /**
     * Gates a new code request. It is set by initData, the text watcher, the focus listener, the
     * end of the countdown and an errCode 11 response, and cleared when a request starts.
     */
    private boolean canSendCode = false;
    /**
     * The number the last code request went to. Tapping again with the same number sends nothing
     * until codeExpired is true.
     */
    private String lastPhone = "";
    /**
     * Compared with the MD5 of the typed code, so it has to hold the server's code in that hashed
     * form.
     */
    private String verificationCodeValue = "";
    /**
     * The mobile number from the code reply; the phone field must still match it when submitting.
     */
    private String verifiedMobile;
    /**
     * The phone extra from the launching intent. Requesting a code for this same number is
     * refused.
     */
    private String originalPhone;
    private String phoneToVerify;
    private boolean phoneChecked = false;
    /**
     * The parsed code reply; submitPhoneChange checks its mobile once more before sending.
     */
    private MsgVerificationCode verificationCode;
    /**
     * Each countdown timer started. They are cancelled and cleared before a new countdown, on back
     * and on errCode 11, and cancelled on success.
     */
    private ArrayList<Timer> timers = new ArrayList<>();
    /**
     * Becomes true when the countdown runs out or on errCode 11, which lets the same number get a
     * new code. requestCode resets it.
     */
    private boolean codeExpired = false;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_personal_alter_phone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        initData();
        bindListeners();

    }

    @Override
    public void initWidget() {

    }

    private void initViews() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);

        leftButton = titleBar.getBtnLeft();
        rightButton = titleBar.getBtnRight();
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        codeEdit = (EditText) findViewById(R.id.et_code);
        codeButton = (TextView) findViewById(R.id.tv_get_code);
        passwordEdit = (EditText) findViewById(R.id.et_password);

    }

    private void initData() {
        titleBar.setTitleText("修改手机号");
        titleBar.setBtnLeft(R.drawable.nav_back);
        titleBar.setBtnRight(R.drawable.finish);
        Intent intent = getIntent();
        originalPhone = intent.getStringExtra("phone");
        // A non-empty current number enables code sending even before anything is typed.
        if (!TextUtils.isEmpty(originalPhone))
            canSendCode = true;
    }

    private void bindListeners() {
        PhoneFocusListener onFocusChangeListener = new PhoneFocusListener();
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        codeButton.setOnClickListener(this);
        phoneEdit.setOnFocusChangeListener(onFocusChangeListener);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Exactly 11 numeric characters enable sending; any other text disables it. For
                // example, typing the 11th digit turns it on and deleting one turns it off.
                if (s.length() == 11 && StringUtil.isNumeric(s.toString())) {
                    canSendCode = true;
                } else {
                    canSendCode = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        String verificationCode;
        switch (v.getId()) {
            case R.id.tv_get_code:
                Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                vibrator.vibrate(20);
                // A number equal to the current one is refused before any other check.
                if (originalPhone.equals(phoneEdit.getText().toString())) {
                    ToastUtils.showToast("当前用户手机号不能修改");
                } else {
                    if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
                        ToastUtils.showToast("手机号不能为空");
                        // Leaves the switch at once, so no format or network check runs for an
                        // empty field.
                        break;
                    }
                    if (!StringUtil.isMobileNO(phoneEdit.getText().toString())) {
                        ToastUtils.showToast("手机号码不正确");
                    } else if (TextUtils.isEmpty(NetUtils.GetNetworkType(context))) {
                        ToastUtils.showToast(R.string.tip_no_internet);
                    } else {
                        // A new request needs canSendCode and either a different number from
                        // lastPhone or an expired code. For example, after a code was sent to a
                        // number, tapping again during the countdown does nothing; once it ends,
                        // codeExpired allows a resend.
                        boolean availablePhone = phoneEdit.getText().toString().equals(lastPhone) ? true : false;

                        if (codeExpired)
                            availablePhone = false;
                        if (canSendCode && !availablePhone) {
                            // Stops earlier countdowns so only one timer writes the button text.
                            for (Timer t : timers) {
                                t.cancel();
                            }
                            timers.clear();
                            canSendCode = false;
                            requestCode();
                            //60秒倒计时
                            final int[] time = {60};
                            codeButton.setText("获取(" + time[0] + ")");
                            final Timer timer = new Timer();
                            // The first tick comes after 1000 ms and then every 1000 ms, on the
                            // Timer's own thread, so text changes go through runOnUiThread. From
                            // 60 the text counts down to 0 over 60 ticks; the 61st tick shows
                            // "重新获取", marks the code expired and stops the timer.
                            timer.schedule(new TimerTask() {

                                @Override
                                public void run() {
                                    if (time[0] > 0) {
                                        time[0]--;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                codeButton.setText("获取(" + time[0] + ")");
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                codeButton.setText("重新获取");
                                                codeExpired = true;
                                            }
                                        });
                                        // canSendCode is written from the timer thread, while
                                        // codeExpired is set later on the UI thread.
                                        canSendCode = true;
                                        timer.cancel();
                                    }
                                }
                            }, 1000, 1000);
                            timers.add(timer);
                        }
                    }
                }

                break;
            case R.id.title_btn_left:
                ToastUtils.hideSoftInputForced(phoneEdit);
                // Countdowns are cancelled before closing so no task keeps posting updates to this
                // screen's button.
                for (Timer t : timers) {
                    t.cancel();
                }
                timers.clear();
                finish();
                break;
            case R.id.title_btn_right:
                verificationCode = codeEdit.getText().toString();
                if (TextUtils.isEmpty(verificationCode)) {
                    ToastUtils.showToast("请输入验证码");
                } else if (verificationCode.length() != 4) {
                    ToastUtils.showToast("请输入正确验证码");
                } else {
                    String md5Code = MD5Generator.MD5(verificationCode);
                    // Both the hashed code and the number must match the last reply, so changing
                    // the number after requesting a code gives "验证码有误".
                    if (verificationCodeValue.equals(md5Code) && verifiedMobile.equals(phoneEdit.getText().toString()))
                        submitPhoneChange();
                    else
                        ToastUtils.showToast("验证码有误");
                }
                break;
        }
    }

    private void submitPhoneChange() {
        String userId = MainApplication.getCurrentUserId();
        String password = passwordEdit.getText().toString();
        if (!TextUtils.isEmpty(userId)) {
            // The password must be 2 to 12 characters inclusive. For example, 1 or 13 characters
            // gives the length toast and sends nothing.
            if (!TextUtils.isEmpty(password) && password.length() <= 12 && password.length() >= 2) {
                String password_md5 = MD5Generator.MD5(password);
                String responsePhone = verificationCode.getMobile();
                final String et_phone = phoneEdit.getText().toString();
                // A second check of the field against the parsed reply's mobile, before anything
                // is sent.
                if (responsePhone.equals(et_phone)) {
                    // The name and value arrays pair by index: userId, the new number, the MD5 of
                    // the password, and the MD5 of the typed code.
                    ApiClient.request(UrlBuilder.build("/app/user/modify_mobile", new String[]{"userId", "newMobile", "password", "code"}, new String[]{userId, et_phone, password_md5, MD5Generator.MD5(codeEdit.getText().toString())}), new ResponseCallback("utf-8") {
                        @Override
                        public void onSuccess(BaseEntry baseEntry) {
                            ToastUtils.showToast("修改成功");
                            for (Timer t : timers) {
                                t.cancel();
                            }
                            ToastUtils.hideSoftInputForced(codeEdit);
                            Intent intent = new Intent();
                            intent.putExtra("new_user_phone", et_phone);
                            // The caller receives result code 8208 with the new number under
                            // "new_user_phone".
                            setResult(8208, intent);
                            finish();
                        }
                    });
                } else {
                    ToastUtils.showToast("验证码错误");
                }
            } else {
                ToastUtils.showToast("密码长度不准确");
            }
        }

    }

    /**
     * On losing focus, a valid number enables sending; an empty or invalid one only shows a toast
     * and leaves canSendCode as it was.
     */
    class PhoneFocusListener implements OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {
                case R.id.et_phone:
                    if (!hasFocus) {
                        String phoneNO = phoneEdit.getText().toString();
                        if (TextUtils.isEmpty(phoneNO)) {
                            ToastUtils.showToast("手机号不能为空");
                        } else {
                            boolean isMobileNo = StringUtil.isMobileNO(phoneNO);
                            if (isMobileNo) {
                                canSendCode = true;
                                phoneToVerify = phoneEdit.getText().toString();
                            } else {
                                ToastUtils.showToast("手机号码不正确");
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * lastPhone and codeExpired are set before the request goes out, so the resend rule in onClick
     * applies to this number straight away.
     */
    private void requestCode() {
        String type = MsgType.MSG_AMEND_PHONE.getCode();
        lastPhone = phoneEdit.getText().toString();
        codeExpired = false;

        ApiClient.request(UrlBuilder.build("/app/sendIdentifyCode", new String[]{"type", "mobile"}, new String[]{type, lastPhone})
                , new ResponseCallback("utf-8") {
                    @Override
                    public void onSuccess(BaseEntry baseEntry) {
                        try {
                            String data = baseEntry.getData();
                            // The reply data is parsed twice: fastjson fills MsgVerificationCode,
                            // and org.json reads "code" and "mobile". If a key is missing, get
                            // throws JSONException, and the fields after that point keep their
                            // earlier values.
                            verificationCode = JSON.parseObject(data, MsgVerificationCode.class);
                            JSONObject jsonObject = new JSONObject(data);
                            verificationCodeValue = (String) jsonObject.get("code");
                            verifiedMobile = (String) jsonObject.get("mobile");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                        super.onResponse(statusCode, headers, rawJsonResponse, response);
                        // errCode 11 stops every countdown and resets the button and flags, so a
                        // new code can be requested at once, even for the same number.
                        if (response.getErrCode() == 11) {
                            for (Timer t : timers) {
                                t.cancel();
                            }
                            timers.clear();
                            canSendCode = true;
                            codeExpired = true;

                            codeButton.setText("获取");
                        }
                    }
                });
    }

}
