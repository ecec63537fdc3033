/*
 * Login screen that fills the form from cached credentials, checks the input and posts the account
 * with an MD5Generator hash of the password; on success it stores the user and opens MainActivity.
 * On create it also asks the server for the Android version, and a differing code shows an update
 * dialog. A forced update downloads the APK inside this activity, while an optional one passes the
 * URL to UpdateVersionService. The download callbacks report through updateHandler messages, which
 * move the progress bar, install after a signature check, or reopen the dialog on error. A second
 * Back press within three seconds ends the process.
 */
package com.landatro.mobilemrb.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.broadcast.NetworkChangeBroadCast;
import com.landatro.mobilemrb.common.service.UpdateVersionService;
import com.landatro.mobilemrb.common.utils.AttentionCache;
import com.landatro.mobilemrb.common.utils.FieldValidator;
import com.landatro.mobilemrb.common.AppConfig;
import com.landatro.mobilemrb.utils.MD5Generator;
import com.landatro.mobilemrb.common.utils.PrefKeys;
import com.zhuxing.frame.utils.SPUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.InputMethodRelativeLayout;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.home.vo.User;
import com.landatro.mobilemrb.common.vo.VersionEntity;
import com.landatro.mobilemrb.launcher.ui.ResetPasswordActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.orhanobut.logger.Logger;
import com.umeng.message.PushAgent;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import com.landatro.mobilemrb.utils.StringUtil;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.landatro.mobilemrb.utils.UmengPushUtils;
/**
 * 登录界面
 */
public class UserLoginActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, InputMethodRelativeLayout.SizeChangeListener {

	/**
	 * Message codes sent by the download callbacks to updateHandler, which switches on them.
	 */
	private static final int MSG_UPDATE_PROGRESS = 1;
	private static final int MSG_DOWNLOAD_DONE = 2;
	private static final int MSG_DOWNLOAD_ERROR = 3;

	InputMethodRelativeLayout inputLayout;
	Button quickRegisterBtn;
	ImageView forgetPassIcon;
	Button preExperienceBtn;
	EditText userNameEdit;
	EditText passwordEdit;
	Button loginBtn;

	private User user;
	private File cacheDir;
	private File apkFile;
	/**
	 * Percentage written by onProgress and read by the MSG_UPDATE_PROGRESS branch; the callback
	 * and the handler share it only through this field.
	 */
	private int downloadProgress;
	private Dialog progressDialog;
	private boolean forceUpdating = false;
	/**
	 * Kept by showProgressDialog so a failed download can reopen the same update dialog.
	 */
	private VersionEntity pendingVersion;
	/**
	 * Built only in showProgressDialog, so progress messages must not arrive before that dialog
	 * exists.
	 */
	ProgressBar progressBar = null;

	/**
	 * 网络状态变化广播接收
	 */
	private NetworkChangeBroadCast networkReceiver = new NetworkChangeBroadCast();

	/**
	 * All dialog dismissal and the install start happen here, driven by messages from the HTTP
	 * callbacks.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case MSG_UPDATE_PROGRESS:
					progressBar.setProgress(downloadProgress);
					break;
				case MSG_DOWNLOAD_DONE:
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					// installApk relies on apkFile having been set by the download callback just
					// before this message was sent.
					installApk();
					break;
				case MSG_DOWNLOAD_ERROR:
					ToastUtils.showToast("网络断开，请稍候再试");
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					// The update dialog is shown again after an error, so on a forced update
					// retrying is the only way forward.
					if (pendingVersion != null) {
						showUpdateDialog(pendingVersion);
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * @return the layoutId
	 */
	@Override
	protected int getLayoutView() {
		return R.layout.activity_login_old;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 友盟推送
		PushAgent mPushAgent = PushAgent.getInstance(context);
		mPushAgent.setDebugMode(true);
		mPushAgent.enable();

		// Prefills the form with the account and plain password saved after the last successful
		// login.
		String userAccount = CacheUtils.getUserAccount();
		String userPassword = CacheUtils.getUserPassword();
		if (!TextUtils.isEmpty(userAccount)) {
			userNameEdit.setText(userAccount);
		}
		if (!TextUtils.isEmpty(userPassword)) {
			passwordEdit.setText(userPassword);
		}
		initListeners();
		checkVersion();
		// The sync runs only while the DB_SYNC_FLAG preference is false, which is also the default
		// when it is absent.
		boolean dbSyncFlag = (boolean) SPUtils.get(context, PrefKeys.DB_SYNC_FLAG, false);
		if (!dbSyncFlag) {
			syncDb();
		}
		
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerNetworkReceiver();
	}

	@Override
	public void onSizeChanged(boolean visible, int w, int h) {
	}

	/**
	 * 初始化控件监听事件
	 */
	private void initListeners() {
		forgetPassIcon.setOnClickListener(this);
		quickRegisterBtn.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		preExperienceBtn.setOnClickListener(this);
		inputLayout.setOnSizeChangedListenner(this);
		userNameEdit.setOnFocusChangeListener(this);
		passwordEdit.setOnFocusChangeListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			// 登录
			case R.id.login_btn:
				String account = userNameEdit.getText().toString();
				String password = passwordEdit.getText().toString();
				// Empty fields are reported first; otherwise both validators must pass before any
				// request is sent.
				if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
					ToastUtils.showToast("账户信息不能为空");
				} else if (FieldValidator.isValidUsername(account) && StringUtil.isPassword(password)) {
					login();
				} else {
					ToastUtils.showToast("用户名或密码错误");
				}
				break;
			// 注册
			case R.id.quick_register:
				Intent intent = new Intent(context, RegistActivity.class);
				startActivity(intent);
				break;
			// 忘记密码
			case R.id.iv_forget_pass:
				startActivity(new Intent(context, ResetPasswordActivity.class));
				break;
			// 预体验
			case R.id.pre_experience:
				// Experience mode clears the current user, display config and attention cache with
				// null, so MainActivity starts with no logged-in user and sees experience_flag
				// set.
				Intent intent1 = new Intent(context, MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("experience_flag", true);
				intent1.putExtras(bundle);
				// 标记预体验用户
				MainApplication.setCurrentUser((User)null);
				// 记录首页配置数据
				AttentionCache.saveDisplayConfig(MainApplication.getContext(), null);
				// 保存属关注列表数据
				CacheUtils.saveAttentions(MainApplication.getContext(), (ArrayList)null);
				startActivity(intent1);
				break;
			default:
				break;
		}
	}

	@Override
	public void initWidget() {
		inputLayout = (InputMethodRelativeLayout) findViewById(R.id.layout);
		quickRegisterBtn = (Button) findViewById(R.id.quick_register);
		forgetPassIcon = (ImageView) findViewById(R.id.iv_forget_pass);
		preExperienceBtn = (Button) findViewById(R.id.pre_experience);
		userNameEdit = (EditText) findViewById(R.id.user_name);
		passwordEdit = (EditText) findViewById(R.id.password);
		loginBtn = (Button) findViewById(R.id.login_btn);
	}

	/**
	 * 检查更新版本
	 */
	private void checkVersion() {
		ApiClient.request(UrlBuilder.build("/app/system/get_android_version", new String[] {}, new String[] {}), new ResponseCallback("UTF-8") {
			@Override
			public void onSuccess(BaseEntry baseEntry) {
				super.onSuccess(baseEntry);
				VersionEntity versionEntity = JSON.parseObject(baseEntry.getData(), VersionEntity.class);
				// Any non-empty code that differs from MainApplication.versionCode as a string
				// counts as an update, even a lower one; the outcome is also stored in the
				// need-update cache flag.
				if (versionEntity != null && !StringUtil.isEmpty(versionEntity.getCode()) && !MainApplication.versionCode.equals(versionEntity.getCode())) {
					CacheUtils.setIsNeedUpdate(context, true);
					showUpdateDialog(versionEntity);
				} else {
					CacheUtils.setIsNeedUpdate(context, false);
				}
			}
		});
	}
	private void login() {
		final String account = userNameEdit.getText().toString();
		final String password = passwordEdit.getText().toString();
		// MD5加密
		String password_md5 = MD5Generator.MD5(password);
		ApiClient.request(UrlBuilder.build("/app/user/login", new String[] {"account", "password"}, new String[] {account, password_md5}), new ResponseCallback() {
			/* 解析数据 */
			@Override
			public void onSuccess(BaseEntry baseEntry) {
				// Error code 0 means success; code 10 only resets the button, and any other code
				// leaves the reset to onFinish.
				if (baseEntry.getErrCode() == 0) {
					user = JSON.parseObject(baseEntry.getData(), User.class);
					// 标记登录用户
					MainApplication.setCurrentUser(user);
					// 记录首页配置数据
					AttentionCache.saveDisplayConfig(MainApplication.getContext(), user.getFirstPageConfig());
					// 保存属关注列表数据
					CacheUtils.saveAttentions(MainApplication.getContext(), (ArrayList)null);
					// Registers the user id as a push alias of type alias_type_user so pushes can
					// target this account.
					UmengPushUtils.addAlias(MainApplication.getmPushAgent(), user.getUserId(), "alias_type_user");
					Intent intent = new Intent(context, MainActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("updateAttentions", 1);
					intent.putExtras(bundle);
					startActivity(intent);
					loginBtn.setClickable(true);
					//保存账号密码
					CacheUtils.saveUserAccount(account);
					CacheUtils.saveUserPassword(password);
					// Finishing removes the login screen so Back from MainActivity does not return
					// here.
					finish();
				} else if (baseEntry.getErrCode() == 10) {
					loginBtn.setClickable(true);
					loginBtn.setText("登录");
				}
			}

			@Override
			public void onStart() {
				// Disables the button to block duplicate submissions until onFinish or a code-10
				// reply enables it again.
				loginBtn.setClickable(false);
				loginBtn.setText("登录...");
			}

			@Override
			public void onFinish() {
				loginBtn.setClickable(true);
				loginBtn.setText("登录");
			}

			@Override
			public void onCancel() {
				super.onCancel();
				loginBtn.setText("登录");
			}
		});
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Checks run only when a field loses focus; they show a toast but do not keep the focus in
		// the field.
		if (v == userNameEdit && !hasFocus) {
			String username = userNameEdit.getText().toString();
			if (TextUtils.isEmpty(username)) {
				ToastUtils.showToast("用户名不能为空");
			} else if (!FieldValidator.isValidUsername(username)) {
				ToastUtils.showToast("用户名格式不正确");
			}
		} else if (v == passwordEdit && !hasFocus) {
			String password = passwordEdit.getText().toString();
			if (TextUtils.isEmpty(password)) {
				ToastUtils.showToast("密码不用为空");
			} else if (!StringUtil.isPassword(password)) {
				ToastUtils.showToast("密码格式不正确");
			}
		}
	}

	/**
	 * Consumes the first Back press on the forced-update dialog so it cannot be closed; repeated
	 * Back events and other keys return false and pass through.
	 */
	DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// 屏蔽按键
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				return true;
			}
			return false;
		}
	};

	/**
	 * 显示更新对话框
	 * @param versionEntity
	 */
	private void showUpdateDialog(final VersionEntity versionEntity) {
		// forceUpdate must be exactly 1; null or any other value takes the optional branch.
		if (versionEntity.getForceUpdate() != null && versionEntity.getForceUpdate() == 1) {
			forceUpdating = true;
			new AlertDialog.Builder(context).setTitle("版本更新").setMessage(R.string.force_update).setOnKeyListener(keyListener).setCancelable(false).setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showProgressDialog(versionEntity);
				}
			}).show();
		} else {
			new AlertDialog.Builder(context).setTitle("版本更新").setMessage("版本更新功能展示：" + "\n" + "\n" + versionEntity.getUpdateMsg()).setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Optional updates are downloaded by UpdateVersionService with the app name
					// resource as title, not through this activity's handler.
					Intent updateIntent = new Intent(context, UpdateVersionService.class);
					updateIntent.putExtra("titleId", R.string.app_name);
					updateIntent.putExtra("url", versionEntity.getUrl());
					startService(updateIntent);
				}
			}).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
	}

	private void showProgressDialog(VersionEntity versionEntity) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(R.string.updating);
		View dialogView = LayoutInflater.from(context).inflate(R.layout.view_softupdate_progress, null);
		progressBar = (ProgressBar) dialogView.findViewById(R.id.update_progress);
		dialogBuilder.setView(dialogView);
		progressDialog = dialogBuilder.create();
		progressDialog.setCancelable(false);
		progressDialog.show();
		pendingVersion = versionEntity;
		downloadApk(versionEntity.getUrl());
	}

	/**
	 * 下载apk
	 */
	public void downloadApk(String url) {
		AsyncHttpClient client = new AsyncHttpClient();
		// 50 s socket timeout and 10 s connect timeout.
		client.setTimeout(50 * 1000);
		client.setConnectTimeout(10 * 1000);
		// BinaryHttpResponseHandler reports a response whose content type is not in this list
		// through onFailure, which leads to MSG_DOWNLOAD_ERROR.
		String[] allowedTypes = new String[] {"application/octet-stream", "image/png", "image/jpeg", "application/vnd.android.package-archive"};
		Logger.i("====apkUrl: " + url, new Object[] {});
		client.get(url, new BinaryHttpResponseHandler(allowedTypes) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				try {
					// Every download goes to the same mobilemrb.apk in the download path;
					// FileOutputStream truncates any earlier content.
					cacheDir = new File(AppConfig.getDownApkPath());
					apkFile = new File(cacheDir.getPath(), "mobilemrb.apk");
					if (!cacheDir.exists()) {
						cacheDir.mkdirs();
					}
					if (!apkFile.exists()) {
						apkFile.createNewFile();
					}
					OutputStream output = new FileOutputStream(apkFile);
					try {
						output.write(binaryData, 0, binaryData.length);
					} finally {
						output.close();
					}

					// Sent only after the stream is closed, so the installer reads the complete
					// file.
					updateHandler.sendEmptyMessage(MSG_DOWNLOAD_DONE);
				} catch (Exception e) {
					e.printStackTrace();
					updateHandler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
				updateHandler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);
			}

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				super.onProgress(bytesWritten, totalSize);
				// Example: 2,500,000 of 10,000,000 bytes gives 25. A totalSize of 0 yields
				// Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
				downloadProgress = (int) (bytesWritten * 1.0 / totalSize * 100);
				updateHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
			}

			@Override
			public void onRetry(int retryNo) {
				super.onRetry(retryNo);
			}
		});
	}

	public void installApk() {
		// If the file is missing nothing happens, and the progress dialog has already been
		// dismissed.
		if (apkFile.exists()) {
			// The archive is installed only if it carries this app's package name and the same
			// signatures as the installed app; otherwise it is deleted.
			if (!isSignedAsInstalledApp(apkFile)) {
				apkFile.delete();
				ToastUtils.showToast("安装包校验失败，请稍候再试");
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + apkFile.getAbsolutePath().toString()), "application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}

	private boolean isSignedAsInstalledApp(File file) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo ownInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the Signature arrays element by element in order; an archive
			// that cannot be parsed gives null and so false.
			return archiveInfo != null && archiveInfo.signatures != null && archiveInfo.signatures.length > 0
					&& context.getPackageName().equals(archiveInfo.packageName)
					&& Arrays.equals(archiveInfo.signatures, ownInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Time in ms of the last Back press that showed the exit hint; 0 means none yet.
	 */
	private long lastBackPressTime = 0;

	/**
	 * 监听back键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			flag = true;
			// Example: presses at 10,000 and 12,500 ms are 2,500 apart, within 3,000, so the
			// second exits; a press at 14,000 after the first would only show the hint again and
			// restart the window.
			if (System.currentTimeMillis() - lastBackPressTime > 3000) {
				ToastUtils.showToast(getString(R.string.exit_once_more));
				lastBackPressTime = System.currentTimeMillis();
			} else {
				finish();
				// Ends the whole process after finishing, not just this screen.
				System.exit(0);
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * 注册网络变化广播接收事件
	 */
	private void registerNetworkReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(networkReceiver);
	}
}
