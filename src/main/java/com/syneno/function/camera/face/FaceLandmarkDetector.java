/*
 * Finds a face in a bitmap by first asking the native Stasm detector for landmarks and falling
 * back to android.media.FaceDetector only when none of the returned coordinates is positive.
 * detect must run before any query. hasFace, eyeDistance and getCenter then read whichever source
 * succeeded: landmarks 38 and 39 serve as the eyes, otherwise the FaceDetector face nearest the
 * image center is used.
 */
package com.syneno.function.camera.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;

import java.io.File;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

import com.android.absbase.App;

import open.face.stasm.StasmDetector;

public class FaceLandmarkDetector {
    private StasmDetector stasmDetector;
    /**
     * Interleaved x,y pairs from the native detector, so landmark i sits at indices 2i and 2i+1.
     */
    public int[] landmarks;

    File stasmDir;

    private FaceDetector.Face[] faces;
    private int faceCount;
    private int centerX;
    private int centerY;

    /**
     * Only ever set to true and never reset; both face tasks create a new instance for each
     * detection.
     */
    private boolean landmarksFound = false;

    public FaceLandmarkDetector() {
        stasmDetector = StasmDetector.getInstance();
        stasmDir = App.getContext().getDir("stasm", Context.MODE_PRIVATE);
    }

    public void detect(Bitmap bitmap) {
        // An OutOfMemoryError is swallowed; if it happens before landmarks are found, faceCount
        // stays 0 and hasFace returns false.
        try {
            // android.media.FaceDetector.findFaces needs an RGB_565 bitmap; the same copy feeds
            // the OpenCV matrix.
            Bitmap src = bitmap.copy(Bitmap.Config.RGB_565, false);

            centerX = src.getWidth() / 2;
            centerY = src.getHeight() / 2;
            faces = new FaceDetector.Face[5];

            Mat mat = new Mat();
            Utils.bitmapToMat(src, mat);
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2GRAY);
            landmarks = stasmDetector.detectLandmarks(
                    mat.getNativeObjAddr(),
                    stasmDir.getAbsolutePath());
            mat.release();

            // A single positive coordinate is enough to treat the landmarks as found.
            for (int d: landmarks) {
                if (d > 0) {
                    landmarksFound = true;
                    break;
                }
            }

            if (!landmarksFound) {
                FaceDetector detector = new FaceDetector(src.getWidth(), src.getHeight(), faces.length);
                // findFaces fills at most faces.length (5) slots and returns how many it filled.
                faceCount = detector.findFaces(src, faces);
            } else {
                faceCount = 1;
            }

            src.recycle();
        } catch (OutOfMemoryError ignored) {
        }
    }

    public boolean hasFace() {
        return landmarksFound || findBestFace() != null;
    }

    public boolean isLandmarkFound() {
        return landmarksFound;
    }

    public float eyeDistance() {
        float distance;
        if (landmarksFound) {
            Point leftEye = getPoint(38);
            Point rightEye = getPoint(39);
            // Only the horizontal gap counts, so eyes at (80,200) and (121,210) give 41.
            distance = (float) Math.abs(leftEye.x - rightEye.x);
        } else {
            FaceDetector.Face face = findBestFace();
            if (face == null) {
                distance = 0;
            } else {
                distance = face.eyesDistance();
            }
        }

        return distance;
    }

    public Point getPoint(int i) {
        return new Point(landmarks[i * 2], landmarks[i * 2 + 1]);
    }

    public PointF getCenter() {
        PointF midPoint = new PointF();
        if (landmarksFound) {
            Point leftEye = getPoint(38);
            Point rightEye = getPoint(39);
            midPoint.x = (float) ((leftEye.x + rightEye.x) / 2.0);
            midPoint.y = (float) ((leftEye.y + rightEye.y) / 2.0);
        } else {
            FaceDetector.Face face = findBestFace();
            // With no face, the point stays (0,0).
            if (face == null) return midPoint;
            face.getMidPoint(midPoint);
        }

        return midPoint;
    }

    // picks the detected face closest to the image center
    private FaceDetector.Face findBestFace() {
        if (faceCount > 0 && faces != null && faces.length > 0) {
            FaceDetector.Face item = faces[0];
            PointF itemCenter = new PointF();
            faces[0].getMidPoint(itemCenter);
            for (int i = 1; i < faceCount; i++) {
                PointF tmpCenter = new PointF();
                faces[i].getMidPoint(tmpCenter);
                // A face replaces the current pick only if it is closer to the image center on
                // both axes: with center (200,150) and current midpoint (100,100), a face at
                // (180,200) is 20 away in x but equally 50 away in y, so it is not taken.
                if (Math.abs(tmpCenter.x - centerX) < Math.abs(itemCenter.x - centerX) &&
                        Math.abs(tmpCenter.y - centerY) < Math.abs(itemCenter.y - centerY)) {
                    item = faces[i];
                    faces[i].getMidPoint(itemCenter);
                }
            }

            if (item.eyesDistance() >= 0) {
                return item;
            }
        }
        return null;
    }

}
