package org.lorrefen.apager.android2;

@SuppressWarnings("all")
/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.lorrefen.apager.android2";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.8.0.429";
  public static final int VERSION_CODE = 429;
  public static final boolean IS_BETA = false;
  public static final boolean SIMULATE_MESSAGE_GET_ERROR_FIRST_ATTEMPT = false;
  public static final boolean SIMULATE_MESSAGE_GET_ERROR_ALL_ATTEMPTS = false;
  public static final boolean DELETE_ALARMS = true;
}
