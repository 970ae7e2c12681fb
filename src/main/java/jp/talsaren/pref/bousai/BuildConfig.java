package jp.talsaren.pref.bousai;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.talsaren.pref.bousai";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "1.0.27";
  public static final long TIMESTAMP = 1751499350335L;
}
