/*
 * A MediaPlayer completion listener that does nothing on completion.
 */
package com.syneno.ui

import android.media.MediaPlayer

internal object EmptyCompletionListener : MediaPlayer.OnCompletionListener {

    override fun onCompletion(mp: MediaPlayer?) {
        // nothing
    }
}
