/*
 * Lists the user's followed archives and lets the user open, add or delete them. The
 * "experience_flag" extra picks the mode: in experience mode, patients come from the local
 * database into a PatientAdapter; otherwise attentions are fetched from the server into an
 * AttentionAdapter. Tapping a row opens BaseInfoActivity with request 4352, and its result updates
 * the matching attention in the list and in AttentionCache. A long press on any row but the first
 * opens a full-screen popup; a confirmed delete calls the server, removes the entry, saves the
 * list and fixes the cached current position. The add button opens AddMemberActivity with request
 * 4135, and on return the list is reloaded from CacheUtils.
 */
package com.landatro.mobilemrb.persionset.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.db.DbService;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.utils.AttentionCache;
import com.landatro.mobilemrb.utils.DeviceInfoUtil;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.LoadingDialog;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.others.ui.AddMemberActivity;
import com.landatro.mobilemrb.member.ui.BaseInfoActivity;
import com.landatro.mobilemrb.persionset.adapter.AttentionAdapter;
import com.landatro.mobilemrb.persionset.adapter.PatientAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import com.landatro.mobilemrb.utils.CacheUtils;
public class ArchivesActivity extends BaseActivity implements View.OnClickListener{

	private TitleBarView titleBar;
	private ListView archiveList;
	private LinearLayout rootView;
	private LoadingDialog loadingDialog;
	/**
	 * Server list used in normal mode. The click, delete and result handlers all read it; it is
	 * null until loadAttentions succeeds.
	 */
	private ArrayList<Attention> attentions;
	private ArrayList<Patient> patients;
	private AttentionAdapter attentionAdapter;
	private PatientAdapter patientAdapter;
	private Context context;
	/**
	 * Read once in onCreate. It decides which adapter and data the list uses, and it blocks adding
	 * and deleting.
	 */
	private boolean experienceMode = false;
	@Override
	protected int getLayoutView() {
		return R.layout.activity_personal_archives;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		experienceMode = getIntent().getExtras().getBoolean("experience_flag", false);
		context = this;
		if (experienceMode) {
			DbService dbService = DbService.getInstance(context);
			// Patients are loaded before initAdapter, which passes them to the PatientAdapter.
			patients = (ArrayList<Patient>) dbService.getAllPatients();
		}
		// These three calls use the title bar and list view that initWidget looks up.
		initTitleBar();
		initAdapter();
		setListeners();
	}

	@Override
	public void initWidget() {
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		archiveList = (ListView) findViewById(R.id.lv_archives);
		rootView = (LinearLayout) findViewById(R.id.root_view);
	}
	
	private void initAdapter(){
		if (experienceMode) {
			patientAdapter = new PatientAdapter(context);
			archiveList.setAdapter(patientAdapter);
			patientAdapter.setPatients(patients);
		}else {
			attentionAdapter = new AttentionAdapter(context);
			archiveList.setAdapter(attentionAdapter);
			loadAttentions();
		}
		
	}
	private void setListeners() {
		titleBar.getBtnLeft().setOnClickListener(this);
		titleBar.getBtnRight().setOnClickListener(this);
		archiveList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, BaseInfoActivity.class);
				intent.putExtra("experience_flag", experienceMode);
				intent.putExtra("fromFlag", 2);
				if (!experienceMode) {
					// In normal mode the row position indexes attentions directly, which works
					// because that same list is what the adapter was given.
					Attention attention = attentions.get(position);
					intent.putExtra("attention", attention);
				}else {
					Patient patient = patientAdapter.getPatient(position);
					intent.putExtra("patient", patient);
				}
				// The request code 4352 is matched in onActivityResult to apply the edited
				// patient's details.
				startActivityForResult(intent, 4352);
			}
		});

		archiveList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			                               long id) {
				// Row 0 is the main user and gets only a toast. Returning true consumes the long
				// press, so the tap handler does not also run.
				if(position==0){
					ToastUtils.showToast("主用户不可删除");
				} else
				showDeletePopup(position);
				return true;
			}
		});
	}
	
	private void showDeletePopup(final int position) {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(50);
		View view = LayoutInflater.from(this).inflate(R.layout.popupwindow_view, null);
		// Hides the top and mark sections of the shared popup layout, leaving the delete option.
		view.findViewById(R.id.ll_top).setVisibility(View.GONE);
		view.findViewById(R.id.ll_mark).setVisibility(View.GONE);
		int screenWidth = DeviceInfoUtil.getScreenWidth((Context) this);
		int screenHeight = DeviceInfoUtil.getScreenHeight((Context) this);
		// The popup is sized to the whole screen, so its root covers everything behind it.
		final PopupWindow mPopupWindow = new PopupWindow(view, screenWidth, screenHeight);

		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		// A background drawable combined with setOutsideTouchable lets touches outside the popup
		// dismiss it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),
				(Bitmap) null));

		mPopupWindow.showAtLocation(archiveList, Gravity.CENTER, 0, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View root = view.findViewById(R.id.root_view);
			// Dismisses the popup when a touch reaches the root itself. Returning false leaves the
			// event unconsumed.
			root.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mPopupWindow.dismiss();
					return false;
				}
			});
		}
		View deleteTag = view.findViewById(R.id.tv_delete);
		deleteTag.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				// In experience mode the popup still closes, but deletion stops at a toast.
				if (experienceMode) {
					ToastUtils.showToast(R.string.experience_str);
					return;
				}
				new AlertDialog.Builder(context)
						.setTitle("温馨提示：")
						.setMessage("是否确定删除该档案？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Uses the position captured when the popup opened to pick the
								// entry to delete.
								Attention attention = attentions.get(position);
								deleteAttention(attention);
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		});
	}

	private void initTitleBar() {
		titleBar.setTitleText("档案库");
		titleBar.setBtnLeft(R.drawable.nav_back);
		titleBar.setBtnRight(R.drawable.nav_add);
	}
	
	private void loadAttentions() {
		String userId = MainApplication.getCurrentUserId();
		// With no user id nothing is requested; the list stays empty and attentions stays null.
		if (!TextUtils.isEmpty(userId)) {
			ApiClient.request(UrlBuilder.build("/app/user/getAttentions", new String[]{"userId", "isCardCount"}, new String[]{userId, "1"}), new ResponseCallback() {

				@Override
				public void onSuccess(BaseEntry baseEntry){
					JSONObject jsonObject = JSON.parseObject(baseEntry.getData());
					// The reply data is a JSON object whose "content" field holds the attention
					// array.
					attentions = (ArrayList<Attention>) JSON.parseArray(jsonObject.getString("content"), Attention.class);
					attentionAdapter.setAttentions(attentions);
				}

				@Override
				public void onStart() {
					super.onStart();
					// The loading dialog covers the request, and onFinish dismisses it. The null
					// check guards against onFinish running without a dialog having been created.
					loadingDialog = LoadingDialog.create(context, "");
					loadingDialog.show();
				}

				@Override
				public void onFinish() {
					super.onFinish();
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				}
			});
		}
	}
	private void deleteAttention(final Attention attention){
		String userId = MainApplication.getCurrentUserId();
		// A missing user id or a null attention sends nothing.
		if (!TextUtils.isEmpty(userId) && attention != null) {
			ApiClient.request(UrlBuilder.build("/app/patient/delete", new String[]{"userId", "pid"}, new String[]{userId, attention.getPid()}), new ResponseCallback() {

				@Override
				public void onSuccess(BaseEntry baseEntry){
					if (attentions != null) {
						// AttentionCache holds the attentions to show and the index of the current
						// one. If the deleted entry is the current one and sits last, the index
						// wraps to 0. For example, with 3 shown and current index 2 deleted, the
						// saved index becomes 0. Otherwise the index is kept unchanged.
						ArrayList<Attention> showAttentions = AttentionCache.getNeedShowAttentions(context);
						int currentPos = AttentionCache.getCurrentPosition();
						Attention currentShow = showAttentions.get(currentPos);
						Iterator<Attention> iterator = attentions.iterator();
						while (iterator.hasNext()) {
							com.landatro.mobilemrb.home.vo.Attention at =iterator.next();
							if (at.getPid().equals(attention.getPid())) {
								if (currentShow.getPid().equals(attention.getPid())) {
									if (currentPos == showAttentions.size() - 1) {
										currentPos = 0;
									}
								}
								// Only the first entry with a matching pid is removed, and the
								// loop stops there.
								iterator.remove();
								break;
							}
						}

						// Persists both the shortened list and the position, so later reads from
						// CacheUtils and AttentionCache reflect the deletion.
						CacheUtils.saveAttentions(context, attentions);
						AttentionCache.saveCurrentPosition(context, currentPos);
						attentionAdapter.setAttentions(attentions);
					}
				}
			});
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_left:
			finish();
			break;
		case R.id.title_btn_right:
			if (!experienceMode) {
				Intent intent = new Intent(context, AddMemberActivity.class);
				startActivityForResult(intent, 4135);
			}else {
				ToastUtils.showToast(R.string.experience_str);
			}
			break;

		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 4352:
			if (data != null) {
				// Finds the attention with the returned patient's pid and updates the cache and
				// the row in place. It returns after the first match.
				Patient patient = (Patient) data.getSerializableExtra("patient");
				if (attentions != null) {
					Iterator<Attention> iterator = attentions.iterator();
					while (iterator.hasNext()) {
						Attention at = iterator.next();
						if (patient.getPid().equals(at.getPid())) {
							AttentionCache.saveAttention(context, at.getPid(), patient.getHeadIcon(), patient.getNickName(), patient.getName());
							AttentionCache.patientFlags.put(patient.getPid(), 1);
							at.setName(patient.getName());
							at.setNickName(patient.getNickName());
							at.setHeadIcon(patient.getHeadIcon());
							attentionAdapter.notifyDataSetChanged();
							return;
						}
					}
				}
			}
			break;
		case 4135:
			// This local list hides the field. The field is replaced only when the cache holds at
			// least one entry, so an empty cache leaves the current list shown. This branch runs
			// for any result code.
			ArrayList<Attention> attentions = CacheUtils.getAttentions(context);
			if (attentions != null && attentions.size() > 0) {
				this.attentions = attentions;
				attentionAdapter.setAttentions(attentions);
			}
			break;
		}
	}
}
