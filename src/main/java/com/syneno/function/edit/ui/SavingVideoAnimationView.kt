/*
 * A horizontal progress bar sits above a white cancel label, both centred in a vertical layout on
 * a background colour. show() makes the overlay visible with the bar at 0, startProgress() moves
 * the bar linearly from 0 to 100 through one ValueAnimator, and hide() cancels that animator
 * before hiding the view. Only one animator runs at a time, because starting again cancels the
 * previous one.
 */
package com.syneno.function.edit.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.syneno.R

/** A "saving" overlay: a progress bar that runs for a given time, and a cancel button. */
class SavingVideoAnimationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val cancelView = TextView(context)
    private var animator: ValueAnimator? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // Being clickable, the overlay takes taps itself, so they do not reach the views beneath
        // it.
        isClickable = true
        setBackgroundResource(R.color.gallery_saving_background)
        // The animator produces values from 0 to 100, so with this max each value is a percentage
        // of the bar.
        progressBar.max = 100
        addView(progressBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        cancelView.setText(R.string.gallery_saving_cancel)
        cancelView.setTextColor(Color.WHITE)
        addView(cancelView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setCancelClickListener(listener: View.OnClickListener) {
        cancelView.setOnClickListener(listener)
    }

    fun show() {
        visibility = VISIBLE
        // show() only resets the bar; the bar does not move until startProgress is called.
        setProgress(0)
    }

    fun hide() {
        animator?.cancel()
        visibility = GONE
    }

    fun setProgress(progress: Int) {
        progressBar.progress = progress
    }

    /** Runs the bar from 0 to 100 in [durationMs]. */
    fun startProgress(durationMs: Long) {
        // Cancelling first stops an earlier run from writing its values over the new one.
        animator?.cancel()
        animator = ValueAnimator.ofInt(0, 100).apply {
            duration = durationMs
            interpolator = LinearInterpolator()
            // With ofInt the animated value is an Int, so the cast holds; halfway through a 4000
            // ms run it is 50.
            addUpdateListener { setProgress(it.animatedValue as Int) }
            start()
        }
    }
}
