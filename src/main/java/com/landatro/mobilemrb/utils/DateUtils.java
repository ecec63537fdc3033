package com.landatro.mobilemrb.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates as the screens show, send and compare them. */
public class DateUtils {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE = "yyyy-MM-dd";

    private DateUtils() {
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);
        sdf.setLenient(false);
        return sdf;
    }

    /** Now, as "yyyy-MM-dd HH:mm:ss" (the last refresh time of a list). */
    public static String getDate() {
        return format(DATE_TIME).format(new Date());
    }

    /** A date as "yyyy-MM-dd HH:mm:ss"; "" for null. */
    public static String getDate(Date date) {
        return date == null ? "" : format(DATE_TIME).format(date);
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null when it is neither. */
    public static Date getDate(String s) {
        if (s == null) {
            return null;
        }
        try {
            return format(DATE_TIME).parse(s.trim());
        } catch (ParseException e) {
            return parseDay(s);
        }
    }

    /** The year of a date, e.g. "2016". */
    public static String getYear(Date date) {
        return date == null ? "" : format("yyyy").format(date);
    }

    /** A time stamp to name a file by: "yyyyMMddHHmmssSSS". */
    public static String getTimeString() {
        return format("yyyyMMddHHmmssSSS").format(new Date());
    }

    /** A date as "yyyy-MM-dd"; "" for null. */
    public static String formatDate(Date date) {
        return date == null ? "" : format(DATE).format(date);
    }

    /**
     * A typed or picked day ("2016-3-5", "2016/03/05", "2016.03.05", "2016年3月5日") as "yyyy-MM-dd";
     * "" for null or empty, the input unchanged when it is no day.
     */
    public static String formatDate(String s) {
        if (s == null || s.trim().length() == 0) {
            return "";
        }
        Date d = parseDay(s);
        return d == null ? s : format(DATE).format(d);
    }

    /** True when the text is no valid "yyyy-MM-dd" day. */
    public static boolean isInvalidDate(String s) {
        return s == null || !s.matches("\\d{4}-\\d{2}-\\d{2}") || parseDay(s) == null;
    }

    /** Compares two days: negative, zero or positive as a is before, on or after b. */
    public static int compareDates(String a, String b) {
        Date da = parseDay(a);
        Date db = parseDay(b);
        if (da == null || db == null) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
        return da.compareTo(db);
    }

    private static Date parseDay(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim().replace('年', '-').replace('月', '-').replace("日", "").replace('/', '-').replace('.', '-');
        if (t.length() > 10 && t.charAt(10) == ' ') {
            t = t.substring(0, 10);
        }
        try {
            return format("yyyy-M-d").parse(t);
        } catch (ParseException e) {
            return null;
        }
    }
}
