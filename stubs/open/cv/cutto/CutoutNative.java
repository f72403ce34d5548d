// Stand-in for the app's native cut-out library (open.cv.cutto, not served): with the served
// OpenCV, grabCut grows the subject from the box around the traced outline, and the edge points
// are the outer contours of a white-on-black silhouette.
package open.cv.cutto;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

public class CutoutNative {
    private static final CutoutNative instance = new CutoutNative();
    /** Wrappers of the callers' Mats: kept so their finalizers never free the callers' Mats again. */
    private static final List<Mat> borrowed = new ArrayList<>();

    public static CutoutNative getInstance() {
        return instance;
    }

    private static synchronized Mat borrow(long addr) {
        Mat mat = new Mat(addr);
        borrowed.add(mat);
        return mat;
    }

    /**
     * Writes into the result an RGBA mask of the origin's size, opaque on the subject. Each stroke
     * comes as ten ints: its centre, then the points a third in from its left, right, top and
     * bottom, from which its box is rebuilt.
     */
    public void cutout(long originAddr, int[] pathCenter, long resultAddr) {
        Mat origin = borrow(originAddr);
        Mat result = borrow(resultAddr);
        Mat rgb = new Mat();
        Imgproc.cvtColor(origin, rgb, Imgproc.COLOR_RGBA2RGB);
        Mat mask = new Mat(rgb.size(), CvType.CV_8UC1, new Scalar(Imgproc.GC_BGD));
        for (int p = 0; p + 9 < pathCenter.length; p += 10) {
            int third = pathCenter[p + 4] - pathCenter[p + 2];
            int left = Math.max(0, pathCenter[p + 2] - third);
            int right = Math.min(rgb.cols(), pathCenter[p + 4] + third);
            int thirdY = pathCenter[p + 9] - pathCenter[p + 7];
            int top = Math.max(0, pathCenter[p + 7] - thirdY);
            int bottom = Math.min(rgb.rows(), pathCenter[p + 9] + thirdY);
            if (right > left && bottom > top) {
                mask.submat(new Rect(left, top, right - left, bottom - top)).setTo(new Scalar(Imgproc.GC_PR_FGD));
            }
        }
        Imgproc.grabCut(rgb, mask, new Rect(), new Mat(), new Mat(), 3, Imgproc.GC_INIT_WITH_MASK);
        Mat fg = new Mat();
        Mat probable = new Mat();
        Core.compare(mask, new Scalar(Imgproc.GC_FGD), fg, Core.CMP_EQ);
        Core.compare(mask, new Scalar(Imgproc.GC_PR_FGD), probable, Core.CMP_EQ);
        Core.bitwise_or(fg, probable, fg);
        List<Mat> channels = new ArrayList<>();
        for (int i = 0; i < 4; i++) channels.add(fg);
        Core.merge(channels, result);
    }

    /** Each outer contour of the light area, as its number of values followed by x,y pairs. */
    public int[] findEdgePoints(long silhouetteAddr) {
        Mat gray = new Mat();
        Imgproc.cvtColor(borrow(silhouetteAddr), gray, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.threshold(gray, gray, 127, 255, Imgproc.THRESH_BINARY);
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(gray, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        List<Integer> values = new ArrayList<>();
        for (MatOfPoint contour : contours) {
            org.opencv.core.Point[] points = contour.toArray();
            values.add(points.length * 2);
            for (org.opencv.core.Point point : points) {
                values.add((int) point.x);
                values.add((int) point.y);
            }
        }
        int[] out = new int[values.size()];
        for (int i = 0; i < out.length; i++) out[i] = values.get(i);
        return out;
    }
}
