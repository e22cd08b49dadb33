package com.zalrato.parents.models;

/** One period of a student's report card, e.g. "1º Bimestre". */
public class DEReportCardTimeFrame {

    private final String title;
    private final DEStudent student;

    public DEReportCardTimeFrame(String title, DEStudent student) {
        this.title = title;
        this.student = student;
    }

    public String getTitle() {
        return title;
    }

    public DEStudent getStudent() {
        return student;
    }
}
