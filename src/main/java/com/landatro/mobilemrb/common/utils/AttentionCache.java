package com.landatro.mobilemrb.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.home.vo.Attention;
import com.landatro.mobilemrb.utils.CacheUtils;
import com.zhuxing.frame.utils.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The older screens' view of the followed members: the list itself is kept by utils.CacheUtils;
 * this keeps which shown member is selected, the per-member display settings ("EH:1,MD:0") and
 * the pids whose details must be fetched again (patientFlags, see AttentionHelper).
 */
public class AttentionCache {

    private static final String POSITION = "attentionPosition";
    private static final String EXPERIENCE_POSITION = "experiencePosition";
    private static final String DISPLAY_CONFIG = "firstPageConfig";

    /** pid -> 1 when that member's details changed and must be fetched again. */
    public static Map<String, Integer> patientFlags = new HashMap<>();

    private AttentionCache() {
    }

    /** The followed members that are shown (isShow 1), in list order; empty when none. */
    public static ArrayList<Attention> getNeedShowAttentions(Context context) {
        ArrayList<Attention> shown = new ArrayList<>();
        ArrayList<Attention> all = CacheUtils.getAttentions(context);
        if (all != null) {
            for (Attention a : all) {
                if (a.getIsShow() == 1) {
                    shown.add(a);
                }
            }
        }
        return shown;
    }

    /** Stores new details of one followed member. */
    public static void saveAttention(Context context, String pid, String headIcon, String nickName, String name) {
        ArrayList<Attention> all = CacheUtils.getAttentions(context);
        if (all == null) {
            return;
        }
        for (Attention a : all) {
            if (TextUtils.equals(pid, a.getPid())) {
                a.setHeadIcon(headIcon);
                a.setNickName(nickName);
                a.setName(name);
            }
        }
        CacheUtils.saveAttentions(context, all);
    }

    /** The index of the selected member among the shown ones. */
    public static int getCurrentPosition() {
        return (int) SPUtils.get(MainApplication.getContext(), POSITION, 0);
    }

    public static void saveCurrentPosition(Context context, int position) {
        SPUtils.put(context, POSITION, position);
    }

    /** The experience mode's selected demo patient, kept apart from the members' position. */
    public static void saveExperiencePosition(Context context, int position) {
        SPUtils.put(context, EXPERIENCE_POSITION, position);
    }

    public static int getExperiencePosition() {
        return (int) SPUtils.get(MainApplication.getContext(), EXPERIENCE_POSITION, 0);
    }

    /** The pid of the selected shown member; null when none is shown. */
    public static String getPid(Context context) {
        ArrayList<Attention> shown = getNeedShowAttentions(context);
        if (shown.isEmpty()) {
            return null;
        }
        int pos = getCurrentPosition();
        return shown.get(pos >= 0 && pos < shown.size() ? pos : 0).getPid();
    }

    /** Makes the selected member the application's current member, which the screens read. */
    public static void notifySelectionChanged(Context context) {
        MainApplication.setCurrentPid(getPid(context));
    }

    /** The display settings, item code -> 1 shown / 0 hidden. */
    public static Map<String, Integer> getDisplayConfig(Context context) {
        Map<String, Integer> config = new LinkedHashMap<>();
        String s = (String) SPUtils.get(context, DISPLAY_CONFIG, "");
        for (String pair : s.split(",")) {
            String[] kv = pair.split(":");
            if (kv.length == 2) {
                try {
                    config.put(kv[0].trim(), Integer.valueOf(kv[1].trim()));
                } catch (NumberFormatException e) {
                    // a malformed pair is left out
                }
            }
        }
        return config;
    }

    /** Keeps the display settings as the server sends them: "code:flag" pairs joined by commas. */
    public static void saveDisplayConfig(Context context, String config) {
        SPUtils.put(context, DISPLAY_CONFIG, config == null ? "" : config);
    }
}
