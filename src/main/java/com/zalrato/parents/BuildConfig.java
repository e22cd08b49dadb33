package com.zalrato.parents;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalrato.parents.geracao";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "geracao";
  public static final int VERSION_CODE = 4314;
  public static final String VERSION_NAME = "4.3.14Escola Geração";
}
