/*
 * Loads OpenCV's native library on request through a single shared instance. initialize first
 * tries the bundled library with initDebug; if that fails, it asks OpenCVLoader to load version
 * 3.0.0 asynchronously and report to the static callback, and returns what initAsync returns.
 */
package com.syneno.function.cutout;

import com.android.absbase.App;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

public final class OpenCvInitializer {
    public static final OpenCvInitializer instance = new OpenCvInitializer();

    private static final BaseLoaderCallback loaderCallback = new BaseLoaderCallback(
            App.getContext()) {
        @Override
        public void onManagerConnected(int status) {
            // Only failure statuses reach BaseLoaderCallback's default handling; SUCCESS is
            // ignored.
            if (status != SUCCESS) {
                super.onManagerConnected(status);
            }
        }
    };

    private OpenCvInitializer() {
    }

    private boolean initOpenCv() {
        boolean initialized;
        if (!OpenCVLoader.initDebug()) {
            initialized = OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, App.getContext(),
                    loaderCallback);
        } else {
            loaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
            initialized = true;
        }
        return initialized;
    }

    public final boolean initialize() {
        return initOpenCv();
    }
}
