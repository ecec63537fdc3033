/*
 * Lets a returning user sign in with a fingerprint. On creation it shows the cached account,
 * masked when it passes the mobile-number check, then starts a fingerprint authentication whose
 * callbacks write status text into tv_tip and open MainActivity on success. One CancellationSignal
 * field links the flow: every click cancels it before navigating, and fingerprintVerification
 * replaces it once canceled. When the sensor locks out or no fingerprint manager is available, a
 * non-cancelable dialog sends the user to PasswordLoginActivity or LoginActivity, chosen by the
 * security_password preference. Back must be pressed twice within three seconds to exit the
 * process.
 */
package com.landatro.mobilemrb.launcher.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.CryptoObjectHelper;
import com.landatro.mobilemrb.utils.FingerPrintUtils;
import com.landatro.mobilemrb.utils.StringUtil;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.utils.UmengAnalyticsUtils;
import com.zhuxing.frame.utils.SPUtils;

public class FingerprintLoginActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_loginName;
    private ImageView iv_userIcon;
    private TextView tv_tip;
    private TextView tv_usePassword;
    private TextView tv_switchAccount;
    private AlertDialog alertDialog;
    private AlertDialog addFingerprintDialog;
    /**
     * Shared between fingerprintVerification, which passes it to authenticate, and onClick, which
     * cancels it. A canceled signal cannot be reused, so it is swapped for a fresh one before the
     * next authentication.
     */
    private CancellationSignal cancellationSignal = new CancellationSignal();
    /**
     * Time in milliseconds of the last back press that showed the exit toast. Starting at 0 makes
     * the first press always fall outside the three-second window.
     */
    private long exitTime = 0;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_fingerprint_login;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWindow();
        initData();
        initListener();
    }

    @Override
    public void initWidget() {
        iv_userIcon = (ImageView) findViewById(R.id.iv_userIcon);
        tv_loginName = (TextView) findViewById(R.id.tv_loginName);
        tv_tip = (TextView) findViewById(R.id.tv_tip);
        tv_usePassword = (TextView) findViewById(R.id.tv_usePassword);
        tv_switchAccount = (TextView) findViewById(R.id.tv_switchAccount);
    }

    private void initData() {
        String userAccount = CacheUtils.getUserAccount();
        if (!TextUtils.isEmpty(userAccount) && StringUtil.isMobileNO(userAccount)) {
            // Keeps the first three characters and everything from index 7 on, so an 11-character
            // value such as 13800001111 is shown as 138****1111.
            String phone = userAccount.substring(0, 3) + "****" + userAccount.substring(7);
            tv_loginName.setText(phone);
        } else {
            tv_loginName.setText(userAccount);
        }

        // Runs last so the account name is already on screen when the sensor prompt starts.
        fingerprintVerification();
    }

    private void initListener() {
        tv_usePassword.setOnClickListener(this);
        tv_switchAccount.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Stops the pending fingerprint authentication before leaving, so a late callback cannot
        // open MainActivity after the user picked another route.
        cancellationSignal.cancel();
        switch (v.getId()) {
            case R.id.tv_usePassword:
                startActivity(new Intent(FingerprintLoginActivity.this, PasswordLoginActivity.class));
                finish();
                break;
            case R.id.tv_switchAccount:
                Intent intent = new Intent(this, LoginActivity.class);
                // LoginActivity compares this class name with its "from" extra and, after a
                // successful login, clears the security_password and security_fingerprint flags.
                intent.putExtra("from", getClass().getName());
                startActivity(intent);
                finish();
                break;

        }

    }

    // 指纹验证
    private void fingerprintVerification() {
        // The platform fingerprint API starts at API 23. Below that the method returns with no
        // dialog and no tip text, leaving only the two text buttons.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        FingerprintManagerCompat manager = FingerPrintUtils.getInstance(this);
        if (manager != null) {
            try {
                // Needed because onClick may already have canceled the signal, and authenticating
                // with a canceled signal would end at once.
                if (cancellationSignal.isCanceled()) {
                    cancellationSignal = new CancellationSignal();
                }
                // The crypto object is built fresh for each call. Any exception from building it
                // or from authenticate falls to the catch block below.
                manager.authenticate(new CryptoObjectHelper().buildCryptoObject(), 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        super.onAuthenticationError(errMsgId, errString);
                        Log.i("onAuthenticationError", errString.toString());
                        tv_tip.setTextColor(getResources().getColor(R.color.textColor_err));
                        tv_tip.setText(errString.toString());
                        // Only lockout opens the dialog. Other errors, such as a cancel caused by
                        // onClick, only change the tip text.
                        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                            verifyErrorDialog();
                        }
                    }

                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                        super.onAuthenticationHelp(helpMsgId, helpString);
                        Log.i("onAuthenticationHelp", helpString.toString());
                        tv_tip.setTextColor(getResources().getColor(R.color.textcolor_light));
                        tv_tip.setText(helpString.toString());
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        Log.i("AuthenticationSucceeded", "验证通过");
                        // Unlike the password login in LoginActivity, the bundle here carries no
                        // extras.
                        Intent intent = new Intent(FingerprintLoginActivity.this, MainActivity.class);
                        Bundle bundle = new Bundle();
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        Log.i("onAuthenticationFailed", "验证失败");
                        tv_tip.setTextColor(getResources().getColor(R.color.textColor_err));
                        tv_tip.setText("验证失败，请重试");
                    }
                }, null);
            } catch (Exception e) {
                // The user stays on this screen with a red hint and can still use the password or
                // switch-account links.
                e.printStackTrace();
                tv_tip.setTextColor(getResources().getColor(R.color.textColor_err));
                tv_tip.setText("指纹验证不可用，请使用密码登录");
            }
        } else {
            // Shown when the helper returns no manager, which the dialog text treats as no
            // fingerprint enrolled.
            addFingerprintDialog();
        }

    }

    private void verifyErrorDialog() {
        // The dialog is built once and reused, so repeated lockout errors do not stack dialogs.
        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage("验证失败次数过多，请使用密码登录")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The same preference decides the target in addFingerprintDialog. Its
                            // default of false routes to the full LoginActivity.
                            boolean isPassword = (boolean) SPUtils.get(FingerprintLoginActivity.this, "security_password", false);
                            if (isPassword) {
                                startActivity(new Intent(FingerprintLoginActivity.this, PasswordLoginActivity.class));
                            } else {
                                startActivity(new Intent(FingerprintLoginActivity.this, LoginActivity.class)
                                        .putExtra("from", FingerprintLoginActivity.this.getClass().getName()));
                            }
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create();
            // Setting the owner lets the check below skip show() while this activity is finishing.
            alertDialog.setOwnerActivity(this);
        }
        // Showing a dialog for a finishing activity can fail, so it is shown only while the owner
        // is still active.
        if (alertDialog != null && alertDialog.getOwnerActivity() != null && !alertDialog.getOwnerActivity().isFinishing()) {
            alertDialog.show();
        }
    }

    private void addFingerprintDialog() {
        if (addFingerprintDialog == null) {
            addFingerprintDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage("当前设备未设置指纹，请在手机系统中设置指纹后重试。")
                    .setPositiveButton(R.string.dialog_positive_txt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Read at click time rather than at build time, so a change made after
                            // the dialog was first built is still honored.
                            boolean isPassword = (boolean) SPUtils.get(FingerprintLoginActivity.this, "security_password", false);
                            if (isPassword) {
                                startActivity(new Intent(FingerprintLoginActivity.this, PasswordLoginActivity.class));
                            } else {
                                Intent intent = new Intent(FingerprintLoginActivity.this, LoginActivity.class);
                                intent.putExtra("from", FingerprintLoginActivity.this.getClass().getName());
                                startActivity(intent);
                            }
                            finish();
                        }
                    })
                    .create();
            addFingerprintDialog.setOwnerActivity(this);
        }
        if (addFingerprintDialog != null && addFingerprintDialog.getOwnerActivity() != null && !addFingerprintDialog.getOwnerActivity().isFinishing()) {
            addFingerprintDialog.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Worked example: a press at t=10000 with exitTime 0 gives 10000 > 3000, so the toast
            // shows and exitTime becomes 10000. A second press at t=12000 gives 2000, which exits.
            if (System.currentTimeMillis() - exitTime > 3000) {
                ToastUtils.showToast(getString(R.string.exit_once_more));
                exitTime = System.currentTimeMillis();
            } else {
                UmengAnalyticsUtils.onKillProcess(this);
                UmengAnalyticsUtils.onProfileSignOff();
                finish();
                // Analytics sign-off runs before System.exit, because nothing in this process runs
                // after it.
                System.exit(0);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        // Consumes the back press, so the default handling never finishes the activity on the
        // first press.
        return true;
    }
}
