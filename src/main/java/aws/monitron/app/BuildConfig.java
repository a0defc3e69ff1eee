package aws.monitron.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "aws.monitron.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100005380;
  public static final String VERSION_NAME = "1.0.5380";
}
