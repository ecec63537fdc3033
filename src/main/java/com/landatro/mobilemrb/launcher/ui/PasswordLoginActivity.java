/*
 * Shows the cached account and lets the user unlock the app by re-entering the cached password,
 * with links to reset the password or switch to the full login screen. initData and initListener
 * use the view fields that initWidget assigns, so those fields must be set before they run. A
 * matching password opens MainActivity and finishes this screen. The back key must be pressed
 * twice within three seconds to end the process.
 */
package com.landatro.mobilemrb.launcher.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.StringUtil;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.utils.UmengAnalyticsUtils;

/**
 * 密码验证登录
 */


public class PasswordLoginActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_userIcon;
    private TextView tv_loginName;
    private EditText password;
    private Button login_btn;
    private TextView tv_resetPassword;
    private TextView tv_switchAccount;
    /**
     * Time in ms of the last back press that showed the exit hint. It starts at 0, so the first
     * press always shows the hint.
     */
    private long exitTime = 0;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWindow();
        initData();
        initListener();
    }

    @Override
    protected int getLayoutView() {
        return R.layout.activity_password_login;
    }

    @Override
    public void initWidget() {
        iv_userIcon = (ImageView) findViewById(R.id.iv_userIcon);
        tv_loginName = (TextView) findViewById(R.id.tv_loginName);
        password = (EditText) findViewById(R.id.password);
        login_btn = (Button) findViewById(R.id.login_btn);
        tv_resetPassword = (TextView) findViewById(R.id.tv_resetPassword);
        tv_switchAccount = (TextView)findViewById(R.id.tv_switchAccount);
    }

    /**
     * An account that passes isMobileNO keeps its first three characters and everything from index
     * 7 onward. For example, the 11-digit "13800001111" becomes "138****1111". Any other value,
     * including an empty one, is set on the view as it is.
     */
    private void initData(){
        String userAccount = CacheUtils.getUserAccount();

        if(!TextUtils.isEmpty(userAccount) && StringUtil.isMobileNO(userAccount)){
            String phone = userAccount.substring(0,3) + "****" + userAccount.substring(7);
            tv_loginName.setText(phone);
        }else{
            tv_loginName.setText(userAccount);
        }

    }

    private void initListener() {
        login_btn.setOnClickListener(this);
        tv_resetPassword.setOnClickListener(this);
        tv_switchAccount.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_switchAccount: {
                //切换账号
                Intent intent=new Intent(this, LoginActivity.class);
                // Passes this class's name as the from extra, then finishes so that back does not
                // return here.
                intent.putExtra("from", getClass().getName());
                startActivity(intent);
                finish();
                break;
            }
            case R.id.login_btn:
                String psw = password.getText().toString().trim();
                String realPsw = CacheUtils.getUserPassword();

                // The trimmed input must equal the cached password exactly. A null cached password
                // never matches, because String.equals returns false for null.
                if(psw.equals(realPsw)){
                    Intent intent = new Intent(this, MainActivity.class);
                    Bundle bundle = new Bundle();
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }else{
                    ToastUtils.showToast("密码验证失败");
                }

                break;
            case R.id.tv_resetPassword:
                //重置密码
                startActivity(new Intent(this, ResetPasswordActivity.class));
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flags;

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            // A press at time T shows the hint and records T. A second press at T+2000 exits,
            // while a press at T+3500 only shows the hint again and restarts the window.
            if ((System.currentTimeMillis() - exitTime) > 3000) {
                ToastUtils.showToast(getString(R.string.exit_once_more));
                exitTime = System.currentTimeMillis();

            } else {
                // Analytics are notified before finish and System.exit(0), which ends the whole
                // process.
                UmengAnalyticsUtils.onKillProcess(this);
                UmengAnalyticsUtils.onProfileSignOff();
                finish();
                System.exit(0);
            }

            flags = true;

        } else {
            // Any key other than a back-key press goes to the default handling.
            flags = super.onKeyDown(keyCode, event);
        }

        return flags;
    }
}
