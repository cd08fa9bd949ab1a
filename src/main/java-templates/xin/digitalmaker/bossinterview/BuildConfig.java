package xin.digitalmaker.bossinterview;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "xin.digitalmaker.bossinterview";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.5.4";
  public static final String SERVER_URL = "${server.url}";
  public static final String UPDATE_API = "https://relay.example/v1/client/update/public";
}
