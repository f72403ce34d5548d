/*
 * A looping banner carousel: after inflation it picks a list of banner items by the configured
 * premium banner style, builds one cached page per item (a picture or a media view, with a styled
 * title on top), and feeds those pages to a ViewPager through an adapter that reports a huge count
 * and folds each position back onto the list. Page selections light the matching dot in the dot
 * row and restart the auto-advance countdown. Auto-advance runs on a Handler that exists only
 * after startAutoPlay is called, and its posts are dropped when the view leaves the window.
 */
package com.syneno.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.android.absbase.utils.DensityUtils
import com.android.absbase.utils.ResourceUtils
import com.bumptech.glide.Glide
import com.syneno.R
import com.syneno.app.AppConfig
import com.syneno.function.download.DownloadCallback
import com.syneno.function.download.DownloadTaskInfo
import com.syneno.function.download.DownloadManager

class CarouselView : FrameLayout, ViewPager.OnPageChangeListener {
    private lateinit var navDotLayout: LinearLayout
    private lateinit var viewPager: ViewPager

    /**
     * Stays null until startAutoPlay, so page selections before that never schedule a scroll.
     */
    private var handler: Handler? = null
    /**
     * The last adapter position passed to onPageSelected, used to find which dot to switch back to
     * normal.
     */
    private var currentPosition: Int = 0
    /**
     * Delay in milliseconds between automatic page advances, restarted on every page selection.
     */
    private val autoPlayDelay = 3500L

    private lateinit var pagerAdapter: PagerAdapter
    /**
     * Filled once by initPagers; pages holds one view per entry at the same index, and textStyles
     * and titles are read by that index too.
     */
    private val displayItems = arrayListOf<BannerItem>()
    private val pages = arrayListOf<ViewGroup>()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int)
            : super(context, attrs, defStyle, defStyleRes)

    /**
     * initView must run first, because initPagers adds dots to navDotLayout and sets the adapter
     * on viewPager.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
        initPagers()
    }

    /**
     * Both children come from the inflated layout, so this view works only when built from XML
     * with those ids.
     */
    private fun initView() {
        navDotLayout = findViewById(R.id.ll_nav_dot)
        (findViewById<ViewPager>(R.id.vp_carouse)).apply {
            viewPager = this
            addOnPageChangeListener(this@CarouselView)
        }
    }

    private val fullPageBanners = arrayListOf(
            BannerItem(4, R.drawable.premium_banner_09),
            BannerItem(3, path = "v/dyn.mp4"),
            BannerItem(4, R.drawable.premium_banner_10),
            BannerItem(4, R.drawable.premium_banner_11)
    )
    private val textStyles = arrayListOf(
            TextStyle(20, 90, 0, ResourceUtils.getColor(R.color.white)),
            TextStyle(20, 70, 10, ResourceUtils.getColor(R.color.white)),
            TextStyle(20, 73, 0, ResourceUtils.getColor(R.color.white)),
            TextStyle(20, 40, 25, ResourceUtils.getColor(R.color.white))
    )
    private val titles = arrayListOf(
            ResourceUtils.getString(R.string.premium_banner_age_camera),
            ResourceUtils.getString(R.string.premium_banner_animate),
            ResourceUtils.getString(R.string.premium_banner_private),
            ResourceUtils.getString(R.string.premium_banner_collage_maker)
    )
    private val smallPageBanners = arrayListOf(
            BannerItem(4, R.drawable.premium_banner_09),
            BannerItem(4, R.drawable.premium_banner_10),
            BannerItem(4, R.drawable.premium_banner_11)
    )

    private val autoScroller = AutoScroller()

    private fun playMedia(targetView: MediaView, banner: BannerItem) {
        when {
            !TextUtils.isEmpty("") -> DownloadManager.download("",
                    object : DownloadCallback {
                        // A successful download plays the downloaded file in a loop; an
                        // unsuccessful one does nothing here.
                        override fun onComplete(taskInfo: DownloadTaskInfo) {
                            if (taskInfo.isSuccess) {
                                targetView.run {
                                    visibility = VISIBLE
                                    setDataSource(taskInfo.path)
                                    isLooping = true
                                    play()
                                }
                            }
                        }

                        // A failed download falls back to loadImage, which itself ends in
                        // playAssetMedia if it cannot get a picture.
                        override fun onFailure(e: Exception) {
                            loadImage(targetView, banner)
                        }
                    })
            !TextUtils.isEmpty("") -> loadImage(targetView, banner)
            else -> playAssetMedia(targetView, banner)
        }
    }

    /**
     * Shows the view and plays the banner's asset path in a loop; every fallback in playMedia and
     * loadImage ends here.
     */
    private fun playAssetMedia(targetView: MediaView, banner: BannerItem) {
        targetView.run {
            visibility = View.VISIBLE
            setAssetDataSource(banner.path)
            isLooping = true
            play()
        }
    }

    private fun loadImage(targetView: MediaView, banner: BannerItem) {
        if (!TextUtils.isEmpty("")) {
            DownloadManager.download("",
                    object : DownloadCallback {
                        // A bitmap is used only when the download succeeded and the file decoded;
                        // a null from either case falls through to asset playback.
                        override fun onComplete(taskInfo: DownloadTaskInfo) {
                            var defaultImage: Bitmap? = null
                            if (taskInfo.isSuccess) {
                                defaultImage = BitmapFactory.decodeFile(taskInfo.path)
                            }

                            defaultImage?.run {
                                targetView.setDefaultImage(this)
                            } ?: let {
                                playAssetMedia(targetView, banner)
                            }
                        }

                        override fun onFailure(e: Exception) {
                            playAssetMedia(targetView, banner)
                        }
                    })
            return
        }

        playAssetMedia(targetView, banner)
    }

    private fun loadImageOrVideo(targetView: MediaView, banner: BannerItem) {
        // The bundled picture is set first so the view has something to show while the media is
        // prepared or downloaded.
        targetView.setDefaultImage(R.drawable.main_premium_banner)
        playMedia(targetView, banner)
    }

    private fun initPagers() {
        // Any style other than 1 or 2 leaves displayItems empty, so no pages or dots are built and
        // the adapter count is 0.
        when (AppConfig.getPremiumBannerStyle()) {
            1 -> displayItems.addAll(smallPageBanners)
            2 -> displayItems.addAll(fullPageBanners)
        }

        val pageSize = displayItems.size
        // Starting at the last index means the first onPageSelected(0) resets the last dot, e.g.
        // with 3 banners it lights dot 0 and resets dot 2.
        currentPosition = pageSize - 1

        val navDotSize = DensityUtils.dpToPx(context, 5F)
        displayItems.forEachIndexed { index, banner ->
            val targetView: View
            val page: ViewGroup
            // Type 4 banners get a plain picture loaded later by Glide; every other type gets an
            // inflated MediaView.
            if (banner.type == 4) {
                targetView = ImageView(context)
                targetView.scaleType = ImageView.ScaleType.CENTER_CROP
            } else {
                targetView = (inflate(context, R.layout.layout_media_view, null) as MediaView)
            }

            // The media fills the page and the title spans its width.
            val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            targetView.layoutParams = params
            page = RelativeLayout(context)
            page.layoutParams = params
            page.addView(targetView)
            // The style and title lists are indexed by the banner's position, so each must have at
            // least as many entries as displayItems.
            val style = textStyles[index]
            val titleParams = MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT).apply {
                topMargin = DensityUtils.dpToPx(style.marginTop.toFloat())
            }
            TextView(context).apply {
                setText(titles[index])
                setTextColor(style.textColor)
                textSize = style.textSize.toFloat()
                // Filling and stroking the glyphs with a 1.5 px stroke draws the title bolder than
                // the typeface alone.
                paint.strokeWidth = 1.5F
                paint.style = Paint.Style.FILL_AND_STROKE
                setTypeface(Typeface.DEFAULT, Typeface.ITALIC)
                setShadowLayer(1.5F, 0F, 1F, ResourceUtils.getColor(R.color.guide_icon_color))
                height = DensityUtils.dpToPx(style.height.toFloat())
                gravity = Gravity.CENTER
                layoutParams = titleParams
                page.addView(this)
            }

            pages.add(page)
            // Dots are made only for two or more banners; each is 5 dp square with a 5 dp left
            // gap.
            if (pageSize > 1) {
                val navDotView = ImageView(context)
                navDotView.layoutParams =
                        LinearLayout.LayoutParams(navDotSize, navDotSize).apply {
                            setMargins(navDotSize, 0, 0, 0)
                        }
                navDotView.setImageResource(R.drawable.shape_carousel_dot_normal_bg)
                navDotLayout.addView(navDotView)
            }
        }

        pagerAdapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, any: Any) = view == any

            // A very large count lets the pages repeat endlessly.
            override fun getCount() =
                    if (displayItems.size > 1) Integer.MAX_VALUE / 2 else displayItems.size

            // Position is the adapter index folded onto the banner list, e.g. with 3 banners index
            // 7 gives page 1.
            override fun instantiateItem(container: ViewGroup, index: Int): Any {
                val position = let {
                    val i = index % displayItems.size
                    if (i < 0) displayItems.size + index else i
                }

                // Because destroyItem keeps every page and positions that fold to the same banner
                // reuse one view, the page is removed from any old parent before being added here.
                val page = pages[position]
                (page.parent as? ViewGroup)?.removeView(page)
                container.addView(page)
                val banner = displayItems[position]
                // Media is started, or the picture loaded, each time a position is instantiated,
                // not only when the page is first built.
                when (banner.type) {
                    3 -> {
                        (page.getChildAt(0) as? MediaView)?.let {
                            loadImageOrVideo(it, banner)
                        }
                    }
                    4 -> {
                        (page.getChildAt(0) as? ImageView)?.let {
                            Glide.with(context).load(banner.imageRes).into(it)
                        }
                    }
                }

                return page
            }

            // Pages are never removed or released here; they stay cached in pages and are detached
            // only when instantiated again.
            override fun destroyItem(container: ViewGroup, position: Int, any: Any) {}
        }

        viewPager.adapter = pagerAdapter
        // Paging starts at item 0, and onPageSelected is called by hand so the first dot is lit
        // and the timer is set up even without a selection event.
        viewPager.setCurrentItem(0)
        onPageSelected(0)
    }

    override fun onPageSelected(position: Int) {
        // With no dots (one banner or none) there is nothing to light; the count of 1 keeps the
        // fold below from dividing by zero.
        val dotsCount = navDotLayout.childCount.coerceAtLeast(1)
        // Dots repeat with the same fold as pages, e.g. with 3 dots position 5 lights dot 2 and
        // resets dot 1 for previous position 4.
        val currentDotIndex = position % dotsCount
        val previousDotIndex = currentPosition % dotsCount
        (navDotLayout.getChildAt(currentDotIndex) as? ImageView)?.setImageResource(R.drawable.shape_carousel_dot_select_bg)
        (navDotLayout.getChildAt(previousDotIndex) as? ImageView)?.setImageResource(R.drawable.shape_carousel_dot_normal_bg)
        currentPosition = position
        // Clearing pending posts before reposting means a manual swipe restarts the full delay
        // instead of letting an earlier scroll fire early.
        handler?.removeCallbacksAndMessages(null)
        handler?.postDelayed(autoScroller, autoPlayDelay)
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Creates the Handler on the main looper the first time; the view's lifecycle code must call
     * this, since nothing in the view starts auto-play itself.
     */
    fun startAutoPlay() {
        if (handler == null) {
            handler = Handler(context.mainLooper)
        }
        handler?.postDelayed(autoScroller, autoPlayDelay)
    }

    /** A closed screen's carousel stops paging, so the posted scroll no longer holds the view. */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        handler?.removeCallbacksAndMessages(null)
    }

    private inner class AutoScroller : Runnable {
        override fun run() {
            // Moving one item forward triggers onPageSelected, which updates the dots and
            // reschedules as well.
            viewPager.currentItem = viewPager.currentItem + 1
            // Reposting keeps the loop going every autoPlayDelay until removeCallbacksAndMessages
            // clears the Handler.
            handler?.postDelayed(this, autoPlayDelay)
        }
    }

    companion object
}
