/*
 * Runs the sign-up screen. It checks the user name, phone and password as each field loses focus.
 * It requests an SMS verification code for the phone and shows a 60-second countdown on the
 * get-code label. On the register button it repeats the checks and compares the MD5 of the typed
 * code, and the phone, with the values returned by the code request; only then does it post the
 * registration. Those server values, the sending flags and the timer list are fields shared by the
 * click handler, the request callbacks and the timer thread. A successful registration stores the
 * account, sets the current user and opens MainActivity.
 */
package com.landatro.mobilemrb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.enums.MsgType;
import com.landatro.mobilemrb.common.enums.UrlType;
import com.landatro.mobilemrb.common.utils.AttentionCache;
import com.landatro.mobilemrb.common.utils.FieldValidator;
import com.landatro.mobilemrb.utils.MD5Generator;
import com.zhuxing.frame.utils.NetUtils;
import com.landatro.mobilemrb.common.utils.PrefKeys;
import com.zhuxing.frame.utils.SPUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.vo.MsgVerificationCode;
import com.landatro.mobilemrb.others.ui.HtmlActivity;
import com.landatro.mobilemrb.home.vo.User;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import com.landatro.mobilemrb.utils.StringUtil;
import com.landatro.mobilemrb.utils.CacheUtils;
/**
 * 注册界面
 */
public class RegistActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {
    private TitleBarView titleBar;
    private EditText etUserName;    //用户名
    private EditText etPhone;       // 手机号
    private EditText etPassword;    // 密码
    private EditText etVerificationCode;    //验证码
    private TextView tvGetCode;     // 获取验证码
    private Button btnRegist;       //注册
    /**
     * Set by the text watcher and by focus loss, cleared when a code is sent, set again when the
     * countdown ends or a send fails with error 11; startCountdown only sends while it is true.
     */
    private boolean isPhoneValid = false;   //手机号是否正确
    private String userName;        //注册用户名
    private String password;        //密码
    private MsgVerificationCode verificationCode;   //注册获取到的验证码
    private User user;      //用户实体
    private String phoneNo;     //手机号
    private String serverMobile;    //服务端获取的手机号
    /**
     * Compared with the current phone in startCountdown, so clicking again with the same number
     * during a countdown sends nothing.
     */
    private String lastSentPhone = "";  //上次发送的手机号
    private String lastPhone;   //上一个手机号
    /**
     * Holds the code exactly as the server returned it; while it is still empty, no typed code's
     * MD5 can match it.
     */
    private String serverCode = "";  //服务端获取的code
    private String verificationCodeInput;   //用户输入的验证码
    private boolean codeSent = false;
    /**
     * Every countdown timer is added here so it can be cancelled when a new code is sent, when a
     * send fails, or when the activity is destroyed.
     */
    private ArrayList<Timer> timers = new ArrayList();
    /**
     * True once the countdown reaches zero or a send fails with error 11, false again when a new
     * request starts; while true, the same number may be sent again.
     */
    private boolean codeExpired = false;    //验证码是否过期
    private CheckBox cbAgree;   //是否同意协议
    private TextView tvServerItems;     //服务条款

    @Override
    protected int getLayoutView() {
        return R.layout.acitvity_regist_old;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        initTitleBar();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops any pending tick from posting label updates after the activity is gone.
        for (Timer timer : timers) {
            timer.cancel();
        }
        timers.clear();
        super.onDestroy();
    }

    @Override
    public void initWidget() {

    }

    //初始化
    private void initViews() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        etUserName = (EditText) findViewById(R.id.user_name);
        etPhone = (EditText) findViewById(R.id.phone_no);
        etPassword = (EditText) findViewById(R.id.password);
        btnRegist = (Button) findViewById(R.id.regist_btn);
        etVerificationCode = (EditText) findViewById(R.id.et_verification);
        tvGetCode = (TextView) findViewById(R.id.tv_get_code);
        cbAgree = (CheckBox) findViewById(R.id.cb_isagree);
        tvServerItems = (TextView) findViewById(R.id.tv_server_items);
    }

    private void initTitleBar() {
        titleBar.setTitleText(R.string.quick_register);
        titleBar.setBtnLeft(R.drawable.nav_back);

        // The agreement box starts checked, so registering is not blocked unless the user unticks
        // it.
        cbAgree.setChecked(true);
    }

    //点击事件
    private void initListeners() {
        etUserName.setOnFocusChangeListener(this);
        etPhone.setOnFocusChangeListener(this);
        etPassword.setOnFocusChangeListener(this);

        titleBar.getBtnLeft().setOnClickListener(this);
        btnRegist.setOnClickListener(this);
        tvGetCode.setOnClickListener(this);
        tvServerItems.setOnClickListener(this);

        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputed on every edit: it needs exactly 11 characters and a pass from
                // isMobileNO. Typing a new valid number therefore re-enables sending even while a
                // countdown runs.
                if (s.length() == 11 && StringUtil.isMobileNO(s.toString())) {
                    isPhoneValid = true;
                } else {
                    isPhoneValid = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initExtras() {
    }


    //注册用户
    private void registerUser() {
        // Kept in a field so the success callback can cache the plain password next to the phone
        // number.
        password = etPassword.getText().toString();
        String password_md5 = MD5Generator.MD5(password);

        // Sends the phone, user name, MD5 of the password and MD5 of the typed code; only
        // onSuccess is overridden, so failures get ResponseCallback's default handling.
        ApiClient.request(UrlBuilder.build("/app/user/register",
                new String[]{"mobile", "loginName", "password", "code"},
                new String[]{phoneNo,
                        userName, password_md5, MD5Generator.MD5(verificationCodeInput)}), new ResponseCallback() {
            @Override
            public void onSuccess(BaseEntry response) {
                CacheUtils.saveUserAccount(phoneNo);
                CacheUtils.saveUserPassword(password);
                ToastUtils.showToast("注册成功");

                String data = response.getData();
                // The response data is parsed into a User that becomes the app-wide current user;
                // its first-page config is saved and the stored attentions are reset with null.
                user = JSON.parseObject(data, User.class);
                MainApplication.setCurrentUser(user);
                AttentionCache.saveDisplayConfig(MainApplication.getAppContext(), user.getFirstPageConfig());
                CacheUtils.saveAttentions(MainApplication.getAppContext(), null);

                //返回主界面
                Intent intent = new Intent(context, MainActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                startActivity(intent);
                // Finishing removes this screen, so Back from the main screen does not return to
                // registration.
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Every click reads all fields first, and phoneNo and userName stay in fields for
        // registerUser to send.
        verificationCodeInput = etVerificationCode.getText().toString();
        userName = etUserName.getText().toString();
        phoneNo = etPhone.getText().toString();
        String password = etPassword.getText().toString();

        switch (v.getId()) {
            case R.id.title_btn_left:
                finish();
                break;
            case R.id.tv_get_code: //获取验证码

                //校验手机号码是否正确
                if (!StringUtil.isMobileNO(etPhone.getText().toString())) {
                    ToastUtils.showToast("手机号码不正确");
                    break;
                }
                //校验网络
                if (TextUtils.isEmpty(NetUtils.GetNetworkType(context))) {
                    ToastUtils.showToast(R.string.tip_no_internet);
                    break;
                }

                // Whether a code is really sent is decided inside startCountdown.
                startCountdown();
                break;
            //点击注册
            case R.id.regist_btn:
                // Emptiness is checked before any format rule, so one toast covers all missing
                // fields.
                if (TextUtils.isEmpty(verificationCodeInput) || TextUtils.isEmpty(userName) || TextUtils.isEmpty(phoneNo)
                        || TextUtils.isEmpty(password)) {
                    ToastUtils.showToast("注册信息不全，请完善");
                    return;
                }

                //注册校验手机号码是否正确
                if (!StringUtil.isMobileNO(etPhone.getText().toString())) {
                    ToastUtils.showToast("手机号码不正确");
                    break;
                }

                //注册时校验格式问题
                if (userName.length() < 3 || userName.length() > 12) {
                    ToastUtils.showToast("请输入3-12个字符的用户名");
                    return;
                }
                if (!FieldValidator.isValidUsername(userName)) {
                    ToastUtils.showToast("用户名支持中/英文和数字");
                    etUserName.selectAll();
                    return;
                }

                if (password.length() < 6 || password.length() > 20) {
                    ToastUtils.showToast("请输入6-20位英文、数字组成的密码");
                    return;
                }
                if (!StringUtil.isPassword(password)) {
                    ToastUtils.showToast("密码格式错误");
                    return;
                }

                if (!cbAgree.isChecked()) {
                    ToastUtils.showToast("请阅读并同意《移睿云病历服务协议》");
                    break;
                }

                //传回来的code是加密后的，需要先加密再比较
                String md5Code = MD5Generator.MD5(verificationCodeInput);
                if (!md5Code.equals(serverCode) || !serverMobile.equals(etPhone.getText().toString())) {
                    ToastUtils.showToast("验证码错误");
                    return;
                } else {
                    registerUser();
                }
                break;
            //点击查看服务条款
            case R.id.tv_server_items:
                // The terms URL comes from shared preferences with "" as default and is opened
                // with the LAW_ITEMS url type.
                String url = (String) SPUtils.get(context, PrefKeys.SERVER_URL, "");
                Intent intent = new Intent(context, HtmlActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("urlType", UrlType.LAW_ITEMS.getCode().intValue());
                startActivity(intent);
                break;
            default:
                break;
        }
    }


    /**
     * 开始倒计时
     */
    private void startCountdown() {
        // Example: after a send to number A, clicking again with A during the countdown gives true
        // here and nothing is sent; switching to a valid number B gives false and a new code is
        // sent.
        boolean isMobileSame = etPhone.getText().toString().equals(lastSentPhone);

        /*
            1.*正常计时时，同一手机号下，不会刷新验证码；
            2.*手机号改变时，不论是否过期，都会刷新验证码；
            3.*验证码过期后，无论是否为同一手机号下，都会刷新验证码。
         */
        //过期后，再次点击都刷新验证码
        if (codeExpired) {
            // Once expired, the same number counts as different so a fresh code is sent.
            isMobileSame = false;
        }
        //倒计时期间，手机号相同不能再次发送验证码发送验证。
        if (isPhoneValid && !isMobileSame) {
            // Older countdowns are cancelled so only one timer updates the label.
            for (Timer timer : timers) {
                timer.cancel();
            }
            timers.clear();

            // Clearing the flag blocks further sends until the watcher, a focus check, the
            // countdown end or a failed send sets it again.
            isPhoneValid = false;

            requestVerifyCode();

            // A one-element array lets the anonymous task decrement the count. The first tick
            // comes after 1000 ms and then one per second, so the label shows 59 down to 0, and
            // the tick after that shows the retry text: about 61 seconds in all.
            final int[] time = {60};
            tvGetCode.setText("获取(" + time[0] + ")");

            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Trace: at 1 the tick lowers it to 0 and shows "获取(0)"; the next tick finds 0
                    // and takes the else branch.
                    if (time[0] > 0) {
                        --time[0];

                        // TimerTask runs on the timer's own thread, so view updates are posted to
                        // the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvGetCode.setText("获取(" + time[0] + ")");
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvGetCode.setText("重新获取");
                                codeExpired = true;        //验证码失效
                            }
                        });

                        // After expiry, the phone counts as valid again so the same number can be
                        // resent.
                        isPhoneValid = true;
                        // Cancelling ends this timer; it stays in the list until the next clear.
                        timer.cancel();
                    }
                }
            }, 1000, 1000);
            timers.add(timer);
        }
    }


    /**
     * 获取验证码
     */
    private void requestVerifyCode() {
        final String type = MsgType.Msg_regist.getCode();   //类型
        // Recorded before the request, so later clicks are compared with the number this code was
        // sent to.
        lastSentPhone = etPhone.getText().toString();      //发送手机号
        codeExpired = false;

        ApiClient.request(UrlBuilder.build("/app/sendIdentifyCode",
                new String[]{"type", "mobile"},
                new String[]{type, lastSentPhone}), new ResponseCallback("utf-8") {

            @Override
            public void onSuccess(BaseEntry response) {

                // Only error code 0 stores anything; other codes leave serverCode and serverMobile
                // as they were.
                switch (response.getErrCode()) {
                    case 0:
                        String data;
                        try {
                            data = response.getData();

                            // The same data is read twice: fastjson fills verificationCode, and
                            // org.json supplies the code and mobile strings that the register
                            // check compares. A JSONException leaves the previous values in place.
                            verificationCode = JSON.parseObject(data, MsgVerificationCode.class);
                            JSONObject json = new JSONObject(data);
                            serverCode = (String) json.get("code");
                            serverMobile = (String) json.get("mobile");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {

                super.onFailure(statusCode, headers, rawJsonResponse, response);
                // Error 11 undoes the countdown: timers are cancelled, the phone is marked valid
                // and the code expired, so the user can request again at once.
                switch (response.getErrCode()) {
                    case 11:
                        for (Timer timer : timers) {
                            timer.cancel();
                        }
                        timers.clear();
                        isPhoneValid = true;
                        codeExpired = true;
                        tvGetCode.setText("获取");
                        break;
                }

            }
        });
    }

    //失去焦点
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus-loss checks only show toasts; they never block input or clear a field.
        if (v == etPhone && !hasFocus) {
            String phoneNO = etPhone.getText().toString();
            if (TextUtils.isEmpty(phoneNO)) {
                ToastUtils.showToast("手机号不能为空");
            } else {
                boolean isMobileNo = StringUtil.isMobileNO(phoneNO);
                // A valid number enables sending, but an invalid one does not clear the flag here;
                // the text watcher does that.
                if (isMobileNo) {
                    isPhoneValid = true;
                    //手机号有效后改变lastPhone
                    lastPhone = etPhone.getText().toString();
                } else {
                    ToastUtils.showToast("手机号码不正确");
                }
            }
        } else if (v == etUserName && !hasFocus) {
            //用户名长度应在3-12个字符
            String userName = etUserName.getText().toString() == null ? "" : etUserName.getText().toString();
            // Same 3–12 character rule as the register branch; on a length failure the
            // character-set check is skipped.
            if (userName.length() < 3 || userName.length() > 12) {
                ToastUtils.showToast("请输入3-12个字符的用户名");
                return;
            }
            if (!FieldValidator.isValidUsername(userName)) {
                ToastUtils.showToast("用户名支持中/英文和数字");
                etUserName.selectAll();
            }
        } else if (v == etPassword && !hasFocus) {
            String password = etPassword.getText().toString() == null ? "" : etPassword.getText().toString();

            // Same 6–20 length rule as the register branch, but the format failure below shows a
            // different toast.
            if (password.length() < 6 || password.length() > 20) {
                ToastUtils.showToast("请输入6-20位英文、数字组成的密码");
                return;
            }
            if (!StringUtil.isPassword(password)) {
                ToastUtils.showToast("密码不可包含特殊字符");
            }
        }
    }
}
