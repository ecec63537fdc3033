/*
 * Accepts a 15-digit number on its birth date alone, and an 18-character number on both its birth
 * date and its weighted check character. Input is trimmed and uppercased first, so a lowercase "x"
 * check character passes.
 */
package com.landatro.mobilemrb.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Checks a resident identity card number: 18 characters (17 digits and a check character, 0-9 or
 * X, from the ISO 7064 MOD 11-2 weights) or the older 15 digits, with a real birth date.
 */
public class IdCardValidator {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] CHECK = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    private IdCardValidator() {
    }

    public static boolean isValid(String idNo) {
        if (idNo == null) {
            return false;
        }
        String id = idNo.trim().toUpperCase(Locale.ROOT);
        if (id.matches("\\d{15}")) {
            // The old format holds a two-digit year at characters 6-11, read as 19yy.
            return isBirthDate("19" + id.substring(6, 12));
        }
        // The regex guarantees the first 17 characters are digits, so charAt(i) - '0' below is
        // always 0-9.
        if (!id.matches("\\d{17}[0-9X]") || !isBirthDate(id.substring(6, 14))) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        // The remainder picks the expected last character: a sum of 189 leaves 2, so the number
        // must end in 'X'.
        return CHECK[sum % 11] == id.charAt(17);
    }

    private static boolean isBirthDate(String yyyyMMdd) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        // Non-lenient parsing rejects impossible dates, such as month 13 or day 31 of a 30-day
        // month, instead of rolling them over.
        sdf.setLenient(false);
        try {
            Date d = sdf.parse(yyyyMMdd);
            // Rejects birth dates after today and dates not after the fixed lower bound.
            return !d.after(new Date()) && d.after(sdf.parse("18991231"));
        } catch (ParseException e) {
            return false;
        }
    }
}
