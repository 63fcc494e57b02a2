package com.solreto.cricketreplay;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.solreto.cricketreplay";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "0.1.1";
  public static final String OML_API_ORIGIN = "https://api.backend.example";
}
