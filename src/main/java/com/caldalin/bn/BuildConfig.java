package com.caldalin.bn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.caldalin.bn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "MPOS";
  public static final int VERSION_CODE = 10202069;
  public static final String VERSION_NAME = "2.0.6";
}
