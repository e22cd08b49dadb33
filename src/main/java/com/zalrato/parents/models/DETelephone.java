/*
 * Holds one telephone number exactly as given, with no parsing or checks.
 */
package com.zalrato.parents.models;

/** A telephone number of the responsible. */
public class DETelephone {

    private final String telephoneNumber;

    public DETelephone(String telephoneNumber) {
        this.telephoneNumber = telephoneNumber;
    }

    public String getTelephoneNumber() {
        return telephoneNumber;
    }
}
