/*
 * A MediaPlayer error listener that marks every error as handled.
 */
package com.syneno.ui

import android.media.MediaPlayer

internal object ConsumeErrorListener : MediaPlayer.OnErrorListener {

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        return true
    }
}
