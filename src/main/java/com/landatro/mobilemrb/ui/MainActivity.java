/*
 * Hosts the main screen's five bottom tabs and swaps one fragment per tab into R.id.content.
 * onCreate starts the push service, reads the experience and notify flags and binds the tab
 * listeners. On each resume a tab is selected, after first downloading and caching the user's
 * attention list if no cached copy exists. Tabs are always selected through performClick, so
 * onClick alone resets the styling, creates the tab's fragment on first use, replaces the content
 * and records clickIndex. clickIndex is saved and restored across recreation.
 */
package com.landatro.mobilemrb.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.utils.AttentionCache;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.friend.ui.MedicalFriendFragment;
import com.landatro.mobilemrb.medical.ui.MedicalRecordFragment;
import com.landatro.mobilemrb.medical_refactor.ui.MRecordFragment;
import com.landatro.mobilemrb.member.ui.MedicalMemberFragment;
import com.landatro.mobilemrb.message.ui.MedicalMessageFragment;
import com.landatro.mobilemrb.persionset.ui.PersonSetFragment;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.landatro.mobilemrb.utils.CacheUtils;
public class MainActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Because this is fixed at false, the record tab uses MedicalRecordFragment in both onStart
	 * and onClick, and MRecordFragment is never created.
	 */
	private static boolean useRefactoredRecord = false;

	// 底部菜单，五个Tab
	private TextView memberTabText;
	private TextView friendTabText;
	private TextView messageTabText;
	private TextView personSetTabText;
	private TextView recordTabText;
	private ImageView memberTabIcon;
	private ImageView recordTabIcon;
	private ImageView messageTabIcon;
	private ImageView friendTabIcon;
	private ImageView personSetTabIcon;
	private LinearLayout memberTab;
	private LinearLayout friendTab;
	private LinearLayout messageTab;
	private LinearLayout personSetTab;
	private LinearLayout recordTab;
	private TextView experienceFlagText;

	// 各Tab对应Fragment页面的缓存引用
	private MedicalMemberFragment memberFragment;
	private MedicalFriendFragment friendFragment;
	private MedicalMessageFragment messageFragment;
	private MedicalRecordFragment recordFragment;
	private MRecordFragment mRecordFragment;
	private PersonSetFragment personSetFragment;
	protected boolean experienceFlag = false;// 体验按钮是否存在标识
	/**
	 * This value is written to AttentionCache after the attention list loads and is exposed
	 * through a getter and setter.
	 */
	private int currentPos = 0;
	
	/**
	 * When true, every selectTab call opens the message tab regardless of the saved index.
	 */
	private boolean notifyFlag = false;

	/**
	 * Tab index for selectTab: 0 member, 1 record, 2 friend, 3 message, 4 personal settings.
	 */
	private int clickIndex = 0;
	
	private List<Patient> patients;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {// 容错处理代码段
		super.onSaveInstanceState(outState);
		outState.putInt("clickIndex", clickIndex);
		if (outState != null) {
			String FRAGMENTS_TAG = "android:support:fragments";
			// Removing the support library's saved fragment state stops the framework from
			// recreating the old fragments. The tab fragments are instead rebuilt lazily when
			// selectTab clicks the saved tab.
			outState.remove(FRAGMENTS_TAG);
		}
	};
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// The restored index decides which tab the next onResume opens.
			clickIndex = savedInstanceState.getInt("clickIndex", 0);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//启动注册推送服务
		PushAgent mPushAgent = PushAgent.getInstance(context);
		mPushAgent.enable();
		PushAgent.getInstance(context).onAppStart();
		String device_token = UmengRegistrar.getRegistrationId(context);
		
		Bundle bundle = getIntent().getExtras();
		// Both flags fall back to false when the extra is absent.
		experienceFlag = bundle.getBoolean("experience_flag", false);
		notifyFlag = bundle.getBoolean("notifyFlag",false); 

		// The tab views set by initWidget must already exist here, or binding the listeners fails.
		bindTabListeners();
	}

	@Override
	public void initWidget() {
		// 绑定按钮
		memberTab = (LinearLayout) findViewById(R.id.medical_member);
		friendTab = (LinearLayout) findViewById(R.id.medical_friend);
		messageTab = (LinearLayout) findViewById(R.id.medical_message);
		recordTab = (LinearLayout) findViewById(R.id.medical_record);
		personSetTab = (LinearLayout) findViewById(R.id.person_set);
		// 绑定文字
		memberTabText = (TextView) findViewById(R.id.medical_member_txt);
		friendTabText = (TextView) findViewById(R.id.medical_friend_txt);
		messageTabText = (TextView) findViewById(R.id.medical_message_txt);
		personSetTabText = (TextView) findViewById(R.id.person_set_txt);
		recordTabText = (TextView) findViewById(R.id.medical_record_txt);
		// 绑定图标
		memberTabIcon = (ImageView) findViewById(R.id.medical_member_icon);
		recordTabIcon = (ImageView) findViewById(R.id.medical_record_icon);
		messageTabIcon = (ImageView) findViewById(R.id.medical_message_icon);
		friendTabIcon = (ImageView) findViewById(R.id.medical_friend_icon);
		personSetTabIcon = (ImageView) findViewById(R.id.person_set_icon);
		experienceFlagText = (TextView) findViewById(R.id.experience_flag_txt);
	}
	
	/**
	 * 将当前MainActivity引用设置到 5个子Fragment中
	 */
	@Override
	protected void onStart() {
		// Passes this activity to the fragments created so far, before super.onStart. Only the
		// record fragment that matches useRefactoredRecord is updated.
		if (memberFragment!= null) {
			memberFragment.setMainActivity(this);
		}
		if (recordFragment != null&&!useRefactoredRecord) {
			recordFragment.setMainActivity(this);
		}
		if (mRecordFragment != null&&useRefactoredRecord) {
			mRecordFragment.setMainActivity(this);
		}
		if (messageFragment != null) {
			messageFragment.setMainActivity(this);
		}
		if (friendFragment != null) {
			friendFragment.setMainActivity(this);
		}
		if (personSetFragment != null) {
			personSetFragment.setMainActivity(this);
		}
		super.onStart();
	}	

	private void selectTab(){
		if (experienceFlag) {
			experienceFlagText.setVisibility(View.VISIBLE);
		} else {
			experienceFlagText.setVisibility(View.GONE);
		}
		// Setting clickIndex to 3 keeps the saved index consistent with the message tab that is
		// forced open here.
		if(notifyFlag){
		    clickIndex = 3;
			//进入消息tab
			messageTab.performClick();
		}else {
		        // An index outside 0 to 4 selects no tab.
		        switch(clickIndex){
		        case 0:
		            memberTab.performClick();
		            break;
		        case 1:
		            recordTab.performClick();
		            break;
		        case 2:
		            friendTab.performClick();
		            break;
		        case 3:
		            messageTab.performClick();
		            break;
		        case 4:
		            personSetTab.performClick();
		            break;
		        }
		}
	}

	private void bindTabListeners() {
		memberTab.setOnClickListener(this);
		recordTab.setOnClickListener(this);
		friendTab.setOnClickListener(this);
		messageTab.setOnClickListener(this);
		personSetTab.setOnClickListener(this);
		experienceFlagText.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Regular users see no tab until the attention list is cached. Experience users skip that
		// step and select a tab at once.
		if (!experienceFlag) {// 非体验用户
			if (CacheUtils.getAttentions(context) != null) {// 关注列表已缓存
				selectTab();
			} else {// 未缓存则从服务器加载
				loadAttentions();
			}
		} else {
			selectTab(); //体验
		}
	}

	@Override
	protected int getLayoutView() {
		return R.layout.activity_main_old;
	}


	private void loadAttentions() {
		String userId = MainApplication.getCurrentUserId();
		// With an empty user id no request is sent, so on this resume no tab gets selected.
		if (!TextUtils.isEmpty(userId)) {
			String url = UrlBuilder.build("/app/user/getAttentions", new String[] { "userId" }, new String[] { userId });
			ApiClient.request(url, new ResponseCallback() {
				@Override
				public void onSuccess(BaseEntry baseEntry) {
					String data = baseEntry.getData();
					try {
						JSONObject jObject = new JSONObject(data);
						// Only the "content" array is cached. A JSONException prints its trace,
						// and a tab is still selected.
						JSONArray array = jObject.getJSONArray("content");
						// Only the "content" array of the response is kept. If parsing throws
						// JSONException, the trace is printed and the current tab is still selected.
						ArrayList<Attention> attentions = (ArrayList<Attention>) JSON.parseArray(array.toString(),
								Attention.class);
						CacheUtils.saveAttentions(context, attentions);
						AttentionCache.saveCurrentPosition(context, currentPos);
						selectTab();						
					} catch (JSONException e) {
						e.printStackTrace();
						selectTab();
					}
				}
			});

		}

	}

	@Override
	public void onClick(View v) {
		// Every tab is reset before the switch, so after a tab click only the clicked tab is
		// highlighted.
		resetTabIcons();
		switch (v.getId()) {
		case R.id.experience_flag_txt:// 体验用户退出app
			this.finish();
			break;
		case R.id.medical_member:
			clickIndex = 0;	
			if (memberFragment == null){
				memberFragment = new MedicalMemberFragment(this);
			}
			replaceToFragment(R.id.content,memberFragment,2,"home");
			
			memberTabIcon.setImageResource(R.drawable.tab_home_selected);
			memberTabText.setTextColor(resolveColor(R.color.navigation_bar_text_selected_color));
			break;
		case R.id.medical_record:
			clickIndex = 1;		
			// The else-if builds only the fragment type that matches the flag, and only when it
			// does not exist yet.
			if (recordFragment == null&&!useRefactoredRecord) {
				recordFragment = new MedicalRecordFragment(this);
			} else if (mRecordFragment == null&&useRefactoredRecord) {
				mRecordFragment = new MRecordFragment(this);
			}

			// The fragment passed here must be the one built above for the same flag, otherwise a
			// null fragment would be replaced in.
			replaceToFragment(R.id.content, useRefactoredRecord ? mRecordFragment : recordFragment,
					2, "hr");
			recordTabIcon.setImageResource(R.drawable.record_icon_selected);
			recordTabText.setTextColor(resolveColor(R.color.navigation_bar_text_selected_color));
			break;
		case R.id.medical_friend:
			clickIndex = 2;
			if (friendFragment == null) {
				friendFragment = new MedicalFriendFragment(this);
			}
			
			replaceToFragment(R.id.content, friendFragment,2, "circle");
			friendTabText.setTextColor(resolveColor(R.color.navigation_bar_text_selected_color));
			friendTabIcon.setImageResource(R.drawable.friend_circle_selected);

			break;
		case R.id.medical_message:
			clickIndex = 3;		
			if (messageFragment == null) {
				messageFragment = new MedicalMessageFragment(this);
			}
			
			replaceToFragment(R.id.content, messageFragment, 2, "message");
			messageTabText.setTextColor(resolveColor(R.color.navigation_bar_text_selected_color));
			messageTabIcon.setImageResource(R.drawable.message_icon_selected);
			break;
		case R.id.person_set:
			clickIndex = 4;			
			if (personSetFragment == null) {
				personSetFragment = new PersonSetFragment(this);
			}
			
			replaceToFragment(R.id.content, personSetFragment,2, "my");
			personSetTabIcon.setImageResource(R.drawable.person_icon_selected);
			personSetTabText.setTextColor(resolveColor(R.color.navigation_bar_text_selected_color));
			break;
		}
	}

	private void resetTabIcons() {
		memberTabIcon.setImageResource(R.drawable.tab_home_normal);
		recordTabIcon.setImageResource(R.drawable.record_icon_normal);
		messageTabIcon.setImageResource(R.drawable.message_icon_normal);
		friendTabIcon.setImageResource(R.drawable.friend_circle_normal);
		personSetTabIcon.setImageResource(R.drawable.person_icon_normal);
		memberTabText.setTextColor(resolveColor(R.color.white));
		recordTabText.setTextColor(resolveColor(R.color.white));
		friendTabText.setTextColor(resolveColor(R.color.white));
		messageTabText.setTextColor(resolveColor(R.color.white));
		personSetTabText.setTextColor(resolveColor(R.color.white));
	}

	/**
	 * Time of the last back press that showed the exit prompt. It starts at 0, so the first press
	 * always prompts.
	 */
	private long lastBackPressTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In experience mode any key press finishes the activity immediately, with no prompt. The
		// event then falls through to super.onKeyDown.
		if (isExperience()) {
			this.finish();
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// For example, a press at 10000 ms shows the toast and stores 10000. A press at 12000
			// ms is only 2000 ms later, so the app exits. A press at 14000 ms would be 4000 ms
			// later and would prompt again.
			if (System.currentTimeMillis() - lastBackPressTime > 3000) {// 3秒内再按一次才退出
				ToastUtils.showToast(getString(R.string.exit_once_more));
				lastBackPressTime = System.currentTimeMillis();
			} else {
				this.finish();
				// After finish, System.exit ends the whole process, not just this activity.
				System.exit(0);
			}
			// Consuming the back press here stops the default back handling from also closing the
			// activity.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Fragments can check this flag through the reference they receive in onStart.
	 */
	public boolean isExperience() {
		return this.experienceFlag;
	}

	public void setExperienceFlag(boolean experienceFlag) {
		this.experienceFlag = experienceFlag;
	}

	public int getCurrentPos() {
		return currentPos;
	}

	public void setCurrentPos(int currentPos) {
		this.currentPos = currentPos;
	}

	public List<Patient> getPatients() {
		return patients;
	}

	public void setPatients(List<Patient> patients) {
		this.patients = patients;
	}
	
}
