/*
 * Holds one animated image placed on an editing canvas as a box, cropRect, with six square touch
 * handles around it, and lets callers move, scale, rotate and stretch that box. The constructor
 * opens the source path twice as GifFrame objects. mediaSource plays and pushes each frame to
 * setFrameBitmap, which stores the frame and notifies the listener; frameSource answers
 * frame-by-index requests. cropRect is kept unrotated; rotation is a separate angle used by
 * getRotateMatrix and inside the four edge resizers. Each method that changes cropRect also moves
 * the handles, either through updateHandles or by offsetting them directly.
 */
package com.syneno.bean;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.android.absbase.App;
import com.syneno.R;
import com.syneno.function.image.BitmapLoader;
import com.syneno.function.collage.GeometryUtils;
import com.syneno.function.collage.geometry.LineSegment;
import com.syneno.function.edit.EditBean;
import com.syneno.media.gif.GifFrame;

public class ImageEditItem implements EditBean, GifFrame.FrameListener {
    /**
     * Smallest width that scaleBy and the left and right resizers accept, and smallest height for
     * the top and bottom resizers. It is read from resources in a static initializer, so
     * App.getContext() must already return a context when this class first loads.
     */
    public static final int minSize = App.getContext().getResources().getDimensionPixelSize(R.dimen.scale_smallest_size);
    /**
     * Upper width limit checked only by scaleBy; the edge resizers do not check it.
     */
    public static final float maxCropWidth = BitmapLoader.MAX_SIZE;
    /**
     * Half the side of each handle square, because updateHandles extends every handle buttonSize
     * to each side of its anchor point.
     */
    public static final int buttonSize = App.getContext().getResources().getDimensionPixelSize(R.dimen.image_edit_operation_button_size);
    /**
     * Plays the animation and calls back into setFrameBitmap once reloadMedia has registered this
     * object.
     */
    private GifFrame mediaSource;
    /**
     * A second decoder on the same path, used only by getFrame and release.
     */
    private GifFrame frameSource;
    private OnBitmapChangedListener listener;
    private String sourcePath;
    /**
     * Unrotated box in canvas coordinates. The on-screen picture is this box rotated by rotation
     * about its center.
     */
    private RectF cropRect;
    /**
     * Degrees accumulated by rotateBy. getRotateMatrix applies its negation, and the edge resizers
     * rotate by the positive value.
     */
    private float rotation;
    private Matrix rotateMatrix;
    private Bitmap bitmap;
    /**
     * Copy of cropRect refreshed by fitCropRect, moveBy and scaleBy, but not by the edge resizers
     * or positionFrom, so it can lag behind cropRect.
     */
    private RectF baseRect = new RectF();
    private RectF handleBottomRight;
    private RectF handleTopLeft;
    private RectF handleLeftMiddle;
    private RectF handleTopMiddle;
    private RectF handleRightMiddle;
    private RectF handleBottomMiddle;
    /**
     * Set only by setScaleForAxis and starts at 1; no method here reads either scale.
     */
    private float horizontalScale;
    private float verticalScale;
    private boolean selected;
    /**
     * Source size after clampBitmapSize, used to size the first cropRect. These fields are public
     * and mutable.
     */
    public int imageWidth;
    public int imageHeight;

    public GifFrame getMediaSource() {
        return mediaSource;
    }

    public interface OnBitmapChangedListener {
        void onChanged();
    }

    /**
     * Each side of the starting box is capped at half of BitmapLoader.MAX_SIZE, whereas scaleBy
     * later allows widths up to the full MAX_SIZE.
     */
    private int maxImageWidth = BitmapLoader.MAX_SIZE / 2;
    private int maxImageHeight = BitmapLoader.MAX_SIZE / 2;

    /**
     * Order matters here. The source size must be read before it is clamped, the clamped size must
     * exist before fitCropRect builds the box, and reloadMedia runs last to register this object
     * as listener and start playback.
     */
    public ImageEditItem(RectF displayRectF, String sourcePath) {
        this.sourcePath = sourcePath;
        rotation = 0f;
        rotateMatrix = new Matrix();
        cropRect = new RectF();
        handleBottomRight = new RectF();
        handleTopLeft = new RectF();
        handleLeftMiddle = new RectF();
        handleTopMiddle = new RectF();
        handleRightMiddle = new RectF();
        handleBottomMiddle = new RectF();
        selected = false;
        horizontalScale = 1.0f;
        verticalScale = 1.0f;
        mediaSource = new GifFrame(sourcePath);
        frameSource = new GifFrame(sourcePath);
        // This first bitmap is shown until mediaSource delivers frames through setFrameBitmap.
        bitmap = mediaSource.getBitmap();
        imageWidth = mediaSource.getWidth();
        imageHeight = mediaSource.getHeight();
        clampBitmapSize();
        fitCropRect(displayRectF);
        reloadMedia();
    }

    /**
     * Shrinks the size to fit the caps while keeping the aspect ratio, truncating the shorter
     * side. With a cap of 1000, 3000x1500 takes the first branch and becomes 1000x500. An image of
     * 800x2000 takes the second branch and becomes 400x1000. An image already inside both caps is
     * left unchanged.
     */
    private void clampBitmapSize() {
        if (imageWidth > maxImageWidth && imageWidth >= imageHeight) {
            imageHeight = (int) (maxImageWidth * imageHeight * 1.0f / imageWidth);
            imageWidth = maxImageWidth;
        } else if (imageHeight > maxImageHeight) {
            imageWidth = (int) (maxImageHeight * imageWidth * 1.0f / imageHeight);
            imageHeight = maxImageHeight;
        }
    }

    /**
     * Centers an imageWidth by imageHeight box in displayRectF. For a display of (0,0,1080,1920)
     * and an image of 1000x500, the spaces are 40 and 710, giving (40,710,1040,1210). A negative
     * space, when the image is larger than the display, lets the box extend past the display on
     * both sides.
     */
    private void fitCropRect(RectF displayRectF) {
        float widthSpace = displayRectF.width() - imageWidth;
        float heightSpace = displayRectF.height() - imageHeight;
        float leftSpace = widthSpace / 2;
        float topSpace = heightSpace / 2;
        cropRect.left = displayRectF.left + leftSpace;
        cropRect.top = displayRectF.top + topSpace;
        cropRect.right = displayRectF.right - leftSpace;
        cropRect.bottom = displayRectF.bottom - topSpace;
        baseRect.set(cropRect);
        updateHandles();
    }

    /**
     * GifFrame calls this for each frame. The new frame replaces bitmap before the listener is
     * told, so onChanged already sees the new value through getBitmap.
     */
    @Override
    public void setFrameBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (listener != null) {
            listener.onChanged();
        }
    }

    public void setListener(OnBitmapChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Each handle is a square of side 2*buttonSize centered on a corner or an edge midpoint of the
     * unrotated cropRect. Everything is recomputed from cropRect, so cropRect must be final before
     * this is called. There is no bottom-left handle.
     */
    private void updateHandles() {
        handleBottomRight.left = cropRect.right - buttonSize;
        handleBottomRight.top = cropRect.bottom - buttonSize;
        handleBottomRight.right = cropRect.right + buttonSize;
        handleBottomRight.bottom = cropRect.bottom + buttonSize;

        handleTopLeft.left = cropRect.left - buttonSize;
        handleTopLeft.top = cropRect.top - buttonSize;
        handleTopLeft.right = cropRect.left + buttonSize;
        handleTopLeft.bottom = cropRect.top + buttonSize;

        handleLeftMiddle.left = cropRect.left - buttonSize;
        handleLeftMiddle.top = (cropRect.top + cropRect.bottom) / 2 - buttonSize;
        handleLeftMiddle.right = cropRect.left + buttonSize;
        handleLeftMiddle.bottom = (cropRect.top + cropRect.bottom) / 2 + buttonSize;

        handleRightMiddle.left = cropRect.right - buttonSize;
        handleRightMiddle.top = (cropRect.top + cropRect.bottom) / 2 - buttonSize;
        handleRightMiddle.right = cropRect.right + buttonSize;
        handleRightMiddle.bottom = (cropRect.top + cropRect.bottom) / 2 + buttonSize;

        handleTopMiddle.left = (cropRect.left + cropRect.right) / 2 - buttonSize;
        handleTopMiddle.top = cropRect.top - buttonSize;
        handleTopMiddle.right = (cropRect.left + cropRect.right) / 2 + buttonSize;
        handleTopMiddle.bottom = cropRect.top + buttonSize;

        handleBottomMiddle.left = (cropRect.left + cropRect.right) / 2 - buttonSize;
        handleBottomMiddle.top = cropRect.bottom - buttonSize;
        handleBottomMiddle.right = (cropRect.left + cropRect.right) / 2 + buttonSize;
        handleBottomMiddle.bottom = cropRect.bottom + buttonSize;
    }

    @Override
    public RectF getBottomLeftHandle() {
        // No bottom-left handle is kept, so callers receive null here.
        return null;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public Bitmap getThumbnail(boolean b, boolean b1) {
        // Returns null whatever flags are passed.
        return null;
    }

    public int getFrameCount() {
        // Reports a single frame when there is no mediaSource.
        return mediaSource != null ? mediaSource.getFrameCount() : 1;
    }

    public float getFrameDuration() {
        // The mean time a frame shows, in ms: 2000 ms over 20 frames give 100. The division is in
        // double, so a frame count of 0 yields Infinity instead of throwing.
        return mediaSource != null ? (float) (mediaSource.getDuration() / (mediaSource.getFrameCount() * 1.0)) : 0;
    }

    public Bitmap getFrame(int index) {
        // Reads from frameSource rather than from the playing mediaSource.
        return frameSource.getFrame(index);
    }

    /**
     * Registers this object as the frame listener and starts playback. The constructor calls it,
     * and each later call registers and starts again.
     */
    public void reloadMedia() {
        if (mediaSource != null) {
            mediaSource.setLoopCount(0xFFFF);
            mediaSource.setFrameListener(this);
            mediaSource.start();
        }
    }

    @Override
    public RectF getCropRect() {
        // Every handle getter returns a copy, so a caller that edits the result does not move the
        // box. getBaseRect, by contrast, returns the live object.
        return new RectF(cropRect);
    }

    @Override
    public RectF getBottomRightHandle() {
        return new RectF(handleBottomRight);
    }

    @Override
    public RectF getTopLeftHandle() {
        return new RectF(handleTopLeft);
    }

    @Override
    public RectF getLeftMiddleHandle() {
        return new RectF(handleLeftMiddle);
    }

    @Override
    public RectF getRightMiddleHandle() {
        return new RectF(handleRightMiddle);
    }

    @Override
    public RectF getTopMiddleHandle() {
        return new RectF(handleTopMiddle);
    }

    @Override
    public RectF getBottomMiddleHandle() {
        return new RectF(handleBottomMiddle);
    }

    @Override
    public int getHandleCount() {
        return 5;
    }

    @Override
    public void onStop() {

    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public Integer getOriginalBitmapHashCode() {
        // Based on the source path string, so two items made from the same path report the same
        // value.
        return sourcePath.hashCode();
    }

    @Override
    public float getRotation() {
        return rotation;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public Integer getSortIndex() {
        return 0;
    }

    @Override
    public Matrix getRotateMatrix() {
        // The same Matrix object is overwritten on each call, so a caller holding an earlier
        // result sees it change. The rotation pivots on the current center of cropRect.
        rotateMatrix.setRotate(-rotation, cropRect.centerX(), cropRect.centerY());
        return rotateMatrix;
    }

    @Override
    public void rotateAndScaleByPoints(float oldX, float oldY, float currentX, float currentY) {
        // Treats a drag as a gesture about the box center: the distance ratio gives the scale, and
        // the change in angle gives the rotation.
        float centerX = cropRect.centerX();
        float centerY = cropRect.centerY();

        float oldXFromCenter = oldX - centerX;
        float oldYFromCenter = oldY - centerY;
        float currentXFromCenter = currentX - centerX;
        float currentYFromCenter = currentY - centerY;
        // This is the distance of (currentX, currentY) from the center, and the next line is that of
        // (oldX, oldY). For example, 150 and 100 give a scale of 1.5. An old point on
        // the center gives Infinity or NaN, which scaleBy's width check rejects.
        double newDistance = Math.sqrt(currentXFromCenter * currentXFromCenter + currentYFromCenter * currentYFromCenter);
        double oldDistance = Math.sqrt(oldXFromCenter * oldXFromCenter + oldYFromCenter * oldYFromCenter);
        float scale = (float) (newDistance / oldDistance);

        // Each angle is measured against the reference point one unit to the right of the center.
        double toRight = GeometryUtils.getAngle(centerX, centerY, oldX, oldY, centerX + 1, centerY);
        double newRotate = GeometryUtils.getAngle(centerX, centerY, currentX, currentY, centerX + 1, centerY);

        int quadrantOfOldPoint = GeometryUtils.getQuadrant(oldXFromCenter, oldYFromCenter);
        int quadrantOfCurrent = GeometryUtils.getQuadrant(currentXFromCenter, currentYFromCenter);

        // Angles to the horizontal axis are signed by the quadrant of each point around the center
        double rotate = newRotate;
        if (quadrantOfCurrent == 1 || quadrantOfCurrent == 2) {
            rotate = -newRotate;
        }
        if (quadrantOfOldPoint == 1 || quadrantOfOldPoint == 2) {
            toRight = -toRight;
        }
        // The result is the signed angle of the current point minus the signed angle of the old
        // point.
        rotate -= toRight;
        // Scaling about the center leaves the center in place, so the rotation that follows pivots
        // on the same point. If scaleBy rejects the size, the rotation is still applied.
        scaleBy(scale);
        rotateBy((float) rotate);
    }

    // Shifts two corners of the rotated rectangle along its axes, then rebuilds the unrotated bounds
    @Override
    public void resizeFromLeftEdge(float offsetToLeftEdge) {
        // Offset that moves the two left corners in canvas coordinates; it starts as zero.
        double offsetX = 0;
        double offsetY = 0;

        float[] oldTopLeft = new float[]{cropRect.left, cropRect.top};
        float[] oldTopRight = new float[]{cropRect.right, cropRect.top};
        float[] oldBottomLeft = new float[]{cropRect.left, cropRect.bottom};
        float[] oldBottomRight = new float[]{cropRect.right, cropRect.bottom};

        float[] newTopLeft = new float[2];
        float[] newTopRight = new float[2];
        float[] newBottomLeft = new float[2];
        float[] newBottomRight = new float[2];

        Matrix matrix = new Matrix();
        // Turns the four unrotated corners into their on-screen positions by rotating them about
        // the current center.
        matrix.postRotate(getRotation(), cropRect.centerX(), cropRect.centerY());
        matrix.mapPoints(newTopLeft, oldTopLeft);
        matrix.mapPoints(newTopRight, oldTopRight);
        matrix.mapPoints(newBottomLeft, oldBottomLeft);
        matrix.mapPoints(newBottomRight, oldBottomRight);

        // The segment runs along the on-screen top edge, with y negated so that it uses y-up
        // coordinates.
        LineSegment lineSegment = new LineSegment(newTopLeft[0], -newTopLeft[1], newTopRight[0], -newTopRight[1]);
        // A level top edge takes the whole offset on x, and an upright one takes it all on y.
        if (lineSegment.isHorizontal()) {
            offsetX = offsetToLeftEdge;
            offsetY = 0;
        } else if (lineSegment.isVertical()) {
            offsetX = 0;
            offsetY = offsetToLeftEdge;
        } else {
            // The edge angle in degrees selects one of four 90-degree bands. Each band splits the
            // offset into x and y with the cosine and sine of the angle to the nearest axis. For
            // an angle of 30 and an offset of 10, offsetX = -10*cos30 = -8.66 and offsetY =
            // 10*sin30 = 5.
            double angle = GeometryUtils.getLineAngle(lineSegment, GeometryUtils.getQuadrant(newTopLeft[0] - newTopRight[0], newTopLeft[1] - newTopRight[1]));
            if (angle < 90) {
                double radians = Math.toRadians(angle);
                if (offsetToLeftEdge < 0) {
                    offsetX = -offsetToLeftEdge * Math.cos(radians);
                    offsetY = offsetToLeftEdge * Math.sin(radians);
                } else {
                    offsetX = -offsetToLeftEdge * Math.cos(radians);
                    offsetY = offsetToLeftEdge * Math.sin(radians);
                }
            } else if (angle < 180) {
                double radians = Math.toRadians(180 - angle);
                if (offsetToLeftEdge < 0) {
                    offsetX = offsetToLeftEdge * Math.cos(radians);
                    offsetY = offsetToLeftEdge * Math.sin(radians);
                } else {
                    offsetX = offsetToLeftEdge * Math.cos(radians);
                    offsetY = offsetToLeftEdge * Math.sin(radians);
                }
            } else if (angle < 270) {
                double radians = Math.toRadians(270 - angle);
                if (offsetToLeftEdge < 0) {
                    offsetX = offsetToLeftEdge * Math.sin(radians);
                    offsetY = -offsetToLeftEdge * Math.cos(radians);
                } else {
                    offsetX = offsetToLeftEdge * Math.sin(radians);
                    offsetY = -offsetToLeftEdge * Math.cos(radians);
                }
            } else {
                double radians = Math.toRadians(360 - angle);
                if (offsetToLeftEdge < 0) {
                    offsetX = -offsetToLeftEdge * Math.cos(radians);
                    offsetY = -offsetToLeftEdge * Math.sin(radians);
                } else {
                    offsetX = -offsetToLeftEdge * Math.cos(radians);
                    offsetY = -offsetToLeftEdge * Math.sin(radians);
                }
            }
        }
        // Only the two left corners move, so the right edge stays fixed on screen.
        float[] nextTopLeft = new float[2];
        float[] nextBottomLeft = new float[2];
        nextTopLeft[0] = newTopLeft[0] + (float) offsetX;
        nextTopLeft[1] = newTopLeft[1] + (float) offsetY;
        nextBottomLeft[0] = newBottomLeft[0] + (float) offsetX;
        nextBottomLeft[1] = newBottomLeft[1] + (float) offsetY;
        // The bounding box of the moved on-screen corners supplies the center about which the
        // rotation is undone.
        RectF rect = GeometryUtils.getBoundingRect(nextTopLeft, nextBottomLeft, newTopRight, newBottomRight);

        // Undoes the rotation about the center of the moved shape, not about the old cropRect
        // center. The four corners then line up again as an unrotated box around that center.
        matrix.reset();
        matrix.postRotate(-getRotation(), rect.centerX(), rect.centerY());
        matrix.mapPoints(nextTopLeft);
        matrix.mapPoints(nextBottomLeft);
        matrix.mapPoints(newTopRight);
        matrix.mapPoints(newBottomRight);

        rect = GeometryUtils.getBoundingRect(nextTopLeft, nextBottomLeft, newTopRight, newBottomRight);
        // A result narrower than minSize is dropped and cropRect stays as it was. baseRect is not
        // updated here in either case.
        if (rect.width() >= minSize) {
            cropRect = new RectF(rect);
            cropRect.left = Math.min(cropRect.left, cropRect.right);
            updateHandles();
        }
    }

    /**
     * Moves only the top-right and bottom-right corners, using the same rotate, offset and
     * unrotate steps as resizeFromLeftEdge.
     */
    @Override
    public void resizeFromRightEdge(float offsetToRightEdge) {
        // Both values are assigned on every path below, so they need no starting value.
        double offsetX;
        double offsetY;

        float[] oldTopLeft = new float[]{cropRect.left, cropRect.top};
        float[] oldTopRight = new float[]{cropRect.right, cropRect.top};
        float[] oldBottomLeft = new float[]{cropRect.left, cropRect.bottom};
        float[] oldBottomRight = new float[]{cropRect.right, cropRect.bottom};

        float[] newTopLeft = new float[2];
        float[] newTopRight = new float[2];
        float[] newBottomLeft = new float[2];
        float[] newBottomRight = new float[2];

        Matrix matrix = new Matrix();
        matrix.postRotate(getRotation(), cropRect.centerX(), cropRect.centerY());
        matrix.mapPoints(newTopLeft, oldTopLeft);
        matrix.mapPoints(newTopRight, oldTopRight);
        matrix.mapPoints(newBottomLeft, oldBottomLeft);
        matrix.mapPoints(newBottomRight, oldBottomRight);

        LineSegment lineSegment = new LineSegment(newTopLeft[0], -newTopLeft[1], newTopRight[0], -newTopRight[1]);
        if (lineSegment.isHorizontal()) {
            offsetX = offsetToRightEdge;
            offsetY = 0;
        } else if (lineSegment.isVertical()) {
            offsetX = 0;
            offsetY = offsetToRightEdge;
        } else {
            // The quadrant is taken from the left-to-right direction, the reverse of
            // resizeFromLeftEdge.
            double angle = GeometryUtils.getLineAngle(lineSegment, GeometryUtils.getQuadrant(newTopRight[0] - newTopLeft[0], newTopRight[1] - newTopLeft[1]));
            if (angle < 90) {
                double radians = Math.toRadians(angle);
                if (offsetToRightEdge < 0) {
                    // The signs are the reverse of the left-edge case. For an angle of 30 and an
                    // offset of 10, offsetX = 8.66 and offsetY = -5.
                    offsetX = offsetToRightEdge * Math.cos(radians);
                    offsetY = -offsetToRightEdge * Math.sin(radians);
                } else {
                    offsetX = offsetToRightEdge * Math.cos(radians);
                    offsetY = -offsetToRightEdge * Math.sin(radians);
                }
            } else if (angle < 180) {
                double radians = Math.toRadians(180 - angle);
                if (offsetToRightEdge < 0) {
                    offsetX = -offsetToRightEdge * Math.cos(radians);
                    offsetY = -offsetToRightEdge * Math.sin(radians);
                } else {
                    offsetX = -offsetToRightEdge * Math.cos(radians);
                    offsetY = -offsetToRightEdge * Math.sin(radians);
                }
            } else if (angle < 270) {
                double radians = Math.toRadians(270 - angle);
                if (offsetToRightEdge < 0) {
                    offsetX = -offsetToRightEdge * Math.sin(radians);
                    offsetY = offsetToRightEdge * Math.cos(radians);
                } else {
                    offsetX = -offsetToRightEdge * Math.sin(radians);
                    offsetY = offsetToRightEdge * Math.cos(radians);
                }
            } else {
                double radians = Math.toRadians(360 - angle);
                if (offsetToRightEdge < 0) {
                    offsetX = offsetToRightEdge * Math.cos(radians);
                    offsetY = offsetToRightEdge * Math.sin(radians);
                } else {
                    offsetX = offsetToRightEdge * Math.cos(radians);
                    offsetY = offsetToRightEdge * Math.sin(radians);
                }
            }
        }

        // Only the right corners move; the left corners stay fixed on screen.
        float[] nextTopRight = new float[2];
        float[] nextBottomRight = new float[2];
        nextTopRight[0] = newTopRight[0] + (float) offsetX;
        nextTopRight[1] = newTopRight[1] + (float) offsetY;
        nextBottomRight[0] = newBottomRight[0] + (float) offsetX;
        nextBottomRight[1] = newBottomRight[1] + (float) offsetY;
        RectF rect = GeometryUtils.getBoundingRect(newTopLeft, newBottomLeft, nextTopRight, nextBottomRight);

        matrix.reset();
        matrix.postRotate(-getRotation(), rect.centerX(), rect.centerY());
        matrix.mapPoints(newTopLeft);
        matrix.mapPoints(newBottomLeft);
        matrix.mapPoints(nextTopRight);
        matrix.mapPoints(nextBottomRight);

        rect = GeometryUtils.getBoundingRect(newTopLeft, newBottomLeft, nextTopRight, nextBottomRight);
        // The width check matches the left-edge case: a result under minSize leaves cropRect and
        // the handles untouched.
        if (rect.width() >= minSize) {
            cropRect = new RectF(rect);
            cropRect.left = Math.min(cropRect.left, cropRect.right);
            updateHandles();
        }
    }

    @Override
    public void resizeFromTopEdge(float offsetToTopEdge) {
        // Works like the left-edge resizer, but the segment follows the left side and the two top
        // corners move.
        double offsetX = 0;
        double offsetY = 0;

        float[] oldTopLeft = new float[]{cropRect.left, cropRect.top};
        float[] oldTopRight = new float[]{cropRect.right, cropRect.top};
        float[] oldBottomLeft = new float[]{cropRect.left, cropRect.bottom};
        float[] oldBottomRight = new float[]{cropRect.right, cropRect.bottom};

        float[] newTopLeft = new float[2];
        float[] newTopRight = new float[2];
        float[] newBottomLeft = new float[2];
        float[] newBottomRight = new float[2];

        Matrix matrix = new Matrix();
        matrix.postRotate(getRotation(), cropRect.centerX(), cropRect.centerY());
        matrix.mapPoints(newTopLeft, oldTopLeft);
        matrix.mapPoints(newTopRight, oldTopRight);
        matrix.mapPoints(newBottomLeft, oldBottomLeft);
        matrix.mapPoints(newBottomRight, oldBottomRight);

        // Runs from the top-left to the bottom-left corner, so its angle follows the box's
        // vertical side.
        LineSegment lineSegment = new LineSegment(newTopLeft[0], -newTopLeft[1], newBottomLeft[0], -newBottomLeft[1]);
        if (lineSegment.isHorizontal()) {
            offsetY = 0;
            offsetX = offsetToTopEdge;
        } else if (lineSegment.isVertical()) {
            offsetY = offsetToTopEdge;
            offsetX = 0;
        } else {
            double angle = GeometryUtils.getLineAngle(lineSegment, GeometryUtils.getQuadrant(newTopLeft[0] - newBottomLeft[0], newTopLeft[1] - newBottomLeft[1]));
            if (angle < 90) {
                double radians = Math.toRadians(angle);
                if (offsetToTopEdge < 0) {
                    offsetX = -offsetToTopEdge * Math.cos(radians);
                    offsetY = offsetToTopEdge * Math.sin(radians);
                } else {
                    offsetX = -offsetToTopEdge * Math.cos(radians);
                    offsetY = offsetToTopEdge * Math.sin(radians);
                }
            } else if (angle < 180) {
                // For an angle of 120 and an offset of 10, the reduced angle is 60, which gives
                // offsetX = 10*cos60 = 5 and offsetY = 10*sin60 = 8.66.
                double radians = Math.toRadians(180 - angle);
                if (offsetToTopEdge < 0) {
                    offsetX = offsetToTopEdge * Math.cos(radians);
                    offsetY = offsetToTopEdge * Math.sin(radians);
                } else {
                    offsetX = offsetToTopEdge * Math.cos(radians);
                    offsetY = offsetToTopEdge * Math.sin(radians);
                }
            } else if (angle < 270) {
                double radians = Math.toRadians(270 - angle);
                if (offsetToTopEdge < 0) {
                    offsetX = offsetToTopEdge * Math.sin(radians);
                    offsetY = -offsetToTopEdge * Math.cos(radians);
                } else {
                    offsetX = offsetToTopEdge * Math.sin(radians);
                    offsetY = -offsetToTopEdge * Math.cos(radians);
                }
            } else {
                double radians = Math.toRadians(360 - angle);
                if (offsetToTopEdge < 0) {
                    offsetX = -offsetToTopEdge * Math.cos(radians);
                    offsetY = -offsetToTopEdge * Math.sin(radians);
                } else {
                    offsetX = -offsetToTopEdge * Math.cos(radians);
                    offsetY = -offsetToTopEdge * Math.sin(radians);
                }
            }
        }

        // Only the top corners move, leaving the bottom edge fixed on screen.
        float[] nextTopLeft = new float[2];
        float[] nextTopRight = new float[2];
        nextTopLeft[0] = newTopLeft[0] + (float) offsetX;
        nextTopLeft[1] = newTopLeft[1] + (float) offsetY;
        nextTopRight[0] = newTopRight[0] + (float) offsetX;
        nextTopRight[1] = newTopRight[1] + (float) offsetY;
        RectF rect = GeometryUtils.getBoundingRect(nextTopLeft, newBottomLeft, nextTopRight, newBottomRight);

        matrix.reset();
        matrix.postRotate(-getRotation(), rect.centerX(), rect.centerY());
        matrix.mapPoints(nextTopLeft);
        matrix.mapPoints(newBottomLeft);
        matrix.mapPoints(nextTopRight);
        matrix.mapPoints(newBottomRight);

        rect = GeometryUtils.getBoundingRect(nextTopLeft, newBottomLeft, nextTopRight, newBottomRight);
        // The height is checked here, not the width, because this resize changes height.
        if (rect.height() >= minSize) {
            cropRect = new RectF(rect);
            cropRect.left = Math.min(cropRect.left, cropRect.right);
            updateHandles();
        }
    }

    @Override
    public void resizeFromBottomEdge(float offsetToBottomEdge) {
        double offsetX = 0;
        double offsetY = 0;

        float[] oldTopLeft = new float[]{cropRect.left, cropRect.top};
        float[] oldTopRight = new float[]{cropRect.right, cropRect.top};
        float[] oldBottomLeft = new float[]{cropRect.left, cropRect.bottom};
        float[] oldBottomRight = new float[]{cropRect.right, cropRect.bottom};

        float[] newTopLeft = new float[2];
        float[] newTopRight = new float[2];
        float[] newBottomLeft = new float[2];
        float[] newBottomRight = new float[2];

        Matrix matrix = new Matrix();
        matrix.postRotate(getRotation(), cropRect.centerX(), cropRect.centerY());
        matrix.mapPoints(newTopLeft, oldTopLeft);
        matrix.mapPoints(newTopRight, oldTopRight);
        matrix.mapPoints(newBottomLeft, oldBottomLeft);
        matrix.mapPoints(newBottomRight, oldBottomRight);

        // The segment runs the other way, from bottom-left to top-left, and the quadrant below
        // uses the same reversed direction.
        LineSegment lineSegment = new LineSegment(newBottomLeft[0], -newBottomLeft[1], newTopLeft[0], -newTopLeft[1]);
        if (lineSegment.isHorizontal()) {
            offsetY = 0;
            offsetX = offsetToBottomEdge;
        } else if (lineSegment.isVertical()) {
            offsetY = offsetToBottomEdge;
            offsetX = 0;
        } else {
            double angle = GeometryUtils.getLineAngle(lineSegment, GeometryUtils.getQuadrant(newBottomLeft[0] - newTopLeft[0], newBottomLeft[1] - newTopLeft[1]));
            if (angle < 90) {
                double radians = Math.toRadians(angle);
                if (offsetToBottomEdge < 0) {
                    // The signs mirror the top-edge case, so the same offset moves the bottom edge
                    // in the opposite direction along the box's side.
                    offsetX = offsetToBottomEdge * Math.cos(radians);
                    offsetY = -offsetToBottomEdge * Math.sin(radians);
                } else {
                    offsetX = offsetToBottomEdge * Math.cos(radians);
                    offsetY = -offsetToBottomEdge * Math.sin(radians);
                }
            } else if (angle < 180) {
                double radians = Math.toRadians(180 - angle);
                if (offsetToBottomEdge < 0) {
                    offsetX = -offsetToBottomEdge * Math.cos(radians);
                    offsetY = -offsetToBottomEdge * Math.sin(radians);
                } else {
                    offsetX = -offsetToBottomEdge * Math.cos(radians);
                    offsetY = -offsetToBottomEdge * Math.sin(radians);
                }
            } else if (angle < 270) {
                double radians = Math.toRadians(270 - angle);
                if (offsetToBottomEdge < 0) {
                    offsetX = -offsetToBottomEdge * Math.sin(radians);
                    offsetY = offsetToBottomEdge * Math.cos(radians);
                } else {
                    offsetX = -offsetToBottomEdge * Math.sin(radians);
                    offsetY = offsetToBottomEdge * Math.cos(radians);
                }
            } else {
                double radians = Math.toRadians(360 - angle);
                if (offsetToBottomEdge < 0) {
                    offsetX = offsetToBottomEdge * Math.cos(radians);
                    offsetY = offsetToBottomEdge * Math.sin(radians);
                } else {
                    offsetX = offsetToBottomEdge * Math.cos(radians);
                    offsetY = offsetToBottomEdge * Math.sin(radians);
                }
            }
        }

        // Only the bottom corners move; the top edge stays fixed on screen.
        float[] nextBottomLeft = new float[2];
        float[] nextBottomRight = new float[2];
        nextBottomLeft[0] = newBottomLeft[0] + (float) offsetX;
        nextBottomLeft[1] = newBottomLeft[1] + (float) offsetY;
        nextBottomRight[0] = newBottomRight[0] + (float) offsetX;
        nextBottomRight[1] = newBottomRight[1] + (float) offsetY;
        RectF rect = GeometryUtils.getBoundingRect(newTopLeft, nextBottomLeft, newTopRight, nextBottomRight);

        matrix.reset();
        matrix.postRotate(-getRotation(), rect.centerX(), rect.centerY());
        matrix.mapPoints(newTopLeft);
        matrix.mapPoints(nextBottomLeft);
        matrix.mapPoints(newTopRight);
        matrix.mapPoints(nextBottomRight);

        rect = GeometryUtils.getBoundingRect(newTopLeft, nextBottomLeft, newTopRight, nextBottomRight);
        // A height under minSize cancels the resize.
        if (rect.height() >= minSize) {
            cropRect = new RectF(rect);
            cropRect.left = Math.min(cropRect.left, cropRect.right);
            updateHandles();
        }
    }

    @Override
    public void moveBy(float deltaX, float deltaY) {
        // The handles are shifted by the same delta instead of being recomputed, which gives the
        // same result as updateHandles because the box size does not change.
        cropRect.offset(deltaX, deltaY);
        handleBottomRight.offset(deltaX, deltaY);
        handleTopLeft.offset(deltaX, deltaY);
        handleLeftMiddle.offset(deltaX, deltaY);
        handleRightMiddle.offset(deltaX, deltaY);
        handleTopMiddle.offset(deltaX, deltaY);
        handleBottomMiddle.offset(deltaX, deltaY);
        // baseRect follows the move, unlike in positionFrom.
        baseRect.set(cropRect);
    }

    @Override
    public void positionFrom(RectF sourceRectF, float offsetX, float offsetY) {
        // Copies the source box shifted back by the offset. For a source of (100,100,300,200) and
        // an offset of (20,10), the result is (80,90,280,190). Size and rotation are not checked,
        // and baseRect is left unchanged.
        cropRect.left = sourceRectF.left - offsetX;
        cropRect.right = sourceRectF.right - offsetX;
        cropRect.top = sourceRectF.top - offsetY;
        cropRect.bottom = sourceRectF.bottom - offsetY;
        updateHandles();
    }

    @Override
    public RectF getBaseRect() {
        // Returns the live field, so changes a caller makes to it alter this item's state.
        return baseRect;
    }

    @Override
    public void scaleBy(float scale) {
        Matrix matrix = new Matrix();
        // Scales about the box center. A box 200 wide centered at x=500 becomes, at scale 1.5, 300
        // wide spanning 350 to 650.
        matrix.setScale(scale, scale, cropRect.centerX(), cropRect.centerY());
        RectF newRect = new RectF();
        matrix.mapRect(newRect, cropRect);

        // Only the width is checked. A NaN or infinite scale fails these comparisons, so the box
        // keeps its old size.
        if (newRect.width() >= minSize && newRect.width() <= maxCropWidth) {
            cropRect = newRect;
            updateHandles();
            baseRect.set(cropRect);
        }
    }

    @Override
    public void rotateBy(float angle) {
        // The angle grows without limit; it is never wrapped into 0 to 360.
        rotation += angle;
    }

    @Override
    public void setScaleForAxis(boolean isHorizontalAxis, float scale) {
        if (isHorizontalAxis) {
            horizontalScale = scale;
        } else {
            verticalScale = scale;
        }
    }

    @Override
    public void release() {
        // The isRecycled checks make repeated calls harmless. Clearing the listener stops any
        // further onChanged calls, while bitmap keeps its last frame.
        if (mediaSource != null && !mediaSource.isRecycled()) {
            mediaSource.recycle();
        }
        if (frameSource != null && !frameSource.isRecycled()) {
            frameSource.recycle();
        }
        listener = null;
    }
}
