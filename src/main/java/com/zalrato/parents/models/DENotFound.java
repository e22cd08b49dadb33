package com.zalrato.parents.models;

/** The row shown when the timeline has no posts. */
public class DENotFound {
}
