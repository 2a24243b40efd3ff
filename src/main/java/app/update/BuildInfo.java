/*
 * Fixed constants describing a release build: debug disabled, application id, build type, version
 * code and version name.
 */
package app.update;

/**
 * 编译信息常量类
 */
public final class BuildInfo {
    public static final boolean debug = false;
    public static final String applicationId = "my.sample.common";
    public static final String buildType = "release";
    public static final int versionCode = 1;
    public static final String versionName = "1.0";
}
