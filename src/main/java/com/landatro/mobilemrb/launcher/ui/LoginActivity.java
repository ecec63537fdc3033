/*
 * Handles phone-and-password sign-in. onCreate reads the caller's "from" extra, wires click, touch
 * and layout listeners, triggers a database sync when one has not been flagged, and registers a
 * connectivity receiver that onDestroy unregisters. The login button validates both fields;
 * login() then posts a JSON body holding the MD5 of the password plus device, push and cached
 * location data, and a successful reply stores the user and ticket, opens MainActivity and
 * finishes. A layout listener scrolls the form up when the view shrinks by more than a third of
 * the screen, which it treats as the soft keyboard opening.
 */
package com.landatro.mobilemrb.launcher.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.AppConfig;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.broadcast.NetworkChangeBroadCast;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.home.vo.User;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.DensityUtil;
import com.landatro.mobilemrb.utils.MD5Generator;
import com.landatro.mobilemrb.utils.StringUtil;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.utils.UmengAnalyticsUtils;
import com.landatro.mobilemrb.utils.UmengPushUtils;
import com.zhuxing.frame.utils.SPUtils;
import com.zhuxing.frame.utils.SoftInputUtils;
import com.zhuxing.frame.utils.encrypt.DeviceUtiles;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final int DOWNLOADING = 1;
    private static final int DOWNLOADED = 2;
    private static final int DOWNLOAD_FAILED = 3;
    Button login_btn;
    Button quick_register;
    EditText account;
    EditText tv_password;
    TextView tv_forgetPassword;
    ProgressBar progressBar = null;
    private ScrollView sv_root;
    private int screenHeight = 0;//屏幕高度
    private int keyHeight = 0; //软件盘弹起后所占高度
    private int login_btnHeight;  //登录按钮的高度
    private int progress;
    private File updateDir;
    private File updateFile;
    /**
     * Class name of the launching screen. When it names PasswordLoginActivity or
     * FingerprintLoginActivity, a successful login turns off both quick-login preferences.
     */
    private String from;
    /**
     * Registered in onCreate and unregistered in onDestroy. The two calls must stay paired, or the
     * receiver leaks or the unregister throws.
     */
    private NetworkChangeBroadCast networkBroadcast = new NetworkChangeBroadCast();
    private User user;
    private long exitTime = 0;


    @Override
    protected int getLayoutView() {
        return R.layout.activity_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the screen was opened without the extra, for example from the register or
        // reset flows. The equals checks in login() then simply fail.
        from = getIntent().getStringExtra("from");
        initListener();
        setActivity(this);
        checkUpdateInfo();
        //数据库基础数据同步
        boolean b = (boolean) SPUtils.get(this, Constant.DB_SYNC_FLAG, false);
        // syncDb runs only while the DB_SYNC_FLAG preference is false or unset.
        if (!b) {
            syncDb();
        }

        registerNetworkReceiver();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();//获取屏幕高度
        // Example: a 1920 px screen gives keyHeight 640, so only a layout shrink larger than 640
        // px counts as the keyboard opening.
        keyHeight = screenHeight / 3;//弹起高度为屏幕高度的1/3

    }

    @Override
    public void initWidget() {
        quick_register = (Button) findViewById(R.id.quick_register);
        tv_forgetPassword = (TextView) findViewById(R.id.tv_forgetPassword);
        account = (EditText) findViewById(R.id.user_name);
        tv_password = (EditText) findViewById(R.id.password);
        login_btn = (Button) findViewById(R.id.login_btn);
        sv_root = (ScrollView) findViewById(R.id.sv_root);
    }

    private void initListener() {
        tv_forgetPassword.setOnClickListener(this);
        quick_register.setOnClickListener(this);
        login_btn.setOnClickListener(this);
        sv_root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Tapping anywhere on the scroll view hides the keyboard.
                SoftInputUtils.hideSoftInputForced(LoginActivity.this, sv_root);
                return true;
            }
        });

        sv_root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Both bottoms must be non-zero so the first layout pass, where oldBottom is 0, is
                // not read as a keyboard change.
                if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom) > keyHeight) {//键盘弹起
                    int topLogo = DensityUtil.dip2px(13);
                    // Example: with login_btnHeight 120 and dip2px(13) returning 39, downJuli is
                    // 159. API 20 and up scrolls to 279, and API 19 and below scrolls to 399.
                    int downJuli = topLogo + login_btnHeight;
                    // The API 23+ branch and the API 20–22 branch compute the same offset.
                    if (Build.VERSION.SDK_INT >= 23) {
                        sv_root.smoothScrollTo(0, login_btnHeight + downJuli);
                    } else if (Build.VERSION.SDK_INT > 19 && Build.VERSION.SDK_INT < 23) {
                        sv_root.smoothScrollTo(0, login_btnHeight + downJuli);
                    } else {
                        sv_root.smoothScrollTo(0, login_btnHeight * 2 + downJuli);
                    }
                } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom) > keyHeight) {//键盘收起

                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The button has no measured height until layout, so its height is read once the window
        // gains focus. Before that, login_btnHeight is 0 and the scroll uses only the 13 dp
        // margin.
        login_btnHeight = login_btn.getHeight();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_forgetPassword:
                startActivity(new Intent(this, ResetPasswordActivity.class));
                break;
            case R.id.login_btn:
                String account = this.account.getText().toString();
                String password = tv_password.getText().toString();
                if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
                    // Both a failed number check and a failed password check show the same toast,
                    // so the user is not told which field was rejected.
                    if (StringUtil.isMobileNO(account) && StringUtil.isPassword(password)) {
                        login();
                    } else {
                        ToastUtils.showToast("手机号或密码错误");
                    }
                } else {
                    ToastUtils.showToast("账户信息不能为空");
                }
                break;
            case R.id.quick_register:
                Intent intent2 = new Intent(this, RegistActivity.class);
                startActivity(intent2);
                break;
        }
    }

    private void login() {

        // login() reads the fields again rather than taking them as arguments, so it must only be
        // called after onClick has validated them.
        String mobile = account.getText().toString();
        String password = tv_password.getText().toString();

        // Only the MD5 digest is sent as "password". The raw text is kept for CacheUtils after
        // success.
        String password_md5 = MD5Generator.MD5(password);
        String version = MainApplication.APP_VERSION_NAME;
        String sysVersion = android.os.Build.VERSION.RELEASE;
        // deviceCode and deviceId both carry the stored appToken and fall back to an empty string
        // when none is saved.
        String deviceCode = (String) SPUtils.get(MainApplication.getContext(), "appToken", "");
        String sLocation = (String) SPUtils.get(this, "GaoDe_Location", "");
        String province = "";
        String city = "";
        String longitude = "";
        String latitude = "";
        String deviceModel = DeviceUtiles.getDeviceBrand() + DeviceUtiles.getDeviceModel();
        String pushPlatType = AppConfig.pushPlatType;//推送平台类型
        String pushDeviceToken = AppConfig.pushDeviceToken;//推送设备标识
        String deviceId = deviceCode;//设备标识  与appToken一致


        // The location preference holds a JSON object. Without it, all four location fields are
        // sent as empty strings.
        if (!TextUtils.isEmpty(sLocation)) {
            JSONObject jsonObject = JSON.parseObject(sLocation);
            province = jsonObject.getString("province");
            city = jsonObject.getString("city");
            longitude = jsonObject.getString("longitude");
            latitude = jsonObject.getString("latitude");
        }
        // Falls back to "Android" when brand and model together are empty.
        if (TextUtils.isEmpty(deviceModel)) {
            deviceModel = "Android";
        }

        JSONObject paramObject = new JSONObject();
        paramObject.put("mobile", mobile);
        paramObject.put("password", password_md5);
        paramObject.put("version", version);
        paramObject.put("sysVersion", sysVersion);
        paramObject.put("deviceCode", deviceCode);
        paramObject.put("province", province);
        paramObject.put("city", city);
        paramObject.put("longitude", longitude);
        paramObject.put("latitude", latitude);
        paramObject.put("deviceModel", deviceModel);
        paramObject.put("pushPlatType", pushPlatType);
        paramObject.put("pushDeviceToken", pushDeviceToken);
        paramObject.put("deviceId", deviceId);

        // The JSON body is encoded with Constant.URIEncoding and posted with an application/json
        // content type.
        StringEntity paramEntity = new StringEntity(paramObject.toString(), Constant.URIEncoding);
        String url = UrlWrapper.getRequestUrl("/app/user/login##1.3.2##", new String[0], new String[0]);
        HttpHelper.post(this, url, paramEntity, ContentType.APPLICATION_JSON.getMimeType(), new BaseEntryResponse() {
            @Override
            public void success(BaseEntry baseEntry) {
                // errCode 0 means success. For code 10 only the button is reset, and any other
                // code is left to onFinish.
                if (baseEntry.getErrCode() == 0) {
                    user = JSON.parseObject(baseEntry.getData(), User.class);
                    MainApplication.saveUser(user);
                    // The ticket is saved only when parsing produced a user.
                    // MainApplication.saveUser is called either way.
                    if (user != null) {
                        SPUtils.put(LoginActivity.this, "ticket", user.getTicket());
                    }
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("updateAttentions", 1);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    login_btn.setClickable(true);
                    // The account saved here is what FingerprintLoginActivity later reads and
                    // masks.
                    CacheUtils.saveUserAccount(mobile);
                    // The entered password is cached as typed, not as its MD5.
                    CacheUtils.saveUserPassword(password);
                    // Coming from a quick-login screen means the user dropped that method, so both
                    // flags are turned off before MainActivity takes over.
                    if (PasswordLoginActivity.class.getName().equals(from)
                            || FingerprintLoginActivity.class.getName().equals(from)) {
                        SPUtils.put(MainApplication.getContext(), "security_password", false);//密保登录
                        SPUtils.put(MainApplication.getContext(), "security_fingerprint", false);//指紋登录
                    }
                    //用户登录成功后添加Alias
                    UmengPushUtils.addAlias(MainApplication.getmPushAgent(), user.getUserId(), "alias_type_user");
                    //用户登录成功后存储UserId
                    UmengAnalyticsUtils.onProfileSignIn(user.getUserId());
                    finish();
                } else if (baseEntry.getErrCode() == 10) {
                    login_btn.setClickable(true);
                    login_btn.setText("登录");
                }
            }

            @Override
            public void onStart() {
                // Disabling the button while the request runs stops duplicate logins. onFinish
                // turns it back on.
                login_btn.setClickable(false);
                login_btn.setText("登录...");
            }

            @Override
            public void onFinish() {
                login_btn.setClickable(true);
                login_btn.setText("登录");
            }

            @Override
            public void onCancel() {
                super.onCancel();
                login_btn.setText("登录");
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Same double-press rule as FingerprintLoginActivity: a second back within 3000 ms
            // exits the process.
            if (System.currentTimeMillis() - exitTime > 3000) {
                ToastUtils.showToast(getString(R.string.exit_once_more));
                exitTime = System.currentTimeMillis();
            } else {
                UmengAnalyticsUtils.onKillProcess(this);
                UmengAnalyticsUtils.onProfileSignOff();
                finish();
                System.exit(0);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        // Returning true keeps the system from finishing this screen on the first back press.
        return true;
    }

    /**
     * Listens for the connectivity-change broadcast for as long as this activity exists.
     */
    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkBroadcast, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate. This runs once per activity instance,
        // matching that single registration.
        unregisterReceiver(networkBroadcast);
    }
}
