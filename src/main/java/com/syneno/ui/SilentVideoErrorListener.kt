/*
 * Reports every MediaPlayer error as handled and does nothing else with it.
 */
package com.syneno.ui

import android.media.MediaPlayer

object SilentVideoErrorListener : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        return true
    }
}
