/*
 * Draws a preview thumbnail for a camera collage layout or an aspect ratio. When a ratio is set,
 * onDraw fits a box of that ratio into the view and centres it. With a collage item it outlines
 * each grid cell inside that box; with an item that has no grid points it draws a circle crossed
 * by a diagonal; with no item it draws the box outline and the ratio's label, shrunk to fit. With
 * no ratio it draws only a circle. Setting item, dottedLine or selectedState redraws the view, and
 * selectedState chooses lineColor over unSelectedColor.
 */
package com.syneno.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.android.absbase.utils.DensityUtils
import com.android.absbase.utils.ResourceUtils
import com.syneno.R
import com.syneno.function.camera.collage.layout.CollageItem
import com.syneno.ui.view.camera.AspectRatio

class CameraCollageItemView : View {
    private var ratio: AspectRatio? = null
    var item: CollageItem? = null
        set(value) {
            field = value
            invalidate()
        }
    var dottedLine: Boolean = false
        set(value) {
            field = value
            invalidate()
        }
    var selectedState: Boolean = false
        set(value) {
            field = value
            invalidate()
        }
    var lineColor: Int = Color.WHITE
    var unSelectedColor = ResourceUtils.getColor(R.color.camera_cameraCollageItemView_unselected_color)
    var defaultTextSize: Float = DensityUtils.dpToPx(8f).toFloat()
    var textSize: Float = defaultTextSize
    private val linePaint: Paint
    private val lineWidth: Float
    private val gapSize: Float
    private val dashPathEffect: DashPathEffect
    var currentSelectItemGridIndex = -1
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attr: AttributeSet?) : this(context, attr, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // The same paint is used for every shape, and onDraw sets its colour, width and style
        // again at the start of each pass because the label branch switches it to FILL.
        linePaint = Paint()
        linePaint.isAntiAlias = true
        lineWidth = DensityUtils.dpToPx(2f).toFloat()
        gapSize = DensityUtils.dpToPx(2f).toFloat()
        // Dashes of 8 pixels drawn and 4 skipped, applied only when dottedLine is true.
        dashPathEffect = DashPathEffect(floatArrayOf(8f, 4f), 0f)
    }

    fun setRatio(c: AspectRatio?) {
        ratio = c
        // Restores textSize to defaultTextSize and redraws.
        textSize = defaultTextSize
        invalidate()
    }

    fun getRatio() = ratio

    fun setCollageItem(collageItem: CollageItem?) {
        // Assigning item goes through its setter, which already calls invalidate.
        item = collageItem;
        textSize = defaultTextSize
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas == null) return
        linePaint.color = if (selectedState) lineColor else unSelectedColor
        linePaint.strokeWidth = lineWidth
        linePaint.style = Paint.Style.STROKE
        val cx: Float = width.toFloat() / 2f
        val cy: Float = height.toFloat() / 2f
        if (dottedLine) linePaint.pathEffect = dashPathEffect
        else linePaint.pathEffect = null
        ratio.also { c ->
            if (c != null) {
                // A ratio value of -1 is drawn as a square.
                val rx: Float = if (c.getRatioValue() == -1f) 1f else c.getRatioValue()
                var viewWidth = width.toFloat();
                var viewHeight = height.toFloat();
                // Fits the box inside the view: on a 300x400 view, rx 2 gives a 300x150 box and rx
                // 0.75 gives 300x400; rx of exactly 1 takes the else branch and gives a square as
                // tall as the view.
                if (rx > 1) viewHeight = viewWidth / rx
                else viewWidth = viewHeight * rx
                item.also { collageItem ->
                    if (collageItem != null) {
                        collageItem.getGridPoints().also { array ->
                            val gap: Float = gapSize
                            if (array != null) {
                                // Offsets that centre the box in the view, so grid coordinates
                                // from 0 to 1 map onto the box.
                                val dx = (width - viewWidth) / 2
                                val dy = (height - viewHeight) / 2
                                // Each entry holds four corners as normalised x,y pairs; going by
                                // the signs of gap they read top-left, top-right, bottom-right,
                                // bottom-left, each pulled inward so neighbouring cells leave a
                                // space between them. Here cx and cy name a corner, not the view
                                // centre.
                                array.withIndex().forEach { (index, value) ->
                                    val ax = gap + value[0] * viewWidth + dx
                                    val ay = gap + value[1] * viewHeight + dy
                                    val bx = -gap + value[2] * viewWidth + dx
                                    val by = gap + value[3] * viewHeight + dy
                                    val cx = -gap + value[4] * viewWidth + dx
                                    val cy = -gap + value[5] * viewHeight + dy
                                    val sx = gap + value[6] * viewWidth + dx
                                    val sy = -gap + value[7] * viewHeight + dy
                                    val selected = index + 1 == currentSelectItemGridIndex
                                    // each edge is stretched by half the line width so the corners close
                                    val ml = lineWidth / 2f
                                    // The four edges are passed as point pairs: a to b, b to c, c
                                    // to s and s to a.
                                    canvas.drawLines(floatArrayOf(
                                            ax - ml, ay,
                                            bx + ml, by,

                                            bx, by - ml,
                                            cx, cy + ml,

                                            cx + ml, cy,
                                            sx - ml, sy,

                                            sx, sy + ml,
                                            ax, ay - ml), linePaint)
                                }
                            } else {
                                // Uses the view centre; rotating the canvas turns the vertical
                                // line into a diagonal through the circle.
                                val radius: Float = Math.min(cx, cy) - lineWidth
                                canvas.drawCircle(cx, cy, radius, linePaint)
                                canvas.rotate(-45f, cx, cy)
                                canvas.drawLine(cx, cy - radius, cx, cy + radius, linePaint)
                            }
                        }
                    } else {
                        // With no item, outlines the ratio box inset by one line width.
                        canvas.drawRect(cx - viewWidth / 2f + lineWidth, cy - viewHeight / 2f + lineWidth,
                                cx + viewWidth / 2f - lineWidth, cy + viewHeight / 2f - lineWidth, linePaint)

                        val text = c.getLabel()
                        textSize.also { textSize ->
                            linePaint.textSize = textSize
                            linePaint.style = Paint.Style.FILL
                            linePaint.strokeWidth = 1f
                            var dxText: Float = linePaint.measureText(text)
                            var size: Float = textSize
                            // Lowers the size one unit at a time until the label fits the box
                            // width minus both borders; textSize itself is left unchanged.
                            while (dxText > ((viewWidth) - (lineWidth * 2))) {
                                linePaint.textSize = --size
                                dxText = linePaint.measureText(text)
                            }
                            val m: Paint.FontMetrics = linePaint.fontMetrics
                            // Centres the text horizontally by its measured width and sets the
                            // baseline from the font metrics so the text sits around cy.
                            canvas.drawText(text, cx - dxText / 2f, cy - (m.top + m.leading) / 2f - m.bottom / 2f, linePaint)
                        }
                    }
                }
            } else canvas.drawCircle(cx, cy, Math.min(cx, cy) - lineWidth, linePaint)
        }
    }
}
