/*
 * Ties the photo's path and full size to its points and mask, stored through DatabaseHandler.
 * insert gives a new project the id that addPoint, update and delete key on, so insert must come
 * first. A stored project is rebuilt by DatabaseHandler.getProject and then load, which refills
 * the points and mask. The points list is handed out live, so ShapeStore and the callers edit the
 * same Point objects.
 */
package com.syneno.function.di.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syneno.function.di.db.DatabaseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An animated photo as it is kept: the photo's file, its points and its mask. The mask is kept at
 * the photo's full size, [getScale] times the size the editor works at.
 */
public class Project {
    /** How long one loop of the animation lasts, in ms. */
    public static final long DURATION = 3000L;

    /**
     * 0 until insert or getProject sets it.
     */
    private long id;
    private final String name;
    private final String imagePath;
    private Bitmap sourceBitmap;
    private Bitmap maskBitmap;
    private int maxSize;
    private final List<Point> points = new ArrayList<>();

    public Project(String name, Bitmap sourceBitmap, String imagePath) {
        this.name = name;
        this.sourceBitmap = sourceBitmap;
        this.imagePath = imagePath;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public long getDuration() {
        return DURATION;
    }

    public Bitmap getSourceBitmap() {
        return sourceBitmap;
    }

    public List<Point> getPoints() {
        return points;
    }

    public Bitmap getLastBitmap() {
        return maskBitmap;
    }

    /** The mask as the one layer the export draws. */
    public List<PathLayer> getLayers() {
        // A new one-item list on each call; its layer is hidden while there is no mask.
        return Collections.singletonList(new PathLayer(maskBitmap));
    }

    public void setMaskBitmap(Bitmap maskBitmap) {
        this.maskBitmap = maskBitmap;
    }

    /** The full size over the working size (1 before the photo is loaded). */
    public float getScale() {
        // A maxSize of 4000 over a 1000 × 750 working photo gives 4. A maxSize below the photo's
        // size, or 0, gives 1, so the scale never shrinks.
        if (sourceBitmap == null || maxSize == 0) return 1f;
        return Math.max(1f, maxSize / (float) Math.max(sourceBitmap.getWidth(), sourceBitmap.getHeight()));
    }

    public void insert(DatabaseHandler db) {
        // The new row id, or -1 if the insert fails.
        id = db.insertProject(this);
    }

    public void update(DatabaseHandler db) {
        db.updateProject(this);
    }

    public void delete(DatabaseHandler db) {
        db.deleteProject(id);
    }

    public void addPoint(DatabaseHandler db, Point point) {
        // contains compares by identity, so only the very same object is skipped and an equal copy
        // is added again. The point row is stored under this project's id.
        if (point == null || points.contains(point)) return;
        points.add(point);
        point.setId(db.insertPoint(id, point));
    }

    public void updatePoint(DatabaseHandler db, Point point) {
        if (point != null) db.updatePoint(point);
    }

    public void updatePoints(DatabaseHandler db, List<Point> list) {
        // Rows are matched by point id, so each point needs one from addPoint or getPoints.
        for (Point point : list) db.updatePoint(point);
    }

    /** Reads the photo from its file and the points and mask from the database; false without a photo. */
    public boolean load(Context context, DatabaseHandler db) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A mutable bitmap, which a Canvas can draw into.
        options.inMutable = true;
        sourceBitmap = BitmapFactory.decodeFile(imagePath, options);
        // The points and mask are loaded even when the photo fails; the result reports only the
        // photo.
        points.clear();
        points.addAll(db.getPoints(id));
        maskBitmap = db.getMask(id);
        return sourceBitmap != null;
    }
}
