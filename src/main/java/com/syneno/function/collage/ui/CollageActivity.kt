/*
 * Runs the collage editor. The intent's media beans are decoded off the UI thread, the first
 * template is laid out once the area has a size, and one cell view per picture is placed in the
 * frame at its template shape's box. Touches on the frame go either to a border handle, which
 * moves a border in the Collage model and lays every cell out again, or to the cell under the
 * finger for pan, pinch and turn. Each finished change ends in pushHistory, which stores a
 * Snapshot of beans, bitmaps, template, shape points, gap, corners and cell matrices for undo,
 * redo and reset to restore. Saving flushes photo cells' GPU frames, draws the frame onto a white
 * bitmap and writes it out on a worker thread.
 */
package com.syneno.function.collage.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.android.absbase.utils.DensityUtils
import com.android.absbase.utils.ThreadTask
import com.syneno.R
import com.syneno.app.Base2Activity
import com.syneno.bean.BitmapBean
import com.syneno.function.adjust.AdjustmentProvider
import com.syneno.function.adjust.FilterAdjustItem
import com.syneno.function.adjust.FilterAdjustManager
import com.syneno.function.camera.filter.GPUImageFilterTools
import com.syneno.function.collage.CollageLayout
import com.syneno.function.collage.model.Collage
import com.syneno.function.collage.model.CollageShape
import com.syneno.function.collage.model.CollageTemplate
import com.syneno.function.collage.model.DragOffset
import com.syneno.function.collage.model.TemplateRatio
import com.syneno.function.gallery.ui.GalleryActivity
import com.syneno.function.gallery.utils.VaultHelper
import com.syneno.function.store.StoreManager
import com.syneno.media.MediaTypeUtils
import com.syneno.media.gif.GifFrame
import com.syneno.ui.view.TextureVideoView
import java.io.File
import java.io.FileOutputStream

/**
 * The collage editor. Fun type 4 (the crop and camera entrances) takes the first photo alone and
 * offers crop ratios; otherwise up to nine photos, GIFs and videos go into the cells of a template
 * for their count. A touched cell pans, pinches, turns and takes the cell bar's actions (replace,
 * rotate, flips, filter, adjust); the handles drag the borders; the frame bar sets the gap and the
 * corners. Save writes the collage into the app's folder and the media store, and answers
 * RESULT_OK. Undo and redo step through the history of the screen's changes; a long press on undo
 * goes back to the opening state.
 */
class CollageActivity : Base2Activity(), FrameBarView.OnProgressListener, CollageActions {
    companion object {
        /**
         * Request code of the gallery pick that replaces a cell's picture; onActivityResult
         * ignores every other code.
         */
        private const val REQUEST_REPLACE = 201
        /** Longest side a photo is decoded to. */
        private const val MAX_SIDE = 2048

        /**
         * The three start overloads differ only in the extra they add: the second adds
         * collage_name, and the third adds custom_tag and passes collageSource as the entrance
         * extra.
         */
        @JvmStatic
        fun start(activity: Activity, images: ArrayList<BitmapBean>, requestCode: Int, entrance: String, funType: Int) {
            activity.startActivityForResult(intent(activity, images, entrance, funType), requestCode)
        }

        @JvmStatic
        fun start(activity: Activity, images: ArrayList<BitmapBean>, collageName: String?, requestCode: Int, entrance: String, funType: Int) {
            activity.startActivityForResult(intent(activity, images, entrance, funType).putExtra("collage_name", collageName), requestCode)
        }

        @JvmStatic
        fun start(activity: Activity, images: ArrayList<BitmapBean>, customTag: String?, collageSource: String?, requestCode: Int, funType: Int) {
            activity.startActivityForResult(intent(activity, images, collageSource, funType).putExtra("custom_tag", customTag), requestCode)
        }

        /**
         * Builds the shared intent with images, entrance and fun_type; onCreate reads these three
         * back under the same keys.
         */
        private fun intent(activity: Activity, images: ArrayList<BitmapBean>, entrance: String?, funType: Int) =
            Intent(activity, CollageActivity::class.java).putParcelableArrayListExtra("images", images)
                .putExtra("entrance", entrance).putExtra("fun_type", funType)
    }

    private val area by lazy { findViewById<FrameLayout>(R.id.collage_area) }
    private val frame by lazy { findViewById<FrameLayout>(R.id.collage_frame) }
    private val cellBar by lazy { findViewById<View>(R.id.collage_cell_bar) }
    private val cellMap by lazy { findViewById<CollageView>(R.id.collage_cell_map) }
    /** The cell bar's map blinks the cell being worked on while the bar shows. */
    private val cellBarToggle = OnToggleListener { visible -> cellMap.setDrawCurrent(visible) }
    private val strip by lazy { findViewById<LinearLayout>(R.id.collage_templates) }
    private val dragPointView by lazy { DragPointView(this) }
    private val frameBar by lazy { findViewById<FrameBarView>(R.id.collage_frame_bar) }
    private val adjustPanel by lazy { findViewById<View>(R.id.collage_adjust_panel) }
    private val adjustSeekBar by lazy { findViewById<SeekBar>(R.id.collage_adjust_seekbar) }
    /** Each cell's adjustments under its index; each cell adjusts its own copy of the full menu. */
    private val adjustManager = FilterAdjustManager()
    /**
     * Filled lazily by showAdjustMenu through getOrPut, so a cell fetches its menu list once and
     * then reuses it.
     */
    private val adjustMenus = HashMap<Int, List<FilterAdjustItem>>()
    /**
     * Holds the adjustment the seek bar edits. It is null while only the menu list shows, so
     * slider moves are ignored until an entry is picked.
     */
    private var adjustItem: FilterAdjustItem? = null
    private var funType = 0
    private lateinit var beans: ArrayList<BitmapBean>
    /**
     * Kept parallel to beans and cells by index. It is empty until the first load finishes, and
     * setBitmaps compares entries by identity to decide which cells to rebuild.
     */
    private var bitmaps: List<Bitmap?> = emptyList()
    private lateinit var templates: ArrayList<CollageTemplate>
    private lateinit var adapter: CollageTemplateAdapter
    private lateinit var collage: Collage
    /**
     * The 1:1 fallback for templates that carry no ratio, also handed to the strip's thumbnails.
     */
    private val gridRatio = TemplateRatio(1, 1)
    private var ratio = gridRatio
    /**
     * Holds one editor per bean, in bean order. The index is also the view's child index in frame,
     * the playback tag and the adjust key.
     */
    private val cells = ArrayList<CollageEditor>()
    /**
     * geometry turns these into pixels as side × frameProgress / 1000 for the gap and side ×
     * filletProgress / 400 for the corners; a 1000 px side starts with a 15 px gap and no
     * rounding.
     */
    private var frameProgress = 15
    private var filletProgress = 0
    /**
     * Set to -1 when no cell is selected. The cell bar's buttons index cells with it, and the bar
     * shows only while it is 0 or more.
     */
    private var selected = -1
    /**
     * Captured when the gallery opens, so the later result goes to the cell that was selected at
     * that moment.
     */
    private var replaceIndex = -1
    private var template = 0
    private val history = ArrayList<Snapshot>()
    /**
     * Indexes the snapshot currently shown; entries after it are the redo steps.
     */
    private var step = 0

    // the touch in progress
    private var border = -1
    private var touched: CollageEditor? = null
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    /**
     * lastSpan and lastAngle are set at the second finger's down and after each two-finger move,
     * so every move applies only the change since the previous one.
     */
    private var lastSpan = 0f
    private var lastAngle = 0f

    /** Plays GIF and video cells again when they end. */
    private val playback = object : TextureVideoView.PlaybackCallback {
        override fun onCompletion(mp: MediaPlayer?, tag: Int) {
            // A tag with no matching cell is ignored.
            when (val cell = cells.getOrNull(tag)) {
                is CollagePathView -> cell.startGif()
                is CollageVideoView -> cell.setPlaying(true)
            }
        }

        override fun onPrepared(mp: MediaPlayer?, tag: Int) {}
        override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int, tag: Int) {}
        override fun onVideoSizeChanged(mp: MediaPlayer?, width: Int, height: Int, tag: Int) {}
        override fun onError(mp: MediaPlayer?, what: Int, extra: Int, tag: Int): Boolean = false
        override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int, tag: Int): Boolean = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collage)
        funType = intent.getIntExtra("fun_type", 0)
        // A missing extra becomes an empty list, which gives no cells.
        val images = intent.getParcelableArrayListExtra<BitmapBean>("images") ?: arrayListOf()
        // Fun type 4 keeps only the first bean; otherwise take caps the list at nine.
        beans = ArrayList(images.take(if (funType == 4) 1 else 9))
        findViewById<TextView>(R.id.collage_title).setText(if (funType == 4) R.string.collage_format else R.string.entrance_collage)
        // Templates match the bean count, and the strip gets one clickable thumbnail per template.
        templates = CollageTemplate.forCount(beans.size)
        adapter = CollageTemplateAdapter(this, templates, gridRatio)
        for (i in templates.indices) {
            strip.addView(adapter.getView(i, null, strip).apply {
                // A click marks the thumbnail in the adapter, lays the cells into that template,
                // then records the step.
                setOnClickListener { view ->
                    adapter.selectItem(i, view)
                    applyTemplate(i)
                    pushHistory()
                }
            })
        }
        frameBar.setProgressValues(frameProgress, filletProgress)
        // one photo has no borders between cells: its bar rounds the corners only
        if (beans.size == 1) frameBar.setVisibleItems(false, true)
        frameBar.setOnProgressListener(this)
        // The handle view is added before any cell. createCell inserts cells at child indices
        // below it, so the handles stay drawn on top.
        frame.addView(dragPointView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // onFrameTouch always returns true, so the frame consumes the whole gesture.
        frame.setOnTouchListener { _, event -> onFrameTouch(event) }
        findViewById<View>(R.id.collage_back).setOnClickListener { finish() }
        findViewById<View>(R.id.collage_save).setOnClickListener { save() }
        findViewById<View>(R.id.collage_undo).setOnClickListener { undo() }
        // Returning true consumes the long press, so the plain undo click does not also run.
        findViewById<View>(R.id.collage_undo).setOnLongClickListener { reset(); true }
        findViewById<View>(R.id.collage_redo).setOnClickListener { redo() }
        findViewById<View>(R.id.collage_replace).setOnClickListener {
            replaceIndex = selected
            GalleryActivity.launchChangeForCollage(this, intent.getStringExtra("entrance"), false, funType, REQUEST_REPLACE)
        }
        // Each press turns the selected cell a further 90 degrees.
        findViewById<View>(R.id.collage_rotate).setOnClickListener { cells[selected].rotate(90); pushHistory() }
        // A negative factor flips the picture; the zero pan leaves its position alone.
        findViewById<View>(R.id.collage_flip_horizontal).setOnClickListener { transform(cells[selected], 0f, 0f, -1f, 1f); pushHistory() }
        findViewById<View>(R.id.collage_flip_vertical).setOnClickListener { transform(cells[selected], 0f, 0f, 1f, -1f); pushHistory() }
        findViewById<View>(R.id.collage_filter).setOnClickListener {
            val cell = cells[selected]
            GPUImageFilterTools.showFilterPicker(this) { filter ->
                // a photo cell previews its filter in a GPU view over the photo
                (cell as? CollagePathView)?.renderFilterFrame(true)
                // The cell takes the filter only after its GPU preview view is switched on.
                cell.setFilter(filter)
            }
        }
        findViewById<View>(R.id.collage_adjust).setOnClickListener { showAdjustMenu(selected) }
        adjustSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val item = adjustItem ?: return
                // Progress set by code in adjust() arrives with fromUser false and is not written
                // back; neither is any move made while no cell is selected.
                if (!fromUser || selected < 0) return
                adjustManager.setItemValue(selected, progress, item)
                cells[selected].setFilterValue(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // Decoding runs on a worker task; the result is handed back on the UI thread.
        object : ThreadTask(0) {
            override fun run() {
                // map keeps bean order, so loaded[i] belongs to beans[i]; a failed decode leaves
                // null at that index.
                val loaded = beans.map { load(it) }
                runOnUiThread { setBitmaps(ArrayList(loaded)) }
            }
        }.execute()
    }

    /** The bean's still picture: a video's first frame, a GIF's first frame, a photo turned upright. */
    private fun load(bean: BitmapBean): Bitmap? {
        val bitmap = when (bean.type) {
            // A video uses its frame at time 0. A RuntimeException from the data source or the
            // frame grab yields null, and the retriever is released in both cases.
            MediaTypeUtils.VIDEO -> MediaMetadataRetriever().run {
                try {
                    setDataSource(VaultHelper.playablePath(bean.path))
                    getFrameAtTime(0)
                } catch (e: RuntimeException) {
                    null
                } finally {
                    release()
                }
            }
            MediaTypeUtils.GIF -> GifFrame(bean.path).let {
                // The GIF's duration is filled in only when the bean has none yet (0).
                if (bean.duration == 0L) bean.duration = it.duration.toLong()
                it.getFrame(0)
            }
            else -> {
                // The first decode reads only the dimensions, to choose the sample size.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                VaultHelper.decodeFile(bean.path, bounds)
                var sample = 1
                // Doubles the sample until the longest side fits 2048; a 5000 px side gives 5000 →
                // 2500 → 1250, so the sample is 4.
                while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
                VaultHelper.decodeFile(bean.path, BitmapFactory.Options().apply { inSampleSize = sample })?.let {
                    if (bean.degree == 0) it
                    else Bitmap.createBitmap(it, 0, 0, it.width, it.height, Matrix().apply { postRotate(bean.degree.toFloat()) }, true)
                }
            }
        }
        // The bean is given the decoded picture's size, not the file's, so later layout uses the
        // loaded dimensions.
        bitmap?.let {
            bean.width = it.width
            bean.height = it.height
        }
        return bitmap
    }

    /** Sizes the collage to the template's ratio and lays the cells into its shapes. */
    private fun applyTemplate(index: Int) {
        // The collage is copied, so border moves change only this screen's model and not the
        // template.
        val template = templates[index]
        this.template = index
        collage = template.collage.copy()
        ratio = template.ratio ?: gridRatio
        val margin = DensityUtils.dpToPx(this, 16f)
        // Fits the ratio inside the area less a 16 dp margin per side; a 1080×1600 area with a 48
        // px margin at ratio 1 gives min(984, 1504) = 984, so the frame is 984×984.
        val width = minOf(area.width - 2f * margin, (area.height - 2f * margin) * ratio.value())
        frame.layoutParams = FrameLayout.LayoutParams(width.toInt(), (width / ratio.value()).toInt(), Gravity.CENTER)
        // The first call creates the cells. Later calls reshape the existing ones in place and
        // keep their pictures.
        if (cells.isEmpty()) {
            for (i in beans.indices) cells.add(createCell(i))
        } else {
            for (i in cells.indices) {
                val (bounds, path) = geometry(i)
                cells[i].applyCollage(bounds, path, bounds, bounds, collage, collage.shapes[i].rule)
                (cells[i] as View).layoutParams = params(bounds)
            }
        }
        // Handles are rebuilt from the new borders and the new frame size.
        dragPointView.setDragPointList(collage.dragPoints(frameWidth(), frameHeight()))
    }

    /**
     * Reads the layout params rather than the measured width, so the size is right straight after
     * applyTemplate sets them, before any layout pass.
     */
    private fun frameWidth(): Float = frame.layoutParams.width.toFloat()

    private fun frameHeight(): Float = frame.layoutParams.height.toFloat()

    /** The cell's box in the collage and its outline inside that box, gap and corners applied. */
    private fun geometry(index: Int): Pair<RectF, Path> {
        // The gap and corners scale with the shorter frame side, so they keep the same look across
        // ratios.
        val side = minOf(frameWidth(), frameHeight())
        val path = collage.path(index, frameWidth(), frameHeight(), side * frameProgress / 1000f, side * filletProgress / 400f)
        val bounds = RectF()
        path.computeBounds(bounds, true)
        // The outline is moved so that it starts at the cell box's origin; bounds keeps the box's
        // place in the frame.
        path.offset(-bounds.left, -bounds.top)
        return Pair(bounds, path)
    }

    /**
     * Turns a cell's box in the frame into margins and size, with fractions truncated to whole
     * pixels.
     */
    private fun params(bounds: RectF) = FrameLayout.LayoutParams(bounds.width().toInt(), bounds.height().toInt()).apply {
        leftMargin = bounds.left.toInt()
        topMargin = bounds.top.toInt()
    }

    /** A video cell for a video, else a photo cell (which plays a GIF). */
    private fun createCell(index: Int): CollageEditor {
        // bitmaps must already hold an entry at index; createCell runs only after setBitmaps has
        // stored them.
        val (bounds, path) = geometry(index)
        val bean = beans[index]
        val bitmap = bitmaps[index]
        val rule = collage.shapes[index].rule
        val cell = if (bean.type == MediaTypeUtils.VIDEO) {
            CollageVideoView(this, bounds, path, bounds, bounds, collage, rule, bean).apply {
                setBitmapBean(bean)
                // The same still picture is passed as both of mixBitmaps' bitmaps.
                mixBitmaps(bitmap, bitmap, false)
                setVideoPath(VaultHelper.playablePath(bean.path))
                // The cell index is the playback tag, so a finished clip restarts the right cell.
                setPlayerListener(playback, index)
                setPlaying(true)
            }
        } else {
            CollagePathView(this, bounds, path, bounds, bounds, collage, rule).apply {
                setBitmapBean(bean)
                mixBitmaps(bitmap, bitmap, false)
                // Only a bean that holds a GIF gets the callback and starts playing; a plain photo
                // stays still.
                if (hasGif()) {
                    setMediaCallback(playback, index)
                    startGif()
                }
            }
        }
        // Inserting at the cell's own index keeps frame's children in bean order, below the handle
        // view.
        frame.addView(cell, index, params(bounds))
        return cell
    }

    /** Lays every cell out again after a border, gap or corner change, keeping each photo's pan and zoom. */
    private fun relayoutCells() {
        for (i in cells.indices) {
            val (bounds, path) = geometry(i)
            // Every cell is reshaped in place; no cell is recreated here.
            cells[i].restoreCollage(bounds, path, bounds, bounds, collage, collage.shapes[i].rule)
            (cells[i] as View).layoutParams = params(bounds)
        }
        dragPointView.setDragPointList(collage.dragPoints(frameWidth(), frameHeight()))
    }

    /**
     * Called by the frame bar as its gap slider moves; each value lays every cell out again.
     */
    override fun onFrameProgress(progress: Int) {
        frameProgress = progress
        relayoutCells()
    }

    override fun onFilletProgress(progress: Int) {
        filletProgress = progress
        relayoutCells()
    }

    /**
     * indexOf gives -1 for an editor not in cells, which clears the selection.
     */
    override fun select(editor: CollageEditor) = select(cells.indexOf(editor))

    override fun clearSelection() = select(-1)

    /** Lists the cell's adjustments; the menu's first entry (back) closes the list. */
    private fun showAdjustMenu(key: Int) {
        // The manager gets the cell's key before it is asked for items in adjust().
        adjustManager.ensureKey(key)
        val menu = adjustMenus.getOrPut(key) { AdjustmentProvider.INSTANCE.fullAdjustments }
        val items = findViewById<LinearLayout>(R.id.collage_adjust_items)
        items.removeAllViews()
        menu.forEachIndexed { i, item ->
            items.addView(TextView(this).apply {
                setText(item.nameResId)
                setCompoundDrawablesWithIntrinsicBounds(0, item.iconResId, 0, 0)
                gravity = Gravity.CENTER
                setPadding(DensityUtils.dpToPx(8f), 0, DensityUtils.dpToPx(8f), 0)
                // Entry 0 only hides the panel; every other entry opens its adjustment on the seek
                // bar.
                setOnClickListener { if (i == 0) adjustPanel.visibility = View.GONE else adjust(key, item) }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }
        // Each new listing starts with no entry picked and the slider hidden.
        adjustItem = null
        adjustSeekBar.visibility = View.INVISIBLE
        adjustPanel.visibility = View.VISIBLE
    }

    /** Puts the cell's adjustments together into one filter, [item] last and on the seek bar. */
    private fun adjust(key: Int, item: FilterAdjustItem) {
        val cell = cells[key]
        adjustItem = item
        // The slider shows the item's stored value; this set comes from code, so the listener does
        // not write it back.
        adjustSeekBar.progress = item.value
        adjustSeekBar.visibility = View.VISIBLE
        // the cell takes a new filter only into a new GPU view
        (cell as? CollagePathView)?.run { refresh(); renderFilterFrame(true) }
        // The cell gets all of its adjustments as one list, with null items dropped and the picked
        // item passed on.
        cell.setFilterList(adjustManager.getItems(key, item).filterNotNull(), item)
    }

    /** Shows the cell's border and the cell bar; -1 clears the selection. */
    private fun select(index: Int) {
        // Choosing a different cell closes the adjust panel; choosing the same one again, as
        // restore does, leaves it open.
        if (index != selected) adjustPanel.visibility = View.GONE
        selected = index
        cells.forEachIndexed { i, cell -> cell.setIsTouch(i == index) }
        cellBar.visibility = if (index >= 0) View.VISIBLE else View.GONE
        // The cell map gets each shape's bounds at unit size 1×1 with the current ratio, so it
        // shows the layout's proportions and marks the chosen cell.
        if (index >= 0) cellMap.setLayout(CollageLayout(ratio.value(), CollageLayout.CollageCell(Array(cells.size) { collage.bounds(it, 1f, 1f) }, index)))
        cellBarToggle.onToggle(index >= 0)
    }

    /**
     * Where cells overlap, the last cell whose region holds the point wins. The region is in the
     * cell's own coordinates, so the frame point is shifted by the view's left and top.
     */
    private fun cellAt(x: Float, y: Float): CollageEditor? = cells.lastOrNull { cell ->
        val view = cell as View
        cell.region.contains((x - view.left).toInt(), (y - view.top).toInt())
    }

    private fun local(cell: CollageEditor, x: Float, y: Float) = floatArrayOf(x - (cell as View).left, y - cell.top)

    /**
     * A press on a handle drags its border. Otherwise the touched cell pans with one finger and
     * zooms and turns with two; a tap selects it.
     */
    private fun onFrameTouch(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = x
                downY = y
                // Gives a handle's index or a negative value; the DragOffset passed in is a fresh
                // one and is not read back.
                border = dragPointView.findPointAt(Point(x.toInt(), y.toInt()), DragOffset())
                // A handle takes priority over any cell beneath it.
                touched = if (border >= 0) null else cellAt(x, y)
                touched?.let { cell -> local(cell, x, y).let { cell.onTouchDown(it[0], it[1]) } }
            }
            // Only the second finger starts a pinch; it sets the base span and angle that each
            // move compares against.
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount == 2) {
                lastSpan = span(event)
                lastAngle = angle(event)
                touched?.let { cell -> local(cell, x, y).let { cell.onScrollBegin(it[0], it[1]) } }
            }
            MotionEvent.ACTION_MOVE -> when {
                border >= 0 -> {
                    // Converts the finger's move into a fraction of the frame; a horizontal border
                    // on a 984 px-high frame dragged 49.2 px down moves by 0.05.
                    val delta = if (collage.borders[border].isHorizontal()) (y - lastY) / frameHeight() else (x - lastX) / frameWidth()
                    collage.moveBorder(border, delta)
                    relayoutCells()
                }
                event.pointerCount >= 2 -> touched?.let { cell ->
                    val span = span(event)
                    val angle = angle(event)
                    // The factor is the span's change (300 / 250 gives 1.2), and the angle change
                    // is folded into [-180, 180). For example, lastAngle 170 and angle -170 give
                    // (880 % 360) - 180 = -20, not a 340-degree turn.
                    scale(cell, span / lastSpan, ((lastAngle - angle + 540) % 360) - 180)
                    lastSpan = span
                    lastAngle = angle
                }
                else -> translate(x - lastX, y - lastY)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touched?.let { cell ->
                    cell.onTouchUp()
                    // After the finger lifts, the picture is pulled back within the cell, using
                    // the lift point in the cell's coordinates.
                    local(cell, x, y).let { cell.clampToBounds(it[0], it[1]) }
                }
                // A tap is a non-border touch that moved less than the touch slop. A tap on a cell
                // selects it; a tap on no cell clears the selection.
                if (border < 0 && Math.hypot((x - downX).toDouble(), (y - downY).toDouble()) < ViewConfiguration.get(this).scaledTouchSlop) {
                    touched?.let { select(it) } ?: clearSelection()
                }
                border = -1
                touched = null
            }
        }
        // Updated after every event, including the down, so the first move measures from the press
        // point.
        lastX = x
        lastY = y
        return true
    }

    /** Zooms the cell's picture by value about the cell's centre and turns it by degree. */
    override fun scale(editor: CollageEditor, value: Float, degree: Float) {
        val view = editor as View
        // Zooms about the view's centre, not about the fingers.
        editor.onScale(view.width / 2f, view.height / 2f, value)
        editor.onRotateDelta(degree)
    }

    /** Pans the cell's picture by dx, dy and mirrors it across each axis whose factor is negative. */
    override fun transform(editor: CollageEditor, dx: Float, dy: Float, sx: Float, sy: Float) {
        // A zero pan is skipped, so a flip does not also move the picture.
        if (dx != 0f || dy != 0f) editor.translateBy(dx, dy)
        if (sx < 0) editor.flip(true)
        if (sy < 0) editor.flip(false)
    }

    /** Pans the picture of the cell under the finger, which went down at downX, downY and was last at lastX, lastY. */
    override fun translate(dx: Float, dy: Float) {
        touched?.let { cell ->
            val from = local(cell, downX, downY)
            // The current point is rebuilt from the last point plus the delta, with both it and
            // the press point in the cell's coordinates.
            val to = local(cell, lastX + dx, lastY + dy)
            // The last two arguments are the previous point minus the current one, the sign
            // convention of GestureDetector's scroll distances.
            cell.onScroll(from[0], from[1], to[0], to[1], -dx, -dy)
        }
    }

    /** A lifted finger ends a pan, pinch, border drag or slider move: the change goes into the history. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        super.dispatchTouchEvent(ev).also { if (ev.actionMasked == MotionEvent.ACTION_UP) pushHistory() }

    /**
     * The distance between the first two pointers, in pixels.
     */
    private fun span(event: MotionEvent): Float =
        Math.hypot((event.getX(1) - event.getX(0)).toDouble(), (event.getY(1) - event.getY(0)).toDouble()).toFloat()

    /**
     * The direction from the first pointer to the second, in degrees from atan2, in (-180, 180].
     */
    private fun angle(event: MotionEvent): Float =
        Math.toDegrees(Math.atan2((event.getY(1) - event.getY(0)).toDouble(), (event.getX(1) - event.getX(0)).toDouble())).toFloat()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picked bean comes from a bundle extra named images. Any other request, a cancel, a
        // missing bean or no saved index leaves the screen as it was.
        val bean = data?.getBundleExtra("images")?.getParcelable<BitmapBean>("images")
        if (requestCode != REQUEST_REPLACE || resultCode != RESULT_OK || bean == null || replaceIndex < 0) return
        // The index is copied before the task starts, so the task uses the value from the moment
        // the result arrived.
        val index = replaceIndex
        object : ThreadTask(0) {
            override fun run() {
                val bitmap = load(bean)
                runOnUiThread { replaceCell(index, bean, bitmap) }
            }
        }.execute()
    }

    private fun replaceCell(index: Int, bean: BitmapBean, bitmap: Bitmap?) {
        beans[index] = bean
        // Only the entry at index is a new object, so setBitmaps rebuilds only that cell.
        setBitmaps(ArrayList(bitmaps).apply { set(index, bitmap) })
        // The new cell is selected again, because the old editor object was replaced.
        select(cells[index])
        pushHistory()
    }

    /**
     * The first pictures lay out the first template and open the history; later, each cell whose
     * picture changed is made anew, of the picture's kind.
     */
    override fun setBitmaps(bitmaps: ArrayList<Bitmap?>) {
        val old = this.bitmaps
        this.bitmaps = bitmaps
        // The first pictures arrive before the area may have a size, so the layout is posted until
        // after layout. history[0] is then the opening state, with template 0 applied.
        if (cells.isEmpty()) area.post { applyTemplate(0); history.add(snapshot()) }
        else for (i in cells.indices) if (bitmaps[i] !== old[i]) {
            stop(cells[i])
            frame.removeView(cells[i] as View)
            cells[i] = createCell(i)
        }
    }

    /** One step of the history: the pictures, the template, its borders, gap and corners, and each cell's turn, flips and pan/zoom. */
    private data class Snapshot(val beans: List<BitmapBean>, val bitmaps: List<Bitmap?>, val template: Int,
                                val shapes: List<List<PointF>>, val frame: Int, val fillet: Int, val cells: List<List<Any>>)

    /**
     * Lists and points are copied, so later changes to the model or the lists do not alter a
     * stored step. Data-class equality then lets pushHistory skip a state that is equal to the
     * current step.
     */
    private fun snapshot() = Snapshot(ArrayList(beans), ArrayList(bitmaps), template, collage.shapes.map { shape -> shape.points.map { PointF(it.x, it.y) } },
        frameProgress, filletProgress, cells.map { cellState(it) })

    /**
     * Copies a matrix's nine values into a list, so two steps compare by value.
     */
    private fun values(matrix: Matrix) = FloatArray(9).also { matrix.getValues(it) }.toList()

    /** A photo cell keeps its pan/zoom, turn and flips; a video cell its pan/zoom. */
    private fun cellState(cell: CollageEditor): List<Any> = when (cell) {
        is CollagePathView -> listOf(values(cell.getUserMatrix()), values(cell.rotateFlipMatrix), cell.flippedX, cell.flippedY)
        else -> listOf(values((cell as CollageVideoView).userMatrix))
    }

    @Suppress("UNCHECKED_CAST")
    private fun setCellState(cell: CollageEditor, state: List<Any>) {
        // Turns the stored nine-value list at position i back into an array for Matrix.setValues.
        val matrix = { i: Int -> (state[i] as List<Float>).toFloatArray() }
        when (cell) {
            is CollagePathView -> {
                cell.getUserMatrix().setValues(matrix(0))
                cell.rotateFlipMatrix.setValues(matrix(1))
                cell.flippedX = state[2] as Boolean
                cell.flippedY = state[3] as Boolean
                // The draw matrix is rebuilt from the restored parts; without this the cell would
                // keep showing its old transform.
                cell.setDrawMatrix(cell.computeMatrix())
            }
            is CollageVideoView -> {
                cell.userMatrix.setValues(matrix(0))
                cell.setDrawMatrix(cell.transformMatrix)
            }
        }
    }

    private fun restore(state: Snapshot) {
        // Beans and bitmaps come first, so any cell whose picture differs is rebuilt before its
        // stored state is applied to it.
        beans = ArrayList(state.beans)
        setBitmaps(ArrayList(state.bitmaps))
        // A different template is marked in the strip and laid out, which resets the collage and
        // the frame size.
        if (state.template != template) {
            adapter.selectItem(state.template, strip.getChildAt(state.template))
            applyTemplate(state.template)
        }
        // The collage is rebuilt from the stored points with the current shapes' rules. The points
        // are copied again, so later border moves leave the history entry untouched.
        collage = Collage(state.shapes.mapIndexed { i, points -> CollageShape(points.map { PointF(it.x, it.y) }, collage.shapes[i].rule) })
        frameProgress = state.frame
        filletProgress = state.fillet
        frameBar.setProgressValues(frameProgress, filletProgress)
        relayoutCells()
        // Cell states go last, after rebuilds and relayout, so that neither overwrites them.
        cells.forEachIndexed { i, cell -> setCellState(cell, state.cells[i]) }
        // Refreshes the chosen cell's bar and map against the restored layout.
        if (selected >= 0) select(selected)
    }

    /** Adds the screen's state to the history unless it is the step shown; the steps ahead of it are dropped. */
    override fun pushHistory() {
        val state = snapshot()
        // Nothing is recorded before the opening state exists, or when the state equals the step
        // being shown.
        if (history.isEmpty() || state == history[step]) return
        // Drops the redo steps. With [A, B, C] at step 1, pushing D gives [A, B, D] at step 2.
        history.subList(step + 1, history.size).clear()
        history.add(state)
        step++
    }

    override fun undo() {
        // Moves back one step; at step 0 it does nothing.
        if (step > 0) restore(history[--step])
    }

    override fun redo() {
        // Moves forward one step; on the last step it does nothing.
        if (step < history.size - 1) restore(history[++step])
    }

    /** Back to the state the screen opened with, as a step that undo takes back. */
    override fun reset() {
        if (history.isEmpty()) return
        // The restore is pushed as a new step, so [A, B] at step 1 becomes [A, B, A] at step 2 and
        // undo brings B back. At step 0 the state equals the current step and nothing is added.
        restore(history[0])
        pushHistory()
    }

    /**
     * Stops a photo cell's GIF and releases a video cell's player before its view is dropped.
     */
    private fun stop(cell: CollageEditor) {
        when (cell) {
            is CollagePathView -> cell.stopGif()
            is CollageVideoView -> cell.release()
        }
    }

    /**
     * Takes each photo cell's filtered GPU frame into its picture, then draws the collage on white,
     * writes it as a JPEG into the app's folder and adds it to the gallery.
     */
    private fun save() {
        // Clearing the selection removes the cell border and bar highlight before the frame is
        // drawn.
        clearSelection()
        // the cells take their frames in tasks posted before the drawing
        cells.forEach { (it as? CollagePathView)?.renderFilterFrame(false) }
        frame.post { draw() }
    }

    private fun draw() {
        // The handles are hidden only for this synchronous draw, so they stay out of the saved
        // picture.
        dragPointView.visibility = View.INVISIBLE
        // The picture is the frame's on-screen size, not the photos' decoded size.
        val bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(Color.WHITE) }.let { frame.draw(it) }
        dragPointView.visibility = View.VISIBLE
        object : ThreadTask(0) {
            override fun run() {
                val dir = StoreManager.getInstance().getStorageDir().apply { mkdirs() }
                val file = File(dir, "Collage_${System.currentTimeMillis()}.jpg")
                // The frame is written as a quality-95 JPEG under a time-stamped name in the app's
                // storage folder.
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DATA, file.path)
                    put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                }
                // The new file is registered with the media store by its path, name and JPEG type;
                // the returned URI is what the caller receives.
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                // Back on the UI thread, the gallery is refreshed before the result is set and the
                // screen closes.
                runOnUiThread {
                    GalleryActivity.sendRefresh(this@CollageActivity)
                    setResult(RESULT_OK, Intent().setData(uri))
                    finish()
                }
            }
        }.execute()
    }

    override fun onDestroy() {
        // Every cell's GIF or video player is stopped before the activity is torn down.
        cells.forEach { stop(it) }
        super.onDestroy()
    }
}
