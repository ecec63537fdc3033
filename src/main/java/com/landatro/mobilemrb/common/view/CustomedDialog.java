/*
 * Keeps one static waiting dialog, tied to the context that created it. Callers get it through
 * getWaitInstance, then pass it to showDialog and dismissDialog; both accept null and skip calls
 * that would change nothing. clearWaitInstanceDismiss closes the dialog and drops the reference,
 * so the next request builds a fresh one.
 */
package com.landatro.mobilemrb.common.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.landatro.mobilemrb.R;

/**
 * The "please wait" dialog of the current screens. getWaitInstance keeps one instance per
 * context and shows the latest message; showDialog/dismissDialog are null-safe, showDialog also
 * finish-safe; clearWaitInstanceDismiss closes and forgets the kept one.
 */
public class CustomedDialog extends Dialog {

    /**
     * At most one exists at a time; it keeps its owner context until cleared or replaced.
     */
    private static CustomedDialog waitInstance;
    /**
     * Compared by reference in getWaitInstance and checked for finishing in isFinishing.
     */
    private final Context owner;

    private CustomedDialog(Context context, String message) {
        super(context, R.style.LoadingDialog);
        owner = context;
        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);
        TextView messageView = (TextView) findViewById(R.id.tv_loading_msg);
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    public static CustomedDialog getWaitInstance(Context context, String message) {
        // A different context means a different window, so the old dialog is dismissed and dropped
        // before one is built for the new context. The same context only gets its message updated.
        if (waitInstance == null || waitInstance.owner != context) {
            clearWaitInstanceDismiss();
            waitInstance = new CustomedDialog(context, message);
        } else {
            TextView messageView = (TextView) waitInstance.findViewById(R.id.tv_loading_msg);
            messageView.setText(message);
            // A null or empty message hides the text line, leaving just the spinner.
            messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
        return waitInstance;
    }

    public static void showDialog(CustomedDialog dialog) {
        // Showing over an activity that is finishing is skipped, since its window is about to go
        // away.
        if (dialog != null && !dialog.isShowing() && !isFinishing(dialog)) {
            dialog.show();
        }
    }

    public static void dismissDialog(CustomedDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void clearWaitInstanceDismiss() {
        if (waitInstance != null) {
            dismissDialog(waitInstance);
            waitInstance = null;
        }
    }

    private static boolean isFinishing(CustomedDialog dialog) {
        // An owner that is not an activity is never treated as finishing.
        return dialog.owner instanceof Activity && ((Activity) dialog.owner).isFinishing();
    }
}
