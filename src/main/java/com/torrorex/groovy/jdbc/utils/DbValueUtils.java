/*
 * Converts date inputs (text, java.util.Date and its subclasses, Joda DateTime) into JDBC
 * Timestamp or Time values. Each input is first reduced to text in one of three fixed layouts and
 * then parsed with Joda. Non-text inputs are printed with the seconds pattern and parsed again.
 */
package com.torrorex.groovy.jdbc.utils;

import com.torrorex.DateUtils;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DbValueUtils {
    private static String pattern = "yyyy-MM-dd HH:mm:ss";

    private static DateTime getJavaDate(Object colValue) {
        // A null input is not a String, Date or DateTime, so it throws instead of returning null;
        // only blank text yields null.
        DateTime javaDate = null;
        if (colValue instanceof String) {
            javaDate = str2Date(String.valueOf(colValue));

        } else if (colValue instanceof Date) {
            Date date = (Date) colValue;
            String strDate = DateUtils.format(date, pattern);
            javaDate = str2Date(strDate);

        } else if (colValue instanceof DateTime) {
            // Printing with the seconds pattern and parsing again drops milliseconds.
            DateTime date = new DateTime(colValue);
            DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
            String strDate = formatter.print(date);
            javaDate = str2Date(strDate);

        } else {
            throw new RuntimeException("不支持的日期类型");
        }
        return javaDate;
    }

    public static Timestamp toTimestamp(Object colValue) {
        DateTime javaDate = getJavaDate(colValue);
        if (javaDate == null) {
            return null;
        }
        return new Timestamp(javaDate.getMillis());
    }

    public static Time toTime(Object colValue) {
        DateTime javaDate = getJavaDate(colValue);
        if (javaDate == null) {
            return null;
        }
        // For 10-character text the resulting Time holds midnight of that day.
        return new Time(javaDate.getMillis());
    }

    public static DateTime str2Date(String strDate) {
        if (StringUtils.isBlank(strDate)) {
            return null;
        }
        DateTime javaDate = null;
        // The layout is chosen by length alone: 10 characters parse as a date at midnight, 19 as
        // date and time, and 8 as a time of day on the epoch day.
        if (strDate.length() == 10) {
            javaDate = DateTime.parse(strDate, DateTimeFormat.forPattern("yyyy-MM-dd"));
        } else if (strDate.length() == 19) {
            javaDate = DateTime.parse(strDate, DateTimeFormat.forPattern(pattern));
        } else if (strDate.length() == 8) {
            javaDate = DateTime.parse(strDate, DateTimeFormat.forPattern("HH:mm:ss"));
        } else {
            throw new RuntimeException("不支持的日期格式!请输入yyyy-MM-dd HH:mm:ss或yyyy-MM-dd格式");
        }
        return javaDate;
    }

    /**
     * Prints the current time after conversion, as a quick manual check.
     */
    public static void main(String[] args) {
        System.out.println(toTimestamp(new Date()));
    }
}
