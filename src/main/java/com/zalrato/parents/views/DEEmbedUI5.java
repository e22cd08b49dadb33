package com.zalrato.parents.views;

import org.apache.cordova.CordovaActivity;

/** Hosts the school's UI5 pages. */
public class DEEmbedUI5 extends CordovaActivity {
}
