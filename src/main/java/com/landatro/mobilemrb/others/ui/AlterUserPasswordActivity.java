/*
 * Lets the signed-in user change their password. The title bar's left button hides the keyboard
 * and closes the screen. Its right button checks both fields locally with StringUtil.isPassword
 * and, if both pass, posts MD5 digests of the old and new passwords with the current user id to
 * the modify-password endpoint. Losing focus on a non-empty field shows a format toast when it
 * fails the same check. On success the new password is cached through CacheUtils and the activity
 * finishes.
 */
package com.landatro.mobilemrb.others.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.http.BaseEntryResponse;
import com.landatro.mobilemrb.common.http.HttpHelper;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.common.http.UrlWrapper;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.utils.MD5Generator;
import com.landatro.mobilemrb.utils.StringUtil;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.loopj.android.http.RequestParams;
import com.zhuxing.frame.utils.SoftInputUtils;

public class AlterUserPasswordActivity extends BaseActivity implements View.OnClickListener,
        View.OnFocusChangeListener {
    private TitleBarView title_bar;
    private ImageButton btnLeft;
    private ImageButton btnRight;
    private EditText et_old_password;
    private EditText et_new_password;
    /**
     * The focus handler can set this to true, but the right-button branch of onClick overwrites it
     * from the old password before reading it, so only that recheck decides whether a save is
     * attempted.
     */
    boolean isValid = false;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_personal_alter_password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first because initData and initListener dereference the views and
        // title-bar buttons it stores.
        initView();
        initData();
        initListener();
    }

    @Override
    public void initWidget() {

    }

    private void initView() {
        title_bar = (TitleBarView) findViewById(R.id.title_bar);
        btnLeft = title_bar.getBtnLeft();
        btnRight = title_bar.getBtnRight();
        et_old_password = (EditText) findViewById(R.id.et_old_password);
        et_new_password = (EditText) findViewById(R.id.et_new_password);
    }

    private void initData() {
        title_bar.setTitleText("修改密码");
        title_bar.setBtnLeft(R.mipmap.nav_back);
        title_bar.setBtnRight(R.mipmap.finish);

    }

    private void initListener() {
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
        et_old_password.setOnFocusChangeListener(this);
        et_new_password.setOnFocusChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_btn_left:
                // The old-password field is passed as the view whose keyboard is hidden before the
                // screen closes.
                SoftInputUtils.hideSoftInputForced(AlterUserPasswordActivity.this, et_old_password);
                finish();
                break;
            case R.id.title_btn_right:
                // The old password is only format-checked here; whether it matches the account is
                // left to the server.
                isValid = StringUtil.isPassword(et_old_password.getText().toString());
                if (isValid) {
                    String newPassword = et_new_password.getText().toString();
                    if (!StringUtil.isPassword(newPassword)) {
                        ToastUtils.showToast("请输入6-20位英文、数字组成的密码");
                        return;
                    }
                    savaPasswordToServer();

                } else {
                    // This branch is reached only after the old password failed isPassword, so a
                    // non-empty entry always gets the second toast.
                    if (TextUtils.isEmpty(et_old_password.getText().toString())) {
                        ToastUtils.showToast("请输入原密码");
                    } else {
                        if (!StringUtil.isPassword(et_old_password.getText().toString())) {
                            ToastUtils.showToast("原密码错误");

                        }
                    }

                }

                break;
            default:
                break;
        }
    }

    /**
     * 保存修改密码到服务器
     */
    private void savaPasswordToServer() {
        String userId = MainApplication.getCurrentUserId();
        // Without a current user id nothing is sent and no message is shown.
        if(!TextUtils.isEmpty(userId)){
            String old_password = et_old_password.getText().toString();
            String new_password = et_new_password.getText().toString();
            // The server receives MD5 digests rather than the typed text.
            String md5_old_password = MD5Generator.MD5(old_password);
            String md5_new_password = MD5Generator.MD5(new_password);
            RequestParams params = new RequestParams();
            params.put("userId", userId);
            params.put("oldPassword", md5_old_password);
            params.put("newPassword", md5_new_password);
            HttpHelper.post(UrlWrapper.getRequestUrl("/app/user/modify_password", new String[0], new String[0]), params,
                    new BaseEntryResponse("utf-8") {
                        @Override
                        public void success(BaseEntry baseEntry) {
                            ToastUtils.showToast("修改成功");
                            // The plain new password is cached, not its digest.
                            CacheUtils.saveUserPassword(new_password);
                            AlterUserPasswordActivity.this.finish();
                        }
                    });
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        String old_password = et_old_password.getText().toString();
        String new_password = et_new_password.getText().toString();
        // The cast holds because initListener registers this listener only on the two EditText
        // fields.
        EditText et = (EditText) v;
        switch (v.getId()) {
            case R.id.et_old_password:
                // Validation runs only when a field loses focus, and empty fields are skipped, so
                // leaving a blank field shows nothing.
                if (!hasFocus) {
                    if (!TextUtils.isEmpty(et.getText().toString())) {
                        if (!StringUtil.isPassword(old_password)) {
                            ToastUtils.showToast("密码格式不正确");
                        } else {
                            isValid = true;
                        }
                    }
                }
                break;
            case R.id.et_new_password:
                if (!hasFocus) {
                    if (!TextUtils.isEmpty(et.getText().toString())) {
                        if (!StringUtil.isPassword(new_password)) {
                            ToastUtils.showToast("密码格式不正确");
                        } else {
                            isValid = true;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
