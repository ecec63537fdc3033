/*
 * Bottom popup offering camera, gallery or cancel, which checks permissions itself before starting
 * a capture or gallery screen for a result on the host Activity. The constructor builds a
 * full-screen dimmed window and wires the three buttons, and show anchors it to the bottom of the
 * given view. On Android M and later the camera path asks for CAMERA at runtime when it is denied,
 * and older versions show an alert instead. Both camera paths need camera hardware and open
 * CameraActivity with request code 8199 once permission is granted. The gallery path checks
 * WRITE_EXTERNAL_STORAGE, then opens PhotosActivity with request code 8200 or sends the user to
 * the app's settings page. The tag given to setTagFlag goes with both launches.
 */
package com.landatro.mobilemrb.common.popup;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.Constant;
import com.landatro.mobilemrb.others.ui.CameraActivity;
import com.landatro.mobilemrb.others.ui.PhotosActivity;
import com.landatro.mobilemrb.utils.PermissionUtils;
import com.landatro.mobilemrb.utils.ToastUtils;

/*
 * 相机权限检查结果:
 * 无权限：-1
 * 有权限：0
 * 受限：4096
 */
public class PhotoSelectPermisionPopup extends PopupWindow {

	private Activity context;
	private View contentView;
	/**
	 * Defaults to an empty string, so it is still sent as an extra when setTagFlag is never
	 * called; set it before show for it to reach the launched screen.
	 */
	private String customCameraTagFlag = "";

	private static final int REQUEST_CODE_SOME_FEATURES_PERMISSIONS = 1 ;//多个权限申请

	/**
	 * Holds the latest result of PermissionUtils.cameraPermissionCheck, read by both camera paths
	 * right after they assign it.
	 */
	private int isCameraPermission;

	public PhotoSelectPermisionPopup(Activity context) {
		this.context = context;
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(0x90000000);
		setBackgroundDrawable(dw);
		setContentView(LayoutInflater.from(context).inflate(
				R.layout.popup_photo_select, null));
		setAnimationStyle(R.style.bottomToTopAnim);

		initListener();
	}

	private void initListener() {
		contentView = getContentView();
		View rootView = contentView.findViewById(R.id.root_view);
		// Touches that reach the root view dismiss the popup, so a tap on the dimmed area acts
		// like cancel; returning false leaves the event unconsumed.
		rootView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return false;
			}
		});

		contentView.findViewById(R.id.tv_camera).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The popup closes before any check runs, so a following dialog, toast or
						// new screen shows without the menu on top.
						dismiss();
						// Runtime permission requests exist only from M onward, so older versions
						// take a path that can only report the result.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							checkUserPermission();
						} else {
							checkUserPermissionLowApi();

						}

					}
				});

		contentView.findViewById(R.id.tv_photo).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
						checkGalleryPermission();
					}
				});

		contentView.findViewById(R.id.tv_cancel).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
	}

	private void openCustomCamera() {

		Intent intent_camera = new Intent(context, CameraActivity.class);
		intent_camera.putExtra(Constant.CUSTOMCAMERA_TAGFLAG, customCameraTagFlag);
		// The result comes back to the host Activity's onActivityResult under request code 8199.
		context.startActivityForResult(intent_camera,
				8199);
	}

	private void openGallery() {
		Intent intent = new Intent(context, PhotosActivity.class);
		intent.putExtra(Constant.CUSTOMCAMERA_TAGFLAG, customCameraTagFlag);
		// The gallery result reaches the host Activity's onActivityResult under request code 8200.
		context.startActivityForResult(intent, 8200);
	}

	public void show(View view) {
		showAtLocation(view, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Reports only whether the device declares a camera feature, not whether the camera can be
	 * opened.
	 */
	private boolean checkCameraHardWare(Context context) {
		if (context
				.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			return true;
		} else {
			return false;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void checkUserPermission() {
		isCameraPermission = PermissionUtils.cameraPermissionCheck(context);
		//如果设备没有硬件相机，提示未检测到相机
		if (checkCameraHardWare(context) == true){

			if(isCameraPermission == -1){
				// The grant or denial goes to the host Activity's onRequestPermissionsResult under
				// code 8201, and this class does not open the camera afterward, so the host
				// decides what happens next.
				context.requestPermissions(new String[]{  Manifest.permission.CAMERA}, 8201);

			}else if(isCameraPermission == 0){
				openCustomCamera();

			}else if(isCameraPermission == 4096){
			}
		}else{

			ToastUtils.showToast("未检测到相机");
		}
	}

	private void checkUserPermissionLowApi() {
		isCameraPermission = PermissionUtils.cameraPermissionCheck(context);
		if (checkCameraHardWare(context) == true){

			if(isCameraPermission == -1){
				// Below M the app cannot request the permission, so a non-cancelable alert tells
				// the user to grant it in the phone's settings.
				new AlertDialog.Builder(context).setCancelable(false).setTitle("获取拍照权限失败").setMessage("请尝试在手机应用权限管理中打开权限").setPositiveButton("确定", null)
						.show();


			}else if(isCameraPermission == 0){
				openCustomCamera();

			}else if(isCameraPermission == 4096){
			}
		}else{

			ToastUtils.showToast("未检测到相机");
		}
	}


	private void checkGalleryPermission() {
		// 检测写存储的权限，如果有权限说明已经开启，其他情况为没有开启权限
		boolean  isPermission = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int externalStoragePermisson = context
					.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (externalStoragePermisson != PackageManager.PERMISSION_GRANTED) {
				isPermission = false;
			} else {
				isPermission = true;
			}
		} else {
			// Below M, checkSelfPermission is unavailable, so the check is handed to
			// PermissionUtils.
			isPermission = PermissionUtils.checkPermission(context,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (isPermission) {
			openGallery();
			return;
		}

		// A missing permission is never requested here; the user is only guided to settings, and
		// the gallery stays closed until a later tap finds the permission granted.
		alertSetPermission();
	}

	/**
	 * 引导用户去设置界面给权限
	 * 
	 */
	private void alertSetPermission() {

		new AlertDialog.Builder(context).setCancelable(false).setTitle("获取存储空间")
				.setMessage("我们需要获取存取空间，为你存储个人信息；否则，你将无法正常使用示例应用\r\n设置路径：设置->应用->示例应用->权限")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton("去设置", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Intent localIntent = new Intent();
						// The intent is started from the dialog's click handler, and NEW_TASK lets
						// the settings screen open as its own task.
						localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if (Build.VERSION.SDK_INT >= 9) {
							// API 9 and later open the app's own details page, identified by a
							// package URI.
							localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
							localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
						} else if (Build.VERSION.SDK_INT <= 8) {
							localIntent.setAction(Intent.ACTION_VIEW);
							// API 8 and earlier have no such action, so the installed-app details
							// screen is named directly and given the package as an extra.
							localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
							localIntent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
						}
						context.startActivity(localIntent);
					}
				}).show();
	}

	public void setTagFlag(String customCameraTagFlag) {
		this.customCameraTagFlag = customCameraTagFlag;
	}

}
