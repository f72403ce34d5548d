/*
 * Wraps an optional mask bitmap: isHidden reports a null mask, and drawMask scales the whole mask
 * over the full canvas with bitmap filtering.
 */
package com.syneno.function.di.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/** A layer of the editor's drawing: the painted mask, hidden while nothing is painted. */
public final class PathLayer {
    /** The dash of selection outlines, in screen pixels. */
    public static final float DASH_LENGTH = 10f;

    private final Bitmap mask;

    public PathLayer(Bitmap mask) {
        this.mask = mask;
    }

    public boolean isHidden() {
        return mask == null;
    }

    /** The mask stretched over the canvas (it is kept at the photo's full size). */
    public void drawMask(Canvas canvas, Bitmap.Config config) {
        // The null source rect takes the whole bitmap, so a 2000-pixel mask on a 500-pixel canvas
        // is drawn at a quarter of its size.
        canvas.drawBitmap(mask, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
    }
}
