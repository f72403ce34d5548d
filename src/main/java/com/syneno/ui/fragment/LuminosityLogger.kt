/*
 * Callback that logs an average luminosity value under the camera fragment's tag, together with
 * the analyzer's current frame rate formatted to one decimal place.
 */
package com.syneno.ui.fragment

import android.util.Log
import com.syneno.function.camera.FrameAnalyzer

internal class LuminosityLogger(private val mAnalyzer: FrameAnalyzer) : (Double) -> Unit {

    override fun invoke(luma: Double) {
        Log.d(CameraFragment.TAG, "Average luminosity: $luma. " +
                "Frames per second: ${"%.01f".format(mAnalyzer.fps)}")
    }
}
