package com.syneno.function.edit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import com.android.absbase.utils.DensityUtils

/**
 * A text on the layer (type 2), centred on the point it was placed at, drawn into a bitmap that
 * the layer stretches over its rect; a scaled text keeps its scale when its content changes.
 */
class TextBean(content: String, x: Float, y: Float, color: Int) : BaseEditBean(RectF(x, y, x, y)) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = DensityUtils.spToPx(24f)
        this.color = color
    }
    private var shadowDx = 0
    private var shadowDy = 0
    var content: String = content
        private set
    var fontKey: String? = null
        private set
    /** True while the text is being typed. */
    var isEditMode = false

    init {
        layout(1f)
    }

    override fun getType() = 2

    override fun getOriginalBitmapHashCode() = content.hashCode()

    fun setContent(content: String) {
        val scale = rect.height() / textHeight()
        this.content = content
        layout(scale)
    }

    fun setShadowOffset(dx: Int, dy: Int) {
        shadowDx = dx
        shadowDy = dy
        paint.setShadowLayer(if (dx == 0 && dy == 0) 0f else 2f, dx.toFloat(), dy.toFloat(), Color.BLACK)
        changed()
    }

    fun setTextColor(color: Int) {
        paint.color = color
        changed()
    }

    /** Opacity in percent. */
    fun setOpacity(opacity: Int) {
        paint.alpha = opacity * 255 / 100
        changed()
    }

    fun setTypeface(typeface: Typeface, fontKey: String) {
        val scale = rect.height() / textHeight()
        paint.typeface = typeface
        this.fontKey = fontKey
        layout(scale)
    }

    private fun textHeight() = paint.fontMetrics.let { it.descent - it.ascent }

    private fun textWidth() = maxOf(paint.measureText(content), 1f)

    /** Sizes the rect about its centre to the text at the scale. */
    private fun layout(scale: Float) {
        val cx = rect.centerX()
        val cy = rect.centerY()
        val w = textWidth() * scale / 2
        val h = textHeight() * scale / 2
        rect.set(cx - w, cy - h, cx + w, cy + h)
        baseRect.set(rect)
        changed()
    }

    override fun source(): Bitmap {
        val out = Bitmap.createBitmap(textWidth().toInt() + 1 + Math.abs(shadowDx) * 2,
            textHeight().toInt() + 1 + Math.abs(shadowDy) * 2, Bitmap.Config.ARGB_8888)
        Canvas(out).drawText(content, Math.abs(shadowDx).toFloat(), Math.abs(shadowDy) - paint.fontMetrics.ascent, paint)
        return out
    }
}
