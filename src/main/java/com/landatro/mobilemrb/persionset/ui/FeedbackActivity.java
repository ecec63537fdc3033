/*
 * Collects feedback text, an optional contact field and a set of photos, then posts them as one
 * JSON request. Photos reach the screen through activity results: each result either appends to or
 * replaces selectedFiles, and the list is then handed to FeedbackAdapter. Submission reads the
 * adapter's file list, not selectedFiles directly. The title-bar submit button shows the loading
 * indicator, and submitFeedback hides it on both the rejected path and the request-finished path.
 * A granted permission request 8201 opens CameraActivity, whose result returns under 8199.
 */
package com.landatro.mobilemrb.persionset.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.utils.BitmapUtil;
import com.landatro.mobilemrb.utils.DeviceInfoUtil;
import com.landatro.mobilemrb.common.utils.PrefKeys;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.others.ui.CameraActivity;
import com.landatro.mobilemrb.others.adapter.FeedbackAdapter;
import com.umeng.socialize.utils.BitmapUtils;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
	private TitleBarView titleBar;
	private ImageButton leftButton;
	private TextView rightText;
	private EditText contentEdit;
	private EditText contactEdit;
	private GridView photoGrid;
	private LinearLayout rootLayout;
	private FeedbackAdapter photoAdapter;
	/**
	 * The same list instance is passed to photoAdapter.setData after every result. Request 4148
	 * replaces its contents, and all other handled codes append to it.
	 */
	private ArrayList<File> selectedFiles = new ArrayList<File>();

	@Override
	protected int getLayoutView() {
		return R.layout.activity_personal_feedback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run first, because initTitleBar and bindListeners dereference titleBar, leftButton,
		// rightText and rootLayout, which are only set here.
		initViews();
		initTitleBar();
		bindListeners();
	}
	
	@Override
	public void initWidget() {
		
	}
	
	private void initViews() {
		rootLayout = (LinearLayout)findViewById(R.id.ll_root_view);
		titleBar = (TitleBarView)findViewById(R.id.title_bar);
		leftButton = titleBar.getBtnLeft();
		rightText = titleBar.getRightText();
		contentEdit = (EditText)findViewById(R.id.et_feedback_content);
		contactEdit = (EditText) findViewById(R.id.et_contact_means);
		photoGrid = (GridView)findViewById(R.id.gv_photos);
		photoAdapter = new FeedbackAdapter(this);
		photoAdapter.setRootView(rootLayout);
		photoGrid.setAdapter(photoAdapter);
	}
	
	private void initTitleBar() {
		titleBar.setTitleText("意见反馈");
		titleBar.setBtnLeft(R.drawable.nav_back);
		titleBar.setRightText("提交");
	}
	
	private void bindListeners() {
		leftButton.setOnClickListener(this);
		rightText.setOnClickListener(this);
		// Any touch on the root view leaves the photo grid's delete mode
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (photoAdapter != null) {
					boolean isDelete = photoAdapter.isDelete();
					if (isDelete) {
						photoAdapter.setIsDelete(false);
						photoAdapter.notifyDataSetChanged();
					}
				}
				// Returning false leaves the touch unconsumed, so normal event handling continues
				// after delete mode is cleared.
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_tv_right:
			// The loading indicator is shown before validation, so submitFeedback must call
			// hideLoading itself when it rejects the input.
			showLoading();
			submitFeedback();
			break;
		case R.id.title_btn_left:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard using the content field's window token before the screen
			// closes.
			imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
			finish();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			// Appends every path from the "filelist" extra to the current selection.
			case 4112:
				if (intent != null) {
					ArrayList<String> filelist = intent.getStringArrayListExtra("filelist");
					for (String s : filelist) {
						File file = new File(s);
						selectedFiles.add(file);
					}
					photoAdapter.setData(selectedFiles);
				}
				break;
				// Replaces the whole selection with the "M_LIST" paths. For example, three
				// selected files followed by an M_LIST of two paths leaves exactly those two.
				case 4148:
				if (intent != null) {
					ArrayList<File> fileList = new ArrayList<File>();
					ArrayList<String> filePath = intent.getStringArrayListExtra("M_LIST");
					for (int i = 0; i < filePath.size(); i++) {
						String p = filePath.get(i);
						File file = new File(p);
						fileList.add(file);
					}
					selectedFiles.clear();
					selectedFiles.addAll(fileList);
					photoAdapter.setData(selectedFiles);
				}
				break;
				// This is the code CameraActivity is started with below. Paths are appended only
				// when the list is present and non-empty.
				case 8199:
					if (intent != null) {
						ArrayList<String> filelist = intent.getStringArrayListExtra("filelist");
						if (filelist != null && filelist.size() > 0) {
							for (String s : filelist) {
								File file = new File(s);
								selectedFiles.add(file);
							}
							photoAdapter.setData(selectedFiles);
						}
					}
					break;
				// Appends the "photos" paths, skipping a missing or empty list.
				case 8200:
					if (intent != null) {
						ArrayList<String> photoPath = intent.getStringArrayListExtra("photos");
						if (photoPath != null && photoPath.size() > 0) {
							for (String s : photoPath) {
								File file= new File(s);
								selectedFiles.add(file);
							}
							photoAdapter.setData(selectedFiles);
						}
					}
					break;
					default:
						break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 8201:
				// When permission is granted, the camera opens and the method returns, so the
				// denial dialog below is never reached.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent intent_camera = new Intent(FeedbackActivity.this, CameraActivity.class);
					startActivityForResult(intent_camera, 8199);
					return;
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Reached when 8201 was not granted, or after super handles any other code. The dialog
		// appears whenever the first result is denied, whatever the request code.
		if (grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
				new AlertDialog.Builder(context).setTitle("获取拍照权限失败")
						.setMessage("请尝试在手机应用权限管理中打开权限")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
			}
		}
	}
	
	private void submitFeedback() {		
		String userId = MainApplication.getCurrentUserId();
		// A null or empty user id is sent as an empty string.
		if (TextUtils.isEmpty(userId)) userId = "";
		String devicePlat = DeviceInfoUtil.getDevicePlatform(this);
		String contactMethod = contactEdit.getText().toString();
		String content = contentEdit.getText().toString();
		StringEntity entity = null;
		ArrayList<File> fileList = photoAdapter.getFileList();
		// Rejects only when both the text and the photo list are empty; the contact field is never
		// checked. For example, empty text with one photo is still submitted.
		if (content.length()==0 && (fileList==null || fileList.size()==0)) {
			ToastUtils.showToast("请填写意见反馈内容");
			hideLoading();
		} else {
			JSONObject jsonObject = new JSONObject();
			// Stays null when there are no photos. JSONObject.put with a null value removes the
			// name, so "files" is then omitted from the body.
			JSONArray jsonArray = null;
			if (fileList != null && fileList.size() > 0) {
				jsonArray = new JSONArray();
				for (int i = 0; i < fileList.size(); i ++) {
					File file = fileList.get(i);
					// Each file is decoded to a Bitmap, turned into bytes and Base64-encoded with
					// NO_WRAP, so the JSON string contains no line breaks.
					Bitmap mBitmap = BitmapUtil.decodeFile(file);
					byte[] bytes = BitmapUtils.bitmap2Bytes(mBitmap);
					String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
					jsonArray.put(base64);
				}
			}
			try {
				jsonObject.put("userId", userId);
				jsonObject.put("devicePlat", devicePlat);
				jsonObject.put("contactMethod", contactMethod);
				jsonObject.put("content", content);
				jsonObject.put("files", jsonArray);

				// The body is encoded with the application-wide charset from PrefKeys.
				entity = new StringEntity(jsonObject.toString(), PrefKeys.CHARSET);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The endpoint takes no query parameters, so both name and value arrays are empty.
			ApiClient.post(context, UrlBuilder.build("/app/system/feedback", new String[]{}, new String[]{}),
					entity, ContentType.APPLICATION_JSON.getMimeType(), new ResponseCallback("utf-8") {
						@Override
						public void onSuccess(BaseEntry baseEntry) {
							// On success the screen closes. onRequestFinish hides the indicator
							// whether or not the request succeeded.
							ToastUtils.showToast("反馈成功");
							FeedbackActivity.this.finish();
						}

						@Override
						public void onRequestFinish() {
							hideLoading();
						}
					});
			
		}
	}
}
