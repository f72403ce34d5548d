// Stand-in for OpenCV's Android loader (org.opencv.android, not served at a version that has it):
// the status a load reports to its callback.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    /**
     * OpenCV's interface defines more statuses.
     */
    int INIT_FAILED = 255;

    void onManagerConnected(int status);
}
