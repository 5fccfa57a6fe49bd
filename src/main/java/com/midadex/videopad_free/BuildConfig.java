package com.midadex.videopad_free;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.midadex.videopad_free";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "@string/version_name";
  public static final int VERSION_CODE = 145;
}
