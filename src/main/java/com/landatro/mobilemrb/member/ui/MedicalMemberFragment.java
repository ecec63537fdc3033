/*
 * Hosts the member home page: a ViewPager of MemberInfoViewFragment pages, one per cared-for
 * person, tied to a scrolling tab indicator through IndicatorBinder. initData builds the pager in
 * one of two ways: in experience mode from patients stored in the local database, otherwise from
 * the cached attention list, which is fetched from the server when the cache is empty. Page
 * fragments are reused across rebuilds by pid through fragmentsByPid, while fragments holds the
 * current page order that currentPosition indexes. The selected position is saved to
 * AttentionCache on every change and read back in onStart, and activity results either rebuild the
 * list or refresh the current page. setListener registers on indicatorBinder, so it needs initData
 * to have run first.
 */
package com.landatro.mobilemrb.member.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.base.BaseFragment;
import com.landatro.mobilemrb.common.db.DbService;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.utils.AttentionCache;
import com.landatro.mobilemrb.common.utils.FixedSpeedScroller;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.HexagonView;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.member.adapter.MemberPagerAdapter;
import com.landatro.mobilemrb.others.ui.AddMemberActivity;
import com.landatro.mobilemrb.ui.MainActivity;
import com.landatro.viewpagerindicator.indicator.IndicatorBinder;
import com.landatro.viewpagerindicator.indicator.ScrollIndicatorView;
import com.landatro.viewpagerindicator.indicator.TransitionIndicator;
import com.landatro.viewpagerindicator.indicator.slidebar.SlideScrollBar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.landatro.mobilemrb.utils.DensityUtil;
import com.landatro.mobilemrb.utils.CacheUtils;
public class MedicalMemberFragment extends BaseFragment {

	private TitleBarView titleBar;
	private ScrollIndicatorView pagerTabIndicator;
	private ViewPager viewPager;
	private IndicatorBinder indicatorBinder;
	private MemberPagerAdapter pagerAdapter;
	/**
	 * Index into fragments of the selected member; onActivityResult uses it to pick which page to
	 * update.
	 */
	private int currentPosition = 0;// 当前选中的位置
	private MainActivity mainActivity;
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();// 关爱的人-列表
	/**
	 * Insertion-ordered and keyed by pid; entries are only ever added, so a person who drops out
	 * of the list and comes back gets the same fragment and its state.
	 */
	private Map<String, Fragment> fragmentsByPid = new LinkedHashMap<String, Fragment>();// 关爱的人-缓存
	ArrayList<Attention> attentions;// 关爱列表
	/**
	 * Only cleared in initData; nothing in this class adds to it.
	 */
	private Map<String, HexagonView> hexagonsByPid = new HashMap<String, HexagonView>();// 头像-缓存

	/**
	 * Last position the indicator reported; it goes into the saved-state bundle so it survives
	 * recreation, and onItemSelected compares against it to skip repeated saves.
	 */
	private int showPos = 0;// 当前显示的位置

	private ArrayList<HexagonView> hexagonViews;// 头像列表
	/**
	 * Assigned only by setupPagerFromPatients; setupPager builds its own local add tile instead.
	 */
	private HexagonView addMemberView;

	public MedicalMemberFragment() {

	}

	/**
	 * The activity passed here is replaced in onAttach anyway, so the no-argument constructor
	 * works once the fragment is attached.
	 */
	@SuppressLint("ValidFragment")
	public MedicalMemberFragment(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public View creatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the layout_ attributes on the layout's root are not
		// resolved against the container.
		rootView = inflater.inflate(R.layout.fragment_member, null);
		return rootView;
	}

	@Override
	public void initWidget(View view) {
		titleBar = (TitleBarView) view.findViewById(R.id.title_bar);
		pagerTabIndicator = (ScrollIndicatorView) view.findViewById(R.id.pager_tab_stip);
		viewPager = (ViewPager) view.findViewById(R.id.member_view_pager);
	}

	@Override
	protected void onSaveState(Bundle outState) {
		super.onSaveState(outState);
		// The key must match the one read in onRestoreState.
		outState.putInt("currentShowPos", showPos);
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		super.onRestoreState(savedInstanceState);
		// A missing key gives 0, the first page.
		if (savedInstanceState != null)
			showPos = savedInstanceState.getInt("currentShowPos");
	}

	@Override
	public void initData(Bundle savedInstanceState) {
		titleBar.setTitleText("首页");
		titleBar.setBtnRight(R.drawable.set_icon);
		// 当前选中位置
		hexagonsByPid.clear();
		// The cached selection is read and written back before any pager exists.
		currentPosition = AttentionCache.getCurrentPosition();
		AttentionCache.saveCurrentPosition(context, currentPosition);
		indicatorBinder = new IndicatorBinder(pagerTabIndicator, viewPager);
		pagerAdapter = new MemberPagerAdapter(context, getChildFragmentManager());
		// Experience mode shows database patients; otherwise attentions that AttentionCache marks
		// as shown, and an empty or null list starts a network load that leaves the pager empty
		// until the response arrives.
		if (mainActivity.isExperience()) {
			setupPagerFromPatients();
		} else {
			// 设置关爱选择列表
			attentions = AttentionCache.getNeedShowAttentions(context);
			if (attentions == null || attentions.size() <= 0) {
				loadAttentions();
			} else {
				showAttentions();
			}
		}
		// The scroller is replaced even while loadAttentions is still waiting for a response.
		initScroller();

	}

	@Override
	public void onStart() {
		super.onStart();
		// The selection is restored from the cache on every start, without animation. Experience
		// mode reads the demo member's position that it saves.
		currentPosition = mainActivity.isExperience() ? AttentionCache.getExperiencePosition() : AttentionCache.getCurrentPosition();
		// false jumps to the page without animation; refresh redraws the indicator for the new
		// selection.
		indicatorBinder.setCurrentItem(currentPosition, false);
		indicatorBinder.refresh();
	}

	private void showAttentions() {
		setupPager();
	}

	private void setupPager() {
		// The size is in dp converted to pixels, but setMargins takes raw pixels.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(DensityUtil.dip2px(55.0F), DensityUtil.dip2px(65.0F));
		llp.setMargins(15, 10, 15, 10);
		HexagonView addMemberView = createAddMemberView();
		addMemberView.setLayoutParams(llp);
		// Refilled in attentions order so indexes into fragments match indexes into attentions; a
		// new page gets its Attention as an argument and a back-reference to this fragment.
		fragments.clear();
		// 关爱列表内容
		for (int i = 0; i < attentions.size(); i++) {
			if (fragmentsByPid.get(attentions.get(i).getPid()) != null) {
				fragments.add(fragmentsByPid.get(attentions.get(i).getPid()));
			} else {
				MemberInfoViewFragment memberInfoView = new MemberInfoViewFragment();
				memberInfoView.setMemberFragment(this);
				Bundle bundle = new Bundle();
				bundle.putSerializable("attention", attentions.get(i));
				// 设置用户的基本信息
				memberInfoView.setArguments(bundle);
				fragments.add(memberInfoView);
				fragmentsByPid.put(attentions.get(i).getPid(), memberInfoView);
			}
		}
		pagerTabIndicator.setSplitAuto(false);
		pagerTabIndicator.setScrollBar(new SlideScrollBar(context, 0, 1));
		pagerTabIndicator.setOnTransitionListener(new TransitionIndicator.OnTransitionListener() {

			@Override
			public void onTransitionProgress(View view, int position, float selectPercent) {

			}

			@Override
			public void onTransitionSelected(int position) {
				// Only positions that map to a member page move the adapter's selected position;
				// any others leave it unchanged.
				if (position < fragments.size()) {
					pagerAdapter.setPosition(position);
					pagerAdapter.notifyDataSetChanged();
				}
			}
		});
		// The last argument is false here and true in setupPagerFromPatients.
		pagerAdapter.setData(fragments, attentions, addMemberView, false);
		indicatorBinder.setAdapter(pagerAdapter);
	}

	private void loadAttentions() {
		// With no logged-in user nothing is requested and the pager stays empty.
		String userId = MainApplication.getCurrentUserId();
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		final String url = UrlBuilder.build("/app/user/getAttentions", new String[] { "userId" },
				new String[] { userId });
		ApiClient.request(url, new ResponseCallback() {

			@Override
			public void onSuccess(BaseEntry baseEntry) {
				String data = baseEntry.getData();
				try {
					// The payload must be a JSON object with a "content" array; a JSONException is
					// only printed, which leaves the cache and the pager as they were.
					JSONObject json = new JSONObject(data);
					JSONArray jArry = json.getJSONArray("content");
					ArrayList<Attention> attentions = (ArrayList<Attention>) JSON.parseArray(jArry.toString(), Attention.class);
					// 关爱的人缓存
					CacheUtils.saveAttentions(context, attentions);
					AttentionCache.saveCurrentPosition(context, currentPosition);
					// Qualified because the local list above has the same name as the field.
					MedicalMemberFragment.this.attentions = AttentionCache.getNeedShowAttentions(context);
					showAttentions();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});

	}

	@Override
	public void setListener() {
		// The settings screen is opened for a result with request code 0x1002; in experience mode
		// it also gets every database patient, not only the shown ones used by the pager.
		titleBar.setBtnRightOnclickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DisplaySettingActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("experience_flag", mainActivity.isExperience());
				if (mainActivity.isExperience()) {
					bundle.putSerializable("patients", (ArrayList<Patient>) DbService.getInstance(context).getAllPatients());
				}
				intent.putExtras(bundle);
				startActivityForResult(intent, 0x1002);
			}
		});
		indicatorBinder.setOnItemSelectedListener(new IndicatorBinder.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int preItem, int currentItem) {
				// Only real changes are persisted; experience and normal positions are stored
				// separately, matching what onStart reads back.
				if (showPos != currentItem) {
					showPos = currentItem;
					currentPosition = currentItem;
					if (mainActivity.isExperience()) {
						AttentionCache.saveExperiencePosition(context, currentPosition);
					} else {
						AttentionCache.saveCurrentPosition(mainActivity, currentItem);
					}

				}
			}

			@Override
			public void onItemClicked(View selectedView, int selectedPos) {

			}
		});

	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// The request code is switched on first and the result code second, and both switches run
		// for every result.
		switch (requestCode) {
		case 0x1002:
			if (mainActivity.isExperience()) {
				setupPagerFromPatients();
			} else {
				attentions = AttentionCache.getNeedShowAttentions(context);
				showAttentions();
			}
			// Notifies the adapter again after the pager has been rebuilt from the fresh list.
			pagerAdapter.notifyDataSetChanged();
			break;
		// 添加新用户
		case 0x1003:
			if (!mainActivity.isExperience() && data != null) {
				attentions = AttentionCache.getNeedShowAttentions(context);
				// The selection moves to the last index; with three attentions the position
				// becomes 2.
				currentPosition = attentions.size() - 1;
				AttentionCache.saveCurrentPosition(context, currentPosition);
				setupPager();
			}
			break;
		// 修改FragmentView中的Information
		case 0x1011:
			if (!mainActivity.isExperience() && data != null) {
				Patient patient = (Patient) data.getSerializableExtra("patient");
				// The cache entry gets the edited head icon, nickname and name before the current
				// page is redrawn from the returned patient.
				MemberInfoViewFragment baseInfoFragment = (MemberInfoViewFragment) fragments.get(currentPosition);
				AttentionCache.saveAttention(context, patient.getPid(), patient.getHeadIcon(), patient.getNickName(), patient.getName());
				baseInfoFragment.copyPatientInfo(patient);
				baseInfoFragment.showInfoViews();
			}
			// The list is re-read even when no data came back, so the adapter reflects whatever
			// the cache now holds.
			if (!mainActivity.isExperience()) {
				attentions = AttentionCache.getNeedShowAttentions(context);
				pagerAdapter.notifyDataSetChanged();
			}
			break;
		case 0x1012:
			if (!mainActivity.isExperience() && data != null) {
				Patient patient = (Patient) data.getSerializableExtra("patient");
				MemberInfoViewFragment allergicFragment = (MemberInfoViewFragment) fragments.get(currentPosition);
				allergicFragment.setPatient(patient);
				allergicFragment.showInfoViews();
			}
			break;
		case 0x1014:
			if (!mainActivity.isExperience() && data != null) {
				MemberInfoViewFragment currentSubFragment = (MemberInfoViewFragment) fragments.get(currentPosition);
				Patient patient = (Patient) data.getSerializableExtra("patient");
				currentSubFragment.setPatient(patient);
				currentSubFragment.showInfoViews();
			}
			break;
		}
		switch (resultCode) {
		case 0x1015:
			// The page is looked up before data is checked; loadPatientInfo runs only when data is
			// present.
			MemberInfoViewFragment bindCardFragment = (MemberInfoViewFragment) fragments.get(currentPosition);
			if (data != null) {
				bindCardFragment.loadPatientInfo();
			}
			break;
		case 0x1016:
			if (data != null) {
				MemberInfoViewFragment currentSubFragment = (MemberInfoViewFragment) fragments.get(currentPosition);
				Patient patient = (Patient) data.getSerializableExtra("patient");
				currentSubFragment.setPatient(patient);
				currentSubFragment.showInfoViews();
			}
			break;
		}
	}

	private HexagonView createAddMemberView() {
		// The root of the hexagon layout is cast directly to HexagonView.
		View inflate = layoutInflater.inflate(R.layout.hexagon, null);
		HexagonView addMemberHexagonView = (HexagonView) inflate;
		addMemberHexagonView.setImageResource(R.drawable.add_member_icon);
		addMemberHexagonView.setmAutoText("添加");
		addMemberHexagonView.setDisplayStyle(HexagonView.STYLE_ADD);
		addMemberHexagonView.setInterceptTouch(true);
		// The click opens AddMemberActivity with request code 0x1003, so its result reaches the
		// 0x1003 case in onActivityResult.
		addMemberHexagonView.setOnHexagonClickListener(new HexagonView.HexagonClickListener() {
			@Override
			public void onHexagonClick(View view) {
				Intent intent = new Intent(context, AddMemberActivity.class);
				intent.putExtra("experience_flag", mainActivity.isExperience());
				startActivityForResult(intent, 0x1003);
			}
		});
		return addMemberHexagonView;
	}

	private void setupPagerFromPatients() {
		DbService dbService = DbService.getInstance(context);
		// Only patients marked for display become pages, in the order the database returns them.
		ArrayList<Patient> patients = (ArrayList<Patient>) dbService.getAllShowPatients();
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(DensityUtil.dip2px(55.0F), DensityUtil.dip2px(65.0F));
		llp.setMargins(15, 10, 15, 10);
		addMemberView = createAddMemberView();
		addMemberView.setLayoutParams(llp);
		fragments.clear();
		// 展示用户
		for (int i = 0; i < patients.size(); i++) {
			if (fragmentsByPid.get(patients.get(i).getPid()) != null) {
				fragments.add(fragmentsByPid.get(patients.get(i).getPid()));
			} else {
				MemberInfoViewFragment memberInfoView = new MemberInfoViewFragment();
				Bundle bundle = new Bundle();
				// The boolean is autoboxed into the bundle as a Serializable.
				bundle.putSerializable("experience_flag", mainActivity.isExperience());
				bundle.putSerializable("patient", patients.get(i));
				memberInfoView.setArguments(bundle);
				memberInfoView.setMemberFragment(this);
				fragments.add(memberInfoView);
				fragmentsByPid.put(patients.get(i).getPid(), memberInfoView);
			}
		}
		pagerTabIndicator.setSplitAuto(false);
		pagerTabIndicator.setScrollBar(new SlideScrollBar(context, 0, 1));
		pagerTabIndicator.setOnTransitionListener(new TransitionIndicator.OnTransitionListener() {

			@Override
			public void onTransitionProgress(View view, int position, float selectPercent) {

			}

			@Override
			public void onTransitionSelected(int position) {
				if (position < fragments.size()) {
					// In experience mode each transition saves the position at once, and showPos
					// is updated too, so a later onItemSelected for the same position skips its
					// save.
					AttentionCache.saveExperiencePosition(context, position);
					showPos = position;
					pagerAdapter.setPosition(position);
					pagerAdapter.notifyDataSetChanged();
				}
			}
		});
		pagerAdapter.setPatientData(fragments, patients, addMemberView, true);
		indicatorBinder.setAdapter(pagerAdapter);
	}

	// 通过反射替换ViewPager的滚动器
	private void initScroller() {
		try {
			// Reflects on the support ViewPager's private mScroller field to install
			// FixedSpeedScroller; if the field is missing the exception is swallowed and the
			// default scroller stays.
			Field mField = ViewPager.class.getDeclaredField("mScroller");
			mField.setAccessible(true);
			FixedSpeedScroller mScroller = new FixedSpeedScroller(viewPager.getContext());
			mField.set(viewPager, mScroller);
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must be a MainActivity; otherwise a ClassCastException is rethrown with the
			// activity's description as its message.
			mainActivity = (MainActivity) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Nulls the support Fragment's private child-manager field after detaching; unlike
			// initScroller, a missing field here throws a RuntimeException.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	/**
	 * onAttach overwrites this value the next time the fragment is attached.
	 */
	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

}
