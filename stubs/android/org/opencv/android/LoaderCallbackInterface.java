// Stand-in for the org.opencv.android classes of the OpenCV Android SDK, whose natives do not load on
// this host: they hand on to org.openpnp:opencv (org.opencv.core etc. with natives for this JVM).
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 255;

    void onManagerConnected(int pStatus);
}
