/*
 * Splash screen that decides what to show before login. Without a network it waits on the welcome
 * image and then goes to login; with one it fetches an API token, then the ad and server URL
 * configuration, storing each URL in preferences. If an ad image URL is stored, the ad is shown
 * and login opens after a wait unless the skip button gets there first; a failed request goes
 * straight to login. Each LoadTask sleeps for its step, then its onPageLoaded starts the next
 * step. The jumped flag lets the skip button and the timer open login at most once between them.
 */
package com.landatro.mobilemrb.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseAsyncTask;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.model.JHMessage;
import com.landatro.mobilemrb.utils.UmengAnalyticsUtils;
import com.landatro.mobilemrb.utils.DictUtil;
import com.zhuxing.frame.utils.NetUtils;
import com.landatro.mobilemrb.common.utils.PrefKeys;
import com.zhuxing.frame.utils.SPUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.home.vo.TokenVo;
import com.bumptech.glide.Glide;

import cz.msebera.android.httpclient.Header;

import java.util.concurrent.atomic.AtomicBoolean;

import com.landatro.mobilemrb.utils.CacheUtils;
public class WelcomeActivity extends Activity {
	private Context appContext;
	
	private ImageView welcomeImage;
	private FrameLayout adContainer;
	private ImageView adImage;
	private Button skipButton;
	
	/**
	 * 标识页面名称
	 */
	protected String pageName = "WelcomeActivity";
	
	/**
	 * Steps of the splash sequence; each picks a sleep length in loadPage and a follow-up action
	 * in onPageLoaded.
	 */
	private enum PageStep {
		/**加载默认欢迎页面*/
		LOAD_WELCOME_PAGE,
		/**加载广告页面*/
		LOAD_AD_PAGE,
		/**加载等待广告页面*/
		WAIT_AD_PAGE
	}
	
	/**
	 * Shared by the skip click and the WAIT_AD_PAGE timer; compareAndSet lets only the first
	 * caller open login.
	 */
	private AtomicBoolean jumped = new AtomicBoolean(false);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);	
		setContentView(R.layout.activity_welcome_old);
		appContext = getApplicationContext();
		initViews();
		fetchToken();
	}
	
	/*
	 * 初始化控件
	 */
	private void initViews() {
		welcomeImage = (ImageView) findViewById(R.id.welcome_img);
		adContainer = (FrameLayout) findViewById(R.id.ad_page);
		adImage = (ImageView) findViewById(R.id.ad_img);
		skipButton = (Button) findViewById(R.id.redict_btn);
	}
	
	/**
	 * 判断是否有网络
	 */
	private boolean hasNetwork() {
		// An empty network type string counts as no network; otherwise a long toast names the
		// type.
		String netStatus = NetUtils.GetNetworkType(this);
		if (!TextUtils.isEmpty(netStatus)) {
			ToastUtils.showLongToast("当前使用" + netStatus + "网络");
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 获取webapi鉴权token
	 */
	private void fetchToken() {
		if (!hasNetwork()) {
			startWelcomeTask();
			return;
		}
		ApiClient.request(UrlBuilder.build("/app/token", new String[]{}, new String[]{}),
				new ResponseCallback("utf-8"){
			@Override
			public void onSuccess(BaseEntry baseEntry) {
				TokenVo tokenVo = JSON.parseObject(baseEntry.getData(), TokenVo.class);
				// The token is cached before the follow-up requests are sent.
				CacheUtils.setToken(tokenVo.getToken());
				fetchAdConfig();
				// 同步知识库
		        DictUtil dictUtil = DictUtil.getInstance(appContext);
		        dictUtil.checkAndSyncDictData();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String rawJsonData,
					BaseEntry errorResponse) {
				super.onFailure(statusCode, headers, throwable, rawJsonData,
						errorResponse);
				enterLogin();
			}			
		});
	}
	
	/**
	 * 获取广告配置
	 */
	private void fetchAdConfig() {
		ApiClient.request(UrlBuilder.build("/app/system/get_url", 
				new String[]{"type"}, new String[]{"0"}), new ResponseCallback(){
			@Override
			public void onSuccess(BaseEntry baseEntry) {
				String data = baseEntry.getData();
				JSONObject jsonObject = JSON.parseObject(data);
				// Each value is stored under the preference key that also serves as its JSON field
				// name; a missing field gives null from getString.
				SPUtils.put(appContext, PrefKeys.AD_URL, jsonObject.getString(PrefKeys.AD_URL));
				SPUtils.put(appContext, PrefKeys.AD_TARGET_URL, jsonObject.getString(PrefKeys.AD_TARGET_URL));
				SPUtils.put(appContext, PrefKeys.HOST_URL, jsonObject.getString(PrefKeys.HOST_URL));
				SPUtils.put(appContext, PrefKeys.UPDATE_URL, jsonObject.getString(PrefKeys.UPDATE_URL));
				SPUtils.put(appContext, PrefKeys.SERVER_URL, jsonObject.getString(PrefKeys.SERVER_URL));
				SPUtils.put(appContext, PrefKeys.FILE_URL, jsonObject.getString(PrefKeys.FILE_URL));
				SPUtils.put(appContext, PrefKeys.LOG_URL, jsonObject.getString(PrefKeys.LOG_URL));
				SPUtils.put(appContext, PrefKeys.H5_URL, jsonObject.getString(PrefKeys.H5_URL));
				SPUtils.put(appContext, PrefKeys.MESSAGE_URL, jsonObject.getString(PrefKeys.MESSAGE_URL));
				showAdOrEnter();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String rawJsonData,
					BaseEntry errorResponse) {
				super.onFailure(statusCode, headers, throwable, rawJsonData,
						errorResponse);
				enterLogin();
			}	
			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	
	private void startWelcomeTask() {
		new LoadTask(PageStep.LOAD_WELCOME_PAGE).execute();
	}
	
	/**
	 * 有广告时显示广告页面，否则直接进入登录界面
	 */
	private void showAdOrEnter() {
		// 获取广告页面图片url
		String adUrl = (String) SPUtils.get(appContext, PrefKeys.AD_URL, "");
		// The ad loads into adImage while its container is still hidden; the container is shown
		// after the LOAD_AD_PAGE delay.
		if (!TextUtils.isEmpty(adUrl)) {
			Glide.with(appContext)
			.load(adUrl)
			.fitCenter()
			.into(adImage);
			skipButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (jumped.compareAndSet(false, true)) {
						enterLogin();
					}
				}
			});
			new LoadTask(PageStep.LOAD_AD_PAGE).execute();
		} else {
			enterLogin();
		}
	}
	
	/**
	 * 异步任务
	 */
	private class LoadTask extends BaseAsyncTask {
		private PageStep page;

		@Override
		protected Object doInBackground(Object[] params) {
			return loadPage(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is always null; onPageLoaded acts only on the step stored in page.
			onPageLoaded((JHMessage) result);
		}
		
		public LoadTask(PageStep step) {
			this.page = step;
		}
		
		protected JHMessage loadPage(Object... params) {
			// Sleeps 700 ms for the welcome image, 150 ms before revealing the ad and 2200 ms
			// while the ad stays up; WAIT_AD_PAGE falls into default, which only breaks.
			switch (page) {
			case LOAD_WELCOME_PAGE:
				// 加载欢迎画面
				SystemClock.sleep(700);
				break;
			case LOAD_AD_PAGE:
				// 加载广告页面数据
				SystemClock.sleep(150);
				break;
			case WAIT_AD_PAGE:
				// 停留广告页面
				SystemClock.sleep(2200);
			default:
				break;
			}
			JHMessage message = null;
			return message;
		}

		@Override
		protected void onPageLoaded(JHMessage result) {
			super.onPageLoaded(result);
			switch (page) {
			case LOAD_WELCOME_PAGE:
				enterLogin();
				break;
			case LOAD_AD_PAGE:
				welcomeImage.setVisibility(View.GONE);
				adContainer.setVisibility(View.VISIBLE);
				skipButton.setVisibility(View.VISIBLE);
				// Starts the 2200 ms wait while the skip button is already visible, so either may
				// reach login first.
				new LoadTask(PageStep.WAIT_AD_PAGE).execute();
				break;
			case WAIT_AD_PAGE:
				if (jumped.compareAndSet(false, true)) {
					enterLogin();
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // 标记事件
        UmengAnalyticsUtils.onPageStart(pageName);
        UmengAnalyticsUtils.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // 标记事件
        UmengAnalyticsUtils.onPageEnd(pageName);
        UmengAnalyticsUtils.onPause(this);
    }
	
	/**
	 * 跳转登录界面
	 */
	private void enterLogin() {
		Intent intent = new Intent(appContext, UserLoginActivity.class);
		startActivity(intent);
		// Stores isFirst as false before leaving the splash screen.
		SPUtils.put(appContext, "isFirst", false);
		finish();
	}
}
