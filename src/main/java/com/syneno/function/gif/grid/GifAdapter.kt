package com.syneno.function.gif.grid

import android.content.Context
import android.graphics.drawable.Animatable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.android.absbase.utils.DensityUtils
import com.facebook.binaryresource.FileBinaryResource
import com.facebook.cache.common.SimpleCacheKey
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener
import com.facebook.drawee.backends.pipeline.info.ImagePerfData
import com.facebook.drawee.backends.pipeline.info.ImagePerfDataListener
import com.facebook.drawee.controller.AbstractDraweeController
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.core.ImagePipelineFactory
import com.facebook.imagepipeline.image.ImageInfo
import com.giphy.sdk.core.models.Images
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.core.models.enums.RatingType
import com.giphy.sdk.ui.drawables.LoadingSteps
import com.syneno.R
import kotlin.random.Random
import kotlin.random.nextInt

class GifAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var listener: OnItemClickListener? = null
    /**
     * Maps each adapter position to the URL used at its last bind; onClick reads it to find the
     * cached file.
     */
    private val urls = HashMap<Int, String>()
    private var mediaList: MutableList<Media>? = null
    private val placeholderColors: Array<Int> =
        arrayOf(R.color.color_1, R.color.color_2, R.color.color_3, R.color.color_4, R.color.color_5)
    private val copyrightId = "gp_copyright_id"

    fun setMediaList(mediaList: MutableList<Media>) {
        this.mediaList = mediaList.toMutableList()
        addCopyrightItem()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return GifViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_gif, parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holderGif = holder as GifViewHolder
        // A null list or item gives a null id, so such a row falls to the image branch.
        val copyright = mediaList?.get(position)?.id == copyrightId

        if (copyright) {
            holderGif.gifView.visibility = View.GONE
            holderGif.logoBig.visibility = View.VISIBLE
            holderGif.logoSmall.visibility = View.GONE
            // size
            val layoutParams = holderGif.logoBig.layoutParams
            layoutParams.width = DensityUtils.getScreenWidth()
            holderGif.logoBig.layoutParams = layoutParams
        } else {
            // nextInt(0..4) covers both ends, matching the five colors, so a recycled row may get
            // a different placeholder on each bind.
            holderGif.gifView.hierarchy.setPlaceholderImage(placeholderColors[Random.nextInt(0..4)])
            holderGif.gifView.visibility = View.VISIBLE
            holderGif.logoBig.visibility = View.GONE
            holderGif.logoSmall.visibility = View.VISIBLE
            // The URL is stored under this position before the controller is built, so a click can
            // find it even while loading.
            holderGif.gifView.controller = buildController(
                holderGif.gifView, prepareGifUrl(
                    mediaList?.get(position), holderGif.gifView, holderGif.logoSmall
                ).also { urls[position] = it }, holderGif.logoSmall
            )
            // If the controller already has an animatable it starts here; otherwise the listener
            // starts it once the final image is set.
            val draweeController = holderGif.gifView.controller
            val animatable = draweeController?.animatable
            animatable?.start()
        }
    }

    private fun buildController(
        view: SimpleDraweeView, url: String, logoView: ImageView
    ): AbstractDraweeController<*, *> {
        // Passing the view's current controller lets Fresco reuse it when a recycled row is
        // rebound.
        return Fresco.newDraweeControllerBuilder().setUri(Uri.parse(url)).setTapToRetryEnabled(true)
            .setOldController(view.controller).setControllerListener(HidePlaceholderListener(logoView))
            .setPerfDataListener(NoOpPerfDataListener()).setImageOriginListener(NoOpOriginListener)
            .build()
    }

    private object NoOpOriginListener : ImageOriginListener {
        override fun onImageLoaded(
            controllerId: String?, imageOrigin: Int, successful: Boolean, ultimateProducerName: String?
        ) {
            // no-op
        }
    }

    private class NoOpPerfDataListener : ImagePerfDataListener {
        override fun onImageLoadStatusUpdated(data: ImagePerfData?, status: Int) {
            // no-op
        }

        override fun onImageVisibilityUpdated(data: ImagePerfData?, visibility: Int) {
            // no-op
        }
    }

    /**
     * Hides the given logo view once the final image is set.
     */
    private class HidePlaceholderListener(
        private val imageView: ImageView
    ) : ControllerListener<Any?> {
        override fun onSubmit(id: String?, callerContext: Any?) {}
        override fun onFinalImageSet(id: String?, imageInfo: Any?, animatable: Animatable?) {
            // Fresco supplies the image info untyped; it is cast to ImageInfo before use.
            onFinalImage(id, imageInfo as ImageInfo?, animatable)
        }

        override fun onIntermediateImageSet(id: String?, imageInfo: Any?) {
            onIntermediateImage(id, imageInfo as ImageInfo?)
        }

        override fun onFailure(id: String?, throwable: Throwable?) {}
        override fun onIntermediateImageFailed(id: String?, throwable: Throwable?) {}
        private fun onFinalImage(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
            animatable?.start()
            imageView.visibility = View.GONE
        }

        private fun onIntermediateImage(id: String?, imageInfo: ImageInfo?) {}
        override fun onRelease(id: String?) {}
    }

    override fun getItemCount(): Int {
        return mediaList?.size ?: 0
    }

    private fun prepareGifUrl(
        media: Media?, view: SimpleDraweeView, logoView: ImageView
    ): String {
        var url = ""
        // A sticker uses the sticker step list; anything else, including a null media, uses the
        // gif steps.
        val loadingSteps =
            if (media?.let { it.isSticker } == true) {
                LoadingSteps.stickerSteps
            } else {
                LoadingSteps.gifSteps
            }
        // Each pass reads the rendition of the first step, so the URL and sizes always come from
        // that one rendition.
        for (step in loadingSteps) {
            val firstStep = loadingSteps[0]
            val image = media?.let { media.imageWithRenditionType(firstStep.type) }
            val uri = image?.let { it.gifUrl }

            image?.let { it.webPUrl }
            url = uri.toString()

            val layoutParams = view.layoutParams
            val width = image?.width?.toFloat()
            val height = image?.height?.toFloat()
            // The width follows the rendition's aspect ratio, while the height is fixed at 140dp
            // for every row.
            val dimension =
                computeWidth(width, height) ?: DensityUtils.dpToPx(context, 140f)
            layoutParams.width = dimension
            layoutParams.height = DensityUtils.dpToPx(context, 140f)
            view.layoutParams = layoutParams

            val logoLayoutParams = logoView.layoutParams
            // The small logo gets the same width as the image it overlays.
            logoLayoutParams.width = dimension
            logoView.layoutParams = logoLayoutParams
        }

        return url
    }

    private fun computeWidth(width: Float?, height: Float?): Int? {
        val targetHeight = DensityUtils.dpToPx(context, 140f).toFloat()
        // Scales the width by the ratio of the target height to the image height. At density 2 the
        // target is 280px, and a 200x100 image gives 280/100*200 = 560. A missing height keeps the
        // width as is, and a missing width yields a square of the target height.
        return ((targetHeight / (height ?: targetHeight)) * (width ?: targetHeight)).toInt()
    }

    interface OnItemClickListener {
        fun onItemClick(path: String?, mediaId: String?)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        listener = onItemClickListener
    }

    fun updateGifs(gifList: MutableList<Media>) {
        // Empties the previous internal copy before it is replaced.
        mediaList?.clear()
        mediaList = gifList.toMutableList()

        addCopyrightItem()
        // Stale positions are dropped, so clicks on rows not yet rebound find no URL and are
        // ignored.
        urls.clear()

        // The whole list is rebound, which fills urls again as rows appear.
        notifyDataSetChanged()
    }

    private fun addCopyrightItem() {
        val images = Images()
        // Only the id of this entry is read by the adapter; every other field is empty or null.
        val media = Media(
            copyrightId,
            null,
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            RatingType.g,
            "",
            null,
            null,
            null,
            images,
            ""
        )
        mediaList?.add(media)
    }

    inner class GifViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        val gifView: SimpleDraweeView
        val logoBig: ImageView = itemView.findViewById(R.id.gif_logo_big)
        val logoSmall: ImageView = itemView.findViewById(R.id.gif_logo_small)

        /**
         * Only the image view takes clicks, so taps on the logos are not reported.
         */
        init {
            gifView = itemView.findViewById(R.id.gif_view)
            gifView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            listener?.let {
                val cache = ImagePipelineFactory.getInstance().mainFileCache
                // A click is reported only once the image file is in Fresco's disk cache. The
                // absolute path of that cached file is what gets passed on. An item not bound since
                // the list changed has no URL yet, and its click is dropped.
                val resource = urls[adapterPosition]?.let { cache.getResource(SimpleCacheKey(it)) }
                // Main-cache entries are treated as file-backed, so the cast yields a real file
                // path to pass on.
                resource?.let {
                    if (mediaList?.get(adapterPosition)?.id != copyrightId) {
                        listener?.onItemClick(
                            (resource as FileBinaryResource).file.absolutePath,
                            mediaList?.get(adapterPosition)?.id
                        )
                    }
                }
            }
        }
    }
}
