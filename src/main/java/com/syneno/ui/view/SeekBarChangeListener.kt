/*
 * The callbacks CustomNumSeekBar forwards; the seek bar passed is always that bar.
 */
package com.syneno.ui.view

/** Listens to a CustomNumSeekBar. */
interface SeekBarChangeListener {
    fun onStartTrackingTouch(seekBar: CustomNumSeekBar?)

    fun onStopTrackingTouch(seekBar: CustomNumSeekBar?)

    fun onProgressChanged(seekBar: CustomNumSeekBar?, progress: Int, fromUser: Boolean)
}
