package app.ixvelia;

/**
 * Build-time constants that are fixed for each release artifact.
 */
public final class BuildConfig {
  /** Distribution flavor of this build. */
  public static final String FLAVOR = "site";
  /** Application identifier. */
  public static final String APPLICATION_ID = "app.ixvelia";
  /** Numeric build value. */
  public static final int VERSION_CODE = 28;
  /** User-visible release name. */
  public static final String VERSION_NAME = "1.27-beta";
  /** Whether this is a debug build. */
  public static final boolean DEBUG = false;
  /** Gradle build type used for this artifact. */
  public static final String BUILD_TYPE = "release";
}
