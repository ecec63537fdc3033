/*
 * Lets the user change their login name and sends the change to the server. The field is filled
 * from the "username" intent extra, and a text watcher records whether the text still equals that
 * value. The title bar's right button closes the screen when nothing changed; otherwise it checks
 * the new name and sends it to the server. On a successful reply the new name goes back to the
 * caller under "new_username" with result code 4104, and the screen closes.
 */
package com.landatro.mobilemrb.others.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.utils.FieldValidator;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.common.http.BaseEntry;

public class AlterUsernameActivity extends BaseActivity implements View.OnClickListener{

	private EditText usernameEdit;
	private String originalUsername;
	private TitleBarView titleBar;
	private ImageButton leftButton;
	private ImageButton rightButton;
	private String newUsername;
	/**
	 * True only while the edited text differs from originalUsername. The text watcher keeps it
	 * current, and the right button uses it to choose between sending and simply closing.
	 */
	private boolean changed;
	@Override
	protected int getLayoutView() {
		return R.layout.activity_personal_alter_username;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must run first, because initData and addListeners both use the views it looks
		// up.
		initViews();
		initData();
		addListeners();
	}
	@Override
	public void initWidget() {

	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		usernameEdit = (EditText) findViewById(R.id.et_username);
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		leftButton = titleBar.getBtnLeft();
		rightButton = titleBar.getBtnRight();
	}
	
	/**
	 * 数据初始化
	 */
	private void initData() {
		originalUsername = getIntent().getStringExtra("username");
		usernameEdit.setText(originalUsername);
		// With the old name fully selected on focus, the first keystroke replaces it instead of
		// appending.
		usernameEdit.setSelectAllOnFocus(true);
		titleBar.setTitleText("用户名");
		titleBar.setBtnLeft(R.drawable.nav_back);
		titleBar.setBtnRight(R.drawable.finish);
	}
	/**
	 * 添加事件监听
	 */
	private void addListeners() {
		rightButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		// The watcher is attached after initData has set the initial text, so filling the field
		// does not fire it. changed stays false and newUsername stays null until the user edits.
		usernameEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				newUsername = s.toString();
				// The comparison is exact and case-sensitive. Typing back to the original resets
				// the flag: editing "abc" to "abcd" and back to "abc" leaves changed false.
				if (originalUsername.equals(newUsername)) {
					changed = false;
				}
				else {
					changed = true;
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_left:	
			// Hides the keyboard before closing, so it does not stay up over the previous screen.
			ToastUtils.hideSoftInputForced(usernameEdit);
			finish();
			break;
		case R.id.title_btn_right:
			if (changed) {
				// Clearing the field counts as a change. It shows a tip and keeps the screen open
				// instead of sending an empty name.
				if (TextUtils.isEmpty(newUsername)) {
					ToastUtils.showToast(R.string.tip_username_null);
					return;
				}
				modifyUsername();
			}else {
				ToastUtils.hideSoftInputForced(usernameEdit);
				this.finish();
			}
			break;
		
		}
	}
	private void modifyUsername() {
		// Accepts lengths 3 to 20 inclusive: "ab" (2 characters) is rejected and a 20-character
		// name passes this check.
		if (newUsername.length() < 3 || newUsername.length() > 20) {
			ToastUtils.showToast("请输入3-12个字符的用户名");
			return;
		}
		if (!FieldValidator.isValidUsername(newUsername)) {
			ToastUtils.showToast("请输入正确用户名");
		}else {
			// Without a current user id nothing is sent and no message is shown, so the screen
			// stays open.
			String userId = MainApplication.getCurrentUserId();
			if (!TextUtils.isEmpty(userId)) {
				ApiClient.request(UrlBuilder.build("/app/user/modify_login_name", new String[]{"userId", "newLoginName"}, new String[]{userId,newUsername}), new ResponseCallback("utf-8") {

					@Override
					public void onSuccess(BaseEntry baseEntry){
						ToastUtils.showToast("修改成功");
						Intent data = new Intent();
						data.putExtra("new_username", newUsername);
						// The caller finds the new name under the "new_username" extra with result
						// code 4104.
						setResult(4104, data);
						ToastUtils.hideSoftInputForced(usernameEdit);
						AlterUsernameActivity.this.finish();
					}
				});
			}
		}
	}
}
