package com.talmelia.appsellapp.appsellapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.talmelia.appsellapp.newsampleclient";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sampleclient";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.9.5";
  // Fields from product flavor: sampleclient
  public static final String trackingId = "UA-XXXXXXXXX-X";
}
