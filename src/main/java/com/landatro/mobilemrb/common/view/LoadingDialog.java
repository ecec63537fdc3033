package com.landatro.mobilemrb.common.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.landatro.mobilemrb.R;

/** A small modal box with a spinner and a message (layout dialog_loading). */
public class LoadingDialog extends Dialog {

    private final TextView messageView;

    private LoadingDialog(Context context, String message) {
        super(context, R.style.LoadingDialog);
        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);
        messageView = (TextView) findViewById(R.id.tv_loading_msg);
        setTitle(message);
    }

    public static LoadingDialog create(Context context, String message) {
        return new LoadingDialog(context, message);
    }

    /** Sets the message under the spinner; an empty one hides it. */
    public void setTitle(String message) {
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? android.view.View.GONE : android.view.View.VISIBLE);
    }
}
