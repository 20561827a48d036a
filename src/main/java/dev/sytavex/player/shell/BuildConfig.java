package dev.sytavex.player.shell;

public final class BuildConfig {
    public static final String APPLICATION_ID = "dev.sytavex.player.shell";
    public static final String BUILD_TYPE = "pilot";
    public static final boolean DEBUG = false;
    public static final boolean SOCKET_FILTER_REQUIRED = true;
    public static final boolean FENCE_REQUIRED = true;
    public static final String VERSION_NAME = "1.0.0";
    public static final int VERSION_CODE = 10000000;
}
