package com.renreria.splac;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Every call applies its pattern to one shared formatter first. SimpleDateFormat is not thread-safe
 * and DefaultJsonSerializer calls these from concurrent requests, so both are synchronized: no call
 * sees another's pattern or half-done state. Lenient parsing rolls out-of-range fields over: day 32
 * of month 01 becomes day 1 of month 02.
 */
class DateUtils {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat();

    public static final String DD_MM_YYYY = "dd-MM-yyyy";
    public static final String DD_MM_YYYY_HH_MM = "dd-MM-yyyy'T'HH:mm";
    public static final String FULL_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ssZ";

    static {
        DATE_FORMAT.setLenient(true);
    }

    public static synchronized String format(Date date, String format) {
        DATE_FORMAT.applyPattern(format);
        return DATE_FORMAT.format(date);
    }

    public static synchronized Date parse(String date, String format) throws ParseException {
        DATE_FORMAT.applyPattern(format);
        return DATE_FORMAT.parse(date);
    }
}
