package com.draviza.marietravel.gp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.draviza.marietravel.gp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 16034;
  public static final String VERSION_NAME = "1.8.107";
}
