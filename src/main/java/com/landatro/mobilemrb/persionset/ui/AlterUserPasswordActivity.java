/*
 * Lets the logged-in user change their password. The right title button checks the format of both
 * fields with StringUtil.isPassword, then sends MD5 hashes of the old and new passwords to the
 * server, and on success shows a toast and closes. Focus listeners give early format toasts when a
 * non-empty field loses focus. The shared passwordVerified field is written by both handlers, but
 * onClick recomputes it from the old field before reading it, so values left by the focus handler
 * never decide a submission.
 */
package com.landatro.mobilemrb.persionset.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.utils.MD5Generator;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.common.http.BaseEntry;

import com.landatro.mobilemrb.utils.StringUtil;
public class AlterUserPasswordActivity extends BaseActivity implements OnClickListener, OnFocusChangeListener {
    private TitleBarView titleBar;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    /**
     * May be set true by the focus handler for either field; only onClick's own assignment is read
     * when submitting.
     */
    boolean passwordVerified = false;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_personal_alter_password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews must come first, since initTitleBar and bindListeners both use the fields it
        // assigns.
        initViews();
        initTitleBar();
        bindListeners();

    }

    @Override
    public void initWidget() {

    }

    private void initViews() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        leftButton = titleBar.getBtnLeft();
        rightButton = titleBar.getBtnRight();

        oldPasswordEdit = (EditText) findViewById(R.id.et_old_password);
        newPasswordEdit = (EditText) findViewById(R.id.et_new_password);
    }

    private void initTitleBar() {
        titleBar.setTitleText("修改密码");
        titleBar.setBtnLeft(R.drawable.nav_back);
        titleBar.setBtnRight(R.drawable.finish);
    }

    private void bindListeners() {
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        oldPasswordEdit.setOnFocusChangeListener(this);
        newPasswordEdit.setOnFocusChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_btn_right:
                // The old password is checked only for format here. Whether it matches the account
                // is left to the server call.
                passwordVerified = StringUtil.isPassword(oldPasswordEdit.getText().toString());
                if (passwordVerified) {
                    // A valid old password with a badly formed new one gives the 6–20 character
                    // hint and sends nothing.
                    if (!StringUtil.isPassword(newPasswordEdit.getText().toString())) {
                        ToastUtils.showToast("请输入6-20位英文、数字组成的密码");
                    } else {

                        submitPasswordChange();
                    }
                } else {
                    // An empty old field asks for the original password. Any other text reaching
                    // this branch already failed the same isPassword check, so the repeated test
                    // leads to the "原密码错误" toast.
                    if (TextUtils.isEmpty(oldPasswordEdit.getText().toString())) {
                        ToastUtils.showToast("请输入原密码");
                    } else {
                        if (!StringUtil.isPassword(oldPasswordEdit.getText().toString())) {
                            ToastUtils.showToast("原密码错误");
                        }
                    }
                }
                break;
            case R.id.title_btn_left:
                // Hides the keyboard before closing so it does not linger over the previous
                // screen.
                ToastUtils.hideSoftInputForced(oldPasswordEdit);
                this.finish();
                break;
            default:
                break;
        }
    }

    private void submitPasswordChange() {
        // When there is no current user id, nothing is sent and no message is shown.
        String userId = MainApplication.getCurrentUserId();
        if (!TextUtils.isEmpty(userId)) {
            String old_password = oldPasswordEdit.getText().toString();
            String new_password = newPasswordEdit.getText().toString();

            String md5_old_password = MD5Generator.MD5(old_password);
            String md5_new_password = MD5Generator.MD5(new_password);
            // The name and value arrays pair by index: userId, oldPassword, newPassword. Only the
            // MD5 hashes of the passwords are passed.
            ApiClient.request(UrlBuilder.build("/app/user/modify_password", new String[]{"userId", "oldPassword", "newPassword"}, new String[]{userId, md5_old_password, md5_new_password}), new ResponseCallback("utf-8") {
                // Only success is handled here; it shows a toast and closes the screen.
                @Override
                public void onSuccess(BaseEntry baseEntry) {
                    ToastUtils.showToast("修改成功");
                    finish();
                }
            });
        }

    }

    /**
     * The cast to EditText holds because bindListeners attaches this listener only to the two
     * password fields.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        String old_password = oldPasswordEdit.getText().toString();
        String new_password = newPasswordEdit.getText().toString();

        EditText et = (EditText) v;

        switch (v.getId()) {
            case R.id.et_old_password:
                // Runs only when a non-empty field loses focus, so tabbing past an untouched field
                // shows no toast.
                if (!hasFocus && !TextUtils.isEmpty(et.getText().toString())) {
                    if (!StringUtil.isPassword(old_password)) {
                        ToastUtils.showToast("密码格式不正确");
                    } else
                        passwordVerified = true;
                }

                break;
            case R.id.et_new_password:
                if (!hasFocus && !TextUtils.isEmpty(et.getText().toString())) {
                    if (!StringUtil.isPassword(new_password)) {
                        ToastUtils.showToast("密码格式不正确");
                    } else
                        passwordVerified = true;
                }

                break;

            default:
                break;
        }
    }

}
