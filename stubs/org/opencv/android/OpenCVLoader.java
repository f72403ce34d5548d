// Stand-in for OpenCV's Android loader (org.opencv.android, not served at a version that has it):
// loads the native libraries of the served org.openpnp:opencv and reports the result.
package org.opencv.android;

import android.content.Context;

public class OpenCVLoader {
    public static final String OPENCV_VERSION_3_0_0 = "3.0.0";
    private static boolean loaded;

    /** Loads the bundled natives; true when OpenCV is ready. */
    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                loaded = false;
            }
        }
        return loaded;
    }

    /** Loads the natives, whichever version is asked for, and reports the status to the callback. */
    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        // Calls back at once, version ignored; OpenCV's binds the OpenCV Manager service and
        // reports later.
        callback.onManagerConnected(initDebug() ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return true;
    }
}
