package com.syneno.function.edit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import com.android.absbase.utils.DensityUtils
import com.syneno.bean.ImageEditItem
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * The geometry and the paint strokes the layer's still items share. [source] gives the item's
 * picture; strokes are painted over it and kept for undo and redo until confirmed.
 */
abstract class BaseEditBean(rect: RectF) : EditBean {
    protected val rect = RectF(rect)
    private val baseRect = RectF(rect)
    private val rotateMatrix = Matrix()
    private var rotation = 0f
    private var selected = false
    private var horizontalScale = 1f
    private var verticalScale = 1f

    private class Stroke(val path: Path, val width: Float, val erase: Boolean, val color: Int)

    private val strokes = ArrayList<Stroke>()
    private val undone = ArrayList<Stroke>()
    private var stroke: Stroke? = null
    private var rendered: Bitmap? = null

    /** The brush radius in screen pixels. */
    var paintWidth = DensityUtils.dpToPx(10f).toFloat()
        protected set
    /** 0 paints, 1 erases. */
    protected var paintMode = 0
    protected var paintColor = android.graphics.Color.WHITE

    protected abstract fun source(): Bitmap

    override fun getBitmap(): Bitmap = rendered ?: render().also { rendered = it }

    /** The picture is drawn again at the next [getBitmap]. */
    protected fun changed() {
        rendered = null
    }

    private fun render(): Bitmap {
        val src = source()
        if (strokes.isEmpty() && stroke == null) return src
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        (strokes + listOfNotNull(stroke)).forEach {
            paint.strokeWidth = it.width * 2 * out.width / rect.width()
            paint.color = it.color
            paint.xfermode = if (it.erase) PorterDuffXfermode(PorterDuff.Mode.CLEAR) else null
            canvas.drawPath(it.path, paint)
        }
        return out
    }

    private fun toBitmap(x: Float, y: Float): FloatArray {
        val src = source()
        return floatArrayOf(x * src.width / rect.width(), y * src.height / rect.height())
    }

    /** Starts a stroke at a point given from the rect's left and top. */
    fun startPaint(x: Float, y: Float) {
        val p = toBitmap(x, y)
        stroke = Stroke(Path().apply { moveTo(p[0], p[1]) }, paintWidth, paintMode == 1, paintColor)
        changed()
    }

    fun paintTo(lastX: Float, lastY: Float, x: Float, y: Float) {
        val p = toBitmap(x, y)
        stroke?.path?.lineTo(p[0], p[1])
        changed()
    }

    protected fun commitStroke() {
        stroke?.let {
            strokes.add(it)
            undone.clear()
        }
        stroke = null
        changed()
    }

    fun undo() {
        if (strokes.isNotEmpty()) undone.add(strokes.removeAt(strokes.size - 1))
        changed()
    }

    fun redo() {
        if (undone.isNotEmpty()) strokes.add(undone.removeAt(undone.size - 1))
        changed()
    }

    /** Drops every stroke not yet confirmed. */
    fun cancel() {
        strokes.clear()
        undone.clear()
        stroke = null
        changed()
    }

    /** The strokes become part of the picture. */
    protected fun bakeStrokes(): Bitmap {
        val out = getBitmap()
        strokes.clear()
        undone.clear()
        return out
    }

    override fun getCropRect() = RectF(rect)

    override fun getBaseRect() = baseRect

    override fun getRotateMatrix(): Matrix =
        rotateMatrix.apply { setRotate(-rotation, rect.centerX(), rect.centerY()) }

    override fun getBottomLeftHandle(): RectF? = null

    protected fun handleAt(x: Float, y: Float): RectF {
        val r = ImageEditItem.buttonSize.toFloat()
        return RectF(x - r, y - r, x + r, y + r)
    }

    override fun getBottomRightHandle() = handleAt(rect.right, rect.bottom)
    override fun getTopLeftHandle() = handleAt(rect.left, rect.top)
    override fun getLeftMiddleHandle() = handleAt(rect.left, rect.centerY())
    override fun getRightMiddleHandle() = handleAt(rect.right, rect.centerY())
    override fun getTopMiddleHandle() = handleAt(rect.centerX(), rect.top)
    override fun getBottomMiddleHandle() = handleAt(rect.centerX(), rect.bottom)
    override fun getHandleCount() = 5

    override fun isSelected() = selected

    override fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    override fun isLocked() = false
    override fun getRotation() = rotation
    override fun getThumbnail(b: Boolean, b1: Boolean): Bitmap? = getBitmap()
    override fun getSortIndex() = 0

    override fun rotateBy(angle: Float) {
        rotation += angle
    }

    /** Scales about the centre; a result narrower or lower than the smallest size is dropped. */
    override fun scaleBy(scale: Float) {
        val next = RectF()
        Matrix().apply { setScale(scale, scale, rect.centerX(), rect.centerY()) }.mapRect(next, rect)
        if (next.width() >= ImageEditItem.minSize && next.height() >= ImageEditItem.minSize) {
            rect.set(next)
            baseRect.set(rect)
        }
    }

    override fun moveBy(deltaX: Float, deltaY: Float) {
        rect.offset(deltaX, deltaY)
        baseRect.set(rect)
    }

    /** A drag of the corner handle from one point to the next scales and turns about the centre. */
    override fun rotateAndScaleByPoints(fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val cx = rect.centerX()
        val cy = rect.centerY()
        scaleBy(hypot(toX - cx, toY - cy) / hypot(fromX - cx, fromY - cy))
        rotateBy(Math.toDegrees(atan2(toY - cy, toX - cx).toDouble() - atan2(fromY - cy, fromX - cx).toDouble()).toFloat())
    }

    override fun resizeFromLeftEdge(offset: Float) = resize(offset, 0f, 0f, 0f)
    override fun resizeFromTopEdge(offset: Float) = resize(0f, offset, 0f, 0f)
    override fun resizeFromRightEdge(offset: Float) = resize(0f, 0f, offset, 0f)
    override fun resizeFromBottomEdge(offset: Float) = resize(0f, 0f, 0f, offset)

    /** Moves edges along the item's own axes while the opposite corner stays where it is on screen. */
    private fun resize(left: Float, top: Float, right: Float, bottom: Float) {
        val next = RectF(rect.left + left, rect.top + top, rect.right + right, rect.bottom + bottom)
        if (next.width() < ImageEditItem.minSize || next.height() < ImageEditItem.minSize) return
        val anchor = floatArrayOf(if (left != 0f) rect.right else rect.left, if (top != 0f) rect.bottom else rect.top)
        val before = onScreen(rect, anchor)
        val after = onScreen(next, anchor)
        next.offset(before[0] - after[0], before[1] - after[1])
        rect.set(next)
        baseRect.set(rect)
        changed()
    }

    private fun onScreen(r: RectF, point: FloatArray): FloatArray {
        val out = FloatArray(2)
        Matrix().apply { setRotate(rotation, r.centerX(), r.centerY()) }.mapPoints(out, point)
        return out
    }

    override fun positionFrom(sourceRectF: RectF, offsetX: Float, offsetY: Float) {
        rect.set(sourceRectF)
        rect.offset(-offsetX, -offsetY)
    }

    override fun setScaleForAxis(isHorizontalAxis: Boolean, scale: Float) {
        if (isHorizontalAxis) horizontalScale = scale else verticalScale = scale
    }

    /** The picture is drawn anew, e.g. after the layer's surface was lost. */
    override fun onStop() = changed()

    override fun release() {
        cancel()
        rendered = null
    }
}
