package com.syneno.function.di.widget

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * Shows the photo fitted to the view; while zoom is on, pinch zooms and one finger pans.
 * [zoomScale] is the zoom over the fitted size.
 */
class ZoomImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    var zoomScale = 1f
        private set
    private var zoomOn = false
    private var scaleListener: ScaleGestureDetector.SimpleOnScaleGestureListener? = null
    private val zoom = Matrix()
    private var lastX = 0f
    private var lastY = 0f
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomScale *= detector.scaleFactor
            zoom.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
            applyMatrix()
            scaleListener?.onScale(detector)
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setScaleListener(listener: ScaleGestureDetector.SimpleOnScaleGestureListener) {
        scaleListener = listener
    }

    fun setZoomAtivado(enabled: Boolean) {
        zoomOn = enabled
    }

    fun resetZoom() {
        zoomScale = 1f
        zoom.reset()
        applyMatrix()
    }

    override fun setImageBitmap(bm: android.graphics.Bitmap?) {
        super.setImageBitmap(bm)
        applyMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyMatrix()
    }

    /** The fitted, centred photo, then the zoom and pan. */
    private fun applyMatrix() {
        val d = drawable ?: return
        if (width == 0 || height == 0) return
        val fit = Matrix()
        fit.setRectToRect(RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        fit.postConcat(zoom)
        imageMatrix = fit
    }

    /** While zoom is on the gestures are the view's own, ahead of any touch listener. */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean =
        if (zoomOn) onTouchEvent(event) else super.dispatchTouchEvent(event)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!zoomOn) return super.onTouchEvent(event)
        scaleDetector.onTouchEvent(event)
        if (event.pointerCount == 1 && !scaleDetector.isInProgress) {
            if (event.actionMasked == MotionEvent.ACTION_MOVE) {
                zoom.postTranslate(event.x - lastX, event.y - lastY)
                applyMatrix()
            }
            lastX = event.x
            lastY = event.y
        }
        return true
    }
}
