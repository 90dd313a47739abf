package fr.raldario.thuit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "fr.raldario.ide_lbi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "IDELBI";
  public static final int VERSION_CODE = 10000115;
  public static final String VERSION_NAME = "5.5.5";
  // Fields from product flavor: IDELBI
  public static final String VERSION_DISPLAY = "5.5.5";
  public static final String URL = "https://%1$s.sampling-service.example";
  public static final String LABORATORY = "";
  public static final String LOGIN = "";
  public static final String PASSWORD = "";
}
