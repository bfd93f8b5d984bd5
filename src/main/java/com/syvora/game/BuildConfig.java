package com.syvora.game;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.selrodor.english";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mono";
  public static final int VERSION_CODE = 64;
  public static final String VERSION_NAME = "0.5.1";
}
