package com.zalrato.parents.models;

/** An e-mail address of the responsible. */
public class DEEmail {

    private final String emailAddress;

    public DEEmail(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailAddress() {
        return emailAddress;
    }
}
