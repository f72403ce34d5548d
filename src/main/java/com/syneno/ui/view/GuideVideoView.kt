/*
 * Finds its video and cancel views once inflation finishes, so it must be inflated from a layout
 * that contains guide_video and guide_cancel. The view's tag must be a String tutorial id.
 * reloadAndKeepPosition plays the local file from the saved place, or starts a download. pause
 * stores the place for the next reload.
 */
package com.syneno.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.VideoView
import com.android.absbase.utils.FileUtils
import com.syneno.R
import com.syneno.function.download.DownloadManager
import com.syneno.function.tutorial.TutorialManager
import com.syneno.ui.VideoDownloadCallback

/**
 * The guide video over a screen: plays the tutorial whose id is the view's tag, downloading it
 * first when it is not here yet, and keeps its place while it is paused.
 */
class GuideVideoView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private lateinit var videoView: VideoView
    private lateinit var cancelView: View
    /**
     * Milliseconds into the video. It stays 0 until the first pause.
     */
    private var position = 0

    override fun onFinishInflate() {
        super.onFinishInflate()
        videoView = findViewById(R.id.guide_video)
        cancelView = findViewById(R.id.guide_cancel)
        // Every video played here loops.
        videoView.setOnPreparedListener { it.isLooping = true }
    }

    fun setCancelClickListener(listener: View.OnClickListener) {
        cancelView.setOnClickListener(listener)
    }

    /** Plays from where it was paused. */
    fun reloadAndKeepPosition() {
        // Throws if the tag is not a String. An unknown id does nothing.
        val tutorial = TutorialManager.getTutorial(tag as String) ?: return
        if (FileUtils.isFileExists(tutorial.path)) {
            videoView.setVideoPath(tutorial.path)
            videoView.seekTo(position)
            videoView.start()
        } else {
            // The download is handed the player and the tutorial. Nothing plays here on this path.
            DownloadManager.download(tutorial.url, tutorial.fileNameMd5, tutorial.dir, VideoDownloadCallback(videoView, tutorial))
        }
    }

    /** Pauses and keeps the place. */
    fun pause() {
        // Read before pausing, so the stored place is where playback stopped.
        position = videoView.currentPosition
        videoView.pause()
    }

    /** Lets the player go. */
    fun release() {
        videoView.stopPlayback()
    }
}
