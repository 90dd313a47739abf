// Stand-in for the org.opencv.android classes of the OpenCV Android SDK, whose natives do not load on
// this host: they hand on to org.openpnp:opencv (org.opencv.core etc. with natives for this JVM).
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public final class Utils {

    private Utils() {
    }

    /**
     * Copies an 8-bit Mat (CV_8UC1 grey, CV_8UC3 RGB or CV_8UC4 RGBA) into a Bitmap of the same size.
     */
    public static void matToBitmap(Mat pMat, Bitmap pBitmap) {
        int width = pMat.cols();
        int height = pMat.rows();
        if (width != pBitmap.getWidth() || height != pBitmap.getHeight()) {
            throw new IllegalArgumentException("Mat " + width + "x" + height + " and Bitmap "
                    + pBitmap.getWidth() + "x" + pBitmap.getHeight() + " differ in size");
        }
        int type = pMat.type();
        if (type != CvType.CV_8UC1 && type != CvType.CV_8UC3 && type != CvType.CV_8UC4) {
            throw new IllegalArgumentException("Mat type " + CvType.typeToString(type) + " is not supported");
        }
        int channels = pMat.channels();
        byte[] data = new byte[width * height * channels];
        pMat.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0, p = 0; i < pixels.length; i++, p += channels) {
            int r = data[p] & 0xff;
            if (channels == 1) {
                pixels[i] = Color.rgb(r, r, r);
            } else {
                int g = data[p + 1] & 0xff;
                int b = data[p + 2] & 0xff;
                int a = channels == 4 ? data[p + 3] & 0xff : 0xff;
                pixels[i] = Color.argb(a, r, g, b);
            }
        }
        pBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
