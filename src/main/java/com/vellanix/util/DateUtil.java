/*
 * Parses dates strictly against a SimpleDateFormat pattern and shifts dates by days, months or
 * years. isDate turns any toDate failure into false, and the add methods share one Calendar
 * helper.
 */
package com.vellanix.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * Parses strDate with the SimpleDateFormat pattern strPattern, strictly: out of range fields
     * and text left over after the date are errors.
     */
    public static Date toDate(String strDate, String strPattern) throws ParseException {
        SimpleDateFormat fmt = new SimpleDateFormat(strPattern);
        fmt.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        // Parsing with a ParsePosition returns null on failure instead of throwing, and records
        // where parsing stopped.
        Date dt = fmt.parse(strDate, pos);
        if (dt == null) throw new ParseException("Unparseable date: \"" + strDate + "\"", pos.getErrorIndex());
        // Parsing stops where the pattern ends, so yyyyMMdd on a 9 character input leaves the
        // index at 8, which is rejected here.
        if (pos.getIndex() != strDate.length()) throw new ParseException("Unparseable date: \"" + strDate + "\"", pos.getIndex());
        return dt;
    }

    /**
     * True when toDate would accept strDate with strPattern.
     */
    public static boolean isDate(String strDate, String strPattern) {
        try {
            toDate(strDate, strPattern);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static Date addDay(Date dt, int iDay) {
        return add(dt, Calendar.DAY_OF_MONTH, iDay);
    }

    public static Date addMonth(Date dt, int iMonth) {
        return add(dt, Calendar.MONTH, iMonth);
    }

    public static Date addYear(Date dt, int iYear) {
        return add(dt, Calendar.YEAR, iYear);
    }

    private static Date add(Date dt, int iField, int iAmount) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);
        // Calendar.add keeps the day within the new month, so adding one month to a 31st lands on
        // the 30th of a 30 day month; negative amounts go back.
        cal.add(iField, iAmount);
        return cal.getTime();
    }
}
