/*
 * Shows the signed-in user's avatar, login name and phone, and routes edits to separate screens
 * whose results update both the stored user and the labels. The avatar is shown from a locally
 * saved file path in SPUtils when one exists; otherwise it is loaded from the user's head-icon
 * URL. Tapping the avatar opens a photo picker and then ImageCropActivity. The cropped image is
 * displayed at once, uploaded as Base64 JSON, and its path is saved as the local avatar once the
 * upload succeeds. In experience mode, read from the launching intent, all three edit rows only
 * show a toast.
 */
package com.landatro.mobilemrb.persionset.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.imagezoomcrop.ImageCropActivity;
import com.landatro.mobilemrb.utils.BitmapUtil;
import com.landatro.mobilemrb.common.utils.PrefKeys;
import com.zhuxing.frame.utils.SPUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.HexagonView;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.home.vo.User;
import com.landatro.mobilemrb.common.popup.PhotoSelectPopup;
import com.landatro.mobilemrb.others.ui.AlterUserPasswordActivity;
import com.landatro.mobilemrb.others.ui.AlterUserPhoneActivity;
import com.landatro.mobilemrb.others.ui.AlterUsernameActivity;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.extras.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfoActivity extends BaseActivity implements View.OnClickListener {

	private HexagonView avatarView;
	private TitleBarView titleBar;
	private ImageButton leftButton;
	private RelativeLayout usernameLayout;
	private RelativeLayout phoneLayout;
	private RelativeLayout passwordLayout;
	private TextView usernameText;
	private TextView phoneText;
	private LinearLayout rootLayout;

	private User currentUser;
	private PhotoSelectPopup photoPicker;
	/**
	 * Read from the "experience_flag" extra in loadUserInfo. When true, the username, phone and
	 * password rows show a toast instead of opening editors.
	 */
	private boolean experienceMode = false;

	/**
	 * Holds the decoded cropped image that uploadHeadIcon encodes.
	 */
	private Bitmap avatarBitmap = null;
	private Bitmap previewBitmap;
	/**
	 * Set only after a crop returns a path. It is returned to the caller on back, and it is saved
	 * as the local avatar path after a successful upload.
	 */
	private String cropImagePath;

	@Override
	protected int getLayoutView() {
		return R.layout.activity_personal_info;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
		// Runs after initViews because it writes to avatarView, usernameText and phoneText.
		loadUserInfo();
		initTitleBar();
		bindListeners();
	}
	
	@Override
	public void initWidget() {
		
	}

	private void initViews() {
		avatarView = (HexagonView) findViewById(R.id.hexagon_view);
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		leftButton = titleBar.getBtnLeft();
		usernameText = (TextView) findViewById(R.id.tv_username);
		phoneText = (TextView) findViewById(R.id.tv_phone);
		usernameLayout = (RelativeLayout) findViewById(R.id.rl_username);
		phoneLayout = (RelativeLayout) findViewById(R.id.rl_phone);
		passwordLayout = (RelativeLayout) findViewById(R.id.rl_password);
		rootLayout = (LinearLayout)findViewById(R.id.ll_root_view);
	}

	private void loadUserInfo() {
		experienceMode = getIntent().getBooleanExtra("experience_flag", false);
		loadAvatar();
		currentUser = MainApplication.getCurrentUser();
		if (currentUser != null) {
			String loginName = currentUser.getLoginName();
			usernameText.setText(loginName);
			String mobile = currentUser.getMobile();
			phoneText.setText(mobile);
		}
	}

	private void loadAvatar() {
		// A locally saved avatar path takes priority over the server head icon.
		String userIconPath = (String) SPUtils.get(context, "userIconPath", "");
		if (TextUtils.isEmpty(userIconPath)) {
			String headIconUrl;
			User currentUser = MainApplication.getCurrentUser();
			if (currentUser != null) {
				headIconUrl = currentUser.getHeadIcon();
			} else {
				headIconUrl = "";
			}
			loadImage(avatarView, headIconUrl, false, 1);
			avatarView.setDisplayStyle(HexagonView.DISPLAY_STYLE_DEFAULT);
		} else {
			Bitmap userBitmap = BitmapFactory.decodeFile(userIconPath);
			avatarView.setImageBitmap(userBitmap);
		}

	}

	private void bindListeners() {
		leftButton.setOnClickListener(this);
		usernameLayout.setOnClickListener(this);
		phoneLayout.setOnClickListener(this);
		passwordLayout.setOnClickListener(this);
		avatarView.setInterceptTouch(true);
		avatarView.setOnHexagonClickListener(new HexagonView.HexagonClickListener() {
			@Override
			public void onHexagonClick(View view) {
				// A new popup is created on each tap. The chosen action string is forwarded
				// unchanged as the "ACTION" extra, and the crop screen returns under 4368.
				photoPicker = new PhotoSelectPopup(PersonInfoActivity.this);
				photoPicker.show(rootLayout);
				photoPicker.setClickMenuListener(new PhotoSelectPopup.ClickMenuListener() {
					@Override
					public void onClickMenu(String action) {
						Intent intent = new Intent(PersonInfoActivity.this, ImageCropActivity.class);
						intent.putExtra("ACTION", action);
						startActivityForResult(intent, 4368);
					}
				});
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_username:
				if (experienceMode) {
					ToastUtils.showToast(R.string.experience_str);
					return;
				}
				String username = usernameText.getText().toString();
				Intent intent = new Intent(context, AlterUsernameActivity.class);
				intent.putExtra("username", username);
				startActivityForResult(intent, 4103);
				break;
			case R.id.rl_phone:
				if (experienceMode) {
					ToastUtils.showToast(R.string.experience_str);
					return;
				}
				// Reads the phone from currentUser rather than from the phoneText label.
				String phone = currentUser.getMobile();
				Intent intent1 = new Intent(context, AlterUserPhoneActivity.class);
				intent1.putExtra("phone", phone);
				startActivityForResult(intent1, 4103);
				break;
			case R.id.rl_password:
				// The check is inverted compared with the other rows. Outside experience mode, the
				// password screen opens without expecting a result.
				if (!experienceMode) {
					startActivity(new Intent(context, AlterUserPasswordActivity.class));
					return;
				}
				ToastUtils.showToast(R.string.experience_str);
				break;
			case R.id.title_btn_left:
				// RESULT_OK with the path is set only if a crop happened during this visit;
				// otherwise the screen finishes without setting a result.
				if (!TextUtils.isEmpty(cropImagePath)) {
					Intent intentBack = new Intent();
					intentBack.putExtra("cropImagePath", cropImagePath);
					setResult(RESULT_OK, intentBack);
				}
				finish();
				break;
		}
	}

	private void initTitleBar() {
		titleBar.setTitleText("我的资料");
		titleBar.setBtnLeft(R.drawable.nav_back);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The username and phone editors share request code 4103, and the result code tells them
		// apart. 4104 carries "new_username" and 8208 carries "new_user_phone". In both cases the
		// modified user is written back through MainApplication.setUser.
		if (requestCode == 4103) {
			switch (resultCode) {
				case 4104: {
					if (intent != null) {
						String new_username = intent.getStringExtra("new_username");
						currentUser.setLoginName(new_username);
						MainApplication.setUser(currentUser);
						usernameText.setText(new_username);
					}
					break;
				}
				case 8208: {
					if (intent != null) {
						String new_user_phone = intent.getStringExtra("new_user_phone");
						phoneText.setText(new_user_phone);
						currentUser.setMobile(new_user_phone);
						MainApplication.setUser(currentUser);
					}
					break;
				}
			}
		}

		switch (requestCode) {
			case 4368:
				// On success the cropped file path comes in "image-path". Any result other than OK
				// or cancelled shows the "error_msg" text.
				if (resultCode == RESULT_OK) {
					String imagePath = intent.getStringExtra("image-path");
					applyCroppedImage(imagePath);
				} else if (resultCode != RESULT_CANCELED) {
					String errorMsg = intent.getStringExtra("error_msg");
					ToastUtils.showToast(errorMsg);
				}
				break;
		}
	}

	private void applyCroppedImage(String mImagePath) {
		// A null path is ignored. Otherwise the new avatar is shown before the upload starts,
		// regardless of whether the upload later succeeds.
		if (mImagePath != null) {
			cropImagePath = mImagePath;
			avatarBitmap = BitmapFactory.decodeFile(mImagePath);
			avatarView.setImageBitmap(avatarBitmap);
			uploadHeadIcon();
		}
	}

	private void uploadHeadIcon() {
		String userId = MainApplication.getCurrentUserId();
		StringEntity entity;
		String headIcon = "";

		// Nothing is sent if decoding the cropped file produced no bitmap.
		if (avatarBitmap != null) {
			try {
				JSONObject jsonObject = new JSONObject();
				byte[] bytes = BitmapUtil.bitmapToBytes(avatarBitmap);
				// If conversion returns null, headIcon stays an empty string and is still posted.
				if (bytes != null) {
					headIcon = Base64.encodeToString(bytes, Base64.NO_WRAP);
				}
				jsonObject.put("userId", userId);
				jsonObject.put("headIcon", headIcon);

				entity = new StringEntity(jsonObject.toString(), PrefKeys.CHARSET);

				ApiClient.post(context,
						UrlBuilder.build("/app/user/modify_headicon", new String[]{}, new String[]{}),
						entity, ContentType.APPLICATION_JSON.toString(), new ResponseCallback("utf-8") {
							@Override
							public void onSuccess(BaseEntry baseEntry) {
								// Persisting the path makes loadAvatar prefer this local file the
								// next time the screen opens.
								SPUtils.put(PersonInfoActivity.this.context, "userIconPath", cropImagePath);
							}
						});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
