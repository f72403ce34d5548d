package com.syneno.function.edit.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.absbase.utils.PrefHelper
import com.android.absbase.utils.ToastUtils
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.syneno.R
import com.syneno.app.Base2Activity
import com.syneno.bean.BitmapBean
import com.syneno.bean.EmojiBean
import com.syneno.db.bean.FilterBean
import com.syneno.function.adjust.FilterManager
import com.syneno.function.gallery.ui.GalleryActivity
import com.syneno.function.gallery.utils.VaultHelper
import com.syneno.function.gif.GifBottomView
import com.syneno.function.image.BitmapLoader
import com.syneno.function.sticker.emoji.ui.EmojiStickerUi
import com.syneno.utils.ViewUtil
import jp.co.cyberagent.android.gpuimage.GPUImageView
import java.io.File
import kotlin.math.min

/**
 * The photo editor: the photo with the sticker layer over it. Emoji, image, text and GIF stickers
 * are added to the layer; an emoji's paint handle opens the paint bar; a filter of the filter list
 * is previewed on the photo; save draws every sticker at the photo's scale into one image.
 */
class PlaceSignsActivity : Base2Activity() {
    private lateinit var photo: Bitmap
    private lateinit var photoView: ImageView
    private lateinit var container: MediaContainerView
    private lateinit var textInput: EditText
    private var filterPreview: GPUImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!Fresco.hasBeenInitialized()) Fresco.initialize(applicationContext)
        photo = decode(intent.getStringExtra(EXTRA_PATH)) ?: return finish()
        setContentView(R.layout.activity_place_signs)
        photoView = findViewById(R.id.iv_photo)
        photoView.setImageBitmap(photo)
        container = findViewById(R.id.media_container)
        textInput = findViewById(R.id.et_text)
        val paintBar = findViewById<View>(R.id.paint_bar)
        // The layer's bounds and the filter preview follow the photo as it is shown, also while a panel shrinks it.
        photoView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            container.boundRect = shownPhotoRect()
            filterPreview?.layoutParams = previewParams()
        }

        findViewById<View>(R.id.btn_emoji).setOnClickListener {
            container.addEmojiBean(EmojiBean(EMOJI_PACKAGE, emojiBitmap("\uD83D\uDE00")))
        }
        findViewById<View>(R.id.btn_image).setOnClickListener { GalleryActivity.launchChangeImage(this, REQUEST_IMAGE) }
        findViewById<View>(R.id.btn_text).setOnClickListener {
            val on = textInput.visibility != View.VISIBLE
            textInput.visibility = if (on) View.VISIBLE else View.GONE
            container.setTextEditMode(on, false)
            container.setFullTouchable(on)
        }
        textInput.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) container.setTextContent(v.text.toString())
            actionId == EditorInfo.IME_ACTION_DONE
        }
        container.setStickerEditListener(object : EmojiStickerUi.EmojiEditListener {
            override fun onEditStart() {
                paintBar.visibility = View.VISIBLE
            }
        })
        findViewById<View>(R.id.btn_undo).setOnClickListener { container.undoEmojiPaint() }
        findViewById<View>(R.id.btn_redo).setOnClickListener { container.redoEmojiPaint() }
        findViewById<View>(R.id.btn_paint_done).setOnClickListener {
            container.confirmPaint()
            paintBar.visibility = View.GONE
        }

        val gifPanel = findViewById<GifBottomView>(R.id.gif_panel)
        findViewById<View>(R.id.btn_gif).setOnClickListener { toggle(gifPanel) }
        gifPanel.setOnItemClickListener { path, mediaId ->
            container.addGifBean(path)
            rememberGif(mediaId)
        }

        val filterList = findViewById<RecyclerView>(R.id.filter_list)
        filterList.adapter = FilterAdapter(FilterManager.loadFilterBeans(this))
        findViewById<View>(R.id.btn_filter).setOnClickListener { toggle(filterList) }
        findViewById<View>(R.id.btn_save).setOnClickListener { save() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_IMAGE || resultCode != RESULT_OK) return
        val picked = data?.getBundleExtra("images")?.getParcelable<BitmapBean>("images")
        val bitmap = decode(picked?.path) ?: return
        val bounds = container.boundRect
        val scale = min(bounds.width(), bounds.height()) / 2 / maxOf(bitmap.width, bitmap.height)
        val w = bitmap.width * scale / 2
        val h = bitmap.height * scale / 2
        container.addImageBean(bitmap, RectF(bounds.centerX() - w, bounds.centerY() - h, bounds.centerX() + w, bounds.centerY() + h))
    }

    override fun onDestroy() {
        if (::container.isInitialized) container.release()
        super.onDestroy()
    }

    private fun toggle(view: View) {
        view.visibility = if (view.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    /** The photo's rect on the screen inside its fit-centre view. */
    private fun shownPhotoRect(): RectF {
        val shown = RectF(0f, 0f, photo.width.toFloat(), photo.height.toFloat())
        photoView.imageMatrix.mapRect(shown)
        val view = ViewUtil.getViewRect(photoView)
        shown.offset(view.left + photoView.paddingLeft, view.top + photoView.paddingTop)
        return shown
    }

    /** Keeps the GIF's id first in the recent ids that the GIF panel's "Recently" tag lists. */
    private fun rememberGif(mediaId: String?) {
        mediaId ?: return
        val prefs = PrefHelper.default
        val ids: MutableList<String> = Gson().fromJson<MutableList<String>>(prefs.getString(RECENT_IDS, ""),
            object : TypeToken<MutableList<String>>() {}.type) ?: ArrayList()
        ids.remove(mediaId)
        ids.add(0, mediaId)
        prefs.putStringAsync(RECENT_IDS, Gson().toJson(ids))
    }

    /** Shows the filter of a filter-list entry on the photo. */
    private fun previewFilter(bean: FilterBean) {
        val preview = filterPreview ?: GPUImageView(this).also {
            findViewById<FrameLayout>(R.id.edit_area).addView(it, 1, previewParams())
            it.setImage(photo)
            filterPreview = it
        }
        preview.filter = FilterManager.getFilter(this, bean)
    }

    /** The filter preview's place: the photo as it is shown in the edit area. */
    private fun previewParams(): FrameLayout.LayoutParams {
        val shown = RectF(0f, 0f, photo.width.toFloat(), photo.height.toFloat()).also { r -> photoView.imageMatrix.mapRect(r) }
        val params = FrameLayout.LayoutParams(shown.width().toInt(), shown.height().toInt())
        params.leftMargin = shown.left.toInt()
        params.topMargin = shown.top.toInt()
        return params
    }

    /**
     * Draws the stickers over the photo, through the chosen filter, at its own scale, saves it to
     * the app's folder and the gallery.
     */
    private fun save() {
        val out = (filterPreview?.gpuImage?.bitmapWithFilterApplied ?: photo).copy(Bitmap.Config.ARGB_8888, true)
        container.clearSelection()
        container.drawBeansWithScale(Canvas(out), photo.width / container.boundRect.width(), 0, true)
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), SAVE_FOLDER)
        dir.mkdirs()
        val file = File(dir, "IMG_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, file.path)
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ToastUtils.show(R.string.photo_edit_saved)
    }

    private inner class FilterAdapter(private val filters: List<FilterBean>) : RecyclerView.Adapter<FilterHolder>() {
        override fun getItemCount() = filters.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            FilterHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_filter, parent, false))

        override fun onBindViewHolder(holder: FilterHolder, position: Int) {
            val bean = filters[position]
            holder.thumb.setImageBitmap(photo)
            holder.name.text = bean.name
            // Locked filters show the download panel; the others the default (tap to use) one.
            holder.cover.mode = if (bean.unLock == 1) 0 else 1
            holder.cover.mDefaultClickListener = object : FilterCoverView.OnDefaultClickListener {
                override fun onDefaultClick() = previewFilter(bean)
            }
        }
    }

    private class FilterHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumb: ImageView = view.findViewById(R.id.iv_filter_thumb)
        val name: TextView = view.findViewById(R.id.tv_filter_name)
        val cover: FilterCoverView = view.findViewById(R.id.filter_cover)
    }

    companion object {
        const val EXTRA_PATH = "path"
        private const val REQUEST_IMAGE = 301
        private const val EMOJI_PACKAGE = "com.syneno.emoji.default"
        private const val RECENT_IDS = "recently_ids"
        private const val SAVE_FOLDER = "Syneno"

        @JvmStatic
        fun start(context: Context, path: String) {
            context.startActivity(Intent(context, PlaceSignsActivity::class.java).putExtra(EXTRA_PATH, path))
        }

        /** The file's picture, no side longer than the editors work at. */
        private fun decode(path: String?): Bitmap? {
            path ?: return null
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            VaultHelper.decodeFile(path, options)
            options.inSampleSize = 1
            while (maxOf(options.outWidth, options.outHeight) / options.inSampleSize > BitmapLoader.MAX_SIZE) options.inSampleSize *= 2
            options.inJustDecodeBounds = false
            return VaultHelper.decodeFile(path, options)
        }

        /** An emoji drawn as a sticker picture. */
        private fun emojiBitmap(emoji: String): Bitmap {
            val bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 100f; textAlign = Paint.Align.CENTER; color = Color.YELLOW }
            Canvas(bitmap).drawText(emoji, 64f, 100f, paint)
            return bitmap
        }
    }
}
