package ru.selbedex.mid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.selbedex.mid";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 149;
  public static final String VERSION_NAME = "2.0.007";
  public static final String ApiPrefix = "/api_v3/";
  public static final String ServerUrl = "${server.url}";
}
