/*
 * Runs quick registration by phone number: the user asks for an SMS code, enters it with a
 * password, accepts the service agreement and submits. Asking for a code calls getMsgCodeByServer;
 * on success the returned data is kept in data and beginCountTime starts a 60-second countdown on
 * the code label. Error 56 opens a local image check, and passing that check repeats the request
 * with isValid set to true. regist posts MD5 hashes of the password and code together with data,
 * and on success caches the account, stores the user and opens MainActivity. isValid, isReGetCode
 * and timerList hold the shared state, and each path that restarts or ends a countdown cancels and
 * clears timerList first.
 */
package com.landatro.mobilemrb.launcher.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.AppConfig;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.enums.MsgType;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.home.vo.User;
import com.landatro.mobilemrb.others.ui.HtmlActivity;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.MD5Generator;
import com.landatro.mobilemrb.utils.StringUtil;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.zhuxing.frame.utils.NetUtils;
import com.zhuxing.frame.utils.SPUtils;
import com.zhuxing.frame.utils.VerifyCodeUtils;
import com.zhuxing.frame.utils.encrypt.DeviceUtiles;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 快速注册
 */
public class RegistActivity extends BaseActivity implements View.OnClickListener {

    private TitleBarView titleBarView;
    private EditText phone_no;
    private EditText et_password;
    private Button regist_btn;
    /**
     * Gates the get-code button. Typing sets it to whether the phone text has 11 characters and
     * passes isMobileNO. beginCountTime sets it false, and the countdown end, a register failure
     * and code errors 5 and 11 set it true.
     */
    private boolean isValid = false;
    private EditText et_verification;
    private TextView tv_get_code;
    private User user;
    private CheckBox cb_isagree;
    private TextView tv_server_items;

    @Override
    protected int getLayoutView() {
        return R.layout.acitvity_regist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initDate();
        initListener();
    }

    @Override
    public void initWidget() {

    }

    private void initView() {
        titleBarView = (TitleBarView) findViewById(R.id.title_bar);
        phone_no = (EditText) findViewById(R.id.phone_no);
        et_password = (EditText) findViewById(R.id.password);
        regist_btn = (Button) findViewById(R.id.regist_btn);
        et_verification = (EditText) findViewById(R.id.et_verification);
        tv_get_code = (TextView) findViewById(R.id.tv_get_code);
        cb_isagree = (CheckBox) findViewById(R.id.cb_isagree);
        tv_server_items = (TextView) findViewById(R.id.tv_server_items);
    }

    private void initDate() {
        titleBarView.setTitleText(R.string.quick_register);
        titleBarView.setBtnLeft(R.mipmap.nav_back);
        // The agreement box starts checked, so the register check on it passes unless the user
        // clears it.
        cb_isagree.setChecked(true);

        regist_btn.setClickable(true);

    }


    private void initListener() {
        titleBarView.getBtnLeft().setOnClickListener(this);
        regist_btn.setOnClickListener(this);
        tv_get_code.setOnClickListener(this);
        tv_server_items.setOnClickListener(this);

        phone_no.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 11 && StringUtil.isMobileNO(s.toString())) {
                    isValid = true;
                } else {
                    isValid = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private String code;
    private String phone;
    /**
     * Assigned only in regist. onClick reads the password into a local variable of the same name,
     * so this field holds the value regist sent, which the success callback caches.
     */
    private String password;
    /**
     * Data from the last successful code request, sent as content with the registration. It stays
     * null until a request succeeds.
     */
    private String data;

    @Override
    public void onClick(View v) {

        // Read before the switch, so every branch and the later regist call see the current
        // inputs.
        code = et_verification.getText().toString();
        phone = phone_no.getText().toString();
        String password = et_password.getText().toString();

        switch (v.getId()) {
            case R.id.tv_get_code:
                if(!StringUtil.isMobileNO(phone_no.getText().toString())){
                    ToastUtils.showToast("手机号码不正确");
                }else {
                    if (TextUtils.isEmpty(NetUtils.GetNetworkType(this))) {
                        ToastUtils.showBottomToast(R.string.tip_no_internet);
                    } else {
                        // isValid is false while a countdown runs, so taps during it send nothing.
                        if (isValid) {
                            getMsgCodeByServer(false);
                        }
                    }
                }
                break;
            case R.id.title_btn_left:
                finish();
                break;
            case R.id.tv_server_items:
                //服务协议
                String url = (String) SPUtils.get(this, Constant.LAW_CLAUSE, "");
                Intent intent = new Intent(this, HtmlActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("urlType", 2);
                startActivity(intent);
                break;

            case R.id.regist_btn:
                // Checks run in order and stop at the first failure: empty fields, phone format,
                // length 6 to 20, isPassword, then the checkbox. For example, a 5-character
                // password gets the length message before its format is checked.
                if(TextUtils.isEmpty(code) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)){
                    ToastUtils.showToast("注册信息不全，请完善");
                }else{
                    if(!StringUtil.isMobileNO(phone_no.getText().toString())){
                        ToastUtils.showToast("手机号码不正确");
                    }else {
                        if(password.length() < 6 || password.length()>20 ){
                            ToastUtils.showToast("请输入6-20位英文、数字组成的密码");
                        }else if(!StringUtil.isPassword(password)){
                            ToastUtils.showToast("密码格式错误");
                        }else if(!cb_isagree.isChecked()){
                            ToastUtils.showToast("请阅读并同意《服务协议》");
                        }else{
                            regist();
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    //注册请求
    private void regist() {

        // Refills the field from the input, so the success callback caches the same password whose
        // MD5 is sent.
        password = et_password.getText().toString();
        String password_md5 = MD5Generator.MD5(password);
        String version = MainApplication.APP_VERSION_NAME;
        String sysVersion = Build.VERSION.RELEASE;
        // The appToken value is sent both as deviceCode and as deviceId.
        String deviceCode = (String) SPUtils.get(MainApplication.getContext(), "appToken", "");
        String sLocation = (String) SPUtils.get(this, "GaoDe_Location", "");
        String province = "";
        String city = "";
        String longitude = "";
        String latitude = "";
        String msgCode = et_verification.getText().toString().trim();
        String msgCode_md5 = MD5Generator.MD5(msgCode);

        String phoneMode = DeviceUtiles.getDeviceBrand() +
                DeviceUtiles.getDeviceModel();
        String phoneVersion = deviceCode;
        String pushPlatType = AppConfig.pushPlatType;  //推送平台标识
        String pushDeviceToken = AppConfig.pushDeviceToken;  //推送返回的 deviceToken

        // The location is a JSON string saved under GaoDe_Location. When it is absent, the four
        // location fields are sent as empty strings.
        if (!TextUtils.isEmpty(sLocation)) {
            JSONObject jsonObject = JSON.parseObject(sLocation);
            province = jsonObject.getString("province");
            city = jsonObject.getString("city");
            longitude = jsonObject.getString("longitude");
            latitude = jsonObject.getString("latitude");
        }

        // If brand plus model is empty, the model is sent as Android.
        if (TextUtils.isEmpty(phoneMode)) {
            phoneMode = "Android";
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mobile", phone);
        jsonObject.put("password", password_md5);
        jsonObject.put("version", version);
        jsonObject.put("sysVersion", sysVersion);
        jsonObject.put("deviceCode", deviceCode);
        jsonObject.put("province", province);
        jsonObject.put("city", city);
        jsonObject.put("longitude", longitude);
        jsonObject.put("latitude", latitude);
        jsonObject.put("code", msgCode_md5);  //验证码
        jsonObject.put("content", data);  //请求验证码接口返回的值
        jsonObject.put("deviceModel", phoneMode);  //手机品牌以及型号
        jsonObject.put("deviceId", phoneVersion);
        jsonObject.put("pushPlatType", pushPlatType);
        jsonObject.put("pushDeviceToken", pushDeviceToken);

        StringEntity entity = new StringEntity(jsonObject.toString(), Constant.URIEncoding);
        // No query parameters are added for the register endpoint.
        String masterUrl = UrlWrapper.getRequestUrl("/app/user/register##1.3.2##", new String[]{}, new String[]{});

        HttpHelper.post(this, masterUrl, entity, ContentType.APPLICATION_JSON.getMimeType(), new BaseEntryResponse() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);

                // errCode 0 means the account was registered; any other code only re-enables the
                // button.
                if (response.getErrCode() == 0) {
                    //取消验证码倒计时
                    for (Timer timer : timerList) {
                        // Stops the countdown so that no TimerTask writes to the label after
                        // finish.
                        timer.cancel();
                    }
                    timerList.clear();
                    //保存用户账号密码
                    CacheUtils.saveUserAccount(phone);
                    CacheUtils.saveUserPassword(password);

                    String data = response.getData();
                    // The ticket is saved only when the data parses to a user, while saveUser is
                    // called with whatever the parse returned.
                    user = JSON.parseObject(data, User.class);
                    MainApplication.saveUser(user);
                    if (user != null) {
                        SPUtils.put(RegistActivity.this, "ticket", user.getTicket());
                    }
                    //清空关注表
                    CacheUtils.saveAttentions(MainApplication.getContext(), null);
                    Intent intent = new Intent(RegistActivity.this, MainActivity.class);
                    //传递参数isFromRegist为true表示是快速注册
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isFromRegist", true);
                    bundle.putInt("updateAttentions", 1);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }

                // Runs for every errCode and undoes the disable from onStart.
                regist_btn.setClickable(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                // A failed request re-enables the button and ends the countdown, so a new code can
                // be requested at once.
                regist_btn.setClickable(true);

                for (Timer timer : timerList) {
                    timer.cancel();
                }
                timerList.clear();
                isValid = true;
                isReGetCode = true;
                tv_get_code.setText("重新获取");
            }

            @Override
            public void onStart() {
                super.onStart();
                // Disabled while the request is in flight, so repeated taps do not post again.
                regist_btn.setClickable(false);
            }
        });
    }

    /**
     * valid is sent as the isValid query parameter: false from the get-code button, and true after
     * the image check passes.
     */
    private void getMsgCodeByServer(boolean valid) {

        String type = MsgType.Msg_regist.getCode();
        String mobile = phone_no.getText().toString().trim();

        // Cleared at the start of each request; the countdown end and the error paths set it true
        // again.
        isReGetCode = false;

        String apiName = "/app/sendIdentifyCode##1.3.0##";
        String mobileUrl = UrlWrapper.getRequestUrl(apiName, new String[]{"type", "mobile", "isValid"},
                new String[]{type, mobile, String.valueOf(valid)});

        HttpHelper.get(mobileUrl, new BaseEntryResponse("utf-8") {
            @Override
            public void success(BaseEntry baseEntry) {
                // errCode 0 is handled here, and other codes are handled in onSuccess below.
                switch (baseEntry.getErrCode()) {
                    case 0:
                        data = baseEntry.getData();
                        beginCountTime();
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                int errCode = response.getErrCode();

                // Codes 11 and 5 both end the countdown and allow a new request, differing only in
                // the label text. Code 56 asks for the image check, and other codes change nothing
                // here.
                if (errCode == 11) {
                    for (Timer timer : timerList) {
                        timer.cancel();
                    }
                    timerList.clear();
                    isValid = true;
                    isReGetCode = true;
                    tv_get_code.setText("获取");
                } else if (errCode == 5) {
                    for (Timer timer : timerList) {
                        timer.cancel();
                    }
                    timerList.clear();
                    isValid = true;
                    isReGetCode = true;
                    tv_get_code.setText("重新获取");
                } else if (errCode == 56) {
                    dialogNativeVerifyCode();       // 显示图片验证码
                }
            }
        });

    }

    private boolean isReGetCode = false;

    //60秒倒计时
    private void beginCountTime() {
        // Cancels any running countdown first, so only one timer drives the label.
        for (Timer timer : timerList) {
            timer.cancel();
        }
        timerList.clear();
        isValid = false;
        // Held in a one-element array so that the anonymous TimerTask can change it.
        final int[] time = new int[]{60};
        tv_get_code.setText("获取(" + time[0] + ")");
        final Timer timer = new Timer();
        // Ticks start after 1000 ms and repeat every 1000 ms on the Timer's own thread, so label
        // changes go through runOnUiThread. Trace: the label starts at 60 and the 60th tick shows
        // 0. The 61st tick finds 0, resets the label, sets isValid and cancels the timer, about 61
        // seconds after the start.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (time[0] == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_get_code.setText("重新获取");
                            isReGetCode = true;
                        }
                    });
                    // Set directly on the timer thread, while the label change is posted to the UI
                    // thread.
                    isValid = true;
                    timer.cancel();
                } else {
                    time[0]--;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_get_code.setText("获取(" + time[0] + ")");
                        }
                    });
                }
            }
        }, 1000, 1000);
        // The timer stays in the list after it cancels itself and is removed at the next clear.
        timerList.add(timer);
    }

    /**
     * Every countdown timer started. They are cancelled and cleared on restart, on register
     * success or failure, on code errors 5 and 11, and in onDestroy.
     */
    private ArrayList<Timer> timerList = new ArrayList<>();

    @Override
    protected void onDestroy() {
        // Cancelled before the activity is destroyed, so no later tick posts label updates.
        for (Timer timer : timerList) {
            timer.cancel();
        }
        timerList.clear();
        super.onDestroy();
    }


    /**
     * Created once and reused for each image check.
     */
    private AlertDialog alertDialog;

    private void dialogNativeVerifyCode() {
        final Bitmap bitmap = VerifyCodeUtils.getInstance().createBitmap();

        if (alertDialog == null) {
            // Not cancelable, so it closes only through its own buttons.
            alertDialog = new AlertDialog.Builder(this).setCancelable(false).create();
            alertDialog.setOwnerActivity(this);
        }
        EditText et = new EditText(this);
        alertDialog.setView(et);
        // Shown only while the owner activity is not finishing.
        if (alertDialog != null && alertDialog.getOwnerActivity() != null && !alertDialog.getOwnerActivity().isFinishing()) {
            alertDialog.show();
        }

        // Set after show, because an AlertDialog installs its own layout when first shown and
        // would replace content set earlier.
        alertDialog.getWindow().setContentView(R.layout.dialog_native_verifycode);
        final ImageView iv_verifyCode = (ImageView) alertDialog.getWindow().findViewById(R.id.iv_verifyCode);
        final ImageView iv_refresh = (ImageView) alertDialog.getWindow().findViewById(R.id.iv_refresh);
        iv_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap draws a new image from the shared VerifyCodeUtils instance.
                Bitmap refreshBitmap = VerifyCodeUtils.getInstance().createBitmap();
                iv_verifyCode.setImageBitmap(refreshBitmap);
            }
        });

        final EditText et_verifyCode = (EditText) alertDialog.getWindow().findViewById(R.id.et_verifyCode);
        iv_verifyCode.setImageBitmap(bitmap);

        alertDialog.getWindow().findViewById(R.id.btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (alertDialog != null && alertDialog.getOwnerActivity() != null &&
                        !alertDialog.getOwnerActivity().isFinishing()) {
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.getWindow().findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Compares the trimmed input with VerifyCodeUtils.getCode(), ignoring case. A
                // match repeats the code request with valid set to true and closes the dialog.
                if (VerifyCodeUtils.getInstance().getCode().equalsIgnoreCase(et_verifyCode.getText().toString().trim())){
                    getMsgCodeByServer(true);
                    if (alertDialog != null && alertDialog.getOwnerActivity() != null &&
                            !alertDialog.getOwnerActivity().isFinishing()) {
                        alertDialog.dismiss();
                    }
                } else {
                    ToastUtils.showToast("验证码错误");
                    // A wrong entry shows a toast and draws a new image by running the refresh
                    // listener.
                    iv_refresh.performClick();
                }
            }
        });

    }
}
