package com.landatro.mobilemrb.common.utils;

import android.text.TextUtils;

/** Marks members whose details changed elsewhere, so that their detail page fetches them again. */
public class AttentionHelper {

    private AttentionHelper() {
    }

    public static boolean isPidEmpty(String pid) {
        return TextUtils.isEmpty(pid);
    }

    /** The member's details changed: the next detail page fetches them again. */
    public static void refresh(String pid) {
        if (!TextUtils.isEmpty(pid)) {
            AttentionCache.patientFlags.put(pid, 1);
        }
    }

    /** True once after the member was marked. */
    public static boolean needsReload(String pid) {
        Integer flag = pid == null ? null : AttentionCache.patientFlags.remove(pid);
        return flag != null && flag == 1;
    }
}
