package it.privodex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.Winhub";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "winhub";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final boolean isPushEnable = true;
  public static final String baseUrl = "https://www.betting-portal.example/backend/api/v1/";
  public static final String baseUrlApps2Push = "https://cloud.push-gateway.example/";
  public static final String printerSupport = "false";
  public static final String key = "YOUR_PUSH_SERVICE_KEY";
  public static final String name = "winhub";
}
