package com.nordemex.dawnoftitans;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.nordemex.dawnoftitans";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ATCObbAssets";
  public static final int VERSION_CODE = 3187594;
  public static final String VERSION_NAME = "1.42.0";
  // Fields from product flavor: ATCObbAssets
  public static final String FLAVOR_Assets = "ObbAssets";
  public static final String FLAVOR_textureFormat = "ATC";
}
