// Stand-in for the app's native Stasm landmark library (open.face.stasm, not served): finds the
// face nearest the centre with OpenCV's cascade detector (haarcascade_frontalface_alt2.xml from
// the data folder) and places the Stasm points that the app reads on the face box's proportions:
// the temples (0, 12), the chin tip (6), the pupils (38, 39), the nose tip (52) and the middle of
// the lips (67, 70). Other points, and all of them without a face, are 0.
package open.face.stasm;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.objdetect.CascadeClassifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StasmDetector {
    private static final StasmDetector INSTANCE = new StasmDetector();
    /** Point index, then x and y as fractions of the face box. */
    private static final float[][] POINTS = {
            {0, 0.05f, 0.40f}, {12, 0.95f, 0.40f}, {6, 0.5f, 1.0f}, {38, 0.33f, 0.40f},
            {39, 0.67f, 0.40f}, {52, 0.5f, 0.62f}, {67, 0.5f, 0.76f}, {70, 0.5f, 0.80f}};
    /** Mats made on the callers' addresses: kept so that they are never finalized, which would free the callers' Mats. */
    private final List<Mat> borrowed = new ArrayList<>();
    private CascadeClassifier faces;
    private String facesDir;

    public static StasmDetector getInstance() {
        return INSTANCE;
    }

    /** 77 points as x, y pairs in the grey image at the address. */
    public synchronized int[] detectLandmarks(long grayMatAddress, String dataDir) {
        int[] landmarks = new int[77 * 2];
        if (!dataDir.equals(facesDir)) {
            faces = new CascadeClassifier(new File(dataDir, "haarcascade_frontalface_alt2.xml").getPath());
            facesDir = dataDir;
        }
        if (faces.empty()) return landmarks;
        Mat gray = new Mat(grayMatAddress);
        borrowed.add(gray);
        MatOfRect found = new MatOfRect();
        faces.detectMultiScale(gray, found);
        Rect best = null;
        for (Rect r : found.toArray()) {
            if (best == null || offCentre(r, gray) < offCentre(best, gray)) best = r;
        }
        if (best == null) return landmarks;
        for (float[] p : POINTS) {
            landmarks[(int) p[0] * 2] = Math.round(best.x + p[1] * best.width);
            landmarks[(int) p[0] * 2 + 1] = Math.round(best.y + p[2] * best.height);
        }
        return landmarks;
    }

    private static double offCentre(Rect r, Mat image) {
        return Math.hypot(r.x + r.width / 2.0 - image.cols() / 2.0, r.y + r.height / 2.0 - image.rows() / 2.0);
    }
}
