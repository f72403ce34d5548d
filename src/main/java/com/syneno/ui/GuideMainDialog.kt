/*
 * A full-screen tutorial dialog that shows a title, a placeholder image and a looping video, with
 * "try" and "later" buttons. bindData wires the buttons and picks the title text. It sets the
 * placeholder, first from a drawable resource and then possibly from an asynchronously loaded
 * bitmap. When a URL is given it hands off to setUpVideo. setUpVideo sizes the VideoView to the
 * video's aspect ratio, then either plays the local file or starts a download. The first rendered
 * frame clears the placeholder. Every close path goes through cancel, which is what notifies
 * dismissListener.
 */
package com.syneno.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView

import com.android.absbase.utils.FileUtils
import com.android.absbase.utils.ResourceUtils
import com.syneno.R
import com.syneno.bean.TutorialLocalDataBean
import com.syneno.function.download.DownloadManager
import com.syneno.function.gallery.ui.GalleryActivity
import com.syneno.glide.ImageLoader

class GuideMainDialog(context: Context, theme: Int) : BaseDialog(context, theme) {

    /**
     * These views are resolved lazily on first access, so they must not be used before initView
     * has called setContentView.
     */
    private val mDetail by lazy { findViewById<TextView>(R.id.detail) }

    private val mTry by lazy { findViewById<TextView>(R.id.tv_try) }

    private val mLater by lazy { findViewById<TextView>(R.id.tv_later) }

    private val videoView: VideoView by lazy { findViewById<VideoView>(R.id.guide_video_view) }

    /**
     * Only notified from cancel; a direct dismiss() that bypasses cancel does not reach it.
     */
    var dismissListener: OnDismissListener? = null

    override fun initView(context: Context) {
        super.initView(context)
        setContentView(R.layout.pe_guide_video_main)
        // The window draws no background of its own and fills the screen, so only the inflated
        // layout is visible.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun cancel() {
        super.cancel()
        dismissListener?.onDismiss()
    }

    fun bindData(data: TutorialLocalDataBean) {
        mTry.setOnClickListener {
            // Only id "209" has an action; for any other id the try button does nothing and the
            // dialog stays open.
            when (data.id) {
                "209" -> {
                    GalleryActivity.launchSelectForCutout(context, "main", false, 10)
                    cancel()
                }
            }

        }

        mLater.setOnClickListener { cancel() }
        val titleResId = data.titleResId
        // A title resource id takes precedence over the plain title; when both are null the text
        // is empty.
        val title = when {
            titleResId != null -> ResourceUtils.getString(titleResId)
            else -> data.title ?: ""
        }
        mDetail.text = title


        val imageUrl = data.defaultBigImgUrl
        // -1 marks "no resource image".
        if (data.resImgId != -1) {
            val drawable = ResourceUtils.getDrawable(data.resImgId)
            if (drawable != null) {
                videoView.background = drawable
            }
        }

        // The bitmap arrives asynchronously and is applied only while the video is not playing, so
        // a late result does not put the placeholder back over playback.
        if (imageUrl != null) {
            val resources = videoView?.context?.resources

            ImageLoader.load(
                videoView.context, imageUrl, object : ImageLoader.ImageLoadCallback {
                    override fun onLoaded(resource: Any?) {
                        if (resource is Bitmap) {
                            val drawable = BitmapDrawable(resources, resource)
                            if (!videoView.isPlaying) {
                                videoView.background = drawable
                            }
                        }
                    }
                }
            )
        }

        // With an empty URL no video is set up and only the placeholder remains.
        if (data.url.isNotEmpty()) {
            videoView.setUpVideo(data)
        }
    }

    private fun VideoView.setUpVideo(data: TutorialLocalDataBean) {
        val width = data.videoWidth
        val height = data.videoHeight
        val targetWidth = ResourceUtils.getDimension(R.dimen.guide_video_width)
        // Keeps the video's aspect ratio at a fixed width, e.g. 720x1280 with a target width of
        // 300 gives 1280 / 720 * 300 = 533.33, stored as 533.
        val targetHeight = height.toFloat() / width * targetWidth

        // The existing params are changed in place; if the view has none yet, its size is left as
        // it was.
        val params = layoutParams
        params?.width = targetWidth.toInt()
        params?.height = targetHeight.toInt()

        val existFile = FileUtils.isFileExists(data.path)
        setOnCompletionListener(NoOpCompletionListener)
        // Playback starts as soon as the player is prepared and loops.
        setOnPreparedListener { it.isLooping = true;this.start() } // play at once
        setOnErrorListener(SilentVideoErrorListener)
        // The first rendered frame removes the placeholder background. Returning true marks every
        // info event as handled.
        setOnInfoListener { _, what, _ ->
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                videoView.background = null
            }
            true
        }

        when {
            isPlaying -> stopPlayback()
            existFile -> {
                setVideoPath(data.path)
                start()
            }
            else -> {
                stopPlayback()
                downloadVideo(this, data)
            }
        }
    }

    private fun downloadVideo(view: VideoView, bean: TutorialLocalDataBean) {
        // The file is saved under bean.dir as bean.fileNameMd5; VideoDownloadCallback receives the
        // view and bean to act on the result.
        DownloadManager.download(
            bean.url, bean.fileNameMd5, bean.dir,
            VideoDownloadCallback(view, bean)
        )
    }

    interface OnDismissListener {
        fun onDismiss()
    }

}
