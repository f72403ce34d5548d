/*
 * Does the same work as the bitmap task but reads an image file: the first path is decoded, its
 * width made even, and FaceLandmarkDetector finds the face. When landmarks were found, the eye,
 * chin and mouth points come straight from them; otherwise they come from the detector's center
 * and eye distance. Both the points and the raw landmark array go into FaceManager. On the main
 * thread, notifyResult copies the points into FaceManager's FaceParams and calls onSuccess, or
 * calls onError with the status (2 undecodable, 3 no face) or with 0 for a null result.
 */
package com.syneno.function.camera.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;

import com.syneno.app.AppApplication;
import com.syneno.function.camera.feature.FaceManager;
import com.syneno.function.camera.feature.model.FaceParams;
import com.syneno.function.camera.feature.model.FacePoints;
import com.syneno.function.camera.feature.model.TaskResult;
import com.syneno.utils.BitmapUtils;

/**
 * Decodes the first path, locates a face and publishes eye, mouth and chin points to FaceManager
 * and to the listener.
 */
public class FaceFileTask extends AsyncTask<String, Void, TaskResult> {
    private FaceResultListener listener;

    public FaceFileTask(FaceResultListener listener) {
        this.listener = listener;
    }

    @Override
    public TaskResult doInBackground(String... paths) {
        return detectFromPath(paths);
    }

    @Override
    public void onPostExecute(TaskResult res) {
        notifyResult(res);
    }

    public TaskResult detectFromPath(String... paths) {
        TaskResult res = new TaskResult();
        // With no path, the TaskResult carries only its default status, which notifyResult passes
        // to onError unless it equals 1.
        if (paths == null || paths.length == 0) {
            return res;
        }
        try {
            String path = paths[0];
            Bitmap src = BitmapFactory.decodeFile(path);
            if (src == null) {
                // the image could not be decoded
                res.setStatus(2);
                return res;
            }
            // An odd width such as 1081 becomes 1080, because android.media.FaceDetector accepts
            // only even widths.
            if (src.getWidth() % 2 != 0) {
                src = BitmapUtils.scaleBitmap(src, src.getWidth() - 1, src.getHeight());
            }

            FaceLandmarkDetector detector = new FaceLandmarkDetector();
            detector.detect(src);
            if (!detector.hasFace()) {
                // no face found
                res.setStatus(3);
                return res;
            }
            int eyeDistance = (int) detector.eyeDistance();
            PointF midPoint = detector.getCenter();
            // The bitmap is recycled only after the eye distance and center have been read; the
            // landmark array stays usable afterwards.
            src.recycle();

            FacePoints points = new FacePoints();
            Point leftEye = new Point();
            Point rightEye = new Point();
            Point mouth = new Point();
            Point chin = new Point();
            // Landmarks 38 and 39 give the eyes and 6 the chin; FaceLandmarkDetector uses the same
            // eye pair for eyeDistance and getCenter.
            if (detector.isLandmarkFound()) {
                leftEye = FacePoints.toPoint(detector.getPoint(38));
                rightEye = FacePoints.toPoint(detector.getPoint(39));
                chin = FacePoints.toPoint(detector.getPoint(6));

                // mouth is the midpoint of landmarks 67 and 70
                Point lip0 = FacePoints.toPoint(detector.getPoint(67));
                Point lip1 = FacePoints.toPoint(detector.getPoint(70));
                // Integer division rounds down, so lips at (90,250) and (111,252) give a mouth at
                // (100,251).
                mouth.x = (lip0.x + lip1.x) / 2;
                mouth.y = (lip0.y + lip1.y) / 2;
            } else {
                // Fallback geometry built from the center and eye distance. With center (100,200)
                // and distance 40 the eyes are at (80,200) and (120,200), the mouth at (100,240)
                // and the chin at (100,280).
                leftEye.x = (int) (midPoint.x - eyeDistance / 2);
                leftEye.y = (int) (midPoint.y);
                rightEye.x = (int) (midPoint.x + eyeDistance / 2);
                rightEye.y = (int) (midPoint.y);
                mouth.x = (int) (midPoint.x);
                mouth.y = (int) (midPoint.y + eyeDistance);
                chin.x = (int) (midPoint.x);
                chin.y = (int) (midPoint.y + eyeDistance * 2);
            }
            points.setEyeDistance(eyeDistance);
            points.setLeftEye(leftEye);
            points.setRightEye(rightEye);
            points.setMouth(mouth);
            points.setChin(chin);

            // success
            res.setStatus(1);
            res.setPoints(points);

            FaceManager manager = FaceManager.getInstance(AppApplication.getInstance());
            manager.setFacePoints(points);
            // Stores the full interleaved x,y array; when landmarks were not found, it holds no
            // positive value.
            manager.setLandmarks(detector.landmarks);
        } catch (Exception e) {
            // An exception is logged, and the result is returned as far as it had been filled in.
            e.printStackTrace();
        }

        return res;
    }

    public void notifyResult(TaskResult res) {
        if (listener == null) return;

        if (res == null) {
            listener.onError(0);
        } else if (res.getStatus() != 1) {
            listener.onError(res.getStatus());
        } else {
            FaceParams params = FaceManager.getInstance(AppApplication.getInstance()).getFaceParams();
            params.setEyeDistance((int) res.getPoints().getEyeDistance());
            params.setLeftEye(res.getPoints().getLeftEye());
            params.setRightEye(res.getPoints().getRightEye());
            params.setMouth(res.getPoints().getMouth());
            params.setChin(res.getPoints().getChin());

            listener.onSuccess(res.getPoints());
        }
    }

}
