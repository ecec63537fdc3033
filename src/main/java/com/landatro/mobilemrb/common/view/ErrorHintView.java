/*
 * loadFailure makes the panel visible. A tap on the retry text hides it, then calls the given
 * listener. Each loadFailure call replaces the previous click handler, so only the latest listener
 * runs.
 */
package com.landatro.mobilemrb.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.landatro.mobilemrb.R;

/** A "failed to load, tap to retry" panel: loadFailure shows it and a tap runs the listener once. */
public class ErrorHintView extends LinearLayout {

    public interface OperateListener {
        void operate();
    }

    public ErrorHintView(Context context) {
        this(context, null);
    }

    public ErrorHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_error_hint, this);
    }

    public void loadFailure(final OperateListener listener) {
        setVisibility(VISIBLE);
        findViewById(R.id.tv_error_retry).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding comes before the listener runs, so a listener whose retry fails again can
                // call loadFailure and show the panel anew.
                setVisibility(GONE);
                if (listener != null) {
                    listener.operate();
                }
            }
        });
    }
}
