/*
 * Compile-time build constants: a debug flag, application id, build type, flavor suffix, version
 * code and name, and the crash-reporting app id that the application class passes to Bugly at
 * startup.
 */
package com.obteria.macyandlarry;

public final class BuildInfo {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ecom.jiaxiaoxinshi";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR_SUFFIX = "_ecomnj";
    public static final int VERSION_CODE = 20200516;
    public static final String VERSION_NAME = "V1.0.3";
    public static final String BUGLY_APP_ID = "YOUR_BUGLY_APP_ID";

}
