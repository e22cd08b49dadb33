package com.zalrato.common.util;

import android.content.Context;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** A day. toString gives "yyyy-MM-dd", the form the server sends and the app compares. */
public class DEDate {

    private static final Locale PT_BR = new Locale("pt", "BR");
    private final Calendar calendar = Calendar.getInstance();

    public DEDate() {
    }

    /** A server date, "yyyy-MM-dd" with an optional time; an unreadable text gives today. */
    public DEDate(String text) {
        try {
            String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
            calendar.setTime(new SimpleDateFormat(pattern, Locale.US).parse(text));
        } catch (Exception e) {
            // keeps today
        }
    }

    public DEDate(DatePicker picker) {
        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
    }

    public void doNextDay() {
        calendar.add(Calendar.DAY_OF_MONTH, 1);
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getMonth() {
        return calendar.get(Calendar.MONTH);
    }

    public int getDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public String getDateFormatLocale(Context context) {
        return android.text.format.DateFormat.getDateFormat(context).format(calendar.getTime());
    }

    public String getDateFormatShort() {
        return format("dd/MM");
    }

    public String getDateFormat() {
        return format("dd/MM/yyyy");
    }

    /** "12 de março de 2024". */
    public String toLongString() {
        return java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG, PT_BR).format(calendar.getTime());
    }

    /** "12/03". */
    public String toDayMonth() {
        return new SimpleDateFormat("dd/MM", PT_BR).format(calendar.getTime());
    }

    private String format(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(calendar.getTime());
    }

    @Override
    public String toString() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }
}
