package com.syneno.function.edit;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * One item on the photo editor's layer: 1 emoji sticker, 2 text, 5 GIF, 6 image. Rects are in
 * screen coordinates, unrotated; the rotation (degrees) turns the item about the rect's centre.
 */
public interface EditBean {
    int getType();

    RectF getCropRect();

    RectF getBaseRect();

    /** Maps a screen point into the item's unrotated frame. */
    Matrix getRotateMatrix();

    /** The bottom-left (setting) handle, or null when the item has none. */
    RectF getBottomLeftHandle();

    RectF getBottomRightHandle();

    RectF getTopLeftHandle();

    RectF getLeftMiddleHandle();

    RectF getRightMiddleHandle();

    RectF getTopMiddleHandle();

    RectF getBottomMiddleHandle();

    int getHandleCount();

    boolean isSelected();

    void setSelected(boolean selected);

    boolean isLocked();

    float getRotation();

    Bitmap getBitmap();

    Bitmap getThumbnail(boolean b, boolean b1);

    Integer getSortIndex();

    Integer getOriginalBitmapHashCode();

    void rotateBy(float angle);

    void scaleBy(float scale);

    void moveBy(float deltaX, float deltaY);

    void rotateAndScaleByPoints(float oldX, float oldY, float currentX, float currentY);

    void resizeFromTopEdge(float offset);

    void resizeFromRightEdge(float offset);

    void resizeFromLeftEdge(float offset);

    void resizeFromBottomEdge(float offset);

    void positionFrom(RectF sourceRectF, float offsetX, float offsetY);

    void setScaleForAxis(boolean isHorizontalAxis, float scale);

    void onStop();

    void release();
}
