/*
 * Draws a template's shapes as filled paths. The setters store the template, a fallback ratio and
 * the colour, and each redraws. onDraw fits the layout into the padded box at its ratio and
 * centres it.
 */
package com.syneno.function.collage.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.syneno.function.collage.model.CollageTemplate
import com.syneno.function.collage.model.TemplateRatio

/** A template's thumbnail: its cells in one colour, fitted to the template's ratio (else the strip's). */
class CollageTemplateView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var ratio: TemplateRatio? = null
    private var template: CollageTemplate? = null

    fun setRatio(ratio: TemplateRatio?) {
        this.ratio = ratio
        invalidate()
    }

    fun setTemplet(template: CollageTemplate) {
        this.template = template
        invalidate()
    }

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val template = template ?: return
        // The template's own ratio wins over the one set from outside; with neither, the thumbnail
        // is square.
        val ratio = (template.ratio ?: ratio)?.value() ?: 1f
        val boxWidth = (width - paddingLeft - paddingRight).toFloat()
        val boxHeight = (height - paddingTop - paddingBottom).toFloat()
        // Fits the ratio inside the padded box. A 200×100 box at ratio 1 gives 100×100, shifted 50
        // px right to centre it.
        val w = minOf(boxWidth, boxHeight * ratio)
        val h = w / ratio
        canvas.save()
        canvas.translate(paddingLeft + (boxWidth - w) / 2, paddingTop + (boxHeight - h) / 2)
        // The gap between cells is one dp in pixels, and no corners are rounded.
        val gap = resources.displayMetrics.density
        for (i in template.collage.shapes.indices) canvas.drawPath(template.collage.path(i, w, h, gap, 0f), paint)
        canvas.restore()
    }
}
