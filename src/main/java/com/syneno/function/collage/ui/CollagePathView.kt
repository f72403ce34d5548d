/*
 * Draws one collage cell: a bitmap placed by a chain of matrices and clipped to the cell's path,
 * with a border while touched, plus GIF playback and a GPU filter preview. A new bitmap arrives
 * through mixBitmaps or setFilterBitmap into filterBitmap; computeBaseMatrix fits it to
 * defaultRect, and computeMatrix chains baseMatrix, rotateFlipMatrix, userMatrix and offsetMatrix
 * into a shared scratch matrix. setDrawMatrix copies that result into drawMatrix, which onDraw
 * uses, and redraw coalesces repaints through a main-looper handler. Gesture callbacks edit
 * userMatrix or rotateFlipMatrix, then rebuild the chain, so each edit survives later refits while
 * resetMatrices clears them.
 */
package com.syneno.function.collage.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Region
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.FrameLayout

import com.android.absbase.App
import com.syneno.app.Base2Activity
import com.syneno.R
import com.syneno.bean.BitmapBean
import com.syneno.function.Animations.ImageAnimation
import com.syneno.function.adjust.FilterAdjustItem
import com.syneno.function.camera.filter.GPUImageFilterTools
import com.syneno.function.collage.model.Collage
import com.syneno.function.collage.model.CollageShape.CollageLayoutRule
import com.syneno.media.gif.GifFrame
import com.syneno.ui.view.TextureVideoView

import java.io.IOException

import jp.co.cyberagent.android.gpuimage.GPUImageView
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

/**
 * Collage cell that draws a bitmap (or GIF frame) clipped to a path and handles touch transformations.
 */
class CollagePathView : FrameLayout, CollageEditor, GifFrame.FrameListener {
    /**
     * Fits the bitmap into defaultRect; first link of the chain, rebuilt by computeBaseMatrix and
     * cleared by both reset methods.
     */
    private val baseMatrix: Matrix = Matrix()
    /**
     * Accumulated turns and flips, pivoting on the centre of defaultRect; resetMatrices clears it,
     * restoreCollage keeps it and moves its pivot.
     */
    internal val rotateFlipMatrix: Matrix = Matrix()
    /**
     * Drags, pinches and replayed offsets; applied after the turns and flips, so its translations
     * act in the turned frame's output coordinates.
     */
    private val userMatrix: Matrix = Matrix()
    /**
     * Shift from defaultRect's origin to currentRect's origin, set only by updateRect and never
     * cleared by the reset methods.
     */
    private val offsetMatrix: Matrix = Matrix()
    /**
     * The matrix onDraw actually uses; getDrawMatrix hands out copies of it.
     */
    private val drawMatrix: Matrix = Matrix()
    /**
     * Scratch result of computeMatrix, overwritten on every call, so a caller that keeps or edits
     * the returned object sees it change.
     */
    private val resultMatrix: Matrix = Matrix()

    /**
     * The cell shape; setPath copies into this object, while applyCollage and restoreCollage swap
     * in the caller's path.
     */
    private var clipPath: Path? = null
    /**
     * Hit area built from clipPath, limited to pathBounds truncated to whole pixels.
     */
    private var region: Region? = null
    private val pathBounds: RectF = RectF()
    private val currentRect: RectF = RectF()

    private lateinit var maskPaint: Paint
    private lateinit var whitePaint: Paint
    private lateinit var borderPaint: Paint

    /**
     * Unfiltered source, used as the GPU preview's input; mixBitmaps only fills it when it is
     * still null.
     */
    private var originalBitmap: Bitmap? = null
    /**
     * The bitmap that is drawn and hit-tested; filter results and GIF frames replace it.
     */
    private var filterBitmap: Bitmap? = null
    /**
     * Zero when there is no original bitmap.
     */
    fun originalBitmapHashCode(): Int = originalBitmap?.hashCode() ?: 0
    override fun getHashCode(bitmapOrFilter: Boolean): Int? = originalBitmapHashCode()
    /**
     * Gates drawing and every gesture handler; true only while filterBitmap holds a usable bitmap.
     */
    private var hasBitmap: Boolean = false

    private var baseActivity: Base2Activity? = null
    /**
     * Last value given to setFilterValue, echoed back by renderFilterFrame.
     */
    var mCurrentPercentage: Int = 0
    private var filterHolder: GPUImageFilterTools.FilterHolder? = null
    private var gpuImageView: GPUImageView? = null
    private var bitmapBean: BitmapBean? = null

    // GIF / Video related
    private var videoIndex: Int = 0
    /**
     * Told when the GIF's single play ends, together with videoIndex.
     */
    private var mediaCallback: TextureVideoView.PlaybackCallback? = null
    /**
     * Decoder that plays the GIF once and pushes frames through setFrameBitmap while its listener
     * is attached.
     */
    private var gifDrawable: GifFrame? = null
    /**
     * Second decoder for the same file, kept stopped and used only for random access by
     * loadBitmap.
     */
    private var gifFrameSource: GifFrame? = null
    /**
     * Copy of the frame at gifDuration, reused by loadBitmap whenever the asked frame index equals
     * gifCurrentFrame.
     */
    private var gifFrameBitmap: Bitmap? = null
    private var gifCurrentFrame: Int = 0

    // Geometry
    private val bitmapRect: RectF = RectF()
    private val tempRect: RectF = RectF()
    /**
     * Cell rectangle whose size drives the fit in computeBaseMatrix and the pivot of every turn
     * and flip.
     */
    private var defaultRect: RectF = RectF()

    // Flip & offsets
    internal var flippedX: Boolean = false
    internal var flippedY: Boolean = false
    /**
     * Shift from currentRect to the outer rect, applied to the clip path in onDraw.
     */
    private var offsetX: Float = 0f
    private var offsetY: Float = 0f
    /**
     * offsetX/offsetY plus half the border width, used to place the shrunken border path.
     */
    private var centerOffsetX: Float = 0f
    private var centerOffsetY: Float = 0f
    /**
     * Factors that shrink the border path so a stroke of borderWidth stays inside currentRect.
     */
    private var scaleX = 1f
    private var scaleY = 1f
    private var preAttr: CollageLayoutRule? = null
    private var bitmapWidth: Float = 0f
    private var bitmapHeight: Float = 0f
    /**
     * Set by isEditing for non-GIF cells, cleared by onDragEnd.
     */
    private var dragging = false
    private var isTouching = false
    private var collage: Collage? = null
    /**
     * While true onDraw draws nothing and setAnimationImageMatrix jumps straight to its target.
     */
    private var isInChange: Boolean = false
    /**
     * Reused animation between two draw matrices; onDraw and getBitmap step it.
     */
    private var animation: ImageAnimation? = null
    /**
     * Filled by each animation step with the interpolated matrix.
     */
    private var transformation: Transformation? = null

    /**
     * Set by onScrollBegin and cleared on touch down, touch up and clampToBounds; onScroll moves
     * the image only while it is false.
     */
    private var isTranslating: Boolean = false
    /**
     * Fractional degrees carried between onRotateDelta calls.
     */
    private var rotateRest = 0f
    private var isAnimating: Boolean = false
    /**
     * Subtracted from the time given to loadBitmap before picking a GIF frame.
     */
    private var startOffset = 0


    /**
     * Posted by startGif for gifDuration after start: it stops and rewinds the GIF, repaints, then
     * reports the end.
     */
    private val playbackRunnable = object : Runnable {
        override fun run() {
            stopGif()
            rewindGif()
            invalidate()
            mediaCallback?.onCompletion(null, videoIndex)
        }
    }

    /**
     * Zero unless the bean's type is 1, the only type for which setBitmapBean builds decoders.
     */
    val gifDuration: Int
        get() = if (bitmapBean != null && bitmapBean!!.type == 1) bitmapBean!!.duration.toInt() else 0

    /**
     * Frame for time 0, which loadBitmap clamps to the first GIF frame, or filterBitmap when no
     * GIF is loaded.
     */
    val sourceBitmap: Bitmap?
        get() = loadBitmap(0L)

    constructor(
        context: Context, rectF: RectF, path: Path, currentRect: RectF?,
        outSideRect: RectF?, collage: Collage, preAttr: CollageLayoutRule
    ) : super(context) {
        setup(
            rectF,
            path,
            currentRect,
            outSideRect,
            collage,
            preAttr
        )
    }

    /**
     * Order matters here: the paints must exist before updateBorderColor, and defaultRect must be
     * set before updateRect, since offsetMatrix is built from it.
     */
    fun setup(
        rectF: RectF, path: Path, currentRect: RectF?,
        outSideRect: RectF?, collage: Collage, preAttr: CollageLayoutRule
    ) {
        // FrameLayout skips onDraw by default; this makes the bitmap drawing run.
        setWillNotDraw(false)
        if (isHardwareAccelerated) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }
        // The context must be a Base2Activity, or this cast throws ClassCastException.
        baseActivity = context as Base2Activity

        // DST_IN keeps existing pixels only where the path is painted, masking the bitmap on the
        // pre-P branch of onDraw.
        maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = dstInXfermode }
        whitePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.WHITE
        }
        borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // Replaced at the end of setup by updateBorderColor.
            color = resources.getColor(R.color.accent_color)
            strokeWidth = borderWidth.toFloat()
        }

        this.defaultRect = rectF
        clipPath = path
        path.computeBounds(pathBounds, false)
        region = Region().apply {
            setPath(clipPath, Region(
                pathBounds.left.toInt(), pathBounds.top.toInt(),
                pathBounds.right.toInt(), pathBounds.bottom.toInt()
            ))
        }

        this.collage = collage
        this.preAttr = preAttr

        // Without both rects the offsets, border scale and offsetMatrix keep their previous
        // values.
        if (currentRect != null && outSideRect != null) {
            updateRect(currentRect, outSideRect)
        }
        updateBorderColor()

    }

    override fun setOriginalBitmap(originalBitmap: Bitmap?) {
        this.originalBitmap = originalBitmap
    }

    override fun getOriginalBitmap(): Bitmap? {
        // Null when no original bitmap is held.
        return originalBitmap?.let { Bitmap.createBitmap(it) }
    }

    override fun getOriginalBitmapHashCode(): Int? {
        return originalBitmapHashCode()
    }

    fun setHasBitmap(hasBitmap: Boolean) {
        this.hasBitmap = hasBitmap
    }

    /**
     * True only when a bean is set and the play decoder was built.
     */
    fun hasGif(): Boolean = bitmapBean != null && gifDrawable != null

    /**
     * With isOnlyFilter the geometry stays as it is and only the pixels change; otherwise all
     * matrices are rebuilt from scratch.
     */
    override fun mixBitmaps(bitmap: Bitmap?, originalBitmap: Bitmap?, isOnlyFilter: Boolean) {
        filterBitmap = bitmap
        if (this.originalBitmap == null && originalBitmap != null) {
            this.originalBitmap = originalBitmap
        }

        if (!isOnlyFilter) {
            // A missing or recycled bitmap leaves the cell empty with identity matrices.
            if (bitmap == null || bitmap.isRecycled) {
                hasBitmap = false
                resetMatrices()
            } else {
                hasBitmap = true
                // Reset first, so applyOrientation replays the rule once rather than adding to
                // earlier turns, offsets and flips.
                resetMatrices()
                computeBaseMatrix()
                applyOrientation()
                setDrawMatrix(computeMatrix())
            }
        } else {
            hasBitmap = true
            invalidate()
        }
    }

    override fun setBitmapBean(bean: BitmapBean?) {
        bitmapBean = bean
        // The previous drawable is detached and stopped, and its pending end dropped, before it is
        // replaced, so it cannot keep playing or report its end behind the new bean.
        gifDrawable?.apply {
            setFrameListener(null)
            stop()
        }
        removeCallbacks(playbackRunnable)
        gifDrawable = null
        gifFrameSource = null

        if (bean != null && bean.type == 1) {
            try {
                gifDrawable = GifFrame(bean.path).apply {
                    // Plays once; playbackRunnable then handles the end.
                    setLoopCount(1)
                }
                // Stopped at once so it only serves frame lookups and never plays.
                gifFrameSource = GifFrame(bean.path).apply { stop() }
                gifFrameBitmap = gifFrameSource?.getFrameAt(gifDuration)
                // The frame is copied into a new ARGB_8888 bitmap held by this view.
                gifFrameBitmap = gifFrameBitmap?.let { bitmap ->
                    Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888).apply {
                        Canvas(this).drawBitmap(bitmap, 0f, 0f, null)
                    }
                }
                // Index of the cached frame, compared in loadBitmap to skip decoding.
                gifCurrentFrame = gifFrameSource!!.getFrameIndex(gifDuration)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Empties the cell: no bitmap, identity matrices, no source and no GIF.
     */
    override fun resetTransform() {
        mixBitmaps(null, null, false)
        originalBitmap = null
        setBitmapBean(null)
    }

    /**
     * Restarts GIF playback for a GIF bean and does nothing otherwise.
     */
    override fun release() {
        if (bitmapBean?.type == 1) {
            startGif()
        }
    }

    /**
     * Stops GIF playback for a GIF bean and does nothing otherwise.
     */
    override fun invalidateEditor() {
        if (bitmapBean?.type == 1) {
            stopGif()
        }
    }

    /**
     * Frames from the playing GIF replace the drawn bitmap without touching the matrices.
     */
    override fun setFrameBitmap(bitmap: Bitmap) {
        if (bitmapBean != null && bitmapBean?.type == 1) {
            filterBitmap = bitmap
            invalidate()
        }
    }

    /**
     * baseMatrix is not refitted, so the new bitmap is placed with the scale worked out for the
     * previous one.
     */
    override fun setFilterBitmap(bitmap: Bitmap) {
        filterBitmap = bitmap
        if (!bitmap.isRecycled) {
            hasBitmap = true
            setDrawMatrix(computeMatrix())
        } else {
            hasBitmap = false
            resetMatrices()
        }
    }

    /**
     * Centre-crop fit: the side that would fall short fills defaultRect and the other overflows
     * equally on both ends. Example: 400x300 into 200x200 gives scale 200/300 ≈ 0.667, width ≈
     * 266.7 and tx ≈ -33.3; 300x600 into 200x200 gives the same scale, height 400 and ty = -100.
     */
    private fun computeBaseMatrix() {
        baseMatrix.reset()
        filterBitmap?.let { bitmap ->
            val srcWidth = bitmap.width.toFloat()
            val srcHeight = bitmap.height.toFloat()
            bitmapWidth = srcWidth
            bitmapHeight = srcHeight
            val dstWidth = defaultRect.width()
            val dstHeight = defaultRect.height()
            var tx = 0f; var ty = 0f; var scale: Float

            if (srcWidth / srcHeight >= dstWidth / dstHeight) {
                scale = dstHeight / srcHeight
                tx = (dstWidth - srcWidth * scale) / 2
            } else {
                scale = dstWidth / srcWidth
                ty = (dstHeight - srcHeight * scale) / 2
            }

            baseMatrix.postScale(scale, scale, 0f, 0f)
            baseMatrix.postTranslate(tx, ty)
            // Bounds of the fitted bitmap in cell coordinates.
            bitmapRect.set(0f, 0f, srcWidth, srcHeight)
            baseMatrix.mapRect(bitmapRect)
        }
    }

    /**
     * Replays the layout rule's turn, offset and flips into the matrices without redrawing;
     * callers follow with setDrawMatrix and must reset first, or each call adds the rule again.
     */
    fun applyOrientation() {
        preAttr?.let { attr ->
            val rotation = attr.rotationDegrees()
            val offset = attr.dragOffset()
            val flipX = attr.isFlipHorizontal()
            val flipY = attr.isFlipVertical()
            if (rotation != 0) rotateBy(rotation)
            if (offset.x != 0f || offset.y != 0f) moveBy(offset.x, offset.y)
            if (flipX) flipBy(true)
            if (flipY) flipBy(false)
        }
    }

    /**
     * Turns a delta into the oriented frame: a turn of 180 negates both axes and each flip negates
     * its own axis; turns of 90 or 270 leave it unchanged. Example: -180 normalises to 180, so (5,
     * 3) becomes (-5, -3), and with a horizontal flip (5, -3).
     */
    fun mapOrientedOffset(dx: Float, dy: Float): FloatArray {
        preAttr?.let { attr ->
            var tx = dx
            var ty = dy
            val rotation = attr.rotationDegrees()
            val flipX = attr.isFlipHorizontal()
            val flipY = attr.isFlipVertical()

            val rotationNorm = ((rotation % 360) + 360) % 360
            if (rotationNorm == 180) {
                tx = -tx
                ty = -ty
            }
            if (flipY) ty = -ty
            if (flipX) tx = -tx

            return floatArrayOf(tx, ty)
        }
        // Without a rule the delta passes through.
        return floatArrayOf(dx, dy)
    }

    override fun getDefaultRect(): RectF = defaultRect

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
    }

    /**
     * The border is drawn after the children, so it stays on top of the GPU preview, and only
     * while the cell is touched.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (!isTouching) return

        val layer = canvas.save()
        canvas.scale(scaleX, scaleY)
        canvas.translate(centerOffsetX, centerOffsetY)
        clipPath?.let { path ->
            borderPaint.let { paint ->
                canvas.drawPath(path, paint)
            }
        }
        canvas.restoreToCount(layer)
    }

    /**
     * The offscreen layer keeps the DST_IN mask from erasing pixels outside this view's own
     * drawing.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!hasBitmap) return

        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null, Canvas.ALL_SAVE_FLAG)
        // The layer is dropped empty, so nothing is drawn while a change is in progress.
        if (isInChange) {
            canvas.restoreToCount(layer)
            return
        }

        val anim = animation
        val current = transformation
        // Each frame advances the animation; an unchanged matrix just asks for another frame, a
        // new one is stored and repainted through redraw.
        if (anim != null && !anim.hasEnded()) {
            anim.getTransformation(
                AnimationUtils.currentAnimationTimeMillis(),
                current
            )
            current?.let {
                if (it.matrix == getDrawMatrix()) invalidate()
                else setDrawMatrix(it.matrix)
            }
        } else {
            isAnimating = false
        }

        filterBitmap?.let { bitmap ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P || childCount > 0) {
                canvas.translate(offsetX, offsetY)
                clipPath?.let { clipPath ->
                    canvas.clipPath(clipPath)
                }
                canvas.translate(-offsetX, -offsetY)
                canvas.drawBitmap(bitmap, drawMatrix, whitePaint)
            } else {
                canvas.drawBitmap(bitmap, drawMatrix, whitePaint)
                canvas.translate(offsetX, offsetY)
                clipPath?.let { clipPath ->
                    maskPaint.let { paint ->
                        canvas.drawPath(clipPath, paint)
                    }
                }
                canvas.translate(-offsetX, -offsetY)
            }
        }
        canvas.restoreToCount(layer)
    }

    /**
     * With isRender true it creates the GPU preview once, sized to the bitmap and fed the
     * original, then lines it up with drawMatrix on every call. With false it captures the preview
     * later on the view's queue, feeds the capture back through mixBitmaps keeping the geometry,
     * and removes the view.
     */
    fun renderFilterFrame(isRender: Boolean): Int {
        if (isRender) {
            var view = gpuImageView
            if (view == null) {
                removeAllViews()
                view = GPUImageView(context, null)
                gpuImageView = view
                addView(view, LayoutParams(bitmapWidth.toInt(), bitmapHeight.toInt()))
                originalBitmap?.let { bitmap ->
                    if (!bitmap.isRecycled) view.setImage(bitmap)
                }
            }

            val values = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
            drawMatrix.getValues(values)
            val tx = values[Matrix.MTRANS_X]
            val ty = values[Matrix.MTRANS_Y]
            // For a uniform scale s turned by θ, the second column is (-s·sinθ, s·cosθ), so its
            // length is s: s = 2 and θ = 30 give (-1, 1.732) and a length of 2. The angle comes
            // from atan2(s·sinθ, s·cosθ) = θ.
            val scaleFactor = Math.hypot(values[Matrix.MSKEW_X].toDouble(), values[Matrix.MSCALE_Y].toDouble()).toFloat()

            var rotationAngle = Math.toDegrees(
                Math.atan2(values[Matrix.MSKEW_Y].toDouble(), values[Matrix.MSCALE_Y].toDouble())
            ).toFloat()

            val bounds = mapBitmapRect(drawMatrix)
            val centerX = bounds.centerX()
            val centerY = bounds.centerY()
            // The preview is laid out at the origin with the bitmap's size, so these translations
            // move its centre onto the bounds' centre. Example: a 400x300 bitmap with bounds
            // centred at (150, 100) gives (-50, -50).
            view.translationX = centerX - bitmapWidth / 2
            view.translationY = centerY - bitmapHeight / 2
            view.scaleX = scaleFactor
            view.scaleY = scaleFactor
            // Each flip mirrors the preview's scale and reverses the direction of its turn.
            if (flippedX) {
                view.scaleX = -1 * scaleFactor
                rotationAngle = -rotationAngle
            }
            if (flippedY) {
                view.scaleY = -1 * scaleFactor
                rotationAngle = -rotationAngle
            }
            view.rotation = rotationAngle
            return mCurrentPercentage
        }

        // Without a preview nothing is captured, and the current percentage is still returned.
        gpuImageView?.let { view ->
            view.post(Runnable {
                try {
                    val bitmap = view.capture()
                    mixBitmaps(bitmap, bitmap, true)
                    removeAllViews()
                    gpuImageView = null
                } catch (error: InterruptedException) {
                    error.printStackTrace()
                }
            })
        }
        return mCurrentPercentage
    }

    /**
     * Drops the GPU preview without capturing it, so filterBitmap keeps its last pixels.
     */
    override fun refresh() {
        gpuImageView?.let {
            try {
                removeAllViews()
                gpuImageView = null
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The holder is rebuilt with the adjust item only when setFilter actually installed this
     * filter.
     */
    override fun setFilterList(filters: List<FilterAdjustItem>, currentAdjustItem: FilterAdjustItem) {
        val filter = GPUImageFilterTools.createFilter(filters, currentAdjustItem)
        setFilter(filter)
        // the seek bar moves the item's own setting
        if (gpuImageView?.filter === filter) filterHolder = GPUImageFilterTools.FilterHolder(filter, currentAdjustItem)
        gpuImageView?.requestRender()
    }

    /**
     * Only the first filter is installed; later calls are ignored while the preview already holds
     * one.
     */
    override fun setFilter(filter: GPUImageFilter) {
        gpuImageView?.let { view ->
            if (view.filter == null) {
                filterHolder = GPUImageFilterTools.FilterHolder(filter)
                view.setFilter(filter)
                filterHolder?.init()
            }
        }
    }

    /**
     * The value is stored even without a preview, so a later renderFilterFrame returns it.
     */
    override fun setFilterValue(percentage: Int) {
        mCurrentPercentage = percentage
        filterHolder?.adjust(mCurrentPercentage)
        gpuImageView?.requestRender()
    }

    /**
     * Repaints only on a real change, which shows or hides the border.
     */
    override fun setIsTouch(isTouching: Boolean) {
        if (this.isTouching != isTouching) {
            this.isTouching = isTouching
            redraw()
        }
    }

    override fun hasChanged(): Boolean = isTouching

    /**
     * The live matrix, not a copy.
     */
    fun getUserMatrix(): Matrix = userMatrix

    override fun getPath(): Path? = clipPath

    override fun getRegion(): Region? = region

    /**
     * Copies into the existing path, so the clipPath and region objects stay the same; without a
     * path nothing changes.
     */
    override fun setPath(path: Path) {
        clipPath?.set(path)
        clipPath?.computeBounds(pathBounds, false)
        region?.setPath(clipPath, Region(
            pathBounds.left.toInt(), pathBounds.top.toInt(),
            pathBounds.right.toInt(), pathBounds.bottom.toInt()
        ))
    }

    /**
     * Example: outer rect at (10, 20) and current at (30, 50) give offsets (-20, -30); a 200-pixel
     * width with a 4-pixel border gives scale 0.98. borderWidth / 2 is integer division, so an odd
     * width rounds down. The draw matrix is refreshed without a repaint.
     */
    override fun updateRect(currentRect: RectF, outSideRect: RectF) {
        this.currentRect.set(currentRect)
        offsetX = outSideRect.left - this.currentRect.left
        offsetY = outSideRect.top - this.currentRect.top
        scaleX = (this.currentRect.width() - borderWidth) / this.currentRect.width()
        scaleY = (this.currentRect.height() - borderWidth) / this.currentRect.height()
        centerOffsetY = offsetY + borderWidth / 2
        centerOffsetX = offsetX + borderWidth / 2
        offsetMatrix.reset()
        offsetMatrix.postTranslate(defaultRect.left - this.currentRect.left, defaultRect.top - this.currentRect.top)
        applyRectMatrix(mapBitmapRect(computeMatrix()), null)
        setDrawMatrixOptional(computeMatrix(), false)
    }

    override fun getCurrentRect(): RectF = currentRect

    override fun getCollage(): Collage? = collage

    override fun commit() {}
    /**
     * Full rebuild: the user's moves, turns and flips are dropped and the rule is replayed.
     * computeBaseMatrix must precede updateRect, and both must precede applyOrientation.
     */
    override fun applyCollage(
        rectF: RectF, path: Path, currentRect: RectF, outSideRect: RectF,
        collage: Collage, preAttr: CollageLayoutRule
    ) {
        resetMatrices()
        defaultRect = rectF
        clipPath = path
        clipPath?.computeBounds(pathBounds, false)
        region?.setPath(clipPath, Region(
            pathBounds.left.toInt(), pathBounds.top.toInt(),
            pathBounds.right.toInt(), pathBounds.bottom.toInt()
        ))
        this.collage = collage
        this.preAttr = preAttr
        if (filterBitmap != null && !filterBitmap!!.isRecycled) {
            hasBitmap = true
            computeBaseMatrix()
            updateRect(currentRect, outSideRect)
            applyOrientation()
            setDrawMatrix(computeMatrix())
        } else {
            updateRect(currentRect, outSideRect)
            hasBitmap = false
        }
    }

    /**
     * Unlike applyCollage, the user's edits survive; only the fit and the draw matrix are rebuilt.
     */
    override fun restoreCollage(
        rectF: RectF, path: Path, currentRect: RectF, outSideRect: RectF,
        collage: Collage, preAttr: CollageLayoutRule
    ) {
        resetBaseMatrices()
        // Turns and flips pivot on the cell's centre, which moves by half the change of its size.
        val dx = (rectF.width() - defaultRect.width()) / 2
        val dy = (rectF.height() - defaultRect.height()) / 2
        // The result is T(dx)·M·T(-dx): a turn about x = 100 in a 200-wide cell becomes a turn
        // about x = 150 once the cell is 300 wide (dx = 50).
        rotateFlipMatrix.preTranslate(-dx, -dy)
        rotateFlipMatrix.postTranslate(dx, dy)
        defaultRect = rectF
        clipPath = path
        clipPath?.computeBounds(pathBounds, false)
        region?.setPath(clipPath, Region(
            pathBounds.left.toInt(), pathBounds.top.toInt(),
            pathBounds.right.toInt(), pathBounds.bottom.toInt()
        ))
        this.collage = collage
        this.preAttr = preAttr
        if (filterBitmap != null && !filterBitmap!!.isRecycled) {
            hasBitmap = true
            computeBaseMatrix()
            updateRect(currentRect, outSideRect)
            // the rule's turn, offset and flips are still in rotateFlipMatrix and userMatrix
            setDrawMatrix(computeMatrix())
        } else {
            updateRect(currentRect, outSideRect)
            hasBitmap = false
        }
    }

    /**
     * offsetMatrix is left as is; updateRect owns it.
     */
    fun resetMatrices() {
        baseMatrix.reset()
        rotateFlipMatrix.reset()
        resultMatrix.reset()
        userMatrix.reset()
        drawMatrix.reset()
        flippedX = false
        flippedY = false
    }

    /**
     * Keeps rotateFlipMatrix, userMatrix and offsetMatrix so a layout change does not lose the
     * user's edits.
     */
    private fun resetBaseMatrices() {
        baseMatrix.reset()
        resultMatrix.reset()
        drawMatrix.reset()
    }

    /**
     * One ImageAnimation is reused and restarted from the current draw matrix to the target over
     * animationDuration; onDraw then steps it frame by frame.
     */
    fun setAnimationImageMatrix(matrix: Matrix) {
        if (!isInChange) {
            isAnimating = true
            if (transformation == null) transformation = Transformation()
            if (animation == null) {
                animation = ImageAnimation(getDrawMatrix(), matrix)
                animation!!.setDuration(animationDuration)
            }
            animation!!.setStartMatrix(getDrawMatrix())
            animation!!.setEndMatrix(matrix)
            animation!!.start()
            redraw()
        } else {
            setDrawMatrix(matrix)
        }
    }

    /**
     * Example with startOffset 1000 and gifDuration 3000: time 500 gives 0, 2500 gives 1500, and
     * 5000 is clamped to 3000. The cached copy is returned when the index matches; otherwise the
     * frame is decoded.
     */
    override fun loadBitmap(time: Long): Bitmap? {
        if (gifFrameSource != null) {
            val delta = when {
                time <= startOffset -> 0L
                time >= startOffset + gifDuration -> gifDuration.toLong()
                else -> time - startOffset
            }
            val index = gifFrameSource?.getFrameIndex(delta.toInt())
            return when {
                index == null -> null
                index != gifCurrentFrame -> gifFrameSource?.getFrame(index)
                else -> gifFrameBitmap
            }
        }
        // Without a GIF the drawn bitmap is returned whatever the time.
        return filterBitmap
    }

    override fun getBitmapBean(): BitmapBean? = bitmapBean

    fun getGifBitmap(): GifFrame? = gifDrawable

    /**
     * Also drops a pending end, so a stopped GIF never reports completion.
     */
    fun stopGif() {
        gifDrawable?.let { drawable ->
            removeCallbacks(playbackRunnable)
            drawable.setFrameListener(null)
            drawable.stop()
        }
    }

    fun rewindGif() {
        gifDrawable?.seekTo(0)
    }

    /**
     * Any earlier end is cancelled before scheduling, so only one end is pending at a time.
     */
    fun startGif() {
        gifDrawable?.let { drawable ->
            drawable.setFrameListener(this@CollagePathView)
            drawable.seekTo(0)
            drawable.start()
            removeCallbacks(playbackRunnable)
            postDelayed(playbackRunnable, gifDuration.toLong())
        }
    }

    fun setVideoPath(string: String) {
    }

    /**
     * Set up media callback
     * @param mediaPlayerCallback Video Playback Callback
     * @param videoIndex Video index
     */
    fun setMediaCallback(mediaPlayerCallback: TextureVideoView.PlaybackCallback, videoIndex: Int) {
        this.mediaCallback = mediaPlayerCallback
        this.videoIndex = videoIndex
    }

    /**
     * Each postConcat applies later in the chain: fit, then turn and flip, then user edits, then
     * the rect offset. The returned object is the shared resultMatrix.
     */
    fun computeMatrix(): Matrix {
        resultMatrix.reset()
        resultMatrix.set(baseMatrix)
        resultMatrix.postConcat(rotateFlipMatrix)
        resultMatrix.postConcat(userMatrix)
        resultMatrix.postConcat(offsetMatrix)
        return resultMatrix
    }

    /**
     * A copy, so callers cannot alter what is drawn without setDrawMatrix.
     */
    override fun getDrawMatrix(): Matrix = Matrix(drawMatrix)

    /**
     * Copies the values, so the caller may go on changing its matrix afterwards.
     */
    fun setDrawMatrix(matrix: Matrix) {
        drawMatrix.set(matrix)
        redraw()
    }

    fun setDrawMatrixOptional(m: Matrix, invalidate: Boolean) {
        drawMatrix.set(m)
        if (invalidate) redraw()
    }

    /**
     * The pivot is the centre of defaultRect in the coordinates after baseMatrix.
     */
    override fun rotate(degrees: Int) {
        rotateFlipMatrix.postRotate(
            degrees.toFloat(),
            defaultRect.width() / 2,
            defaultRect.height() / 2
        )
        setDefaultRect(mapBitmapRect(computeMatrix()))
        setDrawMatrix(computeMatrix())
    }

    override fun flip(horizontal: Boolean) {
        if (horizontal) {
            flippedX = !flippedX
            rotateFlipMatrix.postScale(
                -1f, 1f,
                defaultRect.width() / 2,
                defaultRect.height() / 2
            )
        } else {
            flippedY = !flippedY
            rotateFlipMatrix.postScale(
                1f, -1f,
                defaultRect.width() / 2,
                defaultRect.height() / 2
            )
        }
        setDefaultRect(mapBitmapRect(computeMatrix()))
        setDrawMatrix(computeMatrix())
    }

    /**
     * At most one message is queued at a time; the handler calls invalidate on the main looper.
     */
    override fun redraw() {
        if (!redrawHandler.hasMessages(invalidateWhat)) {
            redrawHandler.sendEmptyMessage(invalidateWhat)
        }
    }

    /**
     * Returns the shared tempRect, overwritten by the next call; a zero rect when there is no
     * bitmap.
     */
    fun mapBitmapRect(matrix: Matrix): RectF {
        return filterBitmap?.let { bitmap ->
            tempRect.set(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
            matrix.mapRect(tempRect)
            tempRect
        } ?: run {
            tempRect.set(0f, 0f, 0f, 0f)
            tempRect
        }
    }

    override fun getTranslateX(): Float = offsetX
    override fun getTranslateY(): Float = offsetY
    fun getBitmapWidth(): Int = bitmapWidth.toInt()
    fun getBitmapHeight(): Int = bitmapHeight.toInt()

    override fun onSingleTap(x: Float, y: Float): Boolean = true
    override fun onDoubleTap(x: Float, y: Float) {}

    override fun onSingleTapUp(x: Float, y: Float): Boolean = false

    /**
     * Works out the shift that would centre an image smaller than the view, or pull in an edge of
     * a larger one that leaves a gap, and writes it negated into data. Example: width 500 and an
     * image 300 wide at left 50 give dx = 50, which is under 500 / 5 = 100, so false.
     */
    override fun containsPoint(data: FloatArray): Boolean {
        val rect = mapBitmapRect(getDrawMatrix())
        var dx = 0f
        var dy = 0f
        val tempRect = RectF()

        if (rect.height() > height) {
            when {
                rect.top > 0 -> dy = -rect.top
                rect.bottom < height -> dy = height - rect.bottom
            }
        } else {
            tempRect.set(0f, 0f, width.toFloat(), height.toFloat())
            dy = tempRect.top + (tempRect.height() - rect.height()) / 2 - rect.top
        }

        if (rect.width() > width) {
            when {
                rect.left > 0 -> dx = -rect.left
                rect.right < width -> dx = width - rect.right
            }
        } else {
            tempRect.set(0f, 0f, width.toFloat(), height.toFloat())
            dx = tempRect.left + (tempRect.width() - rect.width()) / 2 - rect.left
        }

        data[0] = -dx
        data[1] = -dy

        return Math.abs(dx) > width / 5 || Math.abs(dy) > height / 5
    }

    override fun canScroll(x: Float, y: Float): Boolean {
        return hasBitmap
    }

    /**
     * Scroll distances run from the new point to the old one, so they are negated to follow the
     * finger.
     */
    override fun onScroll(e1x: Float, e1y: Float, e2x: Float, e2y: Float, distanceX: Float, distanceY: Float): Boolean {
        if (!hasBitmap) return false
        if (!isTranslating) {
            userMatrix.postTranslate(-distanceX, -distanceY)
            setDrawMatrix(computeMatrix())
        }
        return true
    }

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return hasBitmap
    }

    override fun onTouchDown(x: Float, y: Float) {
        if (!hasBitmap) return
        isTranslating = false
    }

    override fun onScrollBegin(x: Float, y: Float): Boolean {
        if (!hasBitmap) return false
        isTranslating = true
        return true
    }

    override fun onTouchUp() {
        if (!hasBitmap) return
        isTranslating = false
    }

    /**
     * Always false for a GIF bean; otherwise it marks a drag as started.
     */
    override fun isEditing(): Boolean {
        if (!hasBitmap) return false
        return if (bitmapBean != null && bitmapBean!!.type == 1) {
            false
        } else {
            dragging = true
            dragging
        }
    }

    override fun clampToBounds(x: Float, y: Float) {
        if (!hasBitmap) return
        isTranslating = false
    }

    /**
     * Scales the scratch matrix about the image's current centre and reads the new bounds, then
     * applies the same factor to userMatrix about their centre. Example: 1.1 enlarges the image by
     * 10%.
     */
    override fun onScale(x: Float, y: Float, scaleDelta: Float): Boolean {
        if (!hasBitmap) return false
        if (java.lang.Float.isNaN(scaleDelta) || java.lang.Float.isInfinite(scaleDelta)) return false

        val matrix = computeMatrix()
        var tempRect = mapBitmapRect(matrix)
        val cx = tempRect.centerX()
        val cy = tempRect.centerY()
        matrix.postScale(scaleDelta, scaleDelta, cx, cy)

        tempRect = mapBitmapRect(matrix)
        userMatrix.postScale(scaleDelta, scaleDelta, tempRect.centerX(), tempRect.centerY())
        applyRectMatrix(tempRect, null)
        setDrawMatrix(computeMatrix())
        return true
    }

    /**
     * Example: a delta of -2.7 from rest 0 turns 2 degrees and keeps 0.7; a further -0.5 makes
     * 1.2, turns 1 and keeps 0.2. A positive delta turns the other way, and truncation goes toward
     * zero for both signs.
     */
    override fun onRotateDelta(deltaAngle: Float): Boolean {
        if (bitmapBean != null && bitmapBean!!.type == 1) return false
        // Whole degrees go to rotate(); the fraction is kept for the next event.
        rotateRest -= deltaAngle
        val degrees = rotateRest.toInt()
        rotateRest -= degrees
        rotate(degrees)
        return true
    }

    override fun onDragEnd() {
        if (!hasBitmap) return
        if (bitmapBean != null && bitmapBean!!.type == 1) return
        dragging = false
    }

    /**
     * Repaints only on a real change.
     */
    override fun setIsInChange(isInChange: Boolean) {
        if (this.isInChange != isInChange) {
            this.isInChange = isInChange
            redraw()
        }
    }

    override fun isInChange(): Boolean = isInChange

    /**
     * Renders the cell into a new bitmap of at least 2x2 under a layer of the given alpha,
     * advancing any running animation as onDraw does. It draws sourceBitmap, so a GIF shows its
     * frame for time 0.
     */
    override fun getBitmap(alpha: Int): Bitmap {
        val layerWidth = Math.max(width, 2)
        val layerHeight = Math.max(height, 2)
        val bitmap = Bitmap.createBitmap(layerWidth, layerHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        if (hasBitmap) {
            val layer = canvas.saveLayerAlpha(
                0f, 0f, layerWidth.toFloat(), layerHeight.toFloat(), alpha, Canvas.ALL_SAVE_FLAG
            )
            val anim = animation
            val current = transformation
            if (anim != null && !anim.hasEnded()) {
                anim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), current)
                current?.let {
                    if (it.matrix == getDrawMatrix()) invalidate()
                    else setDrawMatrix(it.matrix)
                }
            } else {
                isAnimating = false
            }
            val snapshotMatrix = getDrawMatrix()
            applyRectMatrix(mapBitmapRect(snapshotMatrix), snapshotMatrix)
            sourceBitmap?.let { source ->
                canvas.drawBitmap(source, snapshotMatrix, whitePaint)
            }
            canvas.restoreToCount(layer)
        }
        return bitmap
    }

    /**
     * Adds the raw (x, y) to userMatrix and returns it multiplied by the orientation signs: with a
     * 180 turn, (x, y) comes back as (-x, -y).
     */
    override fun mapPoint(x: Float, y: Float): FloatArray {
        val point = mapOrientedOffset(1f, 1f)
        userMatrix.postTranslate(x, y)
        setDefaultRect(mapBitmapRect(computeMatrix()))
        setDrawMatrix(computeMatrix())
        return floatArrayOf(point[0] * x, point[1] * y)
    }

    /**
     * The delta is oriented first, so with a horizontal flip dx = 10 moves the image by -10.
     */
    override fun translateBy(dx: Float, dy: Float) {
        val point = mapOrientedOffset(dx, dy)
        userMatrix.postTranslate(point[0], point[1])
        setDefaultRect(mapBitmapRect(computeMatrix()))
        setDrawMatrix(computeMatrix())
    }

    fun setStartOffset(startOffset: Int) {
        this.startOffset = startOffset
    }

    private fun applyRectMatrix(tempRect: RectF, matrix: Matrix?) {}

    fun setDefaultRect(rectF: RectF) {
    }

    /**
     * Repaints only while touched, since the border is drawn only then.
     */
    fun updateBorderColor() {
        borderPaint?.let { it.color = resources.getColor(R.color.collage_main_selected_color) }
        if (isTouching) redraw()
    }

    /**
     * Like translateBy but without the redraw; applyOrientation relies on its caller to repaint.
     */
    fun moveBy(deltaX: Float, deltaY: Float) {
        userMatrix.postTranslate(deltaX, deltaY)
        setDefaultRect(mapBitmapRect(computeMatrix()))
    }

    /**
     * Same turn as rotate without the redraw.
     */
    fun rotateBy(degrees: Int) {
        rotateFlipMatrix.postRotate(
            degrees.toFloat(),
            defaultRect.width() / 2,
            defaultRect.height() / 2
        )
        setDefaultRect(mapBitmapRect(computeMatrix()))
    }

    /**
     * Same flip as flip without the redraw.
     */
    fun flipBy(isHorizontal: Boolean) {
        if (isHorizontal) {
            flippedX = !flippedX
            rotateFlipMatrix.postScale(
                -1f, 1f,
                defaultRect.width() / 2,
                defaultRect.height() / 2
            )
        } else {
            flippedY = !flippedY
            rotateFlipMatrix.postScale(
                1f, -1f,
                defaultRect.width() / 2,
                defaultRect.height() / 2
            )
        }
        setDefaultRect(mapBitmapRect(computeMatrix()))
    }

    companion object {
        private const val invalidateWhat = 1
        private const val animationDuration = 150L
        private val dstInXfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        /**
         * Read once from the application context when the class is first used.
         */
        private val borderWidth = App.context.resources.getDimensionPixelSize(R.dimen.image_collage_border_width)
    }

    /**
     * Runs on the main looper; each message asks for one invalidate.
     */
    internal var redrawHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == invalidateWhat) invalidate()
        }
    }
}
