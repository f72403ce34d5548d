/*
 * Shows a tutorial dialog with a title, an HTML-unescaped description, an optional tinted icon and
 * a looping guide video that plays from a local file or is downloaded first. initView inflates the
 * layout and binds the views, and setListener must supply a listener before the dialog is closed,
 * because both the close button and cancel notify it. bindData then fills the views from a
 * TutorialLocalDataBean. A still image sits as the video view's background until the first video
 * frame renders. A video file not yet on disk is fetched through DownloadManager with a
 * VideoDownloadCallback, which starts playback once the download completes.
 */
package com.syneno.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.VideoView
import com.android.absbase.ui.widget.RippleImageView
import com.android.absbase.ui.widget.RippleTextView
import com.android.absbase.utils.FileUtils
import com.android.absbase.utils.ResourceUtils
import com.syneno.R
import com.syneno.bean.TutorialLocalDataBean
import com.syneno.function.download.DownloadManager
import com.syneno.glide.ImageLoader
import org.apache.commons.text.StringEscapeUtils

class GuideVideoDialog(context: Context) : BaseDialog(context) {

    /**
     * Notified when the dialog is closed through the button row or by a cancel.
     */
    interface GuideDialogListener {
        fun onCancelClick()
    }

    private lateinit var listener: GuideDialogListener
    private lateinit var iconView: RippleImageView
    private lateinit var titleView: RippleTextView
    private lateinit var descriptionView: RippleTextView
    private lateinit var tryItButton: RippleTextView
    private lateinit var guideVideoView: VideoView
    private lateinit var guideImageView: ImageView
    private lateinit var closeButton: ImageView
    private lateinit var buttonLayout: LinearLayout

    /**
     * Gates the icon branch in bindData; while it is false the icon view is hidden whatever the
     * bean holds.
     */
    private var hasIcon = false

    override fun initView(context: Context) {
        super.initView(context)
        setContentView(R.layout.pe_guide_video_item)
        iconView = findViewById(R.id.title_icon)
        titleView = findViewById(R.id.title_type)
        descriptionView = findViewById(R.id.guide_description)
        tryItButton = findViewById(R.id.guide_try_it_now)
        guideVideoView = findViewById(R.id.guide_video_view)
        guideImageView = findViewById(R.id.iv_guide)
        closeButton = findViewById(R.id.iv_close)
        buttonLayout = findViewById(R.id.btn_layout)

        // The separate guide image stays hidden because still images are shown as the video view's
        // background instead, and the try-it button is relabelled as a close button.
        guideImageView?.visibility = View.GONE
        tryItButton?.visibility = View.VISIBLE
        tryItButton?.text = context.resources.getString(R.string.guide_text_close)

        // The whole button row closes the dialog, not only the button; dismiss does not go through
        // cancel, so the listener is called here explicitly.
        buttonLayout?.setOnClickListener {
            dismiss()
            listener.onCancelClick()
        }
    }

    /**
     * A cancel also counts as closing, so it fires the same callback as the button row.
     */
    override fun cancel() {
        super.cancel()
        listener.onCancelClick()
    }

    /**
     * Still images are set whatever the bean holds, but the video branch runs only when the bean
     * has a non-empty url, so a bean without one shows just its still image.
     */
    fun bindData(data: TutorialLocalDataBean) {
        // A bean colour takes priority over the default icon tint.
        val iconColor = data.color ?: ResourceUtils.getColor(R.color.guide_icon_color)
        if (hasIcon && iconView != null) {
            iconView?.visibility = View.VISIBLE
            val drawable = ResourceUtils.getDrawable(data.resIconId)
            if (drawable != null) {
                iconView?.setImageDrawable(drawable)
                iconView?.setColorFilter(iconColor)
            }
            // When a small image URL is present, it is loaded into the same view after the tinted
            // resource drawable has been set.
            val defaultSmallImgUrl = data.defaultSmallImgUrl
            if (defaultSmallImgUrl != null) {
                ImageLoader.load(defaultSmallImgUrl, iconView)
            }
        } else {
            iconView?.visibility = View.GONE
        }
        // Takes the resource id first, then the bean's raw title, then an empty string; the
        // description below uses the same order.
        val title = data.titleResId?.let { ResourceUtils.getString(it) } ?: data.title ?: ""
        titleView?.text = title

        val descriptionText = data.detailedResId?.let { ResourceUtils.getString(it) } ?: data.detailed ?: ""
        // Entities such as &amp; in the text are turned back into plain characters before display.
        descriptionView?.text = StringEscapeUtils.unescapeHtml4(descriptionText)

        val defaultImgUrl = data.defaultBigImgUrl

        // Captured before the async load so the callback can build a BitmapDrawable with the
        // view's display density.
        val resources = guideVideoView?.context?.resources
        if (guideVideoView != null) {
            // A resource image id of -1 means the bean has no bundled still image.
            if (data.resImgId != -1) {
                val drawable = ResourceUtils.getDrawable(data.resImgId)
                if (drawable != null) {
                    guideVideoView?.background = drawable
                }
            }
            // The remote big image arrives through a callback and replaces the bundled background
            // only if the video has not started, so it never covers frames that are already
            // playing.
            defaultImgUrl?.let { url ->
                ImageLoader.load(
                    guideVideoView.context,
                    url,
                    object : ImageLoader.ImageLoadCallback {
                        override fun onLoaded(res: Any?) {
                            if (res is Bitmap) {
                                val bitmapDrawable = BitmapDrawable(resources, res)
                                if (!guideVideoView?.isPlaying!!) {
                                    guideVideoView?.background = bitmapDrawable
                                }
                            }
                        }
                    }
                )
            }
            if (data.url.isNotEmpty()) {
                val videoWidth = data.videoWidth
                val videoHeight = data.videoHeight
                val width = ResourceUtils.getDimension(R.dimen.guide_video_width)
                // Height keeps the video's aspect ratio at the fixed dimension width, and float
                // division means nothing is truncated early: a 720x1280 video at a width of 300
                // gets 1280 / 720 * 300 ≈ 533.3, stored as 533.
                val height = videoHeight.toFloat() / videoWidth * width
                guideVideoView?.layoutParams?.width = width.toInt()
                guideVideoView?.layoutParams?.height = height.toInt()

                val videoExists = FileUtils.isFileExists(data.path)
                // Completion needs no handling because the prepared listener turns on looping.
                guideVideoView?.setOnCompletionListener(NoOpCompletionListener)
                guideVideoView?.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                    override fun onPrepared(mp: MediaPlayer) {
                        // Looping makes the clip repeat until playback is stopped.
                        mp.isLooping = true
                        guideVideoView?.start()
                    }
                })

                // Returning true marks every playback error as handled, so VideoView shows no
                // error dialog and the still background stays in place.
                guideVideoView?.setOnErrorListener(SilentVideoErrorListener)

                guideVideoView?.setOnInfoListener(object : MediaPlayer.OnInfoListener {
                    override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
                        // Once the first frame is drawn, the placeholder background is removed so
                        // it does not sit over the video.
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            guideVideoView?.background = null
                        }
                        return true
                    }
                })

                // Three cases: a view that is already playing is stopped and nothing new starts in
                // this call; a file already at data.path plays at once; otherwise playback is
                // stopped and the file is downloaded, and the callback starts playback.
                if (guideVideoView?.isPlaying!!) {
                    guideVideoView?.stopPlayback()
                } else if (videoExists) {
                    guideVideoView?.setVideoPath(data.path)
                    guideVideoView?.start()
                } else {
                    guideVideoView?.stopPlayback()
                    downloadVideo(guideVideoView, data)
                }
            }
        }
    }

    /**
     * The callback later plays bean.path, so the download has to leave the file at that path; url,
     * fileNameMd5 and dir are passed through unchanged.
     */
    private fun downloadVideo(view: VideoView?, bean: TutorialLocalDataBean) {
        DownloadManager.download(
            bean.url,
            bean.fileNameMd5,
            bean.dir,
            VideoDownloadCallback(view, bean)
        )
    }

    /**
     * Must be called before the dialog can be closed, because both close paths call the lateinit
     * listener.
     */
    fun setListener(listener: GuideDialogListener) {
        this.listener = listener
    }
}
