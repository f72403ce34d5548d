/*
 * Shows a photo fitted into the view and lets the user paint a cut-out mask over it. Single-finger
 * moves record brush or eraser strokes and draw them into an offscreen mask bitmap, while
 * two-finger drags pan and pinches zoom the photo, mask and edge outlines together through three
 * matrices kept in step. renderPaths clears the mask and replays every recorded stroke, optionally
 * clipping earlier brush strokes to an edge bitmap, and dispatchDraw composites the photo through
 * the mask inside a saved layer. Edge point lists become closed paths drawn as animated dashed
 * outlines. setOriginBitmap has to come first: the mask and outline bitmaps are created only in
 * the block it posts after layout, and until then strokes are recorded but not drawn.
 */
package com.syneno.function.cutout

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import com.android.absbase.App
import com.android.absbase.utils.DensityUtils
import com.android.absbase.utils.ResourceUtils
import com.syneno.R

/**
 * Acts as its own gesture and scale listener, and all of its own drawing happens in dispatchDraw.
 */
class CutoutEditView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr),
        GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

    companion object {
        /**
         * Half a dp in pixels. A width progress is multiplied by it, so on a 3x screen progress 50
         * gives a 75 px brush before zoom correction.
         */
        private val brushScale = DensityUtils.dpToPx(App.context, 1.0f) * .5f

        /**
         * One dp in pixels, used as the stroke width of both outline paints.
         */
        private val antLineWidth = DensityUtils.dpToPx(1.0f).toFloat()

        /**
         * Used as the dash and gap length of the edge outlines, not as a brush width;
         * applyEditMode puts dashSize back to it.
         */
        private val defaultBrushWidth = 20.0f
    }

    /**
     * Draws into paintBitmap. It stays null until the block posted by fitBitmapToView runs, and
     * every draw through it is skipped until then.
     */
    private var layerCanvas: Canvas? = null

    /**
     * The photo being cut out, placed on screen by originMatrix.
     */
    private var originBitmap: Bitmap? = null

    /**
     * Starts as the grid tile and is replaced by setBgBitmap; gridPaint's shader keeps the tile it
     * was built with.
     */
    private var bgBitmap: Bitmap? = null

    /**
     * The mask, in fitted-screen pixels with a one-pixel margin on each side, composited with the
     * photo through maskPaint.
     */
    private var paintBitmap: Bitmap? = null

    /**
     * View-sized bitmap holding the dashed edge outlines, drawn untransformed in RESULT mode.
     */
    private var antLineBitmap: Bitmap? = null

    private var drawCanvas: Canvas? = null

    /**
     * Carries an xfermode only inside dispatchDraw; with none, the mask shows as a colored overlay
     * on the photo while editing.
     */
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Shared by live drawing and renderPaths. renderPaths changes width, style and xfermode per
     * stroke and restores xfermode and width for the current mode at its end.
     */
    private val brushPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val antLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ResourceUtils.getColor(R.color.cutout_ant_line)
        style = Paint.Style.STROKE
        strokeWidth = antLineWidth
    }

    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = antLineWidth
    }

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Partially transparent, so the photo shown under the cut-out by a tap stays fainter than the
     * cut-out itself.
     */
    private val originPaint = Paint().apply {
        this.alpha = 102
    }

    /**
     * Maps photo pixels to view pixels: fit scale and centering offset, then every pan and zoom.
     */
    private val originMatrix = Matrix()

    /**
     * Maps edge bitmap pixels onto the mask bitmap; it is set once in setOriginBitmap.
     */
    private val edgeMatrix = Matrix()

    /**
     * Maps mask pixels to view pixels. It starts at scale 1 because the mask is already at the fit
     * scale, and is shifted one pixel back for the margin.
     */
    private val paintMatrix = Matrix()

    /**
     * Maps edge point coordinates to view pixels. fitBitmapToView resets it to identity, and it is
     * then panned and zoomed like the other two.
     */
    private val pathMatrix = Matrix()

    private var circleX = 0.0f

    private var circleY = 0.0f

    private var downX = 0.0f

    private var downY = 0.0f

    /**
     * Bounding box of touched points in view pixels, where 0 means unset. Pan deltas are folded in
     * on ACTION_UP so the box follows the image.
     */
    private var touchMinX = 0.0f

    private var touchMinY = 0.0f

    private var touchMaxX = 0.0f

    private var touchMaxY = 0.0f

    /**
     * Copies of the touch box that applyEditMode restores.
     */
    private var savedMinX = 0.0f

    private var savedMaxX = 0.0f

    private var savedMaxY = 0.0f

    private var savedMinY = 0.0f

    private var isTouching = false

    /**
     * 0 lets moves draw. It becomes 1 when a second finger lands and stays 1 until the next
     * ACTION_DOWN, so lifting one finger of a pinch does not resume drawing.
     */
    private var pointerState = 0

    private var currentPath = Path()

    /**
     * Every stroke in order, replayed by renderPaths whenever the mask is rebuilt.
     */
    private val strokes = arrayListOf<PathBean>()

    /**
     * Edge groups of alternating x and y values, kept so buildEdgePaths can rebuild drawnPaths
     * after each pan or zoom.
     */
    private val edgePoints = ArrayList<List<Int>>()

    /**
     * Fit offset plus the pan accumulated since the last fit.
     */
    private var translateX = 0.0f

    private var translateY = 0.0f

    private var fitOffsetX = 0.0f

    private var fitOffsetY = 0.0f

    /**
     * Closed edge paths already in view pixels, so they must be rebuilt whenever pathMatrix
     * changes.
     */
    private val drawnPaths = ArrayList<Path>()

    private val clearXfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

    private val dstInXfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

    private val srcInXfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

    private val dstAtopXfermode = PorterDuffXfermode(PorterDuff.Mode.DST_ATOP)

    private val dstOverXfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)

    /**
     * The first move after a down, or after a finger lifts, starts a new stroke.
     */
    private var isFirstMove = true

    private var lastX = 0.0f

    private var lastY = 0.0f

    /**
     * Fit scale computed by fitBitmapToView.
     */
    private var scale = 1.0f

    /**
     * Runs from 0 to 1 each animation cycle and scales the dash phase, so the offset sweeps
     * exactly one dash-plus-gap period and the loop has no jump.
     */
    private var dashScale = 1.0f

    private var lastScale = 1.0f

    /**
     * Product of the applied pinch factors. New stroke widths are divided by it so the brush keeps
     * its on-screen size, and pinching stops once it reaches 5 or falls to 0.2.
     */
    private var totalScale = 1.0f

    private var gestureDetector: GestureDetector? = null

    private var scaleDetector: ScaleGestureDetector? = null

    private var isEditing = false

    private var animator: Animator? = null

    private var dashSize = defaultBrushWidth

    /**
     * True while the second tap of a double tap is down. The scale detector is not fed then, so a
     * double-tap-and-drag cannot zoom.
     */
    private var doubleTapHeld = false

    // 2: normal drawing, 3: drawn without background, 4: drawn over a black background
    private var renderMode = 2

    var brushMode: String = BrushMode.AUTO
        set(value) {
            if (value == field) return
            field = value
        }

    var editMode = EditMode.BRUSH
        private set

    /**
     * Width progress that resetBrushWidth goes back to.
     */
    var lastProgress: Int = 50

    private var brushWidth = lastProgress

    private var showOrigin = false

    private var showCircle = false

    private var listener: OnCutoutEditListener? = null

    /**
     * Pan made during the current gesture, added to the touch box and zeroed on ACTION_UP.
     */
    private var dragDeltaX: Float = 0.0f

    private var dragDeltaY: Float = 0.0f

    /**
     * Set by setBgBitmap. When present, the preview background is bgBitmap drawn with it instead
     * of the grid.
     */
    private var previewMatrix: Matrix? = null

    init {
        initPaints()
    }

    /**
     * Besides the paints, this sets up both gesture detectors; the double-tap listener exists only
     * to track doubleTapHeld.
     */
    private fun initPaints() {
        setWillNotDraw(false)
        // With hardware acceleration on, the view is moved to a software layer, so the layer and
        // xfermode compositing in dispatchDraw runs on a software canvas.
        if (isHardwareAccelerated) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        gestureDetector = GestureDetector(context, this).apply {
            setOnDoubleTapListener(object : GestureDetector.OnDoubleTapListener {
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    return true
                }

                override fun onDoubleTap(e: MotionEvent): Boolean {
                    return true
                }

                override fun onDoubleTapEvent(e: MotionEvent?): Boolean {
                    when (e?.action) {
                        MotionEvent.ACTION_DOWN -> {
                            doubleTapHeld = true
                        }
                        MotionEvent.ACTION_UP -> {
                            doubleTapHeld = false
                        }
                    }
                    return true
                }
            })
        }
        scaleDetector = ScaleGestureDetector(context, this)

        brushPaint.apply {
            style = Paint.Style.STROKE
            strokeWidth = brushWidth * brushScale
            color = ResourceUtils.getColor(R.color.cutout_brush_paint)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            // Within the stroke, pixels already painted keep their color and empty ones take the
            // brush color.
            xfermode = dstAtopXfermode
        }

        circlePaint.apply {
            style = Paint.Style.STROKE
            strokeWidth = 5.0f
            color = Color.WHITE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        gridPaint.apply {
            // The resource bitmap becomes a repeating tile that fills the grid background.
            bgBitmap = BitmapFactory.decodeResource(resources, R.drawable.gird_bg_cutout_preview)
            bgBitmap?.let {
                val shader = BitmapShader(it, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                this.shader = shader
            }
        }

        clearPaint.apply {
            color = Color.TRANSPARENT
        }
    }

    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onShowPress(e: MotionEvent) {

    }

    /**
     * A single tap toggles the faint photo underlay and reports the new state.
     */
    override fun onSingleTapUp(event: MotionEvent): Boolean {
        showOrigin = !showOrigin
        listener?.onOriginToggled(showOrigin)

        invalidate()
        return true
    }

    /**
     * Pans with two fingers, or with any finger count in PREVIEW and RESULT. distanceX is the
     * previous position minus the current one, hence the minus signs.
     */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        if ((e2.pointerCount == 2) || (editMode == EditMode.PREVIEW || editMode == EditMode.RESULT)) {
            translateX -= distanceX
            translateY -= distanceY
            dragDeltaX -= distanceX
            dragDeltaY -= distanceY
            translateBy(-distanceX, -distanceY)
        }
        return true
    }

    override fun onLongPress(e: MotionEvent) {

    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return true
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        return true
    }

    /**
     * lastScale is stored even when the step is skipped, and scaleAt divides the brush width by
     * it. A step that starts below a limit is applied in full, so 4.8 times 1.1 ends at 5.28
     * before further zoom-in is refused.
     */
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        lastScale = detector.scaleFactor
        if ((lastScale > 1.0f && totalScale >= 5.0f) || (lastScale < 1.0f && totalScale <= 0.2f)) return true
        totalScale *= detector.scaleFactor
        scaleAt(detector.scaleFactor, detector.focusX, detector.focusY)
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {

    }

    /**
     * The background goes under the saved layer and the cut-out inside it, so the mask's xfermode
     * only meets the photo pixels drawn in that layer.
     */
    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        if (canvas == null) return
        // The grid or preview background shows only in PREVIEW, RESULT or render mode 3. Mode 3
        // clears to transparent instead, unless a preview matrix is set.
        if ((editMode == EditMode.PREVIEW || renderMode == 3 || editMode == EditMode.RESULT)) {
            if (previewMatrix == null) {
                if (renderMode != 3)
                    canvas.drawRect(0.0f, 0.0f, width.toFloat(), height.toFloat(), gridPaint)
                else
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            } else {
                bgBitmap?.let { bg ->
                    previewMatrix?.let { mx ->
                        canvas.drawBitmap(bg, mx, null)
                    }
                }
            }
        }

        // The photo underlay sits below the layer, out of the mask's reach.
        if (showOrigin && renderMode != 3) {
            originBitmap?.let {
                canvas.drawBitmap(it, originMatrix, originPaint)
            }
        }

        if (renderMode == 4) {
            val w = width.toFloat()
            val h = height.toFloat()
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            p.color = Color.BLACK
            canvas.drawRect(0f, 0f, w, h, p)
        }

        val sc = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null, Canvas.ALL_SAVE_FLAG)

        // Rebuilds the mask in white. DST_IN then keeps the photo only where the mask has alpha;
        // in mode 4, SRC_IN instead draws the white mask only where the photo has alpha, giving a
        // white shape on the black fill.
        if ((editMode == EditMode.PREVIEW || renderMode == 3 || editMode == EditMode.RESULT || renderMode == 4)) {
            maskPaint.xfermode = if (renderMode == 4) srcInXfermode else dstInXfermode
            brushPaint.color = Color.WHITE
            renderPaths()
            brushPaint.color = ResourceUtils.getColor(R.color.cutout_brush_paint)
        }

        // In BRUSH and ERASER modes maskPaint has no xfermode, so the mask lies over the full
        // photo as a tint.
        originBitmap?.let {
            canvas.drawBitmap(it, originMatrix, null)
        }

        paintBitmap?.let {
            canvas.drawBitmap(it, paintMatrix, maskPaint)
        }

        // Cleared so later draws with maskPaint do not composite.
        maskPaint.xfermode = null

        if (editMode == EditMode.RESULT && renderMode != 4 && renderMode != 3) {
            antLineBitmap?.let {
                canvas.drawBitmap(it, 0f, 0f, null)
            }
        }

        canvas.restoreToCount(sc)

        // The brush-size circle is drawn last, outside the layer: at the touch point while
        // drawing, otherwise at the view center, with a diameter equal to the unzoomed brush
        // width.
        if (showCircle) {
            canvas.drawCircle(if (isTouching) circleX else width / 2.0f,
                    if (isTouching) circleY else height / 2.0f, (brushWidth * brushScale) / 2, circlePaint)
        }
    }

    /**
     * Each path is stroked twice, solid white first and then dashed in the ant-line color, so the
     * gaps show white. With dashSize 20 and dashScale 0.5 the phase is 20, half a period along.
     */
    private fun drawDashedPaths() {
        drawCanvas?.apply {
            drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

            drawnPaths.forEach {
                drawCanvas?.drawPath(it, outlinePaint)
                drawCanvas?.drawPath(it, antLinePaint.apply {
                    pathEffect = DashPathEffect(floatArrayOf(dashSize, dashSize), dashSize * 2 * dashScale)
                })
            }
        }
    }

    /**
     * Frames are driven by the update listener, which sets dashScale, redraws the outlines into
     * antLineBitmap and invalidates, looping every 500 ms at constant speed.
     */
    private fun startAnimation() {
        // A new set of edges replaces the marching of the last one.
        animator?.cancel()
        val animator = ObjectAnimator.ofFloat(this, "percentage", 0.0f, 1.0f)
        animator.addUpdateListener { animation ->
            dashScale = animation.animatedValue as Float
            drawDashedPaths()
            invalidate()
        }
        animator.duration = 500L
        animator.repeatCount = ValueAnimator.INFINITE
        animator.interpolator = LinearInterpolator()
        this.animator = animator
        this.animator?.start()
    }

    fun stopAnimation() {
        animator?.cancel()
    }

    /**
     * Clears the whole mask and replays all strokes. Strokes marked needEdge go first and are then
     * cut by the edge bitmap; the unmarked strokes follow, including erasers that clear mask
     * pixels, so they are not clipped. An AUTO brush stroke is closed and filled, so a loop drawn
     * around an object fills its inside.
     */
    private fun renderPaths() {
        brushPaint.xfermode = clearXfermode
        layerCanvas?.drawPaint(brushPaint)

        strokes.filter { it.needEdge }.let { strokes ->
            strokes.forEach {
                layerCanvas?.let { canvas ->
                    val path = it.path
                    if (it.editMode == EditMode.BRUSH && it.brushMode == BrushMode.AUTO)
                        // The stored path is closed in place so the fill has a closed outline.
                        path.close()
                    brushPaint.apply {
                        strokeWidth = it.paintWidth
                        xfermode = dstAtopXfermode
                        style = if (it.brushMode != BrushMode.AUTO) Paint.Style.STROKE else Paint.Style.FILL_AND_STROKE
                    }
                    canvas.drawPath(path, brushPaint)
                }
                if (it.editMode == EditMode.BRUSH && it.brushMode == BrushMode.AUTO) {
                    layerCanvas?.let { canvas ->
                        val path = it.path
                        brushPaint.apply {
                            style = Paint.Style.FILL
                        }
                        canvas.drawPath(path, brushPaint)
                    }
                }
            }

            // DST_IN keeps mask pixels only where the edge bitmap has alpha, trimming the strokes
            // drawn so far to the detected outline.
            originEdgeBitmap?.let {
                layerCanvas?.drawBitmap(it, edgeMatrix, Paint().apply { xfermode = dstInXfermode })
            }

        }

        strokes.filter { !it.needEdge }.let { strokes ->
            strokes.forEach {
                layerCanvas?.let { canvas ->
                    val path = it.path
                    if (it.editMode == EditMode.BRUSH && it.brushMode == BrushMode.AUTO)
                        path.close()
                    brushPaint.apply {
                        strokeWidth = it.paintWidth
                        xfermode = if (it.editMode == EditMode.ERASER) clearXfermode else dstAtopXfermode
                        style = if (it.editMode == EditMode.ERASER || it.brushMode != BrushMode.AUTO) Paint.Style.STROKE else Paint.Style.FILL_AND_STROKE
                    }
                    canvas.drawPath(path, brushPaint)
                }
                if (it.editMode == EditMode.BRUSH && it.brushMode == BrushMode.AUTO) {
                    layerCanvas?.let { canvas ->
                        val path = it.path
                        brushPaint.apply {
                            style = Paint.Style.FILL
                        }
                        canvas.drawPath(path, brushPaint)
                    }
                }
            }
        }

        // Puts the xfermode back for live drawing. In PREVIEW and RESULT it keeps the last one set
        // in the loops.
        when (editMode) {
            EditMode.ERASER -> {
                brushPaint.xfermode = clearXfermode
            }
            EditMode.BRUSH -> {
                brushPaint.xfermode = dstAtopXfermode
            }
        }
        // Width for the current brush progress and zoom; for example, 75 px at zoom 1.5 becomes 50
        // mask pixels.
        brushPaint.apply {
            strokeWidth = brushWidth * brushScale / totalScale
        }
    }

    /**
     * Every event reaches the gesture detector, so taps, pans and pinches work in all modes; only
     * BRUSH and ERASER go on to draw.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            // Folds this gesture's pan into the touch box, in view pixels.
            MotionEvent.ACTION_UP -> {
                touchMinX += dragDeltaX
                touchMaxX += dragDeltaX
                touchMinY += dragDeltaY
                touchMaxY += dragDeltaY
                dragDeltaX = 0.0f
                dragDeltaY = 0.0f
            }
        }
        gestureDetector?.onTouchEvent(event)

        if (!doubleTapHeld)
            scaleDetector?.onTouchEvent(event)

        if (editMode == EditMode.PREVIEW || editMode == EditMode.RESULT) {
            return true
        }

        circleX = event.x
        circleY = event.y
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                // The down point is the first segment's start, though the stroke itself begins at
                // the first move.
                lastX = downX
                lastY = downY
                pointerState = 0
            }

            // A second finger ends the live stroke feedback; the stroke already recorded stays in
            // strokes.
            MotionEvent.ACTION_POINTER_DOWN -> {
                showCircle = false
                isTouching = false
                pointerState = 1
                invalidate()
                listener?.onStrokeEnded()
            }

            MotionEvent.ACTION_POINTER_UP -> {
                isFirstMove = true
            }

            MotionEvent.ACTION_MOVE -> {
                if (pointerState == 0) {
                    // The stroke starts at the first move point and lastX/lastY jump there, so the
                    // first segment has no length.
                    if (isFirstMove) {
                        startStroke(event.x, event.y)
                        isFirstMove = false
                        lastX = event.x
                        lastY = event.y
                    }
                    showCircle = true
                    isTouching = true
                    extendStroke(lastX, lastY, event.x, event.y)
                    listener?.onStrokeMoved(event.x, event.y)
                    lastX = event.x
                    lastY = event.y
                }
            }

            MotionEvent.ACTION_UP -> {
                showCircle = false
                isTouching = false
                isFirstMove = true
                listener?.onStrokeEnded()
                // AUTO strokes are replayed so the closed loop gets filled, but only when editing
                // is enabled.
                if (brushMode == BrushMode.AUTO && isEditing) {
                    renderPaths()
                }
                invalidate()
            }
        }

        return true
    }

    /**
     * Converts the view point to mask pixels by undoing paintMatrix's translation and scale, then
     * multiplying by the view's own scaleX/scaleY. Reading the values by index holds because only
     * scale and translate are ever applied. Example: scale 2, translation (99, 49) and touch (301,
     * 251) give (101, 101) at unit view scale. The identity Matrix leaves the point unchanged.
     */
    private fun startStroke(x: Float, y: Float) {
        val fs = FloatArray(9)
        paintMatrix.getValues(fs)

        val mx1 = (x - fs[2]) * scaleX / fs[0]
        val my1 = (y - fs[5]) * scaleY / fs[4]

        val mx = Matrix()
        val mc = FloatArray(2)

        mx.mapPoints(mc, floatArrayOf(mx1, my1))
        currentPath = Path()

        brushPaint.style = Paint.Style.STROKE
        currentPath.moveTo(mc[0], mc[1])
        // The width is stored in mask pixels, divided by the zoom so the replay matches what was
        // seen.
        strokes.add(PathBean(currentPath, (brushWidth * brushScale) / totalScale, editMode, brushMode))
    }

    /**
     * Updates the touch box, grows the latest brush stroke's box, and appends a smoothed segment.
     * The stroke box uses originMatrix, so its bounds are in the photo's own pixels, padded by
     * half the brush width converted to photo pixels and clamped to the photo.
     */
    private fun extendStroke(x0: Float, y0: Float, x1: Float, y1: Float) {

        // Zero means "unset" here, so a real coordinate of exactly 0 is replaced by the next
        // value.
        touchMinX = if (x1 < touchMinX || touchMinX == 0.0f) x1 else touchMinX
        touchMinY = if (y1 < touchMinY || touchMinY == 0.0f) y1 else touchMinY
        touchMaxX = if (x1 > touchMaxX || touchMaxX == 0.0f) x1 else touchMaxX
        touchMaxY = if (y1 > touchMaxY || touchMaxY == 0.0f) y1 else touchMaxY

        savedMinX = touchMinX
        savedMinY = touchMinY
        savedMaxY = touchMaxY
        savedMaxX = touchMaxX

        if (strokes.size > 0) {
            val tb = strokes[strokes.size - 1]
            if (tb.editMode == EditMode.BRUSH) {

                val fs = FloatArray(9)
                originMatrix.getValues(fs)

                val mx1 = (x1 - fs[2]) * scaleX / fs[0]
                val my1 = (y1 - fs[5]) * scaleY / fs[4]
                with(tb) {
                    val paintOffset = brushPaint.strokeWidth * scaleY / fs[4] / 2

                    val newLeft = mx1 - paintOffset
                    this.left = if (newLeft < this.left || this.left == 0f) newLeft else this.left

                    val newRight = mx1 + paintOffset
                    this.right = if (newRight > this.right || this.right == 0f) newRight else this.right

                    val newTop = my1 - paintOffset
                    this.top = if (newTop < this.top || this.top == 0f) newTop else this.top

                    val newBottom = my1 + paintOffset
                    this.bottom = if (newBottom > this.bottom || this.bottom == 0f) newBottom else this.bottom

                    originBitmap?.let {
                        // Every side out of the image is clamped.
                        if (this.left < 0) this.left = 0f
                        if (this.right > it.width) this.right = it.width.toFloat()
                        if (this.top < 0) this.top = 0f
                        if (this.bottom > it.height) this.bottom = it.height.toFloat()
                    }
                }
            }
        }

        // The segment is mapped into mask pixels the same way as in startStroke.
        val fs = FloatArray(9)
        paintMatrix.getValues(fs)

        val mx0 = (x0 - fs[2]) * scaleX / fs[0]
        val my0 = (y0 - fs[5]) * scaleY / fs[4]

        val mx1 = (x1 - fs[2]) * scaleX / fs[0]
        val my1 = (y1 - fs[5]) * scaleY / fs[4]

        val mx = Matrix()
        val mc0 = FloatArray(2)
        val mc1 = FloatArray(2)

        mx.mapPoints(mc0, floatArrayOf(mx0, my0))
        mx.mapPoints(mc1, floatArrayOf(mx1, my1))

        // The previous point is the control point and the midpoint the end, so consecutive moves
        // join into a smooth curve through the midpoints.
        currentPath.quadTo(mc0[0], mc0[1], (mc0[0] + mc1[0]) / 2, (mc0[1] + mc1[1]) / 2)
        // The whole path so far is redrawn into the mask on every move.
        layerCanvas?.drawPath(currentPath, brushPaint)
        postInvalidate()
    }

    // Each group of coordinates is preceded by the number of values it holds.
    fun setEdgePoints(points: List<Int>) {
        // Example: [4, 10, 20, 30, 40, 2, 5, 6] gives groups [10, 20, 30, 40] and [5, 6]. A count
        // of 0 yields no group, and a trailing group shorter than its count is dropped.
        var p = 0
        edgePoints.clear()
        val tmp = arrayListOf<Int>()
        points.forEach {
            if (p == 0)
                p = it
            else {
                tmp.add(it)
                p--
                if (p == 0 && tmp.size > 0) {
                    edgePoints.add(tmp.toList())
                    tmp.clear()
                }
            }
        }
        // The new edges replace the old outlines and restart the marching animation.
        buildEdgePaths(edgePoints)
        startAnimation()
        postInvalidate()
    }

    /**
     * Each group is read as x,y pairs, mapped through pathMatrix's scale and translation, and
     * closed. drawnPaths is cleared first, so an empty list removes every outline.
     */
    fun buildEdgePaths(pointsArray: ArrayList<List<Int>>) {
        drawnPaths.clear()
        if (pointsArray.size <= 0) return
        val fs = FloatArray(9)
        pathMatrix.getValues(fs)
        pointsArray.forEach { points ->
            val path = Path()
            path.moveTo(points[0] * fs[0] + fs[2], points[1] * fs[4] + fs[5])
            for (i in 2..points.size - 1 step 2) {
                path.lineTo(points[i] * fs[0] + fs[2], points[i + 1] * fs[4] + fs[5])
            }
            path.close()
            drawnPaths.add(path)
        }
    }

    /**
     * Gives five points per non-eraser stroke, ten ints: the box center, then points a third in
     * from the left, right, top and bottom on the center lines. A box 0..90 by 0..60 gives
     * (45,30), (30,30), (60,30), (45,20) and (45,40). Values are photo pixels, truncated.
     */
    fun getPathCenter(): IntArray {
        val paths = strokes.filter { it.editMode != EditMode.ERASER }
        val result = IntArray(paths.size * 2 * 5)
        var p = 0
        paths.forEach {
            val centerX = (it.right - it.left) / 2 + it.left
            val centerY = (it.bottom - it.top) / 2 + it.top
            val top = (it.top + (it.bottom - it.top) / 3).toInt()
            val bottom = (it.bottom - (it.bottom - it.top) / 3).toInt()
            val left = (it.left + (it.right - it.left) / 3).toInt()
            val right = (it.right - ((it.right - it.left) / 3)).toInt()
            result[p] = centerX.toInt()
            result[p + 1] = centerY.toInt()
            result[p + 2] = left
            result[p + 3] = centerY.toInt()
            result[p + 4] = right
            result[p + 5] = centerY.toInt()
            result[p + 6] = centerX.toInt()
            result[p + 7] = top
            result[p + 8] = centerX.toInt()
            result[p + 9] = bottom
            p += 10
        }
        return result
    }

    /**
     * Gives four ints per non-eraser stroke: the left, top, width and height of its box in photo
     * pixels, truncated toward zero.
     */
    fun getPathVertex(): IntArray {
        val paths = strokes.filter { it.editMode != EditMode.ERASER }
        val vertex = IntArray(paths.size * 4)
        var p = 0
        paths.forEach {
            vertex[p] = it.left.toInt()
            vertex[p + 1] = it.top.toInt()
            vertex[p + 2] = (it.right - it.left).toInt()
            vertex[p + 3] = (it.bottom - it.top).toInt()
            p += 4
        }
        return vertex
    }

    fun setIsShowCircle(b: Boolean) {
        showCircle = b
        postInvalidate()
    }

    /**
     * Only the live brush and new strokes change; recorded strokes keep their width.
     */
    fun setBrushWidthProgress(progress: Int) {
        brushWidth = progress
        brushPaint.strokeWidth = brushWidth * brushScale / totalScale
        postInvalidate()
    }

    fun resetBrushWidth() {
        brushWidth = lastProgress
        brushPaint.strokeWidth = brushWidth * brushScale / totalScale
        postInvalidate()
    }

    /**
     * Resets zoom counters and dashes, restores the saved touch box and clears the outlines.
     * fitBitmapToView then resets all three matrices, so any pan or zoom is lost.
     */
    fun applyEditMode(mode: String, showOrigin: Boolean = false) {
        this.showOrigin = showOrigin
        lastScale = 1.0f
        totalScale = 1.0f

        touchMinX = savedMinX
        touchMinY = savedMinY
        touchMaxX = savedMaxX
        touchMaxY = savedMaxY

        antLinePaint.strokeWidth = antLineWidth
        outlinePaint.strokeWidth = antLineWidth
        dashSize = defaultBrushWidth

        editMode = mode
        drawCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        listener?.onModeChanged(editMode)
        stopAnimation()
        fitBitmapToView()
        postInvalidate()
    }

    fun isShowingOrigin(): Boolean = showOrigin

    fun setAllBrushMode(mode: String) {
        strokes.forEach {
            it.brushMode = mode
        }
    }

    fun setIsEditMode(mode: Boolean) {
        isEditing = mode
    }

    fun isEditing(): Boolean {
        return isEditing
    }

    private var originEdgeBitmap: Bitmap? = null

    /**
     * The posted block runs after the one fitBitmapToView posts, so scale already holds the fit
     * scale. setScale replaces the copied matrix and translation, leaving edgeMatrix a pure fit
     * scale from edge bitmap pixels to mask pixels.
     */
    fun setOriginBitmap(bitmap: Bitmap) {
        originBitmap = bitmap
        fitBitmapToView()
        post {
            edgeMatrix.set(originMatrix)
            edgeMatrix.postTranslate(-translateX, -translateY)
            edgeMatrix.setScale(scale, scale)
            invalidate()
        }
    }

    /**
     * Brush strokes recorded so far are marked, so this rebuild trims them to the edge bitmap;
     * strokes added later are not marked.
     */
    fun setOriginEdgeBitmap(bitmap: Bitmap) {
        originEdgeBitmap = bitmap
        strokes.forEach {
            if (it.editMode == EditMode.BRUSH)
                it.needEdge = true
        }
        renderPaths()
        invalidate()
    }

    fun getOriginBitmap(): Bitmap? {
        return originBitmap
    }

    /**
     * Scales by the bitmap's longer side and centers it. Example: a 1080x1920 view and a 2000x1000
     * bitmap give scale 0.54, height 540 and offsetY 690. It reads width and height, so the view
     * must already be laid out.
     */
    fun setBgBitmap(bitmap: Bitmap) {
        bgBitmap = bitmap
        val matrix = Matrix()
        val scale = if (bitmap.width >= bitmap.height)
            width.toFloat() / bitmap.width
        else
            height.toFloat() / bitmap.height

        var offsetX = 0f
        var offsetY = 0f

        if (width > bitmap.width * scale)
            offsetX = (width - bitmap.width * scale) / 2f

        if (height > bitmap.height * scale)
            offsetY = (height - bitmap.height * scale) / 2f

        matrix.postScale(scale, scale)
        matrix.postTranslate(offsetX, offsetY)
        previewMatrix = matrix
        postInvalidate()
    }

    /**
     * Fits the photo inside the view after layout, scaling by the smaller ratio and centering it.
     * Example: a 1080x1920 view and a 2160x2880 photo give ratios 0.5 and 0.667, so scale 0.5,
     * size 1080x1440 and offsetY 240. pathMatrix is reset at once, the rest in the posted block.
     */
    private fun fitBitmapToView() {
        val m = originBitmap ?: return
        pathMatrix.reset()
        post {
            val matrix = originMatrix
            val scale = if (width.toFloat() / m.width <= height.toFloat() / m.height)
                width.toFloat() / m.width
            else
                height.toFloat() / m.height
            var offsetX = 0f
            var offsetY = 0f
            if (width > m.width * scale)
                offsetX = (width - m.width * scale) / 2f
            if (height > m.height * scale)
                offsetY = (height - m.height * scale) / 2f

            translateX = offsetX
            translateY = offsetY
            fitOffsetX = offsetX
            fitOffsetY = offsetY
            this.scale = scale

            matrix.setScale(scale, scale)
            matrix.postTranslate(offsetX, offsetY)

            // Created only once, so later calls keep the first size; the two extra pixels give a
            // one-pixel margin on each side.
            if (paintBitmap == null) {
                paintBitmap = Bitmap.createBitmap((m.width * scale).toInt() + 2, (m.height * scale).toInt() + 2, Bitmap.Config.ARGB_8888)
                layerCanvas = paintBitmap?.let { Canvas(it) }
            }

            if (antLineBitmap == null) {
                antLineBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                drawCanvas = antLineBitmap?.let { Canvas(it) }
            }

            // Scale 1 because the mask is already fitted; the one-pixel shift aligns the margin.
            paintMatrix.setScale(1.0f, 1.0f)
            paintMatrix.postTranslate(offsetX - 1.0f, offsetY - 1.0f)
            // Rebuilds the mask for the current strokes.
            renderPaths()
        }
    }

    /**
     * Draws the whole view, background included, into a new view-sized bitmap using the given
     * render mode, then returns to mode 2. Drawing through draw also rebuilds the mask.
     */
    fun renderResult(mode: Int = 2): Bitmap {
        renderMode = mode
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        renderMode = 2
        return bitmap
    }

    /**
     * Each read renders a new bitmap.
     */
    val resultBitmap: Bitmap
        get() = renderResult()

    /**
     * All three matrices move together so photo, mask and edges stay aligned. The edge paths are
     * rebuilt in view pixels, while antLineBitmap is repainted by the animation.
     */
    private fun translateBy(dx: Float, dy: Float) {
        originMatrix.postTranslate(dx, dy)
        paintMatrix.postTranslate(dx, dy)
        pathMatrix.postTranslate(dx, dy)
        buildEdgePaths(edgePoints)
        invalidate()
    }

    /**
     * Zooms about the focus point. Dividing the brush width by the step keeps its on-screen size;
     * for example, 30 at a 1.5 step becomes 20 mask pixels.
     */
    private fun scaleAt(factor: Float, px: Float, py: Float) {
        originMatrix.postScale(factor, factor, px, py)
        paintMatrix.postScale(factor, factor, px, py)
        pathMatrix.postScale(factor, factor, px, py)
        brushPaint.apply {
            strokeWidth = strokeWidth / lastScale
        }
        buildEdgePaths(edgePoints)
        postInvalidate()
    }

    fun setOnCutoutEditListener(l: OnCutoutEditListener) {
        listener = l
    }

    /**
     * Modes are plain strings compared by value.
     */
    object EditMode {
        const val BRUSH: String = "edit_mode_brush"
        const val ERASER: String = "edit_mode_eraser"
        const val PREVIEW: String = "edit_mode_preview"
        const val RESULT: String = "edit_mode_result"
    }

    object BrushMode {
        const val AUTO = "brush_mode_auto"
    }

    /**
     * onStrokeEnded fires both when a second finger lands and on ACTION_UP.
     */
    interface OnCutoutEditListener {
        fun onOriginToggled(showOrigin: Boolean)
        fun onModeChanged(mode: String)
        fun onStrokeMoved(x: Float, y: Float)
        fun onStrokeEnded()
    }

}
