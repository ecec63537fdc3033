/*
 * Lets the user change their phone number through an SMS code. Tapping the get-code text asks
 * sendIdentifyCode for a code for a new number that differs from the "phone" extra and passes
 * StringUtil.isMobileNO. A successful reply stores the returned data string and starts a 60-second
 * countdown on a Timer. Certain reply codes instead stop the countdown or open a local image-code
 * dialog; a correct image code repeats the request with isValid=true. The right title button
 * checks a four-character code and the password, then posts JSON with MD5 digests, the new number
 * and the stored data to modify_mobile. Success updates the cached User and returns the number
 * through setResult.
 */
package com.landatro.mobilemrb.others.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.enums.MsgType;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.home.vo.User;
import com.landatro.mobilemrb.utils.MD5Generator;
import com.landatro.mobilemrb.utils.StringUtil;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.zhuxing.frame.utils.NetUtils;
import com.zhuxing.frame.utils.SoftInputUtils;
import com.zhuxing.frame.utils.VerifyCodeUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 修改手机号
 */
public class AlterUserPhoneActivity extends BaseActivity implements View.OnClickListener {
    private TitleBarView title_bar;
    private ImageButton btnLeft;
    private ImageButton btnRight;
    private EditText et_phone;
    private EditText et_code;
    private TextView tv_get_code;
    private EditText et_password;
    /**
     * The number the screen was opened with; a code request for this same number is refused.
     */
    private String phone;
    /**
     * Gates code requests. initData sets it when an original number exists, and the text watcher
     * sets it for an 11-character valid number. A running countdown clears it, and it is restored
     * when the countdown ends or a request fails.
     */
    private boolean isValid = false;
    /**
     * Holds countdown timers so they can be cancelled. A new countdown cancels and clears all
     * previous ones first, so normally at most one is running.
     */
    private ArrayList<Timer> timerList = new ArrayList<>();
    /**
     * Reset to false at each code request and set to true when the countdown ends or the reply
     * carries error code 11 or 5.
     */
    private boolean isReGetCode = false;
    /**
     * The data string from the last code reply with error code 0, echoed back as "content" in the
     * modify request.
     */
    private String data;
    /**
     * Created on the first image-code prompt and reused afterwards.
     */
    private AlertDialog alertDialog;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_personal_alter_phone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        initListener();
    }

    @Override
    protected void onDestroy() {
        // Timers run on their own threads, so they are stopped here to keep them from updating the
        // label after the screen is gone.
        for (Timer timer : timerList) {
            timer.cancel();
        }
        timerList.clear();
        super.onDestroy();
    }

    @Override
    public void initWidget() {

    }

    private void initView() {
        title_bar = (TitleBarView) findViewById(R.id.title_bar);
        btnLeft = title_bar.getBtnLeft();
        btnRight = title_bar.getBtnRight();
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_code = (EditText) findViewById(R.id.et_code);
        tv_get_code = (TextView) findViewById(R.id.tv_get_code);
        et_password = (EditText) findViewById(R.id.et_password);
    }

    private void initData() {
        title_bar.setTitleText("修改手机号");
        title_bar.setBtnLeft(R.mipmap.nav_back);
        title_bar.setBtnRight(R.mipmap.finish);
        phone = getIntent().getStringExtra("phone");
        // A non-empty original number enables the first code request before anything is typed.
        if (!TextUtils.isEmpty(phone)) {
            isValid = true;
        }

    }

    private void initListener() {
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
        tv_get_code.setOnClickListener(this);
        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any length other than 11 disables requests. For example, ten digits give false;
                // an eleventh digit that makes the number pass isMobileNO gives true.
                if (s.length() == 11) {
                    if (StringUtil.isMobileNO(s.toString())) {
                        isValid = true;
                    } else {
                        isValid = false;
                    }
                } else {
                    isValid = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_get_code:
                // A 20 ms vibration acknowledges the tap before any checks run.
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(20);
                if (phone.equals(et_phone.getText().toString())) {
                    ToastUtils.showToast("当前用户手机号不能修改");

                } else {
                    if (TextUtils.isEmpty(et_phone.getText().toString())) {
                        ToastUtils.showToast("手机号不能为空");
                    } else {
                        if (StringUtil.isMobileNO(et_phone.getText().toString())) {
                            // An empty network type is treated as offline, and the method returns
                            // before any request is made.
                            if (TextUtils.isEmpty(NetUtils.GetNetworkType(this))) {
                                ToastUtils.showBottomToast(R.string.tip_no_internet);
                                return;
                            }
                            // While a countdown runs isValid is false, so further taps do nothing
                            // and show no message.
                            if (isValid) {
                                // False marks a request made without the image-code step.
                                getMsgCodeByServer(false);

                            }

                        } else {
                            ToastUtils.showToast("手机号码不正确");
                        }
                    }
                }
                break;
            case R.id.title_btn_left:
                SoftInputUtils.hideSoftInputForced(this, et_phone);
                finish();
                break;
            case R.id.title_btn_right:
                String mobileCode = et_code.getText().toString();
                if (TextUtils.isEmpty(mobileCode)) {
                    ToastUtils.showToast("请输入验证码");
                    return;
                } else {
                    // Only the length is checked locally. For example, "12345" gets the toast, and
                    // any four characters proceed to savePhoneToServer.
                    if (mobileCode.length() == 4) {
                        MD5Generator.MD5(mobileCode);
                        savePhoneToServer();
                    } else {
                        ToastUtils.showToast("请输入正确验证码");
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * 保存修改手机号到服务器
     */
    private void savePhoneToServer() {
        final String userId = MainApplication.getCurrentUserId();

        String password = et_password.getText().toString();
        if(!TextUtils.isEmpty(userId)){
            // The password is checked only after the code passes, so this toast cannot appear
            // while the code field is empty or wrong-length.
            if (TextUtils.isEmpty(password) || !StringUtil.isPassword(password)) {
                ToastUtils.showToast("请输入6-20位英文、数字组成的密码");
                return;
            }
            String password_md5 = MD5Generator.MD5(password);
            // The code is trimmed here, although onClick checked the length of the untrimmed text.
            final String msgCode = et_code.getText().toString().trim();
            String msgCode_md5 = MD5Generator.MD5(msgCode);
            final String newMobile = et_phone.getText().toString();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", userId);
            jsonObject.put("newMobile", newMobile);
            jsonObject.put("password", password_md5);
            jsonObject.put("code", msgCode_md5);
            jsonObject.put("content", data);
            // The JSON text is sent as a StringEntity in Constant.URIEncoding with the
            // application/json content type.
            StringEntity stringEntity = new StringEntity(jsonObject.toString(), Constant.URIEncoding);
            HttpHelper.post(
                    this,
                    UrlWrapper.getRequestUrl(
                            "/app/user/modify_mobile##1.2.9##", new String[0], new String[0]), stringEntity, ContentType
                            .APPLICATION_JSON.getMimeType(), new BaseEntryResponse() {
                        @Override
                        public void success(BaseEntry baseEntry) {
                            ToastUtils.showToast("修改成功");
                            // The cached user is updated only when one exists, so the new number
                            // is stored locally without another fetch.
                            User user = MainApplication.getCurrentUser();
                            if(user != null){
                                user.setMobile(newMobile);
                                MainApplication.saveUser(user);
                            }

                            // Timers are cancelled but stay in the list; onDestroy cancels them
                            // again and clears it.
                            for (Timer timer : timerList) {
                                timer.cancel();
                            }
                            // 隐藏软键盘
                            ToastUtils.hideSoftInputForced(et_code);
                            Intent intent = new Intent();
                            intent.putExtra("new_user_phone", newMobile);
                            // The caller receives the new number under "new_user_phone" and must
                            // match this result code.
                            setResult(8208, intent);
                            AlterUserPhoneActivity.this.finish();


                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String
                                rawJsonData, BaseEntry errorResponse) {
                            // After the base handling, any countdown is stopped and code requests
                            // are re-enabled so the user can retry.
                            super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                            for (Timer timer : timerList) {
                                timer.cancel();
                            }
                            timerList.clear();
                            isValid = true;
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                        }
                    });

        }

    }

    /**
     * @param valid 是否调过验证码
     */
    private void getMsgCodeByServer(boolean valid) {
        // The message type comes from MsgType.MSG_AMEND_PHONE, and the trimmed phone text is the
        // target number.
        String type = MsgType.MSG_AMEND_PHONE.getCode();
        String mobile = et_phone.getText().toString().trim();
        isReGetCode = false;
        // isValid is true only when called from the image-code dialog after the typed characters
        // matched.
        HttpHelper.get(UrlWrapper.getRequestUrl("/app/sendIdentifyCode##1.3.0##",
                new
                        String[]{"type", "mobile", "isValid"}, new String[]{type, mobile, String.valueOf(valid)}),
                new BaseEntryResponse("utf-8") {
                    @Override
                    public void success(BaseEntry baseEntry) {
                        // Only error code 0 is handled here; it saves the reply data and starts
                        // the countdown.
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
                        int errCode = response.getErrCode();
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
                            dialogNativeVerifyCode();
                        }
                    }
                });
    }

    // 记时
    private void beginCountTime() {
        for (Timer timer : timerList) {
            timer.cancel();
        }
        timerList.clear();
        isValid = false;
        // A one-element array lets the TimerTask decrement a captured final value. It starts at
        // 60; each second-long tick lowers it, so the label reads 59 after one second and 0 after
        // sixty. The next tick switches the label and stops the timer.
        final int[] time = {60};
        tv_get_code.setText("获取(" + time[0] + ")");
        final Timer timer = new Timer();
        // The task runs on the Timer thread, so every label change is posted with runOnUiThread.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (time[0] > 0) {
                    time[0]--;
                    AlterUserPhoneActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_get_code.setText("获取(" + time[0] + ")");
                        }
                    });

                } else {
                    AlterUserPhoneActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_get_code.setText("重新获取");
                            isReGetCode = true;
                        }
                    });
                    // Requests are re-enabled directly on the Timer thread, and cancelling inside
                    // the task stops further ticks.
                    isValid = true;
                    timer.cancel();
                }
            }
        }, 1000, 1000);
        timerList.add(timer);
    }

    private void dialogNativeVerifyCode() {
        // The bitmap is shown below, and the positive button compares the input with
        // VerifyCodeUtils' getCode.
        final Bitmap bitmap = VerifyCodeUtils.getInstance().createBitmap();//生成验证码位图

        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .create();
            alertDialog.setOwnerActivity(this);
        }
        // This placeholder view is replaced after show by setContentView on the window.
        alertDialog.setView(new EditText(this));
        // The dialog is shown only while its owner activity is not finishing, so no window is
        // added to a closing activity.
        if (alertDialog != null
                && alertDialog.getOwnerActivity() != null
                && !alertDialog.getOwnerActivity().isFinishing()) {
            alertDialog.show();
        }

        // The dialog's views are looked up from its window because the content is set on the
        // window, not through the builder.
        alertDialog.getWindow().setContentView(R.layout.dialog_native_verifycode);
        final ImageView iv_verifyCode = (ImageView) alertDialog.getWindow().findViewById(R.id.iv_verifyCode);
        final ImageView iv_refresh = (ImageView) alertDialog.getWindow().findViewById(R.id.iv_refresh);
        iv_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshing only swaps the image; the expected code is read from VerifyCodeUtils
                // when the positive button is pressed.
                Bitmap refreshBitmap = VerifyCodeUtils.getInstance().createBitmap();
                iv_verifyCode.setImageBitmap(refreshBitmap);
            }
        });

        final EditText et_verifyCode = (EditText) alertDialog.getWindow().findViewById(R.id.et_verifyCode);

        iv_verifyCode.setImageBitmap(bitmap);

        alertDialog.getWindow().findViewById(R.id.btn_negative).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (alertDialog != null
                                && alertDialog.getOwnerActivity() != null
                                && !alertDialog.getOwnerActivity().isFinishing()) {
                            alertDialog.dismiss();
                        }
                    }
                });

        alertDialog.getWindow().findViewById(R.id.btn_positive).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String s = VerifyCodeUtils.getInstance()
                                .getCode();
                        // The trimmed input is compared ignoring case. A match repeats the code
                        // request with valid=true and closes the dialog. A mismatch shows a toast
                        // and triggers the refresh listener for a new image.
                        if (s.equalsIgnoreCase(et_verifyCode.getText().toString().trim())) {
                            getMsgCodeByServer(true);
                            if (alertDialog != null
                                    && alertDialog.getOwnerActivity() != null
                                    && !alertDialog.getOwnerActivity().isFinishing()) {
                                alertDialog.dismiss();
                            }
                        } else {
                            ToastUtils.showToast("验证码错误");
                            iv_refresh.performClick();
                        }
                    }
                });
    }
}
