package com.landatro.mobilemrb.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.common.entry.DocIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * Toasts shown through the application context, the soft keyboard, and the split of a visit's
 * documents into those with an original image (existFlag 1) and those without.
 */
public class ToastUtils {

    private ToastUtils() {
    }

    public static void showToast(String msg) {
        Toast.makeText(MainApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int resId) {
        showToast(MainApplication.getContext().getString(resId));
    }

    public static void showLongToast(String msg) {
        Toast.makeText(MainApplication.getContext(), msg, Toast.LENGTH_LONG).show();
    }

    public static void showLongToast(int resId) {
        showLongToast(MainApplication.getContext().getString(resId));
    }

    /** A short toast pinned to the bottom of the screen. */
    public static void showBottomToast(int resId) {
        Toast toast = Toast.makeText(MainApplication.getContext(), resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
        toast.show();
    }

    /** Hides the keyboard of the window that holds the view. */
    public static void hideSoftInputForced(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The documents whose original image exists (existFlag 1). */
    public static List<DocIndex> filterDocs(List<DocIndex> docs) {
        return filter(docs, true);
    }

    /** The documents without an original image. */
    public static List<DocIndex> filterNoDocs(List<DocIndex> docs) {
        return filter(docs, false);
    }

    private static List<DocIndex> filter(List<DocIndex> docs, boolean withImage) {
        ArrayList<DocIndex> result = new ArrayList<>();
        if (docs == null) {
            return result;
        }
        for (DocIndex doc : docs) {
            boolean hasImage = doc.getExistFlag() != null && doc.getExistFlag() == 1;
            if (hasImage == withImage) {
                result.add(doc);
            }
        }
        return result;
    }
}
