/*
 * Hosts the medical record screen: a title bar whose center title opens a selection dropdown, and
 * a radio group that swaps a list child or a type child into the content frame. initData loads the
 * arrow drawables, reads the saved selection index from AttentionCache, fills the title through
 * refreshTitle and shows the child for the static selectedTab. mainActivity.isExperience() chooses
 * the mode. Experience mode lists patients from DbService and stores the experience position. The
 * other mode lists cached attentions, stores the current position and notifies the cache.
 * initWidget must run before initData, and mainActivity must be set first, because both are
 * dereferenced without checks.
 */
package com.landatro.mobilemrb.medical_refactor.ui;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseFragment;
import com.landatro.mobilemrb.common.db.DbService;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.utils.AttentionCache;
import com.landatro.mobilemrb.utils.DensityUtil;
import com.landatro.mobilemrb.utils.DeviceInfoUtil;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.medical.popup.AttentionPopup;
import com.landatro.mobilemrb.medical.popup.PatientPopup;
import com.landatro.mobilemrb.ui.MainActivity;

import java.util.ArrayList;

public class MRecordFragment extends BaseFragment  {

	/**
	 * Bound in initWidget and null until then.
	 */
	TitleBarView titleBar;
	RadioGroup radioGroup;
	RadioButton listRadioButton;
	RadioButton typeRadioButton;
	FrameLayout contentLayout;

	private ArrayList<Patient> patients; // 患者列表
	private ArrayList<Attention> attentions; // 关注列表
	private ArrayList<String> screenedDiseases; // 筛选过的疾病列表
	/**
	 * Static, so every instance shares the last chosen tab and initData reopens it when the screen
	 * is created again in the same process.
	 */
	private static int selectedTab = 0; // 默认选中第一个tab
	private PatientPopup patientPopup; // 患者选择下拉框
	private AttentionPopup attentionPopup; // 关注列表选择下拉
	/**
	 * Loaded in initData; bounds are set each time they are attached to the title.
	 */
	Drawable downArrow = null; // 可复用的向下箭头图片
	Drawable upArrow = null; // 可复用的向上箭头图片

	private MainActivity mainActivity;
	/**
	 * Saved and restored across state loss; refreshTitle compares its size with screenedDiseases
	 * to choose the filter icon.
	 */
	private ArrayList<String> diseaseList = new ArrayList<String>(); // 疾病列表
	/**
	 * Index into patients or attentions, depending on the mode; refreshTitle indexes with it
	 * directly.
	 */
	private int selectedPosition = 0; // 下拉框当前选中的位置
	/**
	 * Created on first use and then reused, so switching tabs back and forth keeps the same child
	 * instances.
	 */
	private MRecordListFragment listFragment;
	private MRecordTypeFragment typeFragment;

	public MRecordFragment() {
		super();
	}

	/**
	 * When Android recreates the fragment it uses the no-argument constructor, which leaves
	 * mainActivity null until setMainActivity is called.
	 */
	@SuppressLint("ValidFragment")
	public MRecordFragment(MainActivity mainActivity) {
		super();
		this.mainActivity = mainActivity;
	}

	@Override
	public View creatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflating with a null parent means the root view's layout parameters are not derived
		// from container.
		View view = inflater.inflate(R.layout.fragment_mrecord, null);

		return view;
	}

	@Override
	public void initWidget(View view) {
		titleBar = (TitleBarView) view.findViewById(R.id.title_bar);
		radioGroup = (RadioGroup) view.findViewById(R.id.rg_medical);
		listRadioButton = (RadioButton) view.findViewById(R.id.rb_medicallist);
		typeRadioButton = (RadioButton) view.findViewById(R.id.rb_medicaltype);
		contentLayout = (FrameLayout) view.findViewById(R.id.fl_content);
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		if (null != savedInstanceState) {
			// Replaces the default empty list; a missing key yields null.
			diseaseList = (ArrayList<String>) savedInstanceState.getSerializable("diseaseList");
		}
	}

	@Override
	protected void onSaveState(Bundle outState) {
		if (null != diseaseList) {
			outState.putSerializable("diseaseList", diseaseList);
		}
	}
	
	@Override
	public void initData(Bundle savedInstanceState) {
		downArrow = getResources().getDrawable(R.drawable.down_arrow);
		upArrow = getResources().getDrawable(R.drawable.nav_arrow_up);
		// Experience and regular modes persist separate indexes.
		selectedPosition = mainActivity.isExperience() ? AttentionCache.getExperiencePosition() : AttentionCache.getCurrentPosition();

		refreshTitle();

		switch (selectedTab) {
		case 0:
			listRadioButton.setChecked(true);
			if (listFragment == null) {
				listFragment = new MRecordListFragment();
			}
			replaceFragment(R.id.fl_content,listFragment);
			break;
		case 1:
			typeRadioButton.setChecked(true);
			if (typeFragment == null) {
				typeFragment = new MRecordTypeFragment();
			}
			replaceFragment(R.id.fl_content,typeFragment);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void setListener() {
		// 标题点击事件，弹出选择患者/关注列表对话框
		titleBar.getCenterTitle().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSelectPopup();

			}
		});

		// 列表/类型切换
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Records the tab so the next initData shows the same child.
				switch (checkedId) {

				case R.id.rb_medicallist:
					selectedTab = 0;
					if (listFragment == null) {
						listFragment = new MRecordListFragment();
					}
					replaceFragment(R.id.fl_content,listFragment);
					break;
				case R.id.rb_medicaltype:
					selectedTab = 1;
					if (typeFragment == null) {
						typeFragment = new MRecordTypeFragment();
					}
					replaceFragment(R.id.fl_content,typeFragment);
					break;

				default:
					break;
				}
			}
		});
	}

	/**
	 * 患者/关注列表下拉选择框
	 */
	private void showSelectPopup() {
		// The popup fills the area below the title bar and above the bottom bar. For example, a
		// 1920 px screen with a 60 px status bar, a 144 px title and a 150 px bottom bar gives a
		// height of 1566 px.
		int window[] = { DeviceInfoUtil.getScreenWidth(this.context),
				DeviceInfoUtil.getScreenHeight(this.context) - DeviceInfoUtil.getStatusBarHeight(this.context) - titleBar.getHeight()
						- getActivity().findViewById(R.id.include_bottom).getHeight() };
		// A new popup is built on every open, so it always reflects the current patients or
		// attentions and selectedPosition.
		if (mainActivity.isExperience()) {
			// 体验版
			patientPopup = new PatientPopup(this.context, window[0], window[1]);

			// 设置下拉默认选中的位置
			patientPopup.setSelectedPosition(selectedPosition);
			
			// 加入患者列表
			if (patients != null && !patients.isEmpty()) {
				// Uses the patients loaded by the last refreshTitle rather than querying again.
				for (Patient patient : patients) {
					patientPopup.addPatient(patient);
				}
			}

			// 患者选择事件处理
			patientPopup.setOnPatientSelectListener(new PatientSelectListener());

			// 显示下拉界面
			patientPopup.show(titleBar);

			// 设置向上的箭头
			setUpArrow(titleBar.getCenterTitle());

			// Restores the down arrow that was swapped for the up arrow while the popup is shown.
			patientPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					setDownArrow(titleBar.getCenterTitle());
				}
			});

		} else {
			// 正式版
			attentionPopup = new AttentionPopup(this.context, window[0], window[1]);

			// 设置下拉默认选中的位置
			attentionPopup.setSelectedPosition(selectedPosition);

			// attentions is filled by refreshTitle from the cache and is null when nothing is cached.
			for (int i = 0; attentions != null && i < attentions.size(); i++) {
				final Attention attention = attentions.get(i);
				attentionPopup.addAttention(attention);
			}
			attentionPopup.setOnAttentionSelectListener(new AttentionPopup.OnAttentionSelectListener() {
				@Override
				public void onAttentionSelected(Attention item, int position) {
					// Only the text changes here; the dismiss below triggers the listener that
					// swaps the arrow back to down.
					titleBar.getCenterTitle().setText(item.getDisplayName());

					// 存下位置
					selectedPosition = position;
					AttentionCache.saveCurrentPosition(context, selectedPosition);

					AttentionCache.notifySelectionChanged(context);

					attentionPopup.dismiss();
				}
			});

			// 显示下拉界面
			attentionPopup.show(titleBar);

			// 设置向上的箭头
			setUpArrow(titleBar.getCenterTitle());

			// 可以监听关闭事件，动态使标题指示反过来显示
			attentionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					setDownArrow(titleBar.getCenterTitle());
				}
			});
		}
	}

	/**
	 * 患者选择事件处理
	 */
	private class PatientSelectListener implements PatientPopup.OnPatientSelectListener {

		@Override
		public void onPatientSelected(Patient item, int position) {
			// 存下位置
			selectedPosition = position;
			// Persisted under the experience key, so it is what initData reads the next time
			// experience mode is active.
			AttentionCache.saveExperiencePosition(context, selectedPosition);
			
			onSelectionChanged();// 选中变化
			
			patientPopup.dismiss();
		}
	}
	
	/**
	 * 选择项改变时的处理
	 */
	private void onSelectionChanged(){
	}

	private void refreshTitle() {
		
		titleBar.setBtnRight(R.drawable.nav_add);
		// The plain filter icon shows when nothing is screened or every disease is screened; for
		// example, 3 of 5 diseases shows the screened icon and 5 of 5 shows the plain one.
		if(screenedDiseases == null || screenedDiseases.size() == 0 || screenedDiseases.size() == diseaseList.size()){
			titleBar.setBtnRight1(R.drawable.nav_screen);
		}else{
			titleBar.setBtnRight1(R.drawable.nav_screened);
		}
		

		// 标题
		if (mainActivity.isExperience()) {
			// 体验版显示患者昵称
			patients = new ArrayList<Patient>(DbService.getInstance(context).getAllPatients());
			if (!patients.isEmpty()) {
				// selectedPosition must be below the patient count; otherwise get throws
				// IndexOutOfBoundsException.
				Patient pt = (Patient) DbService.getInstance(context).getAllPatients().get(selectedPosition);
				setTitleForNickName(titleBar.getCenterTitle(), pt.getNickName());
			}
		} else {
			// 正式版显示关注项目名称
			attentions = AttentionCache.getNeedShowAttentions(context);
			if (attentions != null && !attentions.isEmpty()) {
				// 显示上次选中的项
				final Attention attention = attentions.get(selectedPosition);
				setTitleForAttention(titleBar.getCenterTitle(), attention);
			}
		}
	}
	
	/**
	 * 设置标题为关注项名称
	 */
	private void setTitleForAttention(final TextView tv, final Attention attention) {
		// setCompoundDrawables draws nothing unless bounds are set, hence setBounds to the
		// intrinsic size; the 5 dp gap is converted to pixels.
		tv.setText(attention.getDisplayName());
		int intrinsicWidth = downArrow.getIntrinsicWidth();
		int intrinsicHeight = downArrow.getIntrinsicHeight();
		downArrow.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
		tv.setCompoundDrawables(null, null, downArrow, null);
		tv.setCompoundDrawablePadding(DensityUtil.dip2px(context, 5.0F));
		
	}

	/**
	 * 设置标题为患者昵称
	 */
	private void setTitleForNickName(final TextView tv, final String nickName) {
		tv.setText(nickName);
		int intrinsicWidth = downArrow.getIntrinsicWidth();
		int intrinsicHeight = downArrow.getIntrinsicHeight();
		downArrow.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
		tv.setCompoundDrawables(null, null, downArrow, null);
		tv.setCompoundDrawablePadding(DensityUtil.dip2px(context, 5.0F));
	}
	

	/**
	 * 切换向上的箭头
	 */
	private void setUpArrow(final TextView tv) {
		// Same bounds rule as setTitleForAttention; the drawable instance is shared, so resetting
		// bounds on each use is harmless.
		int intrinsicWidth = upArrow.getIntrinsicWidth();
		int intrinsicHeight = upArrow.getIntrinsicHeight();
		upArrow.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
		tv.setCompoundDrawables(null, null, upArrow, null);
		tv.setCompoundDrawablePadding(DensityUtil.dip2px(context, 5.0F));
	}

	/**
	 * 切换向下的箭头
	 */
	private void setDownArrow(final TextView tv) {
		int intrinsicWidth = downArrow.getIntrinsicWidth();
		int intrinsicHeight = downArrow.getIntrinsicHeight();
		downArrow.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
		tv.setCompoundDrawables(null, null, downArrow, null);
		tv.setCompoundDrawablePadding(DensityUtil.dip2px(context, 5.0F));
	}
	

	/**
	 * Needed after system recreation, since the no-argument constructor leaves mainActivity null.
	 */
	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

}
