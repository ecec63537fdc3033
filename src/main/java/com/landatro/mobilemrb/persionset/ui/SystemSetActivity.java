/*
 * Shows system settings: a cache size readout with a clear action, and three switches whose states
 * are stored under SPUtils keys. onCreate looks up the views, then sets up the switches, then
 * binds the listeners, because the later steps use the views found in the first. The cache size is
 * the sum of three FileUtil sizes and is worked out again after each clear.
 */
package com.landatro.mobilemrb.persionset.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landatro.jhlibrary.view.SwitchButton;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.utils.FileUtil;
import com.zhuxing.frame.utils.SPUtils;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.orhanobut.logger.Logger;

import java.math.BigDecimal;

/**
 * 系统设置
 */
public class SystemSetActivity extends BaseActivity
{
	private TitleBarView titleBar;
	private RelativeLayout clearCacheLayout;//清除缓存
	/**
	 * Each switch has its own preference key in bindSwitch: switch_receiveMsg, switch_synchronism
	 * and switch_video.
	 */
	private SwitchButton receiveMsgSwitch;
	private SwitchButton synchronismSwitch;
	private SwitchButton videoSwitch;
	/**
	 * Shows the rounded total from updateCacheSize.
	 */
	private TextView cacheSizeText;
	@Override
	protected int getLayoutView()
	{
		return R.layout.activity_personal_sysset;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Order matters: initSwitches and setListeners use the fields that initViews fills.
		initViews();
		initSwitches();
		setListeners();
  	}
	
	/**
	 * Left empty; the views are found in initViews, called from onCreate.
	 */
	@Override
	public void initWidget()
	{
		
	}


	private void initViews()
	{
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		clearCacheLayout = (RelativeLayout) findViewById(R.id.rl_clear);
		receiveMsgSwitch = (SwitchButton) findViewById(R.id.switch_receive_msg);
		synchronismSwitch = (SwitchButton) findViewById(R.id.switch_synchronism);
		videoSwitch = (SwitchButton) findViewById(R.id.switch_vidio);
		cacheSizeText = (TextView)findViewById(R.id.tv_cachesize);
	}

	private void initSwitches()
	{
		titleBar.setTitleText("系统设置");
		titleBar.setBtnLeft(R.drawable.nav_back);
		updateCacheSize();
		// Each key defaults to true when absent, and setToggleOn is called only when the stored
		// value is true.
		boolean isReceiveMsg = (boolean) SPUtils.get(context, "switch_receiveMsg", true);
		if (isReceiveMsg) {
			receiveMsgSwitch.setToggleOn(false);
		}
		
		boolean isSynchronism = (boolean) SPUtils.get(context, "switch_synchronism", true);
		if (isSynchronism) {
			synchronismSwitch.setToggleOn(false);
		}
		
		boolean isVideo = (boolean) SPUtils.get(context, "switch_video", true);
		if (isVideo) {
			videoSwitch.setToggleOn(false);
		}
	}

	private void setListeners()
	{
		//返回
		titleBar.getBtnLeft().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		//清除缓存
		clearCacheLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clearing runs only after confirmation: three caches are removed, then the size
				// label is recomputed.
				new AlertDialog.Builder(context).setIcon(R.mipmap.ic_launcher_new)
												.setTitle("清除缓存")
												.setMessage("是否确定清除缓存？")
												.setPositiveButton("确定", new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														// 清理App系统缓存
														FileUtil.clearAppCache(context);
														// 清理相机相关缓存
														FileUtil.clearCameraCache();
														// 删除更新服务安装包
														FileUtil.clearDownApkCache();
														ToastUtils.showToast("清理成功");
														updateCacheSize();
													}
												})
												.setNegativeButton("取消", new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{

													}
												})
												.show();
			}
		});
		bindSwitch(receiveMsgSwitch);
		bindSwitch(synchronismSwitch);
		bindSwitch(videoSwitch);
	}

	private void updateCacheSize()
	{
		// Adds the app, camera and download cache sizes as MB and rounds half-up to one decimal;
		// for example, 1.2 + 0.3 + 0.07 = 1.57 shows as "占用空间1.6M".
		double cacheSizeMB = 0.0; // 缓存大小，单位MB
		double systemCacheSize = FileUtil.getAppCacheSize(context);
		Logger.d("App系统缓存大小：" + systemCacheSize);
		cacheSizeMB += systemCacheSize;
		double cameraCacheSize = FileUtil.getCameraCacheSize();
		Logger.d("相机相关缓存大小：" + cameraCacheSize);
		cacheSizeMB += cameraCacheSize;
		double downcacheSize = FileUtil.getDownApkCacheSize();
		Logger.d("更新服务安装包缓存大小：" + downcacheSize);
		cacheSizeMB += downcacheSize;
		BigDecimal bg = new BigDecimal(cacheSizeMB);
		double f1 = bg.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
		cacheSizeText.setText("占用空间" + f1 + "M");
	}


	/**
	 * Saves the new state under the key matching this switch's view id; an id outside the three
	 * cases saves nothing.
	 */
	private void bindSwitch(final SwitchButton switchButton)
	{
		switchButton.setOnToggleChanged(new SwitchButton.OnToggleChanged()
		{
			@Override
			public void onToggle(boolean on)
			{
				switch (switchButton.getId()) {
				case R.id.switch_receive_msg:
					SPUtils.put(context, "switch_receiveMsg", on);
					break;
				case R.id.switch_synchronism:
					SPUtils.put(context, "switch_synchronism", on);
					break;
				case R.id.switch_vidio:
					SPUtils.put(context, "switch_video", on);
					break;
	
				default:
					break;
				}
			}
		});
	}

}
