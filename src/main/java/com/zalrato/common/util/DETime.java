package com.zalrato.common.util;

import java.util.Locale;

/** A time of day. toString gives "HH:mm", the form the server sends and the app shows. */
public class DETime {

    private final int hour;
    private final int minute;

    public DETime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    /** A server time, "HH:mm" with optional seconds. */
    public DETime(String text) {
        String[] parts = text.split(":");
        hour = Integer.parseInt(parts[0].trim());
        minute = Integer.parseInt(parts[1].trim());
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }
}
