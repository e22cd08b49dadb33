package com.zalrato.parents.whitelabel;

/** A school's label; it keeps the default label's behaviour. */
public class DEWhiteLabelPSP extends DEWhiteLabelDefault {
}
