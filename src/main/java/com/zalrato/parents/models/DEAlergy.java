package com.zalrato.parents.models;

/** An allergy of the student. */
public class DEAlergy {

    private final String name;

    public DEAlergy(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
