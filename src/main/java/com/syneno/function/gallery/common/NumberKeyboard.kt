/*
 * Draws a 3-by-4 grid of circled digit keys plus an X key straight onto a canvas and turns touches
 * into listener callbacks. initLayout computes the key centres once from the screen's display
 * metrics. onDraw paints the labels, the outlines and a filled highlight for the pressed key, and
 * onTouchEvent hit-tests with selectAt on down and reports the result on up. The fields selectedX,
 * selectedY, state and selectedKey carry the current press from the touch handler to onDraw, and
 * reset clears them after each up or cancel.
 */
package com.syneno.function.gallery.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.android.absbase.utils.DensityUtils

/**
 * Custom-drawn View to be used as numeric keyboard.
 */
class NumberKeyboard @JvmOverloads constructor(
    private val mContext: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : View(mContext, attrs, defStyleAttr) {

    val paint = Paint()

    /**
     * Centres of the three key columns and four key rows, filled by initLayout and used by the hit
     * tests in selectAt.
     */
    private var columnX = FloatArray(3)
    private var rowY = FloatArray(4)

    private var selectedX = 0f
    private var selectedY = 0f
    /**
     * state is 0 while a key is pressed, 1 on release and -1 when idle; selectedKey holds the
     * digit, -2 for the X key, or -1 for no key.
     */
    private var state = -1
    private var selectedKey = -1

    private val circleRadius = DensityUtils.dpToPx(30f).toFloat()
    private val rowOffset = DensityUtils.dpToPx(7.5f)
    private val columnOffset = DensityUtils.dpToPx(5f)
    /**
     * Touch tolerance in pixels: a touch counts for a key when it lies within this distance of the
     * key's centre on each axis separately, which makes a square that the drawn circle fits
     * inside.
     */
    private val hitRadius = circleRadius.toInt()
    private var cellSize = 0f
    private var baseY = 0f

    private var numberListener: OnNumberClickListener? = null

    init {
        initLayout(mContext)
    }

    /**
     * Uses the whole display size, not this view's measured size, so the grid is placed relative
     * to the screen.
     */
    private val windowHeight: Int
        get() = mContext.resources.displayMetrics.heightPixels

    private val windowWidth: Int
        get() = mContext.resources.displayMetrics.widthPixels

    /**
     * Runs once from init, so the positions stay fixed for this instance. Example on a 1080x1920
     * display: cellSize = 270 and baseY = (1920 - 640) / 2 = 640, giving columns at 270, 540 and
     * 810 plus columnOffset, and rows at 640, 910, 1180 and 1450 minus rowOffset.
     */
    private fun initLayout(context: Context) {
        cellSize = (windowWidth / 4).toFloat()
        baseY = ((windowHeight - windowHeight / 3) / 2).toFloat()
        columnX[0] = cellSize + columnOffset
        columnX[1] = cellSize * 2 + columnOffset
        columnX[2] = cellSize * 3 + columnOffset

        rowY[0] = baseY - rowOffset
        rowY[1] = baseY + cellSize - rowOffset
        rowY[2] = baseY + cellSize * 2 - rowOffset
        rowY[3] = baseY + cellSize * 3 - rowOffset
    }

    /**
     * Define a listener for number key taps.
     *
     * Note: this listener also receives taps on the 'X' key.
     *
     * @param onNumberClick The [OnNumberClickListener] that will receive number-tap callbacks
     */
    fun setOnNumberClick(onNumberClick: OnNumberClickListener) {
        numberListener = onNumberClick
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Resetting first clears the centred alignment and fill style left by a previous
        // highlighted draw, so the digit labels start left-aligned at their grid points.
        paint.reset()
        paint.color = Color.WHITE
        paint.textSize = DensityUtils.dpToPx(20f).toFloat()
        paint.strokeWidth = 2f
        val cellSize = cellSize

        // draw text
        canvas.drawText("1", cellSize, baseY, paint)
        canvas.drawText("2", cellSize * 2, baseY, paint)
        canvas.drawText("3", cellSize * 3, baseY, paint)

        canvas.drawText("4", cellSize, baseY + cellSize, paint)
        canvas.drawText("5", cellSize * 2, baseY + cellSize, paint)
        canvas.drawText("6", cellSize * 3, baseY + cellSize, paint)

        canvas.drawText("7", cellSize, baseY + cellSize * 2, paint)
        canvas.drawText("8", cellSize * 2, baseY + cellSize * 2, paint)
        canvas.drawText("9", cellSize * 3, baseY + cellSize * 2, paint)

        canvas.drawText("0", cellSize * 2, baseY + cellSize * 3, paint)
        canvas.drawText("X", cellSize * 3, baseY + cellSize * 3, paint)

        paint.color = Color.WHITE
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        // draw circle
        canvas.drawCircle(cellSize + columnOffset, baseY - rowOffset, circleRadius, paint)
        canvas.drawCircle(cellSize * 2 + columnOffset, baseY - rowOffset, circleRadius, paint)
        canvas.drawCircle(cellSize * 3 + columnOffset, baseY - rowOffset, circleRadius, paint)

        canvas.drawCircle(cellSize + columnOffset, baseY + cellSize - rowOffset, circleRadius, paint)
        canvas.drawCircle(cellSize * 2 + columnOffset, baseY + cellSize - rowOffset, circleRadius, paint)
        canvas.drawCircle(cellSize * 3 + columnOffset, baseY + cellSize - rowOffset, circleRadius, paint)

        canvas.drawCircle(cellSize + columnOffset, baseY + cellSize * 2 - rowOffset, circleRadius, paint)
        canvas.drawCircle(cellSize * 2 + columnOffset, baseY + cellSize * 2 - rowOffset, circleRadius, paint)
        canvas.drawCircle(cellSize * 3 + columnOffset, baseY + cellSize * 2 - rowOffset, circleRadius, paint)

        canvas.drawCircle(cellSize * 2 + columnOffset, baseY + cellSize * 3 - rowOffset, circleRadius, paint)
        canvas.drawCircle(cellSize * 3 + columnOffset, baseY + cellSize * 3 - rowOffset, circleRadius, paint)

        paint.color = Color.BLACK
        paint.style = Paint.Style.FILL_AND_STROKE
        // A zero coordinate means nothing is selected. The X key sets only selectedKey, so its
        // selectedY stays 0 and it gets no highlight.
        if (selectedX > 0 && selectedY > 0) {
            // press event
            if (state == 0) {
                paint.color = Color.WHITE
                paint.style = Paint.Style.FILL_AND_STROKE
                canvas.drawCircle(selectedX, selectedY, circleRadius, paint)
                paint.textAlign = Paint.Align.CENTER
                paint.color = Color.BLACK
                // The label is the selected digit as text, shifted down by 10dp so it sits near
                // the circle's middle.
                canvas.drawText("" + selectedKey, selectedX, selectedY + DensityUtils.dpToPx(10f), paint)
            }
            // release event
            else if (state == 1) {
                paint.color = Color.WHITE
                paint.style = Paint.Style.STROKE
                canvas.drawCircle(selectedX, selectedY, circleRadius, paint)
                selectedX = 0f
                selectedY = 0f
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val listener = numberListener
        // Other actions, such as ACTION_MOVE, return false, and the key chosen on down is kept
        // until up or cancel.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                selectAt(event.x, event.y)
                // onPress fires only when the down landed on a key, including X (-2).
                if (listener != null && selectedKey != -1) {
                    listener.onPress()
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                state = 1
                invalidate()
                if (listener != null) {
                    // -2 means the X key and is reported as onClear; a miss (-1) sends no key but
                    // still triggers onRelease.
                    if (selectedKey == -2) {
                        listener.onClear()
                    } else if (selectedKey != -1) {
                        listener.onNumber(selectedKey)
                    }
                    listener.onRelease()
                }
                // Clearing after invalidate means the scheduled redraw sees no selection and shows
                // plain outlines.
                reset()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                reset()
                // Cancel delivers onRelease without any number or clear callback.
                listener?.onRelease()
                return true
            }
        }
        return false
    }

    private fun reset() {
        selectedX = 0f
        selectedY = 0f
        state = -1
        selectedKey = -1
    }

    /**
     * The column is matched first, then the row. A touch inside a column band but between rows
     * sets selectedX yet leaves selectedKey at -1. With the example grid, x = columnX[1] + 5 and y
     * = rowY[3] - 5 select key 0.
     */
    private fun selectAt(x: Float, y: Float) {
        // check if user pressed first column (1, 4, 7)
        if (columnX[0] - hitRadius <= x && x <= columnX[0] + hitRadius) {
            selectedX = columnX[0]
            if (rowY[0] - hitRadius <= y && rowY[0] + hitRadius >= y) {
                selectedY = rowY[0]
                selectedKey = 1
            } else if (rowY[1] - hitRadius <= y && rowY[1] + hitRadius >= y) {
                selectedY = rowY[1]
                selectedKey = 4
            } else if (rowY[2] - hitRadius <= y && rowY[2] + hitRadius >= y) {
                selectedY = rowY[2]
                selectedKey = 7
            }

            // check if user pressed second column (2, 5, 8, 0)
        } else if (columnX[1] - hitRadius <= x && x <= columnX[1] + hitRadius) {
            selectedX = columnX[1]
            if (rowY[0] - hitRadius <= y && rowY[0] + hitRadius >= y) {
                selectedY = rowY[0]
                selectedKey = 2
            } else if (rowY[1] - hitRadius <= y && rowY[1] + hitRadius >= y) {
                selectedY = rowY[1]
                selectedKey = 5
            } else if (rowY[2] - hitRadius <= y && rowY[2] + hitRadius >= y) {
                selectedY = rowY[2]
                selectedKey = 8
            } else if (rowY[3] - hitRadius <= y && rowY[3] + hitRadius >= y) {
                selectedY = rowY[3]
                selectedKey = 0
            }

            // check if user pressed third column (3, 6, 9, X)
        } else if (columnX[2] - hitRadius <= x && x <= columnX[2] + hitRadius) {
            selectedX = columnX[2]
            if (rowY[0] - hitRadius <= y && rowY[0] + hitRadius >= y) {
                selectedY = rowY[0]
                selectedKey = 3
            } else if (rowY[1] - hitRadius <= y && rowY[1] + hitRadius >= y) {
                selectedY = rowY[1]
                selectedKey = 6
            } else if (rowY[2] - hitRadius <= y && rowY[2] + hitRadius >= y) {
                selectedY = rowY[2]
                selectedKey = 9
            } else if (rowY[3] - hitRadius <= y && rowY[3] + hitRadius >= y) {
                selectedKey = -2
            }
        }
        // This is set even on a miss so that onDraw runs again; without a matching key selectedY
        // is 0 and no highlight shows.
        state = 0
        invalidate()
    }

    interface OnNumberClickListener {
        fun onNumber(key: Int)
        fun onClear()
        fun onPress()
        fun onRelease()
    }
}
