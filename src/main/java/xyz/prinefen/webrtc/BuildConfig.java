package xyz.prinefen.webrtc;

public final class BuildConfig {
  public static final String FLAVOR = "dicaster";
  
  public static final String APPLICATION_ID = "xyz.prinefen.hancaster";

  public static final String BUILD_TYPE = "debug";

  public static final String VERSION_NAME = "2026.11.19";

  public static final int VERSION_CODE = 59;
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final boolean SSL_BYPASS = BUILD_TYPE.equals("debug");
}
