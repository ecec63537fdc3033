/*
 * Bottom menu with the same layout and window settings as the permission-checking variant, but it
 * checks nothing and starts nothing. It only passes the tapped choice to a registered
 * ClickMenuListener as the string "action-camera" or "action-gallery". Callers set the listener
 * and then call show; with no listener, each tap only dismisses the popup.
 */
package com.landatro.mobilemrb.common.popup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.landatro.mobilemrb.R;

public class PhotoSelectPopup extends PopupWindow {

	private Activity context;
	private View contentView;
	/**
	 * May be null; every click handler checks it before calling.
	 */
	private ClickMenuListener clickMenuListener;

	public PhotoSelectPopup(Activity context) {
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
		// Touches that reach the root view close the popup like cancel, and returning false leaves
		// the event unconsumed.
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
						// The popup closes before the listener runs, so whatever the listener
						// opens is not covered by the menu.
						dismiss();
						String action = "action-camera";
						if (clickMenuListener != null) {
							clickMenuListener.onClickMenu(action);
						}

					}
				});

		contentView.findViewById(R.id.tv_photo).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
						String action = "action-gallery";
						if (clickMenuListener != null) {
							clickMenuListener.onClickMenu(action);
						}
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

	
	/**
	 * Uses the view only to reach its window and places the full-screen popup at the bottom
	 * gravity with no offset.
	 */
	public void show(View view) {
		showAtLocation(view, Gravity.BOTTOM, 0, 0);
	}

	public ClickMenuListener getClickMenuListener() {
		return clickMenuListener;
	}

	public void setClickMenuListener(ClickMenuListener clickMenuListener) {
		this.clickMenuListener = clickMenuListener;
	}

	/**
	 * popup menu click.
	 */
	public interface ClickMenuListener {

		/**
		 * 操作类型
		 * action-camera：拍照
		 * action-gallery：相册
		 */
		void onClickMenu(String strType);
	}

}
