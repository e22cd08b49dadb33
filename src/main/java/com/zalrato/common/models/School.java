/*
 * Holds one school as three immutable strings: name, register code and schema name.
 * DEUserPreferences.setSchools stores them under keys of the same three names.
 */
package com.zalrato.common.models;

/** A school the user's login reaches. */
public class School {

    private final String name;
    private final String registerCode;
    private final String schemaName;

    public School(String name, String registerCode, String schemaName) {
        this.name = name;
        this.registerCode = registerCode;
        this.schemaName = schemaName;
    }

    public String getName() {
        return name;
    }

    public String getRegisterCode() {
        return registerCode;
    }

    public String getSchemaName() {
        return schemaName;
    }
}
