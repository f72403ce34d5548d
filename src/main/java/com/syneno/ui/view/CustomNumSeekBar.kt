/*
 * Lets callers listen with SeekBarChangeListener, whose callbacks are typed to this class. The
 * platform's own listener setter still works as well.
 */
package com.syneno.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar

/** A seek bar whose listener is told about this bar. */
class CustomNumSeekBar(context: Context, attrs: AttributeSet?) : SeekBar(context, attrs) {
    fun setOnSeekBarChangeListener(listener: SeekBarChangeListener?) {
        // Each platform callback is forwarded with this bar in place of its SeekBar argument. A
        // null listener clears the platform listener.
        super.setOnSeekBarChangeListener(listener?.let {
            object : OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) =
                    it.onProgressChanged(this@CustomNumSeekBar, progress, fromUser)

                override fun onStartTrackingTouch(seekBar: SeekBar?) = it.onStartTrackingTouch(this@CustomNumSeekBar)

                override fun onStopTrackingTouch(seekBar: SeekBar?) = it.onStopTrackingTouch(this@CustomNumSeekBar)
            }
        })
    }
}
