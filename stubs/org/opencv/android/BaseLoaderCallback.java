// Stand-in for OpenCV's Android loader (org.opencv.android, not served at a version that has it):
// the default callback, which reports a failed load.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    public BaseLoaderCallback(Context context) {
    }

    @Override
    public void onManagerConnected(int status) {
        // Logs only; OpenCV's also shows a dialog.
        if (status != SUCCESS) Log.e("OpenCVLoader", "OpenCV failed to load, status " + status);
    }
}
