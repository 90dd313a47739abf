package com.welnolin.idcheckio.sdk;

/**
 * The SDK's build settings, as its build would make them: a release build.
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
}
