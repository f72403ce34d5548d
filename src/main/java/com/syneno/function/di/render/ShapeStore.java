/*
 * One shared instance, reached through static methods, holds the open project and its own list of
 * that project's points. setProject copies the Point references in, so edits to a point reach both
 * lists, while adding or removing points here leaves the project's list alone. render draws the
 * points over a copy of the photo for the editor. startAnimation schedules frameTask on the main
 * looper, which warps the photo by the clock and hands each frame to the listener until
 * stopAnimation. The export also calls warp, from its worker thread, with the points it is given.
 */
package com.syneno.function.di.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import com.syneno.function.di.db.DatabaseHandler;
import com.syneno.function.di.model.Point;
import com.syneno.function.di.model.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * The points of the open project and its animation: each frame warps the photo's pixels along
 * the moving points' paths while the anchors hold still, two phases cross-faded so the loop is
 * seamless.
 */
public class ShapeStore {
    public static final ShapeStore instance = new ShapeStore();
    /** The mesh cells across the photo's longer side. */
    private static final int MESH = 24;
    /**
     * 40 ms between frames, or 25 a second.
     */
    private static final long FRAME_MS = 40;

    public interface PointVisitor {
        void visit(Point point);
    }

    public interface FrameListener {
        void onFrame(Bitmap bitmap);
    }

    private final List<Point> points = new ArrayList<>();
    private Project project;
    private Point activePoint;
    private FrameListener frameListener;
    private long duration = Project.DURATION;
    private long startTime;
    private boolean playing;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            // A run still queued after stopAnimation returns without rescheduling, which ends the
            // loop.
            if (!playing || project == null) return;
            long elapsed = android.os.SystemClock.uptimeMillis() - startTime;
            // The phase wraps each duration: at 3000 ms, 4500 ms elapsed gives 0.5. The warp runs
            // here on the main thread.
            Bitmap frame = warp(project.getSourceBitmap(), points, (elapsed % duration) / (float) duration);
            if (frameListener != null) frameListener.onFrame(frame);
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public void forEachPoint(PointVisitor visitor) {
        for (Point point : points) visitor.visit(point);
    }

    public Iterable<Point> getPoints() {
        return points;
    }

    public static int getImageWidth() {
        // Needs setProject with a loaded photo first.
        return instance.project.getSourceBitmap().getWidth();
    }

    public static int getImageHeight() {
        return instance.project.getSourceBitmap().getHeight();
    }

    public static void setProject(Project project) {
        instance.project = project;
        instance.points.clear();
        instance.points.addAll(project.getPoints());
    }

    /** A point at the same place is in the store already. */
    public static boolean contains(Point point) {
        for (Point p : instance.points) {
            // An exact float match, against active points only.
            if (p.getX() == point.getX() && p.getY() == point.getY() && p.isActive()) return true;
        }
        return false;
    }

    public static void addPoint(Point point) {
        // Matched by identity, since Point keeps the default equals.
        if (!instance.points.contains(point)) instance.points.add(point);
    }

    /** The anchor being placed, drawn until it is stored; null for none. */
    public static void setActivePoint(Point point) {
        instance.activePoint = point;
    }

    /** Moves the selected points (an anchor with its end). */
    public static void moveSelected(float dx, float dy) {
        for (Point p : instance.points) {
            if (!p.isSelected()) continue;
            p.setPosition(p.getX() + dx, p.getY() + dy);
            // An anchor's end moves with it, so its path stays empty. A moving point keeps its
            // end, so dragging its start reshapes its path.
            if (p.isFixed()) p.setEnd(p.getEndX() + dx, p.getEndY() + dy);
        }
    }

    /** Stores the dragged points and lets them go. */
    public static void saveMoved(DatabaseHandler db, Project project) {
        List<Point> moved = new ArrayList<>();
        for (Point p : instance.points) {
            if (p.isSelected()) moved.add(p);
        }
        if (project != null) project.updatePoints(db, moved);
        // The points are stored first and then deselected; without a project they are only
        // deselected.
        for (Point p : moved) p.setSelected(false);
    }

    /** The points picked for removal, taken out of the picture. */
    public static List<Point> getSelectedPoints() {
        List<Point> selected = new ArrayList<>();
        for (Point p : instance.points) {
            if (p.isSelected()) {
                // Deactivating hides them from render and from the mesh while they stay in the
                // list.
                p.setActive(false);
                selected.add(p);
            }
        }
        return selected;
    }

    public static void clearSelected() {
        List<Point> gone = new ArrayList<>();
        for (Point p : instance.points) {
            if (p.isSelected()) gone.add(p);
        }
        for (Point p : gone) p.setSelected(false);
        // The points leave only this store; the project's list and the database are not touched
        // here.
        instance.points.removeAll(gone);
    }

    public static void setFrameListener(FrameListener listener) {
        instance.frameListener = listener;
    }

    public static void setDuration(long duration) {
        // At least 1 ms, so the modulo in frameTask never divides by zero.
        instance.duration = Math.max(1, duration);
    }

    public static void startAnimation() {
        instance.playing = true;
        instance.startTime = android.os.SystemClock.uptimeMillis();
        // Removing a queued run first keeps a second start from running two loops.
        instance.handler.removeCallbacks(instance.frameTask);
        instance.handler.post(instance.frameTask);
    }

    public static void stopAnimation() {
        instance.playing = false;
        instance.handler.removeCallbacks(instance.frameTask);
    }

    public static boolean isPlaying() {
        return instance.playing;
    }

    /** Ends the animation; the points stay. */
    public static void reset(Context context) {
        stopAnimation();
        // The anchor being placed is dropped too.
        instance.activePoint = null;
    }

    /**
     * The photo with its points: moving points as arrows, anchors as dots (all of them in anchor
     * mode or with the overlay on, else the selected ones), and the anchor being placed.
     */
    public static Bitmap render(boolean showOverlay, float zoomScale, HistoryController history, boolean anchorMode) {
        if (instance.project == null || instance.project.getSourceBitmap() == null) return null;
        Bitmap bitmap = instance.project.getSourceBitmap().copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        // Sizes are divided by the zoom, which is kept above 0.01 so the division always works. At
        // zoom 2, a dot has a radius of 4 photo pixels, 8 on screen.
        float scale = Math.max(zoomScale, 0.01f);
        for (Point p : instance.points) {
            if (!p.isActive()) continue;
            if (!p.isFixed()) {
                p.drawLine(canvas, 255, scale, true, null);
                p.drawPoint(canvas, 255, scale);
            } else if (anchorMode || showOverlay || p.isSelected()) {
                p.drawPoint(canvas, 255, scale);
            }
        }
        // Drawn at alpha 160 of 255, over the stored points.
        if (instance.activePoint != null) instance.activePoint.drawPoint(canvas, 160, scale);
        return bitmap;
    }

    /** The picture over a plain colour. */
    public static Bitmap applyBackground(int color, Bitmap bitmap) {
        if (bitmap == null) return null;
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(color);
        // Transparent parts of the picture show the colour.
        canvas.drawBitmap(bitmap, 0, 0, null);
        return out;
    }

    /**
     * The frame at phase t (0..1) of the loop: the photo moved t of the way along the paths, faded
     * into the photo moved t - 1 of the way (the next lap coming in).
     */
    public static Bitmap warp(Bitmap source, List<Point> points, float t) {
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // The first pass is fully opaque, then the same paint takes alpha 255 × t for the second.
        // At t = 0.25 that is 64, with the first layer 25 % along the paths and the second 75 %
        // behind the start.
        canvas.drawBitmapMesh(source, meshWidth(source), meshHeight(source), mesh(source, points, t), 0, null, 0, paint);
        paint.setAlpha(Math.round(255 * t));
        canvas.drawBitmapMesh(source, meshWidth(source), meshHeight(source), mesh(source, points, t - 1), 0, null, 0, paint);
        return out;
    }

    private static int meshWidth(Bitmap b) {
        // A 1200 × 800 photo gives 24 × 16 cells, with at least one cell each way.
        return Math.max(1, MESH * b.getWidth() / Math.max(b.getWidth(), b.getHeight()));
    }

    private static int meshHeight(Bitmap b) {
        return Math.max(1, MESH * b.getHeight() / Math.max(b.getWidth(), b.getHeight()));
    }

    /**
     * The mesh vertices moved by t of the nearby points' paths: each point weighs in by a Gaussian
     * of its distance, an anchor with no motion, so the far photo and the anchors stay put.
     */
    private static float[] mesh(Bitmap b, List<Point> points, float t) {
        int mw = meshWidth(b), mh = meshHeight(b);
        // Sigma is 8 % of the longer side, 96 px on a 1200-px photo. There a point 96 px away
        // weighs 0.61, and one 288 px away about 0.01.
        float sigma = 0.08f * Math.max(b.getWidth(), b.getHeight());
        // Holds (mw + 1) × (mh + 1) vertices as x then y: 25 × 17 × 2 = 850 floats for 24 × 16
        // cells.
        float[] verts = new float[(mw + 1) * (mh + 1) * 2];
        int i = 0;
        for (int row = 0; row <= mh; row++) {
            for (int col = 0; col <= mw; col++) {
                float x = col * b.getWidth() / (float) mw, y = row * b.getHeight() / (float) mh;
                float dx = 0, dy = 0, weights = 0;
                for (Point p : points) {
                    if (!p.isActive()) continue;
                    double d2 = Math.pow(p.getX() - x, 2) + Math.pow(p.getY() - y, 2);
                    float w = (float) Math.exp(-d2 / (2 * sigma * sigma));
                    weights += w;
                    if (!p.isFixed()) {
                        dx += w * (p.getEndX() - p.getX());
                        dy += w * (p.getEndY() - p.getY());
                    }
                }
                // Dividing by the total weight only once it passes 1 averages the paths where
                // points crowd, while a lone point's pull fades with distance. A vertex 96 px from
                // a point whose end lies 100 px to the right moves about 61 px at t = 1 and about
                // 30 px at t = 0.5. Anchors add weight but no motion, which pulls the average
                // toward zero.
                float norm = Math.max(1f, weights);
                verts[i++] = x + t * dx / norm;
                verts[i++] = y + t * dy / norm;
            }
        }
        return verts;
    }
}
