package com.example.mygame;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.mygame";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 2800;
  public static final String VERSION_NAME = "0.28.1_non_Supporter";
}
