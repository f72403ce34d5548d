/*
 * Shows one video cell of a collage: a TextureVideoView child fills this layout and receives a
 * transform matrix, while the layout draws a still bitmap underneath when the video is not
 * rendering and strokes the cell path as a border while touched. The cell shape arrives as a Path
 * plus rectangles through the constructor, applyCollage, restoreCollage or setPath, each of which
 * rebuilds the path bounds and the hit-test Region. Gesture callbacks such as onScroll, onScale
 * and clampToBounds change userMatrix. getTransformMatrix then composes the base, rotate, user and
 * touch matrices into one shared buffer, and setDrawMatrix pushes it to the video. Playback events
 * from the video pass through this view to a single listener registered with setPlayerListener.
 */
package com.syneno.function.collage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.android.absbase.App;
import com.syneno.R;
import com.syneno.bean.BitmapBean;
import com.syneno.function.adjust.FilterAdjustItem;
import com.syneno.function.camera.filter.GPUImageFilterTools;
import com.syneno.function.collage.model.Collage;
import com.syneno.function.collage.model.CollageShape;
import com.syneno.media.gif.GifFrame;
import com.syneno.ui.view.ScaleManager;
import com.syneno.ui.view.TextureVideoView;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Serves as a CollageEditor for a video cell and as the video's own PlaybackCallback; several
 * editor operations, such as rotate, flip and refresh, have empty bodies here.
 */
public class CollageVideoView extends RelativeLayout implements CollageEditor, TextureVideoView.PlaybackCallback {
    /**
     * The border stroke width.
     */
    private static final int BORDER_WIDTH = App.getContext().getResources().getDimensionPixelSize(R.dimen.image_collage_border_width);
    /**
     * The x scale value.
     */
    private float scaleX = 1;
    /**
     * The y scale value.
     */
    private float scaleY = 1;
    /**
     * The scale x translate value.
     */
    private float offsetX = 0;
    /**
     * The scale y translate value.
     */
    private float offsetY = 0;
    /**
     * The translate x value.
     */
    private float translateX = 0;
    /**
     * The translate y value.
     */
    private float translateY = 0;
    /**
     * The path border paint.
     */
    private Paint borderPaint;
    /**
     * The default rect.
     */
    private RectF defaultRect;
    /**
     * The path.
     */
    private Path path = new Path();
    /**
     * The path region.
     */
    private Region region = new Region();
    /**
     * The path bounds.
     */
    private RectF pathBounds = new RectF();
    /**
     * Indicate is currently on touching.
     */
    private boolean touching = false;
    /**
     * Indicate is in change.
     */
    private boolean inChange = false;
    /**
     * The bitmap bean
     */
    private BitmapBean bitmapBean;
    /**
     * The collage
     */
    private Collage collage;
    /**
     * The collage layout rule
     */
    private CollageShape.CollageLayoutRule collageRule;
    /**
     * The original bitmap.
     */
    private Bitmap originalBitmap;
    /**
     * The transform matrix.
     */
    private Matrix baseMatrix, rotateMatrix, touchMatrix, fitMatrix;
    /**
     * Flag indicate is currently on touch.
     */
    private boolean scrolling = false;
    /**
     * The user transform matrix.
     */
    private Matrix userMatrix;
    /**
     * Paint for drawing bitmap.
     */
    private Paint bitmapPaint;
    /**
     * The draw matrix.
     */
    private Matrix drawMatrixBuffer;
    /**
     * The mapped bitmap rect.
     */
    private RectF bitmapRect;
    /**
     * Rectangles for the mapped bounds and the current rect.
     */
    private RectF tempRect, currentRect;
    /**
     * The gpu image filter
     */
    private GPUImageFilterTools.FilterHolder gpuFilter = null;
    /**
     * The render view.
     */
    private TextureVideoView videoView;
    /**
     * The video playback listener.
     */
    private TextureVideoView.PlaybackCallback playerListener;

    /**
     * The tag set for the listener.
     */
    private int listenerTag;

    /**
     * initViews must run first because it creates the matrices and rects that updateRect uses at
     * the end. No fit is computed here, so baseMatrix and fitMatrix stay identity until
     * setBitmapBean, applyCollage or commit runs.
     */
    public CollageVideoView(Context context, RectF rect, Path path, RectF firstRect, RectF secondRect,
                            Collage collage, CollageShape.CollageLayoutRule rule, BitmapBean bean) {
        super(context);
        bitmapBean = bean;
        initViews();
        defaultRect = rect;
        pathBounds = new RectF();
        region = new Region();
        this.path = path;
        this.path.computeBounds(pathBounds, false);
        // Clipping the path against its own bounds makes the region follow the path shape; the int
        // casts truncate fractional bounds toward zero.
        region.setPath(this.path, new Region((int) pathBounds.left, (int) pathBounds.top, (int) pathBounds.right, (int) pathBounds.bottom));
        this.collage = collage;
        collageRule = rule;
        updateRect(firstRect, secondRect);
    }

    /**
     * Inflation constructors build only the child and paints; collage, rule, bean and defaultRect
     * stay null until applyCollage or restoreCollage supplies them.
     */
    public CollageVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CollageVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Initialize views.
     */
    private void initViews() {
        videoView = new TextureVideoView(getContext());
        videoView.setAutoAdjustSize(false);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Added as a match-parent child so it covers the cell; dispatchDraw draws children after
        // the fallback bitmap, so the video sits on top.
        addView(videoView, layoutParams);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(getResources().getColor(R.color.accent_color));
        borderPaint.setStrokeWidth(BORDER_WIDTH);
        // This second setColor replaces the accent color set just above, so the border is stroked
        // in the selected color.
        borderPaint.setColor(getResources().getColor(R.color.collage_main_selected_color));
        // Used by getBitmap for the exported still; dispatchDraw draws with a null paint instead.
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setStyle(Paint.Style.FILL);
        bitmapPaint.setColor(Color.WHITE);
        baseMatrix = new Matrix();
        rotateMatrix = new Matrix();
        userMatrix = new Matrix();
        touchMatrix = new Matrix();
        drawMatrixBuffer = new Matrix();
        fitMatrix = new Matrix();
        bitmapRect = new RectF();
        tempRect = new RectF();
        currentRect = new RectF();
    }

    @Override
    public void translateBy(float x, float y) {
        // Corrects the delta for the rule's 180° rotation and flips; for example, (10, 5) under a
        // 180° rule with no flips becomes (-10, -5) before it is added to userMatrix.
        float[] transform = getAdjustedDelta(x, y);
        userMatrix.postTranslate(transform[0], transform[1]);
        onRectChanged(mapBounds(getTransformMatrix()));
        setDrawMatrix(getTransformMatrix());
    }

    @Override
    public float[] mapPoint(float x, float y) {
        // Returns the input scaled per axis by the rule's signs, so (3, 4) with only a horizontal
        // flip gives (-3, 4). Meanwhile the uncorrected (x, y) is added to userMatrix and the
        // video transform is updated.
        float[] transform = getAdjustedDelta(1, 1);
        userMatrix.postTranslate(x, y);
        onRectChanged(mapBounds(getTransformMatrix()));
        setDrawMatrix(getTransformMatrix());

        return new float[]{
                transform[0] * x,
                transform[1] * y
        };
    }


    @Override
    public Region getRegion() {
        return region;
    }

    @Override
    public void setIsTouch(boolean touch) {
        // Redraws only when the flag actually changes; the flag gates the border stroke in
        // dispatchDraw and is what hasChanged reports.
        if (touching != touch) {
            touching = touch;
            invalidateEditor();
        }

    }

    @Override
    public Path getPath() {
        return path;
    }

    @Override
    public void applyCollage(RectF rectF, Path path, RectF firstRect, RectF secondRect, Collage collage, CollageShape.CollageLayoutRule rule) {
        // Replaces the cell geometry. With a bean present, it clears every matrix, including the
        // user's pan and zoom, before refitting, so the content is recentered in the new shape.
        // Without a bean, only the rects are updated.
        defaultRect = rectF;
        this.path = path;
        this.path.computeBounds(pathBounds, false);
        region.setPath(this.path, new Region((int) pathBounds.left, (int) pathBounds.top, (int) pathBounds.right, (int)
                pathBounds.bottom));
        this.collage = collage;
        collageRule = rule;

        if (bitmapBean != null) {
            resetAll();
            // Must follow the region update above, because both fits are computed from
            // region.getBounds().
            computeFitMatrix();
            updateRect(firstRect, secondRect);
            setDrawMatrix(getTransformMatrix());
        } else {
            updateRect(firstRect, secondRect);
        }

    }

    @Override
    public void restoreCollage(RectF rectF, Path path, RectF firstRect, RectF secondRect, Collage collage, CollageShape.CollageLayoutRule rule) {
        defaultRect = rectF;
        this.path = path;
        this.path.computeBounds(pathBounds, false);
        region.setPath(this.path, new Region((int) pathBounds.left, (int) pathBounds.top, (int) pathBounds.right, (int)
                pathBounds.bottom));
        this.collage = collage;
        collageRule = rule;

        if (bitmapBean != null) {
            // Restoring keeps rotateMatrix and userMatrix, so the user pan and zoom survive; only
            // the base, buffer and fit are rebuilt.
            resetMatrices();
            computeFitMatrix();
            // updateRect resets touchMatrix and sets the video transform without a redraw; the
            // setDrawMatrix after it requests the repaint.
            updateRect(firstRect, secondRect);
            setDrawMatrix(getTransformMatrix());
        } else {
            updateRect(firstRect, secondRect);
        }

    }

    /**
     * Reset transform.
     */
    private void resetMatrices() {
        // Leaves rotateMatrix, userMatrix and touchMatrix untouched, whereas resetAll clears all
        // six matrices.
        baseMatrix.reset();
        drawMatrixBuffer.reset();
        fitMatrix.reset();
    }

    @Override
    public void setIsInChange(boolean change) {
        if (inChange != change) {
            inChange = change;
            invalidateEditor();
        }
    }

    @Override
    public boolean isEditing() {
        // Reports the same inChange flag as isInChange; while it is true, dispatchDraw skips the
        // bitmap and the video and draws at most the border.
        return inChange;
    }

    @Override
    public boolean isInChange() {
        return inChange;
    }

    @Override
    public Bitmap getOriginalBitmap() {
        return originalBitmap;
    }

    @Override
    public Integer getOriginalBitmapHashCode() {
        // Gives -1 when no still bitmap is held.
        return originalBitmap != null ? originalBitmap.hashCode() : -1;
    }

    @Override
    public void setOriginalBitmap(Bitmap bitmap) {
        // do noting
    }

    @Override
    public void mixBitmaps(Bitmap collageSource, Bitmap filterSource, boolean ignoreReplace) {
        // Stores collageSource as the still that dispatchDraw falls back to and loadBitmap
        // returns.
        originalBitmap = collageSource;
    }

    @Override
    public void setBitmapBean(BitmapBean bitmapBean) {
        // The bean's width and height are the content size that computeFitMatrix and mapBounds
        // use. Setting a bean discards all transforms and refits to the current region.
        this.bitmapBean = bitmapBean;
        resetAll();
        computeFitMatrix();
        setDrawMatrix(getTransformMatrix());
    }

    @Override
    public Bitmap getBitmap(int alpha) {
        // Renders the still bitmap, not a video frame, into a new view-sized ARGB_8888 bitmap
        // through a layer with the given alpha (0 transparent, 255 opaque). If anything throws,
        // such as a zero view size or a null source, the trace is printed and whatever result
        // exists by then is returned, possibly null.
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Bitmap source = loadBitmap(0);
            Canvas canvas = new Canvas(result);
            int count = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), alpha, Canvas.ALL_SAVE_FLAG);
            // matrix is the shared drawMatrixBuffer; nothing between here and drawBitmap rebuilds
            // it, so it still holds the fit-based transform when drawn.
            Matrix matrix = getDrawMatrix();
            RectF rect = mapBounds(matrix);
            adjustRectMatrix(rect, matrix);
            canvas.drawBitmap(source, matrix, bitmapPaint);
            canvas.restoreToCount(count);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return result;
    }

    @Override
    public void refresh() {
        // do nothing
    }

    public boolean isReady() {
        return false;
    }

    public GifFrame getGifBitmap() {
        return null;
    }


    public void setVideoPath(String path) {
        // Only hands the path to the video view; playback starts through setPlaying.
        videoView.setVideoFilePath(path);
    }

    @Override
    public void resetTransform() {
        // Resetting the transform here only pauses playback; the matrices stay as they are.
        videoView.pause();
    }

    @Override
    public void release() {
        // Refits and pushes the transform to the video before the video player is released.
        computeFitMatrix();
        setDrawMatrix(getTransformMatrix());
        videoView.release();
    }

    @Override
    public void redraw() {
        videoView.refresh();
    }


    @Override
    public void updateRect(RectF rectInput, RectF rectOutput) {
        // rectInput is the cell's own rect and rectOutput the rect it maps to; their top-left
        // difference becomes translateX/Y. Example: a 200×100 cell with a 4 px border gives scaleX
        // 196/200 = 0.98 and scaleY 96/100 = 0.96, and offsetX = translateX + 2. A zero-width rect
        // gives an infinite scale.
        currentRect.set(rectInput);
        translateX = rectOutput.left - rectInput.left;
        translateY = rectOutput.top - rectInput.top;
        // Calculate the scale value. Set scale x and y to ignore the stroke width.
        scaleX = (currentRect.width() - BORDER_WIDTH) / currentRect.width();
        scaleY = (currentRect.height() - BORDER_WIDTH) / currentRect.height();
        // Calculate the offset value. Ensure the clip area will not paint border.
        offsetX = translateX + BORDER_WIDTH / 2;
        offsetY = translateY + BORDER_WIDTH / 2;
        touchMatrix.reset();
        mapBounds(getTransformMatrix());
        // validate is false, so the video transform is set without a redraw; callers such as
        // applyCollage follow with setDrawMatrix, which does redraw.
        applyMatrix(getTransformMatrix(), false);
    }

    @Override
    public Collage getCollage() {
        return collage;
    }

    @Override
    public RectF getDefaultRect() {
        return defaultRect;
    }

    @Override
    public void setPath(Path resetPath) {
        // Copies the given path into the existing Path object instead of keeping the reference as
        // applyCollage does; the fits and rects are not recomputed.
        path.set(resetPath);
        path.computeBounds(pathBounds, false);
        region.setPath(this.path, new Region((int) pathBounds.left, (int) pathBounds.top, (int) pathBounds.right, (int)
                pathBounds.bottom));
    }

    @Override
    public void commit() {
        // Discards all user transforms and refits to the region, the same sequence as
        // setBitmapBean without changing the bean.
        resetAll();
        computeFitMatrix();
        setDrawMatrix(getTransformMatrix());
    }

    @Override
    public void flip(boolean horizontal) {
    }

    @Override
    public void invalidateEditor() {
        // postInvalidate queues a redraw of this layout; the video child is invalidated as well.
        postInvalidate();
        videoView.invalidate();
    }

    public RectF mapBounds(Matrix matrix) {
        // Maps the content rect (0, 0, bean width, bean height) through the matrix and returns it
        // in the shared tempRect, which the next call overwrites. Example: a 100×50 bean under
        // scale 2 and then translate (10, 0) gives (10, 0, 210, 100). With no bean, an empty rect
        // at the origin is returned.
        if (bitmapBean != null) {
            tempRect.set(0, 0, bitmapBean.width, bitmapBean.height);
            matrix.mapRect(tempRect);
            return tempRect;
        } else {
            tempRect.set(0, 0, 0, 0);
            return tempRect;
        }
    }


    public void onRectChanged(RectF rect) {
        // no do with video view
    }

    @Override
    public float getTranslateX() {
        return translateX;
    }

    @Override
    public float getTranslateY() {
        return translateY;
    }

    @Override
    public Bitmap loadBitmap(long time) {
        // Returns the same still bitmap whatever time is asked for.
        return originalBitmap;
    }

    @Override
    public RectF getCurrentRect() {
        return currentRect;
    }


    @Override
    public boolean containsPoint(float[] offsets) {
        // Computes the shift that would bring the drawn content back onto the view and writes its
        // negation into offsets. On an axis where the content is larger than the view, the shift
        // closes a gap at an edge; otherwise it centers the content. Example: view 500 tall,
        // content 300 tall at top 50 gives offsetY = (500 - 300)/2 - 50 = 50 and offsets[1] = -50.
        RectF rect = mapBounds(getDrawMatrix());
        RectF canvas = new RectF();

        float offsetX = 0;
        float offsetY = 0;

        if (rect.height() > getHeight()) {
            if (rect.top > 0) {
                offsetY = -rect.top;
            } else if (rect.bottom < getHeight()) {
                offsetY = getHeight() - rect.bottom;
            }
        } else {
            canvas.set(0, 0, getWidth(), getHeight());
            offsetY = (canvas.height() - rect.height()) / 2 + canvas.top - rect.top;
        }

        if (rect.width() > getWidth()) {
            if (rect.left > 0) {
                offsetX = -rect.left;
            } else if (rect.right < getWidth()) {
                offsetX = getWidth() - rect.right;
            }
        } else {
            canvas.set(0, 0, getWidth(), getHeight());
            offsetX = (canvas.width() - rect.width()) / 2 + canvas.left - rect.left;
        }

        offsets[0] = -offsetX;
        offsets[1] = -offsetY;

        // True when either shift exceeds a fifth of the view; getWidth() / 5 is integer division,
        // so a 502-wide view uses 100 as the threshold.
        return Math.abs(offsetX) > getWidth() / 5 || Math.abs(offsetY) > getHeight() / 5;
    }

    @Override
    public boolean hasChanged() {
        // Reports the touch flag, not whether any transform differs from its reset state.
        return touching;
    }

    @Override
    public BitmapBean getBitmapBean() {
        return bitmapBean;
    }


    @Override
    public void rotate(int degrees) {
    }

    @Override
    public void setFilterBitmap(Bitmap bitmap) {
        // A null or recycled bitmap clears every matrix without pushing a new transform to the
        // video; a usable one just reapplies the current transform.
        originalBitmap = bitmap;
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            setDrawMatrix(getTransformMatrix());
        } else {
            resetAll();
        }

    }


    /**
     * Create the fit matrix.
     */
    private void computeFitMatrix() {
        // Builds two fills of the bean's content size into the region bounds: baseMatrix from
        // ScaleManager with CENTER_CROP, used by getTransformMatrix for the video, and fitMatrix
        // computed below, used by getDrawMatrix for the still.
        baseMatrix.reset();
        if (bitmapBean == null) {
            // With no bean, baseMatrix is left as identity and fitMatrix keeps whatever it held.
            return;
        }

        float bitmapContentWidth = bitmapBean.width;
        float bitmapContentHeight = bitmapBean.height;

        ScaleManager.Size2 imageSizeIn = new ScaleManager.Size2(region.getBounds().width(), region.getBounds().height());
        // The bean size is cast to int here, dropping any fractional part.
        ScaleManager.Size2 imageSizeOut = new ScaleManager.Size2((int) bitmapContentWidth, (int) bitmapContentHeight);
        ScaleManager scaleManager = new ScaleManager(imageSizeIn, imageSizeOut);
        baseMatrix = scaleManager.getScaleMatrix(ScaleManager.ScaleType.CENTER_CROP);

        fitMatrix.reset();
        float scale;
        float deltaX;
        float deltaY;
        float rectWidth = region.getBounds().width();
        float rectHeight = region.getBounds().height();

        // Scales by the axis that leaves no gap and centers the overflow. Example: content 400×100
        // into a 100×100 region: 4 ≥ 1, so scale = 100/100 = 1, target width 400, and deltaX =
        // (100 - 400)/2 = -150. A zero height makes the ratios infinite or NaN.
        if (bitmapContentWidth / bitmapContentHeight >= rectWidth / rectHeight) {
            float newTargetWidth = bitmapContentWidth * rectHeight / bitmapContentHeight;
            deltaX = (rectWidth - newTargetWidth) / 2;
            deltaY = 0;
            scale = newTargetWidth / bitmapContentWidth;
        } else {
            deltaX = 0;
            float newTargetHeight = bitmapContentHeight * rectWidth / bitmapContentWidth;
            deltaY = (rectHeight - newTargetHeight) / 2;
            scale = rectWidth / bitmapContentWidth;
        }

        fitMatrix.postScale(scale, scale, 0, 0);
        fitMatrix.postTranslate(deltaX, deltaY);
        // bitmapRect ends as the content bounds under fitMatrix, for example (-150, 0, 250, 100)
        // in the case above.
        bitmapRect.set(0, 0, bitmapContentWidth, bitmapContentHeight);

        fitMatrix.mapRect(bitmapRect);
        bitmapRect.set(0, 0, bitmapContentWidth, bitmapContentHeight);
        fitMatrix.mapRect(bitmapRect);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // While not in change, the still is drawn under the fit-based matrix only when the video
        // is not rendering, then the video child draws over it; in change, neither is drawn.
        if (!inChange) {
            if (!videoView.isRendering()) {
                Bitmap bitmap = loadBitmap(0);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, getDrawMatrix(), null);
                }
            }

            super.dispatchDraw(canvas);
        }
        if (touching) {
            int transformSaveCount = canvas.save();
            // Scale comes before translate, so the offset is itself scaled: a path point x lands
            // at scaleX × (x + offsetX).
            canvas.scale(scaleX, scaleY);
            canvas.translate(offsetX, offsetY);
            canvas.drawPath(path, borderPaint);
            canvas.restoreToCount(transformSaveCount);
        }
    }


    /**
     * Both getTransformMatrix and getDrawMatrix rebuild and return the same drawMatrixBuffer, so a
     * result kept by a caller is overwritten by the next call to either one. The order is base,
     * then rotate, then the user pan/zoom in userMatrix, then touchMatrix; this one starts from the
     * center-crop baseMatrix.
     */
    public Matrix getTransformMatrix() {
        drawMatrixBuffer.reset();
        drawMatrixBuffer.set(baseMatrix);
        drawMatrixBuffer.postConcat(rotateMatrix);
        drawMatrixBuffer.postConcat(userMatrix);
        drawMatrixBuffer.postConcat(touchMatrix);
        return drawMatrixBuffer;
    }

    @Override
    public Matrix getDrawMatrix() {
        // Starts from fitMatrix instead of baseMatrix; dispatchDraw, getBitmap, containsPoint and
        // clampToBounds place the still and measure bounds with it.
        drawMatrixBuffer.reset();
        drawMatrixBuffer.set(fitMatrix);
        drawMatrixBuffer.postConcat(rotateMatrix);
        drawMatrixBuffer.postConcat(userMatrix);
        drawMatrixBuffer.postConcat(touchMatrix);
        return drawMatrixBuffer;
    }

    public Matrix getUserMatrix() {
        // Returns the live matrix, not a copy; a caller's changes show up in the next
        // getTransformMatrix or getDrawMatrix.
        return userMatrix;
    }

    /**
     * Set draw matrix.
     *
     * @param drawMatrix The draw matrix.
     */
    public void setDrawMatrix(Matrix drawMatrix) {
        // The matrix passed in is usually the shared drawMatrixBuffer; it goes to the video view's
        // setTransform and then a redraw is requested.
        videoView.setTransform(drawMatrix);
        drawMatrix.getValues(new float[9]);
        invalidateEditor();
    }

    /**
     * Apply transform matrix.
     *
     * @param drawMatrix The transform matrix.
     * @param validate   Flag indicate validate or not.
     */
    public void applyMatrix(Matrix drawMatrix, boolean validate) {
        // Same as setDrawMatrix, except the redraw is requested only when validate is true.
        videoView.setTransform(drawMatrix);
        drawMatrix.getValues(new float[9]);
        if (validate) {
            invalidateEditor();
        }
    }

    @Override
    public Integer getHashCode(boolean isThumbnail) {
        return 0;
    }

    @Override
    public void setFilterList(List<FilterAdjustItem> filterList, FilterAdjustItem filterItem) {
        if (videoView == null) {
            return;
        }
        // The holder is only stored in gpuFilter, where setFilterValue adjusts it.
        gpuFilter = new GPUImageFilterTools.FilterHolder(GPUImageFilterTools.createFilter(filterList, filterItem), filterItem);
    }

    @Override
    public void setFilter(GPUImageFilter filter) {
        if (videoView == null) {
            return;
        }
        gpuFilter = new GPUImageFilterTools.FilterHolder(filter);
    }

    @Override
    public void setFilterValue(int value) {
        if (gpuFilter != null) {
            gpuFilter.adjust(value);
        }
    }

    @Override
    public boolean onScrollBegin(float posX, float posY) {
        scrolling = true;
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    @Override
    public boolean onSingleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        return false;
    }

    @Override
    public void onDragEnd() {
    }

    @Override
    public boolean onScroll(float e1x, float e1y, float e2x, float e2y, float distanceX, float distanceY) {
        // Panning happens only while scrolling is false. onScrollBegin sets it; onTouchUp, onTouchDown
        // and clampToBounds clear it.
        if (!scrolling) {
            userMatrix.postTranslate(-distanceX, -distanceY);
            setDrawMatrix(getTransformMatrix());
        }
        return true;
    }

    @Override
    public boolean onRotateDelta(float degrees) {
        return false;
    }

    @Override
    public boolean canScroll(float x, float y) {
        return false;
    }

    @Override
    public boolean onScale(float xOff, float yOff, float factor) {
        // A NaN or infinite factor would poison userMatrix permanently, so it is rejected before
        // any matrix is touched.
        if (Float.isNaN(factor) || Float.isInfinite(factor)) {
            return false;
        }
        // drawMatrix is the shared buffer, so the postScale calls below on it only feed the bounds
        // test; the matrix that reaches the video is rebuilt from userMatrix at the end.
        Matrix drawMatrix = getTransformMatrix();
        RectF rect = mapBounds(drawMatrix);

        if (rect.width() * factor < getWidth() || rect.height() * factor < getHeight()) {
            drawMatrix.postScale(factor, factor, getWidth() / 2, getHeight() / 2);
            rect = mapBounds(drawMatrix);
            userMatrix.postScale(factor, factor, getWidth() / 2, getHeight() / 2);
            adjustRectMatrix(rect, null);

            final float[] values = new float[9];
            userMatrix.getValues(values);

            // The scale is capped at 1.5. setScale replaces userMatrix as a whole, so any pan
            // stored in it is dropped when the cap applies.
            if (values[Matrix.MSCALE_X] > 1.5) {
                userMatrix.setScale(1.5f, 1.5f, getWidth() / 2, getHeight() / 2);
            }
        } else {
            drawMatrix.postScale(factor, factor, xOff, yOff);
            rect = mapBounds(drawMatrix);
            userMatrix.postScale(factor, factor, xOff, yOff);
            adjustRectMatrix(rect, null);

            final float[] values = new float[9];
            userMatrix.getValues(values);

            if (values[Matrix.MSCALE_X] > 1.5) {
                userMatrix.setScale(1.5f, 1.5f, xOff, yOff);
            }
        }
        setDrawMatrix(getTransformMatrix());

        return true;
    }

    @Override
    public void onTouchUp() {
        scrolling = false;
    }

    @Override
    public void onTouchDown(float x, float y) {
        scrolling = false;
    }

    @Override
    public void clampToBounds(float x, float y) {
        // Pulls the drawn content, under the fit-based matrix, back to the view edges by
        // translating userMatrix. Example: view 500 wide, content 600 wide at left 30 with full
        // height: the left gap is closed by shifting -30.
        scrolling = false;
        RectF rect = mapBounds(getDrawMatrix());

        // When the content already covers the view on both axes, nothing changes and no redraw is
        // requested.
        if (rect.width() < getWidth() || rect.height() < getHeight() ||
                rect.left > 0 || rect.right < getWidth() ||
                rect.top > 0 || rect.bottom < getHeight()) {

            if (rect.width() < getWidth() || rect.height() < getHeight()) {
                if (rect.width() < getWidth()) {
                    if (rect.left < 0) {
                        userMatrix.postTranslate(-rect.left, 0);
                    }
                    if (rect.right > getWidth()) {
                        userMatrix.postTranslate(getWidth() - rect.right, 0);
                    }
                } else {
                    if (rect.left > 0) {
                        userMatrix.postTranslate(-rect.left, 0);
                    }
                    if (rect.right < getWidth()) {
                        userMatrix.postTranslate(getWidth() - rect.right, 0);
                    }
                }

                if (rect.height() > getHeight()) {
                    if (rect.top > 0) {
                        userMatrix.postTranslate(0, -rect.top);
                    }
                    if (rect.bottom < getHeight()) {
                        userMatrix.postTranslate(0, getHeight() - rect.bottom);
                    }
                } else {
                    if (rect.top < 0) {
                        userMatrix.postTranslate(0, -rect.top);
                    }
                    if (rect.bottom > getHeight()) {
                        userMatrix.postTranslate(0, getHeight() - rect.bottom);
                    }
                }

            } else {
                // Here the content covers both axes, so only edge gaps can exist; every test reads
                // the rect measured before any of these translations.
                if (rect.left > 0) {
                    userMatrix.postTranslate(-rect.left, 0);
                }
                if (rect.top > 0) {
                    userMatrix.postTranslate(0, -rect.top);
                }
                if (rect.right < getWidth()) {
                    userMatrix.postTranslate(getWidth() - rect.right, 0);
                }
                if (rect.bottom < getHeight()) {
                    userMatrix.postTranslate(0, getHeight() - rect.bottom);
                }
            }

            setDrawMatrix(getTransformMatrix());
        }
    }

    @Override
    public void onDoubleTap(float x, float y) {
        // A double tap only refreshes the video view; the zoom is not changed.
        videoView.refresh();
    }


    /**
     * Translate the correct offset..
     *
     * @param dx The offset x.
     * @param dy The delta y.
     * @return The translated offset.
     */
    public float[] getAdjustedDelta(float dx, float dy) {
        // Rotation is normalized into 0..359, so -180 becomes 180. At exactly 180, both components
        // flip sign, and each flip flag then negates its own axis. Example: (10, 5) with rotation
        // 180 and flipH gives (10, -5). Other angles, such as 90, leave the delta as it was.
        // Without a rule, the delta is returned unchanged.
        if (collageRule != null) {

            float[] delta = new float[2];
            // Translate rotate and scale degrees;
            int rotation = collageRule.rotationDegrees();
            boolean flipH = collageRule.isFlipHorizontal();
            boolean flipV = collageRule.isFlipVertical();
            rotation = ((rotation % 360) + 360) % 360;
            if (rotation != 0 && rotation == 180) {
                // Invert dx and dy.
                dx = -dx;
                dy = -dy;
            }
            dy = flipV ? -dy : dy;
            dx = flipH ? -dx : dx;
            delta[0] = dx;
            delta[1] = dy;
            return delta;
        } else {
            return new float[]{dx, dy};
        }
    }

    /**
     * Reset all transform.
     */
    public void resetAll() {
        // Returns every matrix to identity, including userMatrix and touchMatrix, so the composed
        // transform is identity until computeFitMatrix rebuilds base and fit.
        baseMatrix.reset();
        rotateMatrix.reset();
        drawMatrixBuffer.reset();
        userMatrix.reset();
        fitMatrix.reset();
        touchMatrix.reset();
    }

    private void adjustRectMatrix(RectF drawBounds, Matrix matrix) {
    }

    /**
     * Whether is playing.
     *
     * @return Whether is playing.
     */
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    /**
     * Set the playing flag.
     *
     * @param playing Indicate whether playing.
     */
    public void setPlaying(boolean playing) {
        // false calls stop rather than pause; pausePlayback is the pause path.
        if (playing) {
            videoView.start();
        } else {
            videoView.stop();
        }
    }

    /**
     * Seek to start time. 0.
     */
    public void seekToStart() {
        videoView.seekTo(0);
    }

    /**
     * Pause playback.
     */
    public void pausePlayback() {
        videoView.pause();
    }

    public void setPlayerListener(TextureVideoView.PlaybackCallback listener, int tag) {
        // Registers this view, not the listener, with the video under the tag, so every callback
        // passes through the forwarding methods below with the tag the video reports.
        playerListener = listener;
        listenerTag = tag;
        videoView.setPlaybackCallback(this, tag);
    }

    @Override
    public void onPrepared(MediaPlayer mp, int tag) {
        if (playerListener != null) {
            playerListener.onPrepared(mp, tag);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp, int tag) {
        if (playerListener != null) {
            playerListener.onCompletion(mp, tag);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent, int tag) {
        if (playerListener != null) {
            playerListener.onBufferingUpdate(mp, percent, tag);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height, int tag) {
        if (playerListener != null) {
            playerListener.onVideoSizeChanged(mp, width, height, tag);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra, int tag) {
        // With no listener, errors are reported as not handled.
        boolean handled = false;
        if (playerListener != null) {
            handled = playerListener.onError(mp, what, extra, tag);
        }
        return handled;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra, int tag) {
        boolean handled = false;
        if (playerListener != null) {
            handled = playerListener.onInfo(mp, what, extra, tag);
        }
        return handled;
    }
}
