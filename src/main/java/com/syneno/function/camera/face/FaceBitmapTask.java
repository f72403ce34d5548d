/*
 * Runs face detection on a background thread for the first bitmap passed to execute, and reports
 * the outcome to a FaceResultListener on the main thread. detectFromBitmap works on a copy of the
 * bitmap. It derives eye, mouth and chin points from the detector's center and eye distance, and
 * stores them in FaceManager. notifyResult then copies the same points into FaceManager's
 * FaceParams before calling onSuccess. Status 1 marks success, 2 a null bitmap and 3 no face; any
 * other status reaches onError, and a null result reaches onError as 0.
 */
package com.syneno.function.camera.face;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;

import com.syneno.app.AppApplication;
import com.syneno.function.camera.feature.FaceManager;
import com.syneno.function.camera.feature.model.FaceParams;
import com.syneno.function.camera.feature.model.FacePoints;
import com.syneno.function.camera.feature.model.TaskResult;
import com.syneno.utils.BitmapUtils;

public class FaceBitmapTask extends AsyncTask<Bitmap, Void, TaskResult> {
    /**
     * May be null; the points are then still computed and stored in FaceManager, but no callback
     * is made.
     */
    private FaceResultListener listener;

    public FaceBitmapTask(FaceResultListener listener) {
        this.listener = listener;
    }

    @Override
    public TaskResult doInBackground(Bitmap... bitmaps) {
        return detectFromBitmap(bitmaps);
    }

    @Override
    public void onPostExecute(TaskResult res) {
        notifyResult(res);
    }

    public TaskResult detectFromBitmap(Bitmap... bitmaps) {
        TaskResult res = new TaskResult();
        // A null or empty argument returns a TaskResult holding only its default status.
        if (bitmaps == null || bitmaps.length == 0) {
            return res;
        }

        try {
            Bitmap bitmap = bitmaps[0];
            if (bitmap == null) {
                // no bitmap given
                res.setStatus(2);
                return res;
            }

            // Works on an immutable copy so that the recycle call below acts on this copy rather
            // than on the caller's bitmap.
            bitmap = bitmap.copy(bitmap.getConfig(), false);
            // android.media.FaceDetector needs an even width, so an odd width such as 641 is
            // scaled to 640 and the height is kept.
            if (bitmap.getWidth() % 2 != 0) {
                bitmap = BitmapUtils.scaleBitmap(bitmap, bitmap.getWidth() - 1, bitmap.getHeight());
            }

            FaceLandmarkDetector detector = new FaceLandmarkDetector();
            detector.detect(bitmap);
            if (!detector.hasFace()) {
                // no face found
                res.setStatus(3);
                return res;
            }
            int eyeDistance = (int) detector.eyeDistance();
            PointF midPoint = detector.getCenter();
            bitmap.recycle();

            FacePoints points = new FacePoints();
            points.setEyeDistance(eyeDistance);
            // With center (100,200) and distance 41, eyeDistance / 2 is 20, which puts the eyes at
            // x 80 and 120. The mouth and chin sit 41 and 82 below the center.
            points.setLeftEye(new Point((int) (midPoint.x - eyeDistance / 2), (int) midPoint.y));
            points.setRightEye(new Point((int) (midPoint.x + eyeDistance / 2), (int) midPoint.y));
            points.setMouth(new Point((int) midPoint.x, (int) (midPoint.y + eyeDistance)));
            points.setChin(new Point((int) midPoint.x, (int) (midPoint.y + eyeDistance * 2)));

            // success
            res.setStatus(1);
            res.setPoints(points);

            // Stored from the background thread; notifyResult later fills FaceParams from these
            // same points on the main thread.
            FaceManager.getInstance(AppApplication.getInstance()).setFacePoints(points);
        } catch (Exception e) {
            // An exception is logged, and the result is returned with whatever status and points
            // had been set before it was thrown.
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
