// Stand-in for the org.opencv.android classes of the OpenCV Android SDK, whose natives do not load on
// this host: they hand on to org.openpnp:opencv (org.opencv.core etc. with natives for this JVM).
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/** Default answer to a load: on failure the calling activity is closed. */
public abstract class BaseLoaderCallback implements LoaderCallbackInterface {

    private static final String TAG = "OpenCV";
    protected Context mAppContext;

    public BaseLoaderCallback(Context pAppContext) {
        this.mAppContext = pAppContext;
    }

    @Override
    public void onManagerConnected(int pStatus) {
        if (pStatus != SUCCESS) {
            Log.e(TAG, "OpenCV could not be loaded, status " + pStatus);
            if (mAppContext instanceof Activity) {
                ((Activity) mAppContext).finish();
            }
        }
    }
}
