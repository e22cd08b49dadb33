/*
 * Stages of a service-backed item; the image download sets COMPLETED or ERROR.
 */
package com.zalrato.common.services;

public enum DEServiceStatus {
    UNKNOWN,
    EXCECUTING,
    COMPLETED,
    ERROR
}
