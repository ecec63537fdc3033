/*
 * Inflates its title bar layout into itself and keeps references to the six child views found by
 * id, which every setter and getter then works on. Setting an image or text also makes that child
 * visible, so a screen shows only what it configures. Click listeners can be set directly on the
 * left button, the first right button and the right text; the other children are reached through
 * their getters.
 */
package com.landatro.mobilemrb.common.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landatro.mobilemrb.R;

/**
 * The title bar every screen draws itself: a centre title, a left image button and text, and on
 * the right two image buttons and a text (ids title_btn_left, title_tv_left, title_tv_center,
 * title_btn_right, title_btn_right1, title_tv_right). Buttons and texts show once they are set.
 * Without a background of its layout's own it takes title_bar_bg, so its white texts stay readable.
 */
public class TitleBarView extends RelativeLayout {

    /**
     * Looked up once in the constructor; the getters hand out these same views so callers can
     * style them directly.
     */
    private ImageButton btnLeft, btnRight, btnRight1;
    private TextView leftText, centerTitle, rightText;

    public TitleBarView(Context context) {
        this(context, null);
    }

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_title_bar, this);
        btnLeft = (ImageButton) findViewById(R.id.title_btn_left);
        btnRight = (ImageButton) findViewById(R.id.title_btn_right);
        btnRight1 = (ImageButton) findViewById(R.id.title_btn_right1);
        leftText = (TextView) findViewById(R.id.title_tv_left);
        centerTitle = (TextView) findViewById(R.id.title_tv_center);
        rightText = (TextView) findViewById(R.id.title_tv_right);
        // super has already applied any android:background from attrs, so only a bar without one
        // gets title_bar_bg.
        if (getBackground() == null) {
            setBackgroundResource(R.color.title_bar_bg);
        }
    }

    public void setTitleText(int resId) {
        centerTitle.setText(resId);
    }

    public void setTitleText(String text) {
        centerTitle.setText(text);
    }

    public void setBtnLeft(int drawableRes) {
        btnLeft.setImageResource(drawableRes);
        // Visibility is set on each call, so the button appears the first time an image is given;
        // nothing in this class hides it again.
        btnLeft.setVisibility(VISIBLE);
    }

    public void setBtnRight(int drawableRes) {
        btnRight.setImageResource(drawableRes);
        btnRight.setVisibility(VISIBLE);
    }

    public void setBtnRight1(int drawableRes) {
        btnRight1.setImageResource(drawableRes);
        btnRight1.setVisibility(VISIBLE);
    }

    public ImageButton getBtnLeft() {
        return btnLeft;
    }

    public ImageButton getBtnRight() {
        return btnRight;
    }

    public ImageButton getBtnRight1() {
        return btnRight1;
    }

    public TextView getCenterTitle() {
        return centerTitle;
    }

    public TextView getLeftText() {
        return leftText;
    }

    public TextView getRightText() {
        return rightText;
    }

    public void setLeftText(String text) {
        // Like the buttons, the text becomes visible once set and stays visible.
        leftText.setText(text);
        leftText.setVisibility(VISIBLE);
    }

    public void setRightText(String text) {
        rightText.setText(text);
        rightText.setVisibility(VISIBLE);
    }

    /**
     * btnRight1 and leftText have no listener setter here; use getBtnRight1 or getLeftText for
     * them.
     */
    public void setBtnLeftOnclickListener(View.OnClickListener listener) {
        btnLeft.setOnClickListener(listener);
    }

    public void setBtnRightOnclickListener(View.OnClickListener listener) {
        btnRight.setOnClickListener(listener);
    }

    public void setTextRightOnclickListener(View.OnClickListener listener) {
        rightText.setOnClickListener(listener);
    }

    /** color is a colour value, not a resource id. */
    public void setTitleBarBackGroundColor(int color) {
        // Replaces the title_bar_bg default applied by the constructor.
        setBackgroundColor(color);
    }

    public void setTitleTextWhiteColor() {
        // Overrides whatever text colour the layout gave the centre title.
        centerTitle.setTextColor(Color.WHITE);
    }

    public void setRightTextWhiteColor() {
        rightText.setTextColor(Color.WHITE);
    }
}
