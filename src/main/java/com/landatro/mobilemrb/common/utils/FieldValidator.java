package com.landatro.mobilemrb.common.utils;

import java.util.regex.Pattern;

/**
 * The member and account form rules of the older screens (phone numbers and passwords are
 * utils.StringUtil's), and the masked display of identity numbers.
 */
public class FieldValidator {

    /** A real name: 2-15 Chinese characters (with "·"), or 2-30 Latin letters, spaces and dots. */
    private static final Pattern NAME = Pattern.compile("^[\\u4e00-\\u9fa5·]{2,15}$|^[A-Za-z][A-Za-z .·]{1,29}$");
    /** A nickname: 1-12 Chinese characters, letters, digits or "_". */
    private static final Pattern NICK_NAME = Pattern.compile("^[\\u4e00-\\u9fa5A-Za-z0-9_]{1,12}$");
    /** A user name: Chinese characters, letters and digits (the screens check the length). */
    private static final Pattern USERNAME = Pattern.compile("^[\\u4e00-\\u9fa5A-Za-z0-9]+$");
    /** A medical card number: 4-30 letters and digits. */
    private static final Pattern CARD_NO = Pattern.compile("^[A-Za-z0-9]{4,30}$");

    private FieldValidator() {
    }

    public static boolean isValidName(String s) {
        return s != null && NAME.matcher(s.trim()).matches();
    }

    public static boolean isValidNickName(String s) {
        return s != null && NICK_NAME.matcher(s).matches();
    }

    public static boolean isValidUsername(String s) {
        return s != null && USERNAME.matcher(s).matches();
    }

    public static boolean isValidCardNo(String s) {
        return s != null && CARD_NO.matcher(s).matches();
    }

    /** An identity number longer than 10 shown as its first 4 and last 4 characters, the rest "*". */
    public static String maskIdNo(String idNo) {
        if (idNo == null || idNo.length() <= 10) {
            return idNo;
        }
        StringBuilder sb = new StringBuilder(idNo.substring(0, 4));
        for (int i = 4; i < idNo.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(idNo.substring(idNo.length() - 4)).toString();
    }

    /** A patient id as shown on a card row; "" for none. */
    public static String formatPatientId(String patientId) {
        return patientId == null ? "" : patientId.trim();
    }
}
