package com.telmevo.lensspark;

public final class BuildConfig {
  // Fields from build type: release
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.telmevo.lensspark";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "0.9.0-beta.3";
}
