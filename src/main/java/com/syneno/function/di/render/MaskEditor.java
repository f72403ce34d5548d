package com.syneno.function.di.render;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.android.absbase.utils.DensityUtils;
import com.android.absbase.utils.ResourceUtils;
import com.syneno.R;
import com.syneno.function.di.model.PathLayer;
import com.syneno.function.di.model.Point;

/**
 * The tool controller for the mask screen. Modes set by onClick: 0 none, 1 move, 2 stabilize, 3
 * mask, 4 select, 5 sequence, 6 erase mask, 7 zoom.
 */
public class MaskEditor implements View.OnClickListener {

    /**
     * Brush sizes range from 24 to 240. The seek bar covers 0 to 216, offset by MIN_SEQUENCE_SIZE.
     */
    public static final int MIN_SEQUENCE_SIZE = Math.round(24 * 1);
    public static final int MAX_SEQUENCE_SIZE = Math.round(48 * 5);
    private static final int DEFAULT_BRUSH_SIZE = Math.round(64 * 1);

    private static MaskEditor instance;
    private static float strokeWidth = 4;
    public View fab;
    public Activity activity;
    public EditListener listener;
    public int maskRadius = 20;
    public int brushSize = DEFAULT_BRUSH_SIZE;
    public int maxPoints = 10000;
    public int mode = 0;
    private Point startPoint; // start gesture touch coordinates
    private Point endPoint; // end gesture touch coordinates
    private MaskLayer layer; // mask overlay
    private Paint selectionPaint;
    private Paint fillPaint;
    private Paint circlePaint;
    public SeekBar seekBar;
    public RelativeLayout sliderLayout;
    public RelativeLayout buttonsLayout;
    private int alpha = 150;
    private boolean enabled = true;
    private int selectedButtonId = R.id.btMovSequence; // the editor starts in sequence mode 5
    /**
     * Distância de proximidade na seleção
     */
    private double distanceThreshold = DensityUtils.dpToPx(10f);
    private int accentColor = ResourceUtils.getColor(R.color.colorAzulPadrao);

    private float touchX;
    private float touchY;
    private boolean eraseMode = false;
    private boolean showCircle = false;
    private boolean showRect = false;
    private boolean selecting = false;

    private MaskEditor() {
    }

    /**
     * Every call resets the editor, dropping the mask layer and the selecting flag, even for an
     * existing instance.
     */
    public static MaskEditor getInstance() {
        if (instance == null)
            instance = new MaskEditor();
        instance.reset();
        return instance;
    }

    public void reset() {
        layer = new MaskLayer();

        this.selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.selectionPaint.setFilterBitmap(true);
        this.selectionPaint.setStyle(Paint.Style.STROKE);
        this.selectionPaint.setColor(Color.WHITE);
        this.selectionPaint.setStrokeWidth(strokeWidth);

        this.circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.circlePaint.setFilterBitmap(true);
        this.circlePaint.setStyle(Paint.Style.STROKE);
        this.circlePaint.setColor(Color.WHITE);
        this.circlePaint.setStrokeWidth(strokeWidth);

        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint.setFilterBitmap(true);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(layer.getOverlayColor());
        this.fillPaint.setAlpha(layer.getOverlayAlpha());

        layer.clear();
        layer.setOverlayAlpha(alpha);

        selecting = false;
    }

    // marks the clicked tool button and restores the previously selected one
    private void highlightButton(int btId) {
        // Call this before mode is updated. mode != 0 is taken to mean a button from the previous
        // tool is still highlighted.
        ImageButton newbtSelected = activity.findViewById(btId);
        if (mode != 0) {
            ImageButton oldbtSelected = activity.findViewById(this.selectedButtonId);
            oldbtSelected.setBackground(ResourceUtils.getDrawable(R.drawable.rounderbutton_border));
            oldbtSelected.setColorFilter(ResourceUtils.getColor(R.color.colorIconButtons));
        }

        newbtSelected.setBackground(ResourceUtils.getDrawable(R.drawable.rounderbutton_border_selected));
        newbtSelected.setColorFilter(ResourceUtils.getColor(R.color.colorIconButtonsSelected));
        this.selectedButtonId = btId;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onClick(View v) {
        // Each click first hides the slider, the buttons and the fab. The branches that need the
        // slider show it again.
        sliderLayout.setVisibility(View.INVISIBLE);
        buttonsLayout.setVisibility(View.INVISIBLE);
        fab.setVisibility(View.INVISIBLE);
        eraseMode = false;
        int viewId = v.getId();
        // Delete keeps the current mode and highlight.
        if (viewId == R.id.btDelete) {
            listener.deleteSelection();
            setFabVisible(false);
        } else if (viewId == R.id.btMovimento) {
            clearSelection();
            highlightButton(v.getId());
            resetSelecting();
            mode = 1;
            listener.startMove();
        } else if (viewId == R.id.btMovSequence) {
            clearSelection();
            highlightButton(v.getId());
            resetSelecting();
            mode = 5;
            sliderLayout.setVisibility(View.VISIBLE);
            // For the default brush of 64 the progress is 40.
            seekBar.setMax(MAX_SEQUENCE_SIZE - MIN_SEQUENCE_SIZE);
            seekBar.setProgress(brushSize - MIN_SEQUENCE_SIZE);
            listener.prepareSequence();
            Bitmap preview = createPreviewBitmap();
            listener.startSequence(this.brushSize, preview);
        } else if (viewId == R.id.btEstabilizar) {
            clearSelection();
            highlightButton(v.getId());
            resetSelecting();
            mode = 2;
            listener.startStabilize();
        } else if (viewId == R.id.btSelect) {
            clearSelection();
            highlightButton(v.getId());
            resetSelecting();
            mode = 4;
            listener.startSelect();
        } else if (viewId == R.id.btZoom) {
            // Zoom, unlike the other tools, keeps the current point selection.
            highlightButton(v.getId());
            resetSelecting();
            mode = 7;
            listener.startZoom();
        } else if (viewId == R.id.btMask) {
            clearSelection();
            highlightButton(v.getId());
            resetSelecting();
            mode = 3;
            sliderLayout.setVisibility(View.VISIBLE);
            // Progress 0 to 97 maps to a radius of 3 to 100. The default radius of 20 gives
            // progress 17.
            seekBar.setMax(97);
            seekBar.setProgress(maskRadius - 3);
            listener.startMaskMode();
            Bitmap iconBitmap = createMaskIcon();
            listener.startMaskEdit(getMaskRadius(), iconBitmap);
        } else if (viewId == R.id.btApagarMascara) {
            clearSelection();
            highlightButton(v.getId());
            resetSelecting();
            // This is the only branch that sets eraseMode; the start of onClick clears it for all
            // others.
            eraseMode = true;
            mode = 6;
            sliderLayout.setVisibility(View.VISIBLE);
            seekBar.setMax(97);
            seekBar.setProgress(maskRadius - 3);
            listener.clearMask();
            Bitmap iconBitmap = createMaskIcon();
            listener.startMaskEdit(getMaskRadius(), iconBitmap);
        } else {
            // An unknown id resets mode to 0. The next highlightButton then leaves the old button
            // highlighted.
            mode = 0;
        }
    }

    public void setShowRect(boolean shouldShow) {
        showRect = shouldShow;
    }

    public void setShowCircle(boolean shouldShow) {
        showCircle = shouldShow;
    }

    /**
     * Clear point selection
     */
    @SuppressLint("RestrictedApi")
    public void clearSelection() {
        ShapeStore.instance.forEachPoint(new ShapeStore.PointVisitor() {
            @Override
            public void visit(Point point) {
                point.setSelected(false);
            }
        });
    }

    /**
     * Find point by supplied coordinates and mark it as selected
     *
     * @param startPoint    touch point
     * @param endPoint      second point of the gesture
     * @param distanceScale scale applied to the search distance
     *
     * @return the found point, or null
     */
    public Point findPoint(Point startPoint, Point endPoint, float distanceScale) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        // The 10dp threshold is scaled by distanceScale. A drag longer than the threshold selects
        // nothing, yet its ends are kept for the selection rectangle.
        double dragDis = distanceScale * distanceThreshold;
        if (startPoint.distance(endPoint) > dragDis) return null;
        // The first active point in store order within range wins. Points selected earlier stay
        // selected.
        for (Point i : ShapeStore.instance.getPoints()) {
            if (!i.isActive()) continue;
            boolean nearStart = startPoint.isNear(i, dragDis);
            boolean nearEnd = i.isNearPosition(endPoint.getX(), endPoint.getY(), (float) dragDis);
            // select the found point
            if (nearStart || nearEnd) {
                i.setSelected(true);
                return i;
            }
        }
        return null;
    }

    /**
     * Find point by supplied coordinates and mark it as selected
     *
     * @param startPoint    touch point
     * @param endPoint      second point of the gesture
     * @param distanceScale scale applied to the search distance
     * @param fixed         value of {@link Point#isFixed()} that a matching point must have
     *
     * @return the found point, or null
     */
    public Point findPointFiltered(Point startPoint, Point endPoint, float distanceScale, boolean fixed) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        double dragDis = distanceScale * distanceThreshold;
        if (startPoint.distance(endPoint) > dragDis) return null;
        for (Point i : ShapeStore.instance.getPoints()) {
            boolean fixedMatches = fixed ? i.isFixed() : !i.isFixed();
            if (!(i.isActive() && fixedMatches)) continue;
            boolean nearStart = startPoint.isNear(i, dragDis);
            boolean nearEnd = i.isNearPosition(endPoint.getX(), endPoint.getY(), (float) dragDis);
            // select the found point
            if (nearStart || nearEnd) {
                i.setSelected(true);
                return i;
            }
        }
        return null;
    }

    /**
     * This returns the mask content under the brush and then clears that circle from the mask.
     */
    public Bitmap getEraseMask(float posX, float posY, float scale) {
        this.touchX = posX;
        this.touchY = posY;
        return layer.clearCircle(posX, posY, scale);
    }

    /**
     * This adds the brush circle to the mask and returns only the part the mask did not already
     * cover.
     */
    public Bitmap getKeepMask(float posX, float posY, float scale) {
        this.touchX = posX;
        this.touchY = posY;
        return layer.addCircle(posX, posY, scale);
    }

    /**
     * Draws the mask overlay, the selection rectangle and the brush circle onto the bitmap
     *
     * @param trimBitmap bitmap to draw on
     */
    public void drawOverlay(Bitmap trimBitmap, float scale) {
        // draw the mask layer
        layer.drawOnto(trimBitmap);
        Canvas canvas = new Canvas(trimBitmap);
        // The line width is in bitmap pixels: strokeWidth / scale, but never below 2. Scale 4
        // gives 2 and scale 0.5 gives 8.
        float lineWidth = Math.max(strokeWidth / scale, strokeWidth / 2);
        if (startPoint != null && endPoint != null && showRect) {
            // The gap is twice the dash. Dividing by scale keeps the on-screen dash length
            // constant.
            this.selectionPaint.setPathEffect(new DashPathEffect(new float[]{PathLayer.DASH_LENGTH / scale, (PathLayer.DASH_LENGTH * 2f) / scale}, 0));
            this.selectionPaint.setStrokeWidth(lineWidth);
            canvas.drawRect(startPoint.getX(), startPoint.getY(), endPoint.getX(), endPoint.getY(), this.selectionPaint);
        }
        if (showCircle) {
            this.circlePaint.setStrokeWidth(lineWidth);
            // The radius is divided by scale so the circle keeps its on-screen size.
            canvas.drawCircle(touchX, touchY, getMaskRadius() / scale, this.circlePaint);
        }
    }

    public void setLayerBitmap(Bitmap bitmap) {
        // null empties the mask. Otherwise the layer keeps a mutable ARGB_8888 copy, so the
        // caller's bitmap is left unchanged.
        if (bitmap == null)
            layer.clear();
        else
            layer.setBitmap(bitmap);
    }

    public static Bitmap getLayerBitmap() {
        // Null before the first getInstance or while the mask is empty.
        return instance != null ? instance.layer.bitmap : null;
    }

    public int getBrushSize() {
        return this.brushSize;
    }

    public static int getMaskRadius() {
        // Requires getInstance to have run first, since instance is dereferenced without a check.
        return instance.maskRadius;
    }

    public int getMode() {
        return mode;
    }

    public boolean isSelecting() {
        return selecting;
    }

    public void resetSelecting() {
        selecting = false;
    }

    public void markSelecting() {
        selecting = true;
    }

    public Bitmap createPreviewBitmap() {
        // The line runs from x 5 to brushSize + 5, leaving a 5px margin at each end of a 10px tall
        // strip.
        Bitmap previewBitmap = Bitmap.createBitmap(this.brushSize + 10, 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(previewBitmap);
        Point previewPoint = new Point(5f, 5f, this.brushSize + 5, 5f);
        previewPoint.drawPoint(canvas, 255, 1f);
        previewPoint.drawLine(canvas, 255, 1f, false, null);
        return previewBitmap;
    }

    public Bitmap createMaskIcon() {
        // The side is 2 * radius + 2 * strokeWidth, so the outline fits. Radius 20 gives 48px.
        Bitmap newPreviewBitmap = Bitmap.createBitmap(Math.round(getMaskRadius() * 2 + strokeWidth * 2), Math.round(getMaskRadius() * 2 + strokeWidth * 2), Bitmap.Config.ARGB_8888);
        Canvas icon = new Canvas(newPreviewBitmap);
        this.circlePaint.setStrokeWidth(strokeWidth);
        // Red only in mask mode 3. Erase mode 6 and all others get green.
        if (mode == 3)
            this.fillPaint.setColor(Color.RED);
        else
            this.fillPaint.setColor(Color.GREEN);
        icon.drawCircle(Math.round(newPreviewBitmap.getWidth() / 2f), Math.round(newPreviewBitmap.getHeight() / 2f), getMaskRadius(), this.fillPaint);
        icon.drawCircle(Math.round(newPreviewBitmap.getWidth() / 2f), Math.round(newPreviewBitmap.getHeight() / 2f), getMaskRadius(), this.circlePaint);
        return newPreviewBitmap;
    }

    public static int getAlpha() {
        // The fallbacks match the defaults a new layer starts with.
        return instance == null ? 150 : instance.alpha;
    }

    public static int getOverlayColor() {
        return instance == null ? Color.RED : instance.layer.getOverlayColor();
    }

    @SuppressLint("RestrictedApi")
    public void setFabVisible(boolean visible) {
        this.fab.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public interface EditListener {
        void clearMask();

        void startMove();

        void startSelect();

        void startStabilize();

        void prepareSequence();

        void startZoom();

        void startMaskMode();

        void deleteSelection();

        void startSequence(int tamanho, Bitmap preview);

        void startMaskEdit(int radius, Bitmap iconMask);
    }

    /**
     * A null bitmap means an empty mask. Its canvas is used only after bitmap has been checked or
     * recreated.
     */
    private class MaskLayer {
        public Bitmap bitmap;
        private BlurMaskFilter blurFilter;
        private Canvas canvas;
        private Paint erasePaint;
        private Paint overlayPaint;
        private float blurRadius = 0.1f;

        protected MaskLayer() {
            this.blurFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
            this.erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.overlayPaint.setAntiAlias(true);
            this.overlayPaint.setFilterBitmap(true);
            this.overlayPaint.setStyle(Paint.Style.FILL);
            this.overlayPaint.setColor(Color.RED);
            this.overlayPaint.setAlpha(150);
            this.overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            this.overlayPaint.setMaskFilter(blurFilter);
            this.erasePaint.setStyle(Paint.Style.FILL);
            this.erasePaint.setFilterBitmap(true);
            this.erasePaint.setColor(Color.RED);
            this.erasePaint.setMaskFilter(blurFilter);
        }

        public void setBitmap(Bitmap bmp) {
            this.bitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
            this.canvas = new Canvas(bitmap);
        }

        public BlurMaskFilter createBlurFilter(float scale) {
            float newScale = (1f / scale);
            // The blur is 10 percent of the on-screen brush radius, in bitmap pixels. Radius 20 at
            // scale 2 gives 1.0.
            float radius = blurRadius * (getMaskRadius() * newScale);
            return new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
        }

        public void drawOnto(Bitmap dst) {
            if (bitmap != null)
                new Canvas(dst).drawBitmap(this.bitmap, 0, 0, this.overlayPaint);
        }

        /**
         * Adds a blurred circle to the mask
         *
         * @param xPos    circle center x
         * @param yPos    circle center y
         * @param sInSize current scale
         *
         * @return the part of the circle that the mask did not cover before
         */
        public Bitmap addCircle(float xPos, float yPos, float sInSize) {
            if (bitmap == null) {
                // Created on the first stroke at the ShapeStore image size.
                bitmap = Bitmap.createBitmap(ShapeStore.getImageWidth(), ShapeStore.getImageHeight(), Bitmap.Config.ARGB_8888);
                this.canvas = new Canvas(bitmap);
            }
            // set the blur filter
            this.erasePaint.setMaskFilter(createBlurFilter(sInSize));
            // a new transparent bitmap to store our new masked brush
            Bitmap newBMP = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas newCanvas = new Canvas(newBMP);
            // set the xfermode to null
            this.erasePaint.setXfermode(null);
            float newScale = (1 / sInSize);
            float radius = getMaskRadius() * newScale;
            // draw the circle that acts as the brush
            newCanvas.drawCircle(xPos, yPos, radius, this.erasePaint);
            // keep only the part of the brush outside the current mask
            this.erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            // DST_OUT removes brush pixels wherever the mask already has alpha.
            newCanvas.drawBitmap(bitmap, 0, 0, this.erasePaint);
            this.erasePaint.setXfermode(null);
            // add the brush to the mask
            this.canvas.drawCircle(xPos, yPos, radius, this.erasePaint);
            return newBMP;
        }

        /**
         * Clears a blurred circle from the mask
         *
         * @param xPos    circle center x
         * @param yPos    circle center y
         * @param sInSize current scale
         *
         * @return the part of the mask inside the circle before clearing, or null without a mask
         */
        public Bitmap clearCircle(float xPos, float yPos, float sInSize) {
            // There is nothing to clear without a mask.
            if (bitmap == null) return null;
            // a new transparent bitmap to store our new masked brush
            Bitmap newBMP = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas newCanvas = new Canvas(newBMP);
            // set the blur filter
            this.erasePaint.setMaskFilter(createBlurFilter(sInSize));
            float newScale = (1 / sInSize);
            float radius = getMaskRadius() * newScale;
            // the brush is drawn plain, not in the CLEAR mode the last call left
            this.erasePaint.setXfermode(null);
            newCanvas.drawCircle(xPos, yPos, radius, this.erasePaint);
            // DST_IN keeps the mask only inside the brush.
            this.erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            newCanvas.drawBitmap(bitmap, 0, 0, this.erasePaint);
            // CLEAR must come after the snapshot above. erasePaint is left in CLEAR mode;
            // each call resets it before drawing.
            this.erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawCircle(xPos, yPos, radius, this.erasePaint);
            return newBMP;
        }

        public int getOverlayColor() {
            return this.overlayPaint.getColor();
        }

        public void setOverlayAlpha(int alpha) {
            this.overlayPaint.setAlpha(alpha);
        }

        public int getOverlayAlpha() {
            return this.overlayPaint.getAlpha();
        }

        public void clear() {
            // The canvas still targets the old bitmap. addCircle recreates both and clearCircle
            // returns early, so it is never drawn on.
            if (bitmap != null) this.bitmap = null;
        }
    }
}
