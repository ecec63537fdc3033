/*
 * Runs a settings screen for two on/off security flags, password and fingerprint, kept in
 * SharedPreferences through SPUtils under "security_password" and "security_fingerprint". The
 * switches only display the stored state. Tapping a row opens a verification dialog, and the flag
 * is flipped only after the login password matches CacheUtils.getUserPassword() or a fingerprint
 * is accepted. On API 23+ the fingerprint flow runs FingerprintManagerCompat.authenticate with a
 * CancellationSignal that the dialog's dismiss listener and onDestroy also cancel. An
 * authentication error or exception falls back to a password dialog that flips the fingerprint
 * flag, and the shared isClickCancel flag suppresses that fallback when the user cancels.
 */
package com.landatro.mobilemrb.others.ui;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.CryptoObjectHelper;
import com.landatro.mobilemrb.utils.FingerPrintUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.zhuxing.frame.utils.SPUtils;
import com.zhuxing.frame.view.SwitchButton;

public class SecuritySettingActivity extends BaseActivity implements View.OnClickListener {
    private TitleBarView title_bar;
    private FrameLayout fl_password, fl_fingerprint;
    private SwitchButton sb_password, sb_fingerprint;
    private RelativeLayout rl_fingerprint;
    /**
     * Each dialog is built lazily on its first use and reused after that. setCancelable(false)
     * means the back key and outside taps do not close them, so only their own buttons or code
     * dismiss them.
     */
    private AlertDialog passwordDialog, fingerprintDialog, fingerprintToPasswordDialog, addFingerprintDialog;
    /**
     * Shared by the authenticate call, the fingerprint dialog's dismiss listener and onDestroy. A
     * canceled signal is replaced before the next authenticate rather than reused.
     */
    private CancellationSignal cancellationSignal = new CancellationSignal();
    /**
     * Set to true by the fingerprint Cancel button and by onDestroy, so the error callback that
     * follows a cancellation does not open the password fallback. It goes back to false at the end
     * of every error callback.
     */
    private boolean isClickCancel = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWindow();
        // initData and initListener dereference the views bound in initWidget, so those views must
        // already be bound when these calls run.
        initData();
        initListener();
    }
    @Override
    protected int getLayoutView() {
        return R.layout.activity_security_setting;
    }
    @Override
    public void initWidget() {
        title_bar = (TitleBarView) findViewById(R.id.title_bar);
        rl_fingerprint = (RelativeLayout) findViewById(R.id.rl_fingerprint);
        fl_password = (FrameLayout) findViewById(R.id.fl_password);
        fl_fingerprint = (FrameLayout) findViewById(R.id.fl_fingerprint);
        sb_password = (SwitchButton) findViewById(R.id.sb_password);
        sb_fingerprint = (SwitchButton) findViewById(R.id.sb_fingerprint);
    }
    private void initData() {
        title_bar.setTitleText(R.string.securitySetting);
        title_bar.setBtnLeft(R.mipmap.nav_back);
        // The fingerprint row is hidden unless FingerPrintUtils.isVisible returns true. While it
        // is hidden, its click handler cannot be reached through the row.
        if (FingerPrintUtils.isVisible(this)) {
            rl_fingerprint.setVisibility(View.VISIBLE);
        } else {
            rl_fingerprint.setVisibility(View.GONE);
        }
        // Both flags default to false when they were never stored. The cast requires the stored
        // value to be a Boolean.
        boolean isPassword = (boolean) SPUtils.get(this,"security_password",false);
        boolean isFingerprint = (boolean) SPUtils.get(this,"security_fingerprint",false);
        sb_password.setChecked(isPassword);
        sb_fingerprint.setChecked(isFingerprint);
        // The switches stay disabled so the user cannot flip them directly. Code enables one only
        // to set its new state after a passed check, and the dialog's dismiss listener disables it
        // again.
        sb_password.setEnabled(false);
        sb_fingerprint.setEnabled(false);
    }
    @Override
    protected void onDestroy() {
        // Closing for destroy must not open the password fallback from the error callback.
        isClickCancel = true;
        dismissIfShowing(passwordDialog);
        dismissIfShowing(fingerprintDialog);
        dismissIfShowing(fingerprintToPasswordDialog);
        dismissIfShowing(addFingerprintDialog);
        // The isCanceled guard avoids a second cancel when the dismiss listener has already
        // canceled the signal. Canceling stops any authentication still listening on the sensor.
        if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
        }
        super.onDestroy();
    }
    private void dismissIfShowing(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    private void initListener() {
        title_bar.getBtnLeft().setOnClickListener(this);
        fl_password.setOnClickListener(this);
        fl_fingerprint.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_btn_left:
                finish();
                break;
            case R.id.fl_password:
                // The stored value is read, not the switch, so the dialog decides between turning
                // the feature off (true) and turning it on (false).
                boolean isPassword = (boolean) SPUtils.get(this,"security_password",false);
                passwordVerification(isPassword);
                break;
            case R.id.fl_fingerprint:
                boolean isFingerprint = (boolean) SPUtils.get(this,"security_fingerprint",false);
                fingerprintVerification(isFingerprint);
                break;
        }
    }
    /**
     * 密码验证
     */
    private void passwordVerification(final boolean isChecked) {
        if (passwordDialog == null) {
            passwordDialog = new AlertDialog.Builder(this).setCancelable(false).create();
            passwordDialog.setOwnerActivity(this);
        }
        // AlertDialog keeps its window from taking soft-keyboard input unless its view holds a
        // focusable text field. A throwaway EditText clears that restriction, so the real field in
        // the layout swapped in below can raise the keyboard.
        passwordDialog.setView(new EditText(this));
        // Showing a dialog whose owner activity is finishing can throw, so show is skipped in that
        // case.
        if (passwordDialog != null&&passwordDialog.getOwnerActivity()!=null&&!passwordDialog.getOwnerActivity().isFinishing()) {
            passwordDialog.show();
        }
        // The content is replaced after show because AlertDialog installs its own content when it
        // is first created during show, which would overwrite a layout set earlier.
        passwordDialog.getWindow().setContentView(R.layout.dialog_password_verification);
        String message ;
        if (isChecked) {
            message = "请输入登录密码关闭该功能";
        } else {
            message = "请输入登录密码开启该功能";
        }
        TextView tv_message = (TextView) passwordDialog.getWindow().findViewById(R.id.tv_message);
        tv_message.setText(message);
        final EditText et_verifyCode = (EditText) passwordDialog.getWindow().findViewById(R.id.et_verifyCode);
        passwordDialog.getWindow().findViewById(R.id.btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordDialog != null&&passwordDialog.getOwnerActivity()!=null&&!passwordDialog.getOwnerActivity().isFinishing()) {
                    passwordDialog.dismiss();
                }
            }
        });
        passwordDialog.getWindow().findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed input must equal the cached password exactly. For example, with the
                // flag stored as true and the right password, false is saved, the switch is
                // unchecked and the dialog closes. A wrong entry only shows a toast and leaves the
                // dialog open for another try.
                if (CacheUtils.getUserPassword().equals(et_verifyCode.getText().toString().trim())) {
                    SPUtils.put(SecuritySettingActivity.this,"security_password",!isChecked);
                    sb_password.setEnabled(true);
                    // This sets the switch to !isChecked, the same value just saved, so the
                    // display matches the stored flag.
                    sb_password.setChecked(isChecked ? false : true);
                    if (passwordDialog != null&&passwordDialog.getOwnerActivity()!=null&&!passwordDialog.getOwnerActivity().isFinishing()) {
                        passwordDialog.dismiss();
                    }

                } else {
                    ToastUtils.showToast("密码错误");
                }
            }
        });
        // Registered again on every call, which replaces the previous listener. Dismissing for any
        // reason, including Cancel, disables the switch once more.
        passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sb_password.setEnabled(false);
            }
        });
    }
    private void fingerprintVerification(final boolean isChecked) {
        if (fingerprintDialog == null) {
            fingerprintDialog = new AlertDialog.Builder(this).setCancelable(false).create();
            fingerprintDialog.setOwnerActivity(this);
        }
        // Authentication below only starts if this show actually happened, because it is gated on
        // isShowing.
        if (fingerprintDialog != null&&fingerprintDialog.getOwnerActivity()!=null&&!fingerprintDialog.getOwnerActivity().isFinishing()) {
            fingerprintDialog.show();
        }
        fingerprintDialog.getWindow().setContentView(R.layout.dialog_fingerprint_verification);
        String message ;
        if (isChecked) {
            message = "请验证指纹关闭该功能";
        } else {
            message = "请验证指纹开启该功能";
        }
        TextView tv_message = (TextView) fingerprintDialog.getWindow().findViewById(R.id.tv_message);
        tv_message.setText(message);
        final TextView tv_errMsg = (TextView) fingerprintDialog.getWindow().findViewById(R.id.tv_errMsg);
        fingerprintDialog.getWindow().findViewById(R.id.btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fingerprintDialog != null&&fingerprintDialog.getOwnerActivity()!=null&&!fingerprintDialog.getOwnerActivity().isFinishing()) {
                    fingerprintDialog.dismiss();
                }
                // The flag is set in the same click handler as the dismiss. The dismiss listener
                // cancels the signal, and the resulting error callback then sees true and skips
                // the password fallback.
                isClickCancel = true;
            }
        });
        fingerprintDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dismissal, whether by Cancel, success, error or the exception path, cancels
                // the signal so the sensor stops listening once the dialog is gone.
                if (cancellationSignal != null) {
                    cancellationSignal.cancel();
                }
                sb_fingerprint.setEnabled(false);
            }
        });
        if ( fingerprintDialog.isShowing()) {
            if (Build.VERSION.SDK_INT >= 23) {
                FingerprintManagerCompat fingerprintManager = FingerPrintUtils.getInstance(this);
                // A null manager from FingerPrintUtils.getInstance is handled by closing the
                // verification dialog and showing the notice that no fingerprint is set up.
                if (fingerprintManager == null) {
                    if (fingerprintDialog != null&&fingerprintDialog.getOwnerActivity()!=null&&!fingerprintDialog.getOwnerActivity().isFinishing()) {
                        fingerprintDialog.dismiss();
                    }
                    addFingerprintDialog();
                } else {
                    try {
                        // After a previous dismissal the old signal is already canceled and would
                        // end a new authentication at once, so a fresh signal is assigned. The
                        // dismiss listener and onDestroy read the field, so they cancel the new
                        // one.
                        if (cancellationSignal.isCanceled()) {
                            cancellationSignal = new CancellationSignal();
                        }
                        // Flags 0 and a null handler are passed. The crypto object comes from
                        // CryptoObjectHelper, and an exception thrown while building it lands in
                        // the catch below.
                        fingerprintManager.authenticate(new CryptoObjectHelper().buildCryptoObject(), 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                                super.onAuthenticationError(errMsgId, errString);
                                Log.i("onAuthenticationError",errString.toString());
                                tv_errMsg.setTextColor(getResources().getColor(R.color.textColor_err));
                                tv_errMsg.setText(errString.toString());
                                if (!isClickCancel) {
                                    fingerprintToPassword(isChecked);
                                }
                                if (fingerprintDialog != null&&fingerprintDialog.getOwnerActivity()!=null&&!fingerprintDialog.getOwnerActivity().isFinishing()) {
                                    fingerprintDialog.dismiss();
                                }
                                // Resetting here lets the next error, from a later attempt, open
                                // the fallback again.
                                isClickCancel = false;
                            }

                            @Override
                            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                                // Help messages, such as a partial or dirty scan, are shown in the
                                // light color. The session keeps listening and the dialog stays
                                // open.
                                super.onAuthenticationHelp(helpMsgId, helpString);
                                Log.i("onAuthenticationHelp",helpString.toString());
                                tv_errMsg.setTextColor(getResources().getColor(R.color.textcolor_light));
                                tv_errMsg.setText(helpString.toString());
                            }

                            @Override
                            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                                super.onAuthenticationSucceeded(result);
                                tv_errMsg.setTextColor(getResources().getColor(R.color.textcolor_light));
                                Log.i("AuthenticationSucceeded","验证通过");
                                // A match saves the inverted fingerprint flag and mirrors it on
                                // the switch. The dismiss then cancels the finished signal and
                                // disables the switch.
                                SPUtils.put(SecuritySettingActivity.this,"security_fingerprint",!isChecked);
                                sb_fingerprint.setEnabled(true);
                                sb_fingerprint.setChecked(isChecked ? false : true);
                                fingerprintDialog.dismiss();


                            }

                            @Override
                            public void onAuthenticationFailed() {
                                // A finger that was read but not recognized only shows a retry
                                // message. The sensor keeps listening in the same session, so the
                                // dialog stays open.
                                super.onAuthenticationFailed();
                                Log.i("onAuthenticationFailed","验证失败");
                                tv_errMsg.setTextColor(getResources().getColor(R.color.textColor_err));
                                tv_errMsg.setText("验证失败，请重试");

                            }
                        }, null);
                    } catch (Exception e) {
                        // Any exception from building the crypto object or starting authentication
                        // closes the fingerprint dialog and goes straight to the password
                        // fallback. isClickCancel is not consulted here.
                        e.printStackTrace();
                        if (fingerprintDialog != null&&fingerprintDialog.getOwnerActivity()!=null&&!fingerprintDialog.getOwnerActivity().isFinishing()) {
                            fingerprintDialog.dismiss();
                        }
                        fingerprintToPassword(isChecked);
                    }
                }
            }
        }
    }
    /**
     * Lets the login password stand in for a fingerprint. It uses the same layout as
     * passwordVerification with the extra tv_tip shown, but it writes "security_fingerprint" and
     * drives the fingerprint switch.
     */
    private void fingerprintToPassword(final boolean isChecked) {
        if (fingerprintToPasswordDialog == null) {
            fingerprintToPasswordDialog = new AlertDialog.Builder(this).setCancelable(false).create();
            fingerprintToPasswordDialog.setOwnerActivity(this);
        }
        // As in passwordVerification, a throwaway EditText lets the keyboard reach the input field
        // in the replaced content view.
        fingerprintToPasswordDialog.setView(new EditText(this));
        if (fingerprintToPasswordDialog != null&&fingerprintToPasswordDialog.getOwnerActivity()!=null&&!fingerprintToPasswordDialog.getOwnerActivity().isFinishing()) {
            fingerprintToPasswordDialog.show();
        }
        fingerprintToPasswordDialog.getWindow().setContentView(R.layout.dialog_password_verification);
        String message ;
        if (isChecked) {
            message = "请输入登录密码关闭该功能";
        } else {
            message = "请输入登录密码开启该功能";
        }
        TextView tv_message = (TextView) fingerprintToPasswordDialog.getWindow().findViewById(R.id.tv_message);
        tv_message.setText(message);
        final EditText et_verifyCode = (EditText) fingerprintToPasswordDialog.getWindow().findViewById(R.id.et_verifyCode);
        TextView tv_tip = (TextView) fingerprintToPasswordDialog.getWindow().findViewById(R.id.tv_tip);
        tv_tip.setVisibility(View.VISIBLE);
        fingerprintToPasswordDialog.getWindow().findViewById(R.id.btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fingerprintToPasswordDialog != null&&fingerprintToPasswordDialog.getOwnerActivity()!=null&&!fingerprintToPasswordDialog.getOwnerActivity().isFinishing()) {
                    fingerprintToPasswordDialog.dismiss();
                }
            }
        });
        fingerprintToPasswordDialog.getWindow().findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On a match the fingerprint flag is inverted exactly as in a successful scan. On
                // a mismatch a toast is shown and the dialog stays up for another try.
                if (CacheUtils.getUserPassword().equals(et_verifyCode.getText().toString().trim())) {
                    SPUtils.put(SecuritySettingActivity.this,"security_fingerprint",!isChecked);
                    sb_fingerprint.setEnabled(true);
                    sb_fingerprint.setChecked(isChecked ? false : true);
                    if (fingerprintToPasswordDialog != null&&fingerprintToPasswordDialog.getOwnerActivity()!=null&&!fingerprintToPasswordDialog.getOwnerActivity().isFinishing()) {
                        fingerprintToPasswordDialog.dismiss();
                    }

                } else {
                    ToastUtils.showToast("密码错误");
                }
            }
        });
        // Re-registered on each call. Closing the fallback dialog for any reason disables the
        // fingerprint switch again.
        fingerprintToPasswordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sb_fingerprint.setEnabled(false);
            }
        });
    }
    /**
     * Tells the user that no fingerprint is set up on the device. It is built once with a single
     * positive button that only dismisses it, and it is shown only while this activity is not
     * finishing.
     */
    private void addFingerprintDialog() {
        if (addFingerprintDialog == null) {
            addFingerprintDialog = new AlertDialog.Builder(this).setCancelable(false)
                    .setMessage("当前设备未设置指纹，请在手机系统中设置指纹后重试。")
                    .setPositiveButton(R.string.dialog_positive_txt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            addFingerprintDialog.setOwnerActivity(this);
        }
        if (addFingerprintDialog != null&&addFingerprintDialog.getOwnerActivity()!=null&&!addFingerprintDialog.getOwnerActivity().isFinishing()) {
            addFingerprintDialog.show();
        }
    }
}
