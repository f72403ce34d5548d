/*
 * Draws a circular progress ring: a full track circle with a coloured arc on top, whose sweep is
 * progress over maxProgress. Colours, stroke width and starting values come from styled XML
 * attributes that init reads once. onMeasure caches the measured width, and onDraw uses it for
 * both axes, so the ring fits a square of that width. Setting currentProgress redraws through
 * postInvalidate. The background thread started by startAnimation advances the ring that way, and
 * stopAnimation resets progress and interrupts that thread.
 */
package com.syneno.function.di.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.android.absbase.utils.DensityUtils
import com.syneno.R

class RingProgressView @JvmOverloads constructor(private val mContext: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(mContext, attrs, defStyle) {

    private var trackColor = 0xFF00FF00.toInt()
    private var progressColor = 0xFFFF0000.toInt()
    private var strokeWidth = 10
    private val paint = Paint()

    var mCurrentProgress: Int = 60

    var maxProgress: Int = 100

    /**
     * Writing mCurrentProgress directly does not redraw, but this setter does, and postInvalidate
     * lets the animation thread call it off the UI thread.
     */
    var currentProgress: Int
        get() = mCurrentProgress
        set(currentProgress) {
            mCurrentProgress = currentProgress
            this@RingProgressView.postInvalidate()
        }

    private var mMeasuredWidth: Int = 0
    private var animThread: Thread? = null

    init {
        val typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.RingProgressView)
        trackColor = typedArray.getColor(R.styleable.RingProgressView_ringColor, trackColor)
        progressColor = typedArray.getColor(R.styleable.RingProgressView_ringProgressColor, progressColor)
        strokeWidth = typedArray.getDimension(R.styleable.RingProgressView_ringWidth, DensityUtils.dpToPx(10f).toFloat()).toInt()
        mCurrentProgress = typedArray.getInt(R.styleable.RingProgressView_currentProgress, mCurrentProgress)
        maxProgress = typedArray.getColor(R.styleable.RingProgressView_maxProgress, maxProgress)
        typedArray.recycle()
        paint.isAntiAlias = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        mMeasuredWidth = this.getMeasuredWidth()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerX = (mMeasuredWidth / 2).toFloat()//圆心坐标
        val centerY = (mMeasuredWidth / 2).toFloat()
        // Half the stroke is subtracted so the ring's outer edge stays inside the view: for
        // example, width 200 and stroke 10 give centre 100 and radius 95.
        val radius = (mMeasuredWidth / 2 - strokeWidth / 2).toFloat() // 半径
        paint.isAntiAlias = true  //消除锯齿 
        paint.style = Paint.Style.STROKE //空心表示只绘制轮廓，意思是只绘制圆环
        paint.strokeWidth = strokeWidth.toFloat() //圆环的宽度 
        paint.color = trackColor  //绘制轨道的画笔颜色
        canvas.drawCircle(centerX, centerY, radius, paint)
        // The arc's bounds are inset by half the stroke on every side, 5 to 195 in the same
        // example, which matches the circle's radius.
        val oval = RectF(
                (strokeWidth / 2).toFloat(), // 左上角x
                (strokeWidth / 2).toFloat(), //// 左上角y
                (mMeasuredWidth - strokeWidth / 2).toFloat() //// 右下角x
                ,
                (mMeasuredWidth - strokeWidth / 2).toFloat())// 右下角y

        paint.color = progressColor
        // The sweep starts at -90 degrees, the top, and runs clockwise. Integer math truncates, so
        // progress 60 of 100 gives 216 degrees and 1 of 100 gives 3. maxProgress must be nonzero.
        canvas.drawArc(oval, -90f, (mCurrentProgress * 360 / maxProgress).toFloat(), false, paint)
        paint.strokeWidth = 0f
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
    }

    fun startAnimation(duration: Long?) {
        // One lap of maxProgress steps takes the duration (60 ms a step without one); it runs until
        // interrupted, and a running lap is stopped first.
        animThread?.interrupt()
        // With a 3000 ms duration and maxProgress 100, each step sleeps 30 ms.
        val step = duration?.let { it / maxProgress } ?: 60L
        animThread = Thread(Runnable {
            try {
                while (true) {
                    var tempProgress: Int = currentProgress
                    // Progress wraps to 0 once it reaches maxProgress, so the ring starts again
                    // from empty.
                    if (tempProgress >= maxProgress) {
                        tempProgress = 0
                    }
                    Thread.sleep(step)
                    currentProgress = tempProgress + 1
                    this@RingProgressView.postInvalidate()
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        })
        animThread!!.start()
    }

    fun stopAnimation() {
        // Progress is reset before the thread is interrupted. An interrupt during the sleep ends
        // the loop before it can write progress again.
        currentProgress = 0
        animThread?.interrupt()
    }

}
