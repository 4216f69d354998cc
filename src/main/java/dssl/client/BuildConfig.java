package dssl.client;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.trassir.android.client.cn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "guangzhou";
  public static final int VERSION_CODE = 4676;
  public static final String VERSION_NAME = "4.1.51";
  public static final String GsoRequestToken = "GSO_REQUEST_TOKEN_PLACEHOLDER";
  public static final String welcomePageBaseUrl = "file:///android_asset/";
  public static final boolean enableCloudpage = true;
  public static final boolean enableCrashlytics = Boolean.parseBoolean("false");
  public static final boolean enableOnboarding = true;
  public static final boolean googleServicesEnable = Boolean.parseBoolean("false");
  public static final boolean isProductionBuild = Boolean.parseBoolean("true");
}
