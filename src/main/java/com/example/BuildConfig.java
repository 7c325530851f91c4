package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.aistudio.loadmarket.vhtrqp";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "15.0";
  public static final String MAPPLS_API_KEY = "YOUR_MAPPLS_API_KEY";
  public static final String MAPPLS_CLIENT_ID = "YOUR_MAPPLS_CLIENT_ID";
  public static final String MAPPLS_CLIENT_SECRET = "YOUR_MAPPLS_CLIENT_SECRET";
}
