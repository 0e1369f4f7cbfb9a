package ralleren.ivohelper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ralleren.helper.access";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "access";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String SERVER_URL = "http://server.staging.example/api";
}
