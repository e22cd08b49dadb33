package com.zalrato.common.bug;

import android.util.Log;

/** An unexpected exception, reported to the log with where it happened. */
public class DEBug {

    private final String className;
    private final String methodName;
    private final Exception exception;

    public DEBug(String className, String methodName, Exception exception) {
        this.className = className;
        this.methodName = methodName;
        this.exception = exception;
    }

    public void doReportBug() {
        Log.e("DEBug", className + "." + methodName, exception);
    }
}
