/*
 * Shows a list of doctor visit records in one of two modes chosen by the experience_flag argument.
 * In experience mode pulling is disabled and a background task reads doctors for a patient from
 * the local database into an experience adapter. Otherwise the list is fed by a clinic_list
 * request for the followed person's pid, parsed into a DoctorWrapper, and pulling from the top
 * repeats that request. refreshList switches between the list and the empty-record layout and
 * closes any pull animation. The wrapper, attention and flag go through the saved instance state,
 * and tapping an item opens SickVisitDetailActivity with the chosen doctor.
 */
package com.landatro.mobilemrb.friend.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.common.view.refresh.LoadingLayoutProxy;
import com.landatro.mobilemrb.common.view.refresh.PullToRefreshBase;
import com.landatro.mobilemrb.common.view.refresh.PullToRefreshBase.Mode;
import com.landatro.mobilemrb.common.view.refresh.PullToRefreshBase.OnRefreshListener;
import com.landatro.mobilemrb.common.view.refresh.PullToRefreshListView;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseFragment;
import com.landatro.mobilemrb.common.db.DbService;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.utils.StringUtil;
import com.landatro.mobilemrb.utils.DateUtils;
import com.landatro.mobilemrb.common.view.LoadingDialog;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.doctor.vo.DoctorInfo;
import com.landatro.mobilemrb.doctor.vo.DoctorWrapper;
import com.landatro.mobilemrb.friend.adapter.DoctorInfoAdapter;
import com.landatro.mobilemrb.friend.adapter.DoctorExperienceAdapter;
import com.landatro.mobilemrb.medical.ui.SickVisitDetailActivity;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 功能：专家详细信息
 */

public class DoctorInfoViewFragment extends BaseFragment {
	PullToRefreshListView listView;
	LinearLayout noRecordLayout;
	private Attention attention;// 被关注人信息
	private DoctorWrapper doctorWrapper;// 被关注人的就诊记录
	private Boolean experienceFlag = false;// 体验版标志
	private Patient patient = null;
	/**
	 * Written by SyncLoadDoctorTask on its worker thread and read in onPostExecute on the UI
	 * thread.
	 */
	private Map<String, List<DoctorInfo>> doctorMap;
	private DoctorExperienceAdapter experienceAdapter;
	/**
	 * Static, so the time of the last successful load is shared by every instance of this fragment
	 * and shown in the header on the next pull.
	 */
	private static String lastRefreshTime = "";
	private LoadingLayoutProxy headerLoadingLayout;
	private DoctorInfoAdapter doctorAdapter;
	private LoadingDialog loadingDialog;

	/**
	 * 保存当前界面的状态
	 */
	@Override
	protected void onSaveState(Bundle outState) {
		super.onSaveState(outState);
		if (doctorWrapper != null) {
			outState.putSerializable("doctorWrapper", doctorWrapper);
		}
		if (attention != null) {
			outState.putSerializable("attention", attention);
		}
		// Always saved, unlike the two objects above, which are put only when non-null.
		outState.putBoolean("experience_flag", experienceFlag);
	}

	/**
	 * 恢复当前界面的状态
	 */
	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		super.onRestoreState(savedInstanceState);
		// The containsKey checks match onSaveState, which skips null objects, so a missing key
		// leaves the field unchanged.
		if (savedInstanceState.containsKey("doctorWrapper")) {
			doctorWrapper = (DoctorWrapper) savedInstanceState
					.getSerializable("doctorWrapper");
		}
		if (savedInstanceState.containsKey("attention")) {
			attention = (Attention) savedInstanceState.getSerializable("attention");
		}
		experienceFlag = savedInstanceState.getBoolean("experience_flag", false);
	}

	/**
	 * 初始化布局
	 */
	@Override
	public View creatView(LayoutInflater inflater, ViewGroup container,
				  Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_doctor_visit_friend, null);
		return rootView;
	}

	@Override
	public void initWidget(View view) {
		listView = (PullToRefreshListView) view.findViewById(R.id.doctor_visit_list);
		noRecordLayout = (LinearLayout) view.findViewById(R.id.no_visit_record);
	}

	/**
	 * 1.显示加载动画,联网获取数据.<br>
	 * 2.获取成功，更新缓存，动态更新listview,隐藏动画<br>
	 * 3.获取失败，给用户提示<br>
	 * 4.加载本地的缓存
	 */
	@Override
	public void initData(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		experienceFlag = bundle.getBoolean("experience_flag", false);
		if (experienceFlag) {// 如果是体验版
			// With pulling disabled onRefresh never fires here, so headerLoadingLayout, set only
			// in the other branch, is not needed in this mode.
			listView.setMode(Mode.DISABLED);
			patient = (Patient) bundle.getSerializable("patient");
			experienceAdapter = new DoctorExperienceAdapter(experienceFlag, context);
			listView.setAdapter(experienceAdapter);
			SyncLoadDoctorTask syncLoadDoctorTask = new SyncLoadDoctorTask();
			syncLoadDoctorTask.execute();
		} else {
			// Must run before any pull, because onRefresh writes to the headerLoadingLayout this
			// call sets.
			initRefreshLabels();
			listView.setMode(Mode.PULL_FROM_START);
			doctorAdapter = new DoctorInfoAdapter(context);
			listView.setAdapter(doctorAdapter);
			attention = (Attention) bundle.getSerializable("attention");
			// 判断是否存在缓存
			if (doctorWrapper != null && !StringUtil.isEmpty(attention.getPid())) {// 存在缓存
				refreshList();
			} else if (attention != null) {// 不存在缓存,联网查询并显示
				loadDoctorList();
			}
		}
	}

	/**
	 * 联网获取就诊记录数据
	 */
	private void loadDoctorList() {
		String pid = attention.getPid();
		// Keys and values pair by index, so the request always asks for page 1 of this pid.
		String[] pk = { "pid", "currentPage" };
		String[] pv = { pid, "1" };
		String url = UrlBuilder.buildUrl("/app/doctor/clinic_list", pk, pv);
		ApiClient.request(url, new ResponseCallback("utf-8") {
			// 获取成功，更新数据并动态更新listView
			@Override
			public void onSuccess(BaseEntry entry) {
				// loadingDialog is created in onStart, so this handler relies on onStart having
				// run first.
				loadingDialog.dismiss();
				String data = entry.getData();
				doctorWrapper = JSON.parseObject(data, DoctorWrapper.class);
				// Recorded only on success, so a failed pull keeps showing the time of the last
				// good load.
				DoctorInfoViewFragment.lastRefreshTime = DateUtils.getDate();
				refreshList();
			}

			// 显示加载动画
			@Override
			public void onStart() {
				loadingDialog = LoadingDialog
						.create(context, "");
				loadingDialog.show();
			}

			// 隐藏加载动画
			@Override
			public void onFinish() {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}

			// 获取失败
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
				super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
				loadingDialog.dismiss();
				// refreshList is not called on failure, so this closes the pull animation and the
				// list keeps its previous content.
				listView.onRefreshComplete();
			}
		});

	}

	/**
	 * 动态更新列表
	 */
	private void refreshList() {
		// Chosen by the wrapper's count, not a list size; with count 0 the empty layout is shown
		// and the adapter keeps its old data.
		if (doctorWrapper != null && doctorWrapper.getCount() > 0) {
			listView.setVisibility(View.VISIBLE);
			noRecordLayout.setVisibility(View.GONE);
			doctorAdapter.setData(doctorWrapper);
		} else {
			listView.setVisibility(View.GONE);
			noRecordLayout.setVisibility(View.VISIBLE);
		}
		// Runs in both branches so the pull header always closes.
		listView.onRefreshComplete();
	}

	/***
	 * 设置事件监听。
	 */
	@Override
	public void setListener() {

		/**
		 * listview的item点击事件
		 */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(context,
						SickVisitDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("displayType", SickVisitDetailActivity.DISPLAY_TYPE_DOCTOR);
				// The refreshable ListView counts its header views in position; with one header,
				// tapping position 1 gives adapter index 0.
				int index = position - ((ListView) listView.getRefreshableView()).getHeaderViewsCount();
				if (experienceFlag) {
					bundle.putSerializable("patient", patient);
					// The experience adapter returns a list of doctors for each row, and only the
					// first of them is passed on.
					bundle.putSerializable("doctor", (Serializable) experienceAdapter.getDoctors(index).get(0));
					bundle.putBoolean("experience_flag", experienceFlag);
				} else {
					bundle.putSerializable("doctor", doctorAdapter.getDoctor(index));
				}
				intent.putExtras(bundle);
				DoctorInfoViewFragment.this.startActivity(intent);
			}
		});

		/***
		 * 设置上下拉刷新事件
		 */
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			/***
			 * 监听上下拉操作
			 */
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label;
				Mode mode = refreshView.getCurrentMode();
				if (mode == Mode.PULL_FROM_START) {
					// The label shows the time of the previous success, since lastRefreshTime is
					// updated only after this reload succeeds.
					label = ("上次刷新: " + lastRefreshTime);
					headerLoadingLayout.setLastUpdatedLabel(label);
					loadDoctorList();
				} else if (mode == Mode.PULL_FROM_END) {
				}
			}

		});
	}

	/***
	 * 拉动刷新
	 */
	private void initRefreshLabels() {
		// The header proxy is kept for onRefresh; the footer proxy is set once here and not
		// stored.
		headerLoadingLayout = listView.getLoadingLayoutProxy(true, false);
		headerLoadingLayout.setPullLabel("下拉刷新");
		headerLoadingLayout.setRefreshingLabel("正在刷新");
		headerLoadingLayout.setReleaseLabel("松开刷新");
		headerLoadingLayout.setLastUpdatedLabel("上次刷新: 无");
		LoadingLayoutProxy footerLoadingLayout = listView
				.getLoadingLayoutProxy(false, true);
		footerLoadingLayout.setPullLabel("加载更多");
		footerLoadingLayout.setRefreshingLabel("正在加载更多消息信息");
		footerLoadingLayout.setReleaseLabel("松开加载更多消息");
	}

	/**
	 * 从数据库读取体验版的医生数据
	 * 
	 */
	private class SyncLoadDoctorTask extends AsyncTask<Object, Object, Boolean> {

		@Override
		protected Boolean doInBackground(Object... arg0) {
			DbService dbService = DbService.getInstance(context);
			doctorMap = dbService.getExperienceDoctor(patient, "");
			// Always true, so onPostExecute always hands doctorMap to the experience adapter, even
			// when the database returned nothing.
			return true;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				experienceAdapter.setData(doctorMap);
			}
		}

	}

}
