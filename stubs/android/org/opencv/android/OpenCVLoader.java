// Stand-in for the org.opencv.android classes of the OpenCV Android SDK, whose natives do not load on
// this host: they hand on to org.openpnp:opencv (org.opencv.core etc. with natives for this JVM).
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public final class OpenCVLoader {

    private static final String TAG = "OpenCV";
    private static boolean sLoaded;

    private OpenCVLoader() {
    }

    /** Loads the natives that org.openpnp:opencv ships for this machine; false when they cannot be loaded. */
    public static synchronized boolean initDebug() {
        if (!sLoaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                sLoaded = true;
            } catch (Throwable e) {
                Log.e(TAG, "cannot load OpenCV", e);
            }
        }
        return sLoaded;
    }

    /** There is no manager application to ask: loads here and reports the outcome to the callback. */
    public static boolean initAsync(String pVersion, Context pContext, LoaderCallbackInterface pCallback) {
        boolean loaded = initDebug();
        pCallback.onManagerConnected(loaded ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return loaded;
    }
}
