package com.beltalor.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.beltalor.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.20.0";
  public static final int VERSION_CODE = 29;
  public static final String ONLINE_START = "https://hangtagweb.beltalor.example/account/open-app";
  public static final String BELTALOR_API = "https://hangtagapp.beltalor.example";
  public static final String EBAY_API = "https://api.sandbox.ebay.com";
  public static final String EBAY_MEDIA = "https://apim.sandbox.ebay.com";
  // Comma-separated list of hosts that belong to the app's own site.
  public static final String SITE_HOSTS = "hangtagweb.beltalor.example,hangtagapp.beltalor.example,beltalor.beltalor.example";
  public static final boolean PHONE_IDENTITY = false;
  public static final String EBAY_API_PROD = "https://api.ebay.com";
  public static final String EBAY_MEDIA_PROD = "https://apim.ebay.com";
}
