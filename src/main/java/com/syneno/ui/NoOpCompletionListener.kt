/*
 * Does nothing when playback ends; a shared, stateless completion listener.
 */
package com.syneno.ui

import android.media.MediaPlayer

object NoOpCompletionListener : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
    }
}
