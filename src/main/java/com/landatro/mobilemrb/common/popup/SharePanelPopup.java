/*
 * Bottom share panel listing four share targets. It hands the tapped view to a
 * ShareItemClickListener, leaving the caller to tell the targets apart, for example by the view's
 * id. The constructor inflates the layout and then runs initView before initListener, because the
 * listeners attach to the views initView looks up. Unlike the photo popups it wraps its content
 * height and uses a transparent color background, so it does not dim the screen.
 */
package com.landatro.mobilemrb.common.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landatro.mobilemrb.R;

public class SharePanelPopup extends PopupWindow implements OnClickListener {
	private Context context;
	private final LayoutInflater inflater;
	
	private TextView tv_share_weixin;
	private TextView tv_share_circle;
	private TextView tv_share_qq;
	private TextView tv_share_email;
	private RelativeLayout rl_root_view;
	private ShareItemClickListener shareItemClickListener;
	
	public SharePanelPopup(Context context){
		this.context = context;
		inflater = LayoutInflater.from(context);
		setWidth(LayoutParams.MATCH_PARENT);
		// Wrap-content height keeps the window the size of the panel, so only the panel area
		// slides up from the bottom.
		setHeight(LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(0));
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		setContentView(inflater.inflate(R.layout.popup_share_panel, null));
		setAnimationStyle(R.style.bottomToTopAnim);
		
		initView();
		initListener();
	}
	
	private void initView() {
		View contentView = getContentView();
		rl_root_view = (RelativeLayout) contentView.findViewById(R.id.rl_root_view);
		tv_share_weixin = (TextView) contentView.findViewById(R.id.tv_share_weixin);
		tv_share_circle = (TextView) contentView.findViewById(R.id.tv_share_circle);
		tv_share_qq = (TextView) contentView.findViewById(R.id.tv_share_qq);
		tv_share_email = (TextView) contentView.findViewById(R.id.tv_share_email);
	}
	
	private void initListener() {
		tv_share_weixin.setOnClickListener(this);
		tv_share_circle.setOnClickListener(this);
		tv_share_qq.setOnClickListener(this);
		tv_share_email.setOnClickListener(this);
		// Touches that reach the panel's root layout dismiss it; returning false leaves the event
		// unconsumed.
		rl_root_view.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return false;
			}
		});
	}

	/**
	 * One handler serves all four share items: it dismisses first and then forwards the same view,
	 * so with no listener set a tap only closes the panel.
	 */
	@Override
	public void onClick(View v) {
		dismiss();
		if(shareItemClickListener != null){
			shareItemClickListener.onShareItemClick(v);
		}
	}

	/**
	 * Anchors to the given view's window and shows at the bottom gravity with no offset.
	 */
	public void show(View view) {
		showAtLocation(view, Gravity.BOTTOM, 0, 0);
	}
	
	public ShareItemClickListener getShareItemClickListener() {
		return shareItemClickListener;
	}

	public void setShareItemClickListener(
			ShareItemClickListener shareItemClickListener) {
		this.shareItemClickListener = shareItemClickListener;
	}


	/**
	 * share item click.
	 */
	public interface ShareItemClickListener {
		/**
		 * Receives the tapped share TextView after the panel has already been dismissed, so the
		 * callback can open other screens freely.
		 */
		void onShareItemClick(View v);
	}
}
