/*
 * Lets a user reset a forgotten password by phone number, SMS code and a new password. Typing in
 * the phone field sets isValid, which gates the get-code request. A successful request starts a
 * one-second Timer countdown on the code label. Certain server replies instead show an in-app
 * image-code dialog that re-sends the request with valid set to true. Submitting hashes the code
 * and the new password, posts them, and on success caches the account and opens the login screen.
 * Running timers are kept in timerList and cancelled before a new countdown, on some server
 * replies and in onDestroy.
 */
package com.landatro.mobilemrb.launcher.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.enums.MsgType;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.MD5Generator;
import com.landatro.mobilemrb.utils.StringUtil;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.zhuxing.frame.appManager.StackManager;
import com.zhuxing.frame.utils.NetUtils;
import com.zhuxing.frame.utils.VerifyCodeUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Description：重置密码
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {

    private TitleBarView title_bar;
    private Button bt_finished;
    private EditText et_phone;
    private EditText et_code;
    private EditText et_newPassword;
    private TextView tv_get_code;

    /**
     * Goes true when the phone field holds 11 characters that pass StringUtil.isMobileNO. It goes
     * false while a countdown runs, so taps on the get-code label do nothing until the countdown
     * ends or the server answers with code 5 or 11.
     */
    private boolean isValid = false;//是否可以获取验证码
    private AlertDialog alertDialog;
    /**
     * Holds at most one live countdown Timer, because beginCountTime cancels and clears the list
     * before adding a new one.
     */
    private ArrayList<Timer> timerList = new ArrayList<>();
    /**
     * Set from the data of a reply with error code 0.
     */
    private String data;
    private boolean isReGetCode = false;//倒计时结束就变为true，重新获取验证码


    @Override
    protected int getLayoutView() {
        return R.layout.activity_reset_password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first, because initTitleBar and initListener use the views it looks
        // up.
        initView();
        initTitleBar();
        initDate();
        initListener();
    }

    @Override
    public void initWidget() {

    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a running countdown from posting label updates after the activity is
        // gone.
        for (Timer timer : timerList) {
            timer.cancel();
        }
        timerList.clear();
        super.onDestroy();
    }

    private void initView() {
        title_bar = (TitleBarView) findViewById(R.id.title_bar);
        bt_finished = (Button) findViewById(R.id.bt_finished);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_code = (EditText) findViewById(R.id.et_code);
        et_newPassword = (EditText) findViewById(R.id.et_newPassword);
        tv_get_code = (TextView) findViewById(R.id.tv_get_code);
    }

    private void initDate() {

    }

    private void initListener() {
        title_bar.getBtnLeft().setOnClickListener(this);
        bt_finished.setOnClickListener(this);
        tv_get_code.setOnClickListener(this);

        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs on every edit, so isValid tracks the current text, e.g. deleting one digit
                // from an 11-digit number makes it false.
                if (charSequence.length() == 11 && StringUtil.isMobileNO(charSequence.toString())) {
                    isValid = true;
                } else {
                    isValid = false;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void initTitleBar() {
        title_bar.setTitleText("重置密码");
        title_bar.setBtnLeft(R.mipmap.nav_back);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_btn_left:
                finish();
                break;
            case R.id.tv_get_code:
                // Phone format and network are checked before isValid, so those failures show a
                // toast while a running countdown (isValid false) makes the tap silently do
                // nothing.
                String phone = et_phone.getText().toString() == null ? "" : et_phone.getText().toString();
                if (!StringUtil.isMobileNO(phone)) {
                    ToastUtils.showToast("手机号码不正确");
                    return;
                }
                if (TextUtils.isEmpty(NetUtils.GetNetworkType(this))) {
                    // An empty network type from NetUtils is taken to mean there is no connection.
                    ToastUtils.showBottomToast(R.string.tip_no_internet);
                    return;
                }
                if(isValid) {
                    // false here means the image code has not been passed yet, and the dialog's
                    // confirm button later calls this with true.
                    getMsgCodeByServer(false);
                }

                break;
            case R.id.bt_finished:
                String resultPhone = et_phone.getText().toString().trim();
                String code = et_code.getText().toString().trim();
                String newPassword = et_newPassword.getText().toString().trim();
                if(TextUtils.isEmpty(resultPhone) || TextUtils.isEmpty(code)) {
                    ToastUtils.showToast("手机号或验证码不能为空");
                    return;
                }
                if(!StringUtil.isMobileNO(resultPhone)) {
                    ToastUtils.showToast("手机号码不正确");
                    return;
                }
                // The SMS code must be exactly four characters after trimming, e.g. "123" or
                // "12345" is rejected before any request is made.
                if(code.length() != 4) {
                    ToastUtils.showToast("验证码错误");
                    return;
                }
                // The toast asks for 6 to 20 letters and digits, and StringUtil.isPassword decides
                // what is accepted.
                if(! StringUtil.isPassword(newPassword)) {
                    ToastUtils.showToast("请输入6-20位英文、数字组成的密码");
                    return;
                }
                if (TextUtils.isEmpty(NetUtils.GetNetworkType(this))) {
                    ToastUtils.showBottomToast(R.string.tip_no_internet);
                    return;
                }
                // 把验证码的MD5密文，连同新密码、手机号发送给服务器
                String md5Code = MD5Generator.MD5(code);
                goToLogin(resultPhone, newPassword, md5Code);
                break;
        }

    }

    /**
     * 从服务器获取验证码
     * @param valid 是否已通过图片验证码
     */
    private void getMsgCodeByServer(boolean valid) {
        // Sends type, mobile and the image-code flag as query parameters of a GET request.
        String type = MsgType.MSG_RESET_PASSWORD.getCode();
        String mobile = et_phone.getText().toString().trim();
        isReGetCode = false;
        HttpHelper.get(UrlWrapper.getRequestUrl("/app/sendIdentifyCode##1.3.0##", new String[] {"type", "mobile", "isValid"}, new String[] {type, mobile, String.valueOf(valid)}), new BaseEntryResponse("utf-8") {
            @Override
            public void success(final BaseEntry baseEntry) {
                // Only error code 0 starts the countdown and keeps the reply's data.
                switch (baseEntry.getErrCode()) {
                    case 0:
                        data = baseEntry.getData();
                        beginCountTime();
                        break;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                // These codes are handled after the superclass onSuccess has run. Codes 5 and 11
                // stop any countdown and make the label tappable again, and differ only in the
                // label text they set.
                switch (response.getErrCode()) {
                    case 5:
                        for (Timer timer : timerList) {
                            timer.cancel();
                        }
                        timerList.clear();
                        isValid = true;
                        isReGetCode = true;
                        tv_get_code.setText("重新获取");
                        break;
                    case 56://需要图片验证码
                        // Opens the image-code dialog, whose confirm button repeats this request
                        // with valid set to true.
                        dialogNativeVerifyCode();
                        break;
                    case 11:
                        for (Timer timer : timerList) {
                            timer.cancel();
                        }
                        timerList.clear();
                        isValid = true;
                        isReGetCode = true;
                        tv_get_code.setText("获取");
                        break;
                }
            }
        });
    }


    /**
     * 开启倒计时
     */
    private void beginCountTime() {
        // Cancelling first keeps a single countdown, so two timers never write to the label at
        // once.
        for (Timer timer : timerList) {
            timer.cancel();
        }
        timerList.clear();
        isValid = false;
        // A one-element array, because the anonymous TimerTask cannot assign a captured local but
        // can change an array slot.
        final int[] time = {60};
        tv_get_code.setText("获取" + "(" + time[0] + ")");
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Trace: the label shows 60 at once, 59 after one second, and 0 after sixty. The
                // tick at sixty-one seconds finds 0, shows the re-get text, sets isValid and
                // cancels this timer.
                if (time[0] > 0) {
                    time[0]--;
                    // TimerTask runs on the Timer's background thread, so label changes are posted
                    // to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_get_code.setText("获取" + "(" + time[0] + ")");
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_get_code.setText("重新获取");
                            isReGetCode = true;
                        }
                    });
                    isValid = true;
                    timer.cancel();
                }
            }
        }, 1000, 1000);
        timerList.add(timer);
    }

    /**
     * 发送 手机号、验证码MD5密文、新密码
     *
     * @param mobile   向验证码短信发送的手机号
     * @param password 新的密码明文
     * @param md5Code  验证码明文的MD5密文
     */
    private void goToLogin(final String mobile, final String password, String md5Code) {

        // 将新密码MD5编码
        String password_md5 = MD5Generator.MD5(password);

        // The body holds the phone, the MD5 of the new password and the MD5 of the SMS code, sent
        // as JSON.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mobile", mobile);
        jsonObject.put("password", password_md5);
        jsonObject.put("code", md5Code);

        StringEntity stringEntity = new StringEntity(jsonObject.toString(), Constant.URIEncoding);
        HttpHelper.post(this, UrlWrapper.getRequestUrl("/app/user/forget_mobile##1.2.9##", new String[] {}, new String[] {}), stringEntity, ContentType.APPLICATION_JSON.getMimeType(), new BaseEntryResponse() {
            @Override
            public void success(BaseEntry baseEntry) {
                // The cache gets the password as typed, not password_md5.
                CacheUtils.saveUserAccount(mobile);
                CacheUtils.saveUserPassword(password);
                Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
                startActivity(intent);
                // Also closes any open PasswordLoginActivity, so the new LoginActivity is what the
                // user returns to.
                StackManager.getAppManager().finishActivity(PasswordLoginActivity.class);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
            }

            @Override
            public void onStart() {
                super.onStart();
            }
        });
    }


    private void dialogNativeVerifyCode() {
        // The VerifyCodeUtils singleton makes the image and also holds the code that the confirm
        // button compares against.
        final Bitmap bitmap = VerifyCodeUtils.getInstance().createBitmap();
        if (alertDialog == null) {
            // Built once and reused on later calls. It cannot be cancelled by back or an outside
            // tap, so only the two buttons close it.
            alertDialog = new AlertDialog.Builder(this).setCancelable(false).create();
            alertDialog.setOwnerActivity(this);
        }
        alertDialog.setView(new EditText(this));
        // show is skipped if the activity is finishing.
        if (alertDialog != null && alertDialog.getOwnerActivity() != null && !alertDialog.getOwnerActivity().isFinishing()) {
            alertDialog.show();
        }
        // The custom layout replaces the window content, so the views below are looked up in the
        // window after this call.
        alertDialog.getWindow().setContentView(R.layout.dialog_native_verifycode);
        final ImageView iv_verifyCode = (ImageView) alertDialog.getWindow().findViewById(R.id.iv_verifyCode);
        final ImageView iv_refresh = (ImageView) alertDialog.getWindow().findViewById(R.id.iv_refresh);
        iv_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new bitmap replaces the singleton's code, so the old image's text no longer
                // matches.
                Bitmap refreshBitmap = VerifyCodeUtils.getInstance().createBitmap();
                iv_verifyCode.setImageBitmap(refreshBitmap);
            }
        });
        final EditText et_verifyCode = (EditText) alertDialog.getWindow().findViewById(R.id.et_verifyCode);
        iv_verifyCode.setImageBitmap(bitmap);
        alertDialog.getWindow().findViewById(R.id.btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (alertDialog != null && alertDialog.getOwnerActivity() != null && !alertDialog.getOwnerActivity().isFinishing()) {
                    alertDialog.dismiss();
                }
            }
        });
        alertDialog.getWindow().findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Case and surrounding spaces are ignored, e.g. " ab3k " matches a code of "AB3K".
                if (VerifyCodeUtils.getInstance().getCode().equalsIgnoreCase(et_verifyCode.getText().toString().trim())) {
                    getMsgCodeByServer(true);
                    if (alertDialog != null && alertDialog.getOwnerActivity() != null && !alertDialog.getOwnerActivity().isFinishing()) {
                        alertDialog.dismiss();
                    }
                } else {
                    ToastUtils.showToast("验证码错误");
                    // A wrong entry triggers the refresh button, so a new image is shown before
                    // the next try.
                    iv_refresh.performClick();
                }
            }
        });
    }

}
