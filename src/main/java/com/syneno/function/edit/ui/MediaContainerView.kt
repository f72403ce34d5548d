/*
 * Holds an ordered list of editable overlay items (emoji stickers, text, image and gif items),
 * draws them turned and clipped to a bounds area, and lets the user pick, drag, pinch, turn,
 * resize, delete or paint on them by touch. The add methods append to both beans (draw order, last
 * on top) and sourceBeans (insertion order) and select the new last index. onTouchEvent first
 * hit-tests the selected bean's corner and edge handles in that bean's own frame, then falls back
 * to findBeanAt, which moves the hit bean to the end of the list. Touch, listener and setter calls
 * change bean geometry and then call requestRedraw, which coalesces into one handler message that
 * invalidates the view. onDraw paints unselected beans first and the selected one last with its
 * frame and handles. A GPUImageView child can be laid over the current image bean for filter
 * adjustment, and its capture is written back into that bean.
 */
package com.syneno.function.edit.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Handler
import android.os.Message
import android.os.Vibrator
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.android.absbase.App
import com.android.absbase.helper.log.LogHelper
import com.android.absbase.utils.DensityUtils
import com.android.absbase.utils.ResourceUtils
import com.syneno.R
import com.syneno.report.TextReporter
import com.syneno.bean.EmojiBean
import com.syneno.bean.EditEmojiBean
import com.syneno.bean.ImageEditItem
import com.syneno.function.adjust.FilterAdjustItem
import com.syneno.function.camera.filter.GPUImageFilterTools
import com.syneno.function.edit.EditBean
import com.syneno.function.edit.ImageBean
import com.syneno.function.edit.TextBean
import com.syneno.function.sticker.StickerViewListener
import com.syneno.function.sticker.emoji.ui.EmojiStickerUi
import com.syneno.media.gif.GifFrame
import com.syneno.utils.TouchConstants
import com.syneno.utils.ViewUtil
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.LinkedList
import jp.co.cyberagent.android.gpuimage.GPUImageView
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * This view is a simple bean container, it can take in [EmojiBean] or [Bitmap] and simple draw or cover it.
 */
class MediaContainerView : FrameLayout, ImageEditItem.OnBitmapChangedListener, StickerViewListener {
    /**
     * Set on a press over the selected bean's top-left or bottom-left handle. They are acted on at
     * release (delete the bean, or enter paint mode for an emoji) and cleared by any move past the
     * touch slop, so dragging off a handle cancels the action.
     */
    private var deleteHovered: Boolean = false
    private var settingHovered: Boolean = false

    /**
     * Draw order: index 0 is painted first and the last element on top. findBeanAt reorders this
     * list, so an index into it is only valid until the next hit test or removal. The setter swaps
     * the list and invalidates directly; it does not touch selectIndex or sourceBeans.
     */
    var beans = LinkedList<EditBean>()
        set(value) {
            field = value
            invalidate()
        }
    /**
     * The same beans in the order they were added, never reordered by touch, so
     * currentSelectSrcIndex stays stable while beans is shuffled. removeBean(Int) and clearBeans
     * remove from it, but removeBean(EditBean) does not, which removeSourceBeans depends on while
     * it iterates this list.
     */
    private val sourceBeans = LinkedList<EditBean>()
    /**
     * The bean last picked by touch. Clearing selectIndex does not null it, so it can differ from
     * getCurrentBean(); rotateCurrentBy, setCurrentBitmap, replaceCurrentBitmap and updateGpuView
     * act on this field rather than on the selection.
     */
    private var currentTouchBean: EditBean? = null

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Scratch rect reused by onDraw for each bean's cropRect shifted into canvas coordinates.
     * After a draw it holds the last bean painted, which is the selected one when a selection
     * exists; updateGpuView reads its size and position.
     */
    private var drawRect = RectF()
    /**
     * Bean rects and touch points are kept in the same coordinates as this rect; subtracting its
     * left and top turns them into canvas coordinates, e.g. a cropRect left of 250 with viewRect
     * left 100 is drawn at x 150.
     */
    private var viewRect = RectF()
    private var clipRect = RectF()
    val rect: RectF
        get() = viewRect

    /**
     * clipRect is this rect shifted into view-local coordinates, for example viewRect (100, 200,
     * ...) and boundRect (150, 250, 450, 650) give (50, 50, 350, 450). It can only be computed
     * once viewRect is known, so before the first layout onLayout does it instead. Setting the
     * first bounds also drops every bean now wholly outside them and clears the selection; later
     * bounds (the photo shown at another place or size) carry every bean along with them.
     */
    var boundRect: RectF = RectF()
        set(value) {
            val old = field
            field = value
            if (layoutDone) {
                clipRect.set(value.left - viewRect.left, value.top -
                        viewRect.top,
                        value.right - viewRect.left, value.bottom - viewRect.top)
            }
            if (old.isEmpty) removeOutOfBounds() else followBounds(old, value)
            requestRedraw()
        }

    /** Scales and moves each bean so that it keeps its place on the bounds [from] in [to]. */
    private fun followBounds(from: RectF, to: RectF) {
        val scale = to.width() / from.width()
        beans.forEach {
            val before = RectF(it.cropRect)
            it.scaleBy(scale)
            it.moveBy(to.left + (before.centerX() - from.left) * scale - before.centerX(),
                    to.top + (before.centerY() - from.top) * scale - before.centerY())
        }
    }

    /**
     * Copy of the selected bean's cropRect taken at the press; animateBackTo returns the bean here
     * when a drag leaves the bounds.
     */
    private val touchStartRect = RectF()
    /**
     * True from a press that starts a paint stroke on the selected bean until release; together
     * with editDragged it decides whether the release commits the stroke.
     */
    private var pendingEdit = false
    /**
     * Index into beans of the selected bean, or -1. Readers range-check it against beans.size
     * because removals and reordering can leave it stale.
     */
    var selectIndex = -1
        private set

    /**
     * Touch modes: -1 none, 2 drag, 3 pinch, 4 released after a press, 5 animating back,
     * 6 bottom-right rotate handle, 7 left, 8 right, 9 top and 10 bottom edge handle.
     */
    private var touchMode = -1

    /**
     * Shared by every bean; each draw overwrites its shader and colorFilter, so the filter must be
     * reset to null for non-emoji beans or the previous emoji's color adjustment would carry over.
     */
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.isFilterBitmap = true
    }

    /**
     * Dashed frame for the selected bean, 16 pixels on and 8 off. In paint mode onDraw swaps in
     * dashEffect for one rect and puts this effect back.
     */
    private val boundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = resources.getColor(R.color.image_edit_text_bound_color)
        isAntiAlias = true
        strokeWidth = DensityUtils.dpToPx(App.context, 1f).toFloat()
        style = Paint.Style.STROKE
        pathEffect = DashPathEffect(floatArrayOf(16f, 8f), 1f)
    }

    private val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = resources.getColor(R.color.main_color_tone)
        isAntiAlias = true
        strokeWidth = DensityUtils.dpToPx(App.context, 1f).toFloat()
        style = Paint.Style.STROKE
    }

    /**
     * Turned off when a press lands on empty space or a pinch starts off any bean; it hides the
     * frame and handles without clearing the selection.
     */
    private var showControls = true
    private val operationDrawable by lazy {
        resources.getDrawable(R.drawable.gird_icon_sticker_rotate)
    }

    private var canPaint = true

    /**
     * When true, the selected bean is drawn unrotated over fullRect and the snap-back animation
     * after an out-of-bounds drag is skipped.
     */
    private var drawBitmapOnly = false

    /**
     * Outline and translucent fill for the brush-size circles drawn in paint mode.
     */
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = DensityUtils.dpToPx(App.context, 2F).toFloat()
    }
    private val circleFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#33000000")
    }

    /**
     * Lazy, so hasSetting is read once on first access; a later setHaveSetting does not create or
     * drop the drawable, though onDraw also checks hasSetting before drawing it.
     */
    private val settingDrawable by lazy {
        if (hasSetting) {
            resources.getDrawable(R.drawable.gird_icon_sticker_edit)
        } else {
            null
        }
    }
    private val deleteDrawable by lazy {
        resources.getDrawable(R.drawable.gird_icon_sticker_close)
    }

    private val touchLeftDrawable by lazy {
        resources.getDrawable(R.drawable.gird_icon_sticker_drag_rotate)
    }
    private val touchRightDrawable by lazy {
        resources.getDrawable(R.drawable.gird_icon_sticker_drag_rotate)
    }
    private val touchTopDrawable by lazy {
        resources.getDrawable(R.drawable.gird_icon_sticker_drag)
    }
    private val touchBottomDrawable by lazy {
        resources.getDrawable(R.drawable.gird_icon_sticker_drag)
    }

    internal var m = Matrix()

    private val fullRect = RectF()
    private val handleRadius = DensityUtils.dpToPx(App.context, 20f)
    private val touchRadius = DensityUtils.dpToPx(App.context, 14f)
    private var layoutDone = false
    private var showBorder = false
    private var drawPaintWidthCircle = false
    private var showTouchCircle = false
    private var outOfBounds = false

    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    /**
     * release cancels any of these that is still running and drops the reference.
     */
    private var cancelAnimator: ValueAnimator? = null
    private var reBackAnimator: ValueAnimator? = null
    private var touchAnimator: ValueAnimator? = null

    /**
     * Enables the bottom-left setting handle for hit testing; onDraw additionally shows it only
     * for emoji beans.
     */
    private var hasSetting = true

    private val dashWidth = DensityUtils.dpToPx(App.context, 2f).toFloat()

    /**
     * Dash of 2 dp on and 2 dp off, used for the emoji frame while painting.
     */
    private val dashEffect = DashPathEffect(floatArrayOf(dashWidth, dashWidth), 1f)
    /**
     * Last processed touch point: raw screen x, and raw y minus the view's translationY so the
     * point matches bean rects when the view is slid vertically. Each handled move resets these,
     * so deltas are per event, not from the first press.
     */
    private var downX: Float = 0f
    private var downY: Float = 0f
    /**
     * Angle and distance between the two fingers at the previous pinch step; each pinch move
     * applies only the change since then.
     */
    private var previousAngle: Float = 0f
    /**
     * True after a press on a bean until the first real drag or pinch step; a release with it
     * still true counts as a tap and reports onBeanTouchUp.
     */
    private var touchPressed = false
    private var moved = false
    /**
     * Set only when a press lands on the body of the already selected bean, and passed to
     * onBeanTouchUp; a press that selects a different bean leaves it false.
     */
    private var dragStarted = false
    /**
     * Coalesces redraw requests; see requestRedraw.
     */
    private val handler = MessageHandler(this)
    private var pinchDistance: Float = 1f

    /**
     * The most recently added gif item; getGifBitmap must only be called after addGifBean, or the
     * unset lateinit throws.
     */
    private lateinit var gifBean: ImageEditItem
    /**
     * Every item added by addGifBean, in order; removing a bean does not take it out of this list.
     */
    val gifBitmapList = ArrayList<ImageEditItem>()

    private var touchable = true
    // value returned from onTouchEvent when no bean handled the event
    private var fullTouchable = false
    private var textEditMode = false
    /**
     * -1 is the ARGB int for opaque white, the same value setDefaultTextColor(false) writes.
     */
    private var defaultTextColor = -1

    private var containerListener: ContainerListener? = null
    private var itemSelectedListener: ItemSelectedListener? = null
    private var stickerEditListener: EmojiStickerUi.EmojiEditListener? = null
    private var stickerSettingListener: EmojiStickerUi.EmojiSettingListener? = null

    /**
     * Marks a press that may become a tap: set on a press over empty space, cleared by a move past
     * the slop. In text edit mode a release with it still set places a default text at the press
     * point.
     */
    private var longPressCandidate = false

    /**
     * Entered on release of the setting handle over an emoji bean; confirmPaint and cancelPaint
     * leave it. While on, presses paint strokes instead of moving beans and pinching is ignored.
     */
    private var paintMode = false

    /**
     * Takes the largest frameCount among type 5 items and doubles it until it reaches at least
     * 1000, e.g. 120 becomes 240, 480, 960, then 1920. A result of 0 is returned before the loop
     * so it cannot spin forever.
     */
    val duration: Int
        get() {
            var duration = 0
            beans.forEach {
                if (it.type == 5) {
                    val frameCount = (it as ImageEditItem).frameCount
                    if (frameCount > duration) {
                        duration = frameCount
                    }
                }
            }
            if (duration == 0) {
                return duration
            }
            while (duration < 1000) {
                duration *= 2
            }
            return duration
        }


    /**
     * Largest frameDuration among type 5 items, or 0 when there are none.
     */
    val frame: Float
        get() {
            var frame = 0F
            beans.forEach {
                if (it.type == 5) {
                    val frameDuration = (it as ImageEditItem).frameDuration
                    if (frameDuration > frame) frame = frameDuration
                }
            }
            return frame
        }
    /**
     * Returns the size of beans.
     */
    val beanSize: Int
        get() = beans.size

    /**
     * Returns the current selected bean's source index if it have.
     */
    val currentSelectSrcIndex: Int
        get() = sourceBeans.indexOf(currentTouchBean)

    /**
     * Only turning the mode on with addDefault places a default text; every other call, including
     * turning it on without a default, strips all default texts.
     */
    fun setTextEditMode(editMode: Boolean, addDefault: Boolean) {
        textEditMode = editMode
        if (addDefault && textEditMode) {
            addDefaultText()
        } else {
            removeDefaultTexts()
        }
    }

    /**
     * Places the default text at the center of boundRect with defaultTextColor and selects it
     * through addTextBean.
     */
    private fun addDefaultText() {
        addTextBean(TextBean(resources.getString(R.string.default_string),
                (boundRect ?: viewRect).centerX(),
                (boundRect ?: viewRect).centerY(),
                defaultTextColor))

    }

    /**
     * Adds a bitmap bean in the given rect.
     */
    fun addBitmap(bitmap: Bitmap,
                  rect: RectF) {
        // Uses the addImageBean defaults: horizontal scale 0, vertical scale 1 and mode 6.
        addImageBean(bitmap, rect)
    }

    /**
     * Turns on drawing and hardware layers.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : this(context, attrs, 0) {
        // FrameLayout skips onDraw by default, so drawing must be enabled for the beans to appear;
        // the hardware layer is set only when the view is hardware accelerated.
        setWillNotDraw(false)
        if (isHardwareAccelerated) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }
    }

    /**
     * Full constructor, initialize the paint.
     */
    constructor(context: Context,
                attrs: AttributeSet?,
                defStyleAttr: Int) : super(context,
            attrs,
            defStyleAttr) {
        textPaint.apply {
            this.textSize = DensityUtils.spToPx(15f)
            this.textAlign = Paint.Align.CENTER
        }
    }

    fun setContainerListener(listener: ContainerListener?) {
        containerListener = listener
    }

    fun setItemSelectedListener(listener: ItemSelectedListener?) {
        itemSelectedListener = listener
    }

    /**
     * Called by gif items registered in addGifBean when their frame changes.
     */
    override fun onChanged() = requestRedraw()


    /**
     * Records the view rect and the clip rect on the first layout and whenever the view's frame
     * changes.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Runs when the frame changed or on the first pass, so a boundRect set before layout gets
        // its clipRect here once viewRect is known; layoutDone then lets the boundRect setter
        // compute it directly.
        super.onLayout(changed, l, t, r, b)
        if (changed || !layoutDone) {
            viewRect = ViewUtil.getViewRect(this)
            boundRect?.let { rect ->
                if (clipRect == null) {
                    clipRect = RectF()
                }
                clipRect.set(rect.left - viewRect.left, rect.top - viewRect.top,
                        rect.right - viewRect.left, rect.bottom - viewRect.top)
            }
            layoutDone = true
        }
    }

    /**
     * Finds the topmost bean under the point and returns its new index.
     */
    private fun findBeanAt(x: Float, y: Float, emojiOnly: Boolean): Int {
        // Searches from the top of the draw order down and tests the point, mapped by each bean's
        // rotateMatrix, against its cropRect. The hit bean is moved to the end so it draws on top,
        // which is why the returned index is the old last index: with [A, B, C] and only A hit,
        // the list becomes [B, C, A] and 2 is returned. With emojiOnly only type 1 beans count.
        val lastIndex = beans.size - 1
        for (i in beans.indices.reversed()) {
            val it = beans[i]
            if (!emojiOnly || it.type == 1) {
                val rotateLocation = floatArrayOf(x, y)
                it.rotateMatrix.mapPoints(rotateLocation, rotateLocation)
                if (it.cropRect.contains(rotateLocation[0], rotateLocation[1])) {
                    // we pick the bean and put it to the last so that
                    // it will be priority drawn on the highest level at the end.
                    beans.removeAt(i)
                    beans.addLast(it)
                    return lastIndex
                }
            }
        }
        return -1
    }

    /**
     * Set the container touchable or not.
     */
    fun setTouchable(touchable: Boolean) {
        this.touchable = touchable
    }

    /**
     * Handles the touch events.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returns before any listener call, so onTouchStart is not reported while disabled.
        if (!touchable) {
            return false
        }

        if (event.action == MotionEvent.ACTION_DOWN) {
            containerListener?.onTouchStart()
        }

        // Before layout, or with no beans, touches only matter in text edit mode, where a press
        // released without moving past the slop adds a default text at the press point. The raw
        // action is compared unmasked, so any action other than a plain down or move reaches the
        // final branch.
        if (!layoutDone || beans.size == 0) {
            if (!textEditMode) {
                return fullTouchable
            }
            if (event.action == MotionEvent.ACTION_DOWN) {
                downX = event.rawX
                downY = event.rawY - translationY
                longPressCandidate = true
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                val rawX = event.rawX
                val rawY = event.rawY - translationY
                val deltaX = rawX - downX
                val deltaY = rawY - downY
                if (abs(deltaX) >= TouchConstants.TOUCH_SLOP || abs(deltaY) >= TouchConstants.TOUCH_SLOP) {
                    longPressCandidate = false
                }
            } else if (longPressCandidate) {
                addTextBean(
                        TextBean(
                                resources.getString(R.string.default_string),
                                downX,
                                downY,
                                defaultTextColor
                        )
                )

            }
            return fullTouchable
        }

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                // A plain down normally carries one pointer; anything else is left to the caller.
                if (event.pointerCount != 1) {
                    return fullTouchable
                }
                downX = event.rawX
                downY = event.rawY - translationY
                // Each press resets the per-gesture flags; showControls is turned off again below
                // if the press hits nothing.
                showControls = true
                moved = false
                dragStarted = false
                // The selected bean's handles are tested before any other bean, so handles that
                // stick out past its edge are reachable and win over beans beneath them.
                if (selectIndex >= 0 && selectIndex < beans.size) {
                    val bean = beans[selectIndex].apply {
                        currentTouchBean = this
                    }
                    // The press is mapped into the bean's own frame so the corner distances and
                    // edge-handle tests below work on the unrotated cropRect.
                    val rotated = FloatArray(2)
                    bean.rotateMatrix.mapPoints(rotated, floatArrayOf(downX, downY))
                    val bounds = bean.cropRect
                    val leftHandle = bean.leftMiddleHandle
                    val rightHandle = bean.rightMiddleHandle
                    val topHandle = bean.topMiddleHandle
                    val bottomHandle = bean.bottomMiddleHandle
                    // distances from the touch point to the bottom-right, top-left and bottom-left corners
                    val toBottomRight = sqrt((rotated[0] - bounds.right) * (rotated[0] - bounds.right)
                            + (rotated[1] - bounds.bottom) * (rotated[1] - bounds.bottom))
                    val toTopLeft = sqrt((rotated[0] - bounds.left) * (rotated[0] - bounds.left)
                            + (rotated[1] - bounds.top) * (rotated[1] - bounds.top))
                    val toBottomLeft = sqrt((rotated[0] - bounds.left) * (rotated[0] - bounds.left)
                            + (rotated[1] - bounds.bottom) * (rotated[1] - bounds.bottom))
                    val hitRange = EditEmojiBean.HANDLE_RADIUS + TouchConstants.TOUCH_OFFSET
                    // In paint mode a press inside the selected bean starts a stroke at the press
                    // relative to cropRect's top-left (e.g. press 320 with left 300 gives x 20),
                    // unless painting is disabled; either way the bean stays selected and the
                    // event is consumed.
                    if (paintMode) {
                        if (bounds.contains(rotated[0], rotated[1])) {
                            if (canPaint) {
                                pendingEdit = true
                                editDragged = false
                                showTouchCircle = false
                                if (bean is EditEmojiBean) {
                                    bean.startPaint(downX - bounds.left, downY - bounds.top)
                                } else if (bean is ImageBean) {
                                    bean.startPaint(downX - bounds.left, downY - bounds.top)
                                }
                            }
                            bean.isSelected = true
                            touchMode = -1
                            requestRedraw()
                            return true
                        }
                        // Outside the selected bean, only another emoji can be picked in paint
                        // mode; it becomes the selection and stickerSettingListener is told. A
                        // press on anything else hides the controls.
                        val index = findBeanAt(downX, downY, true)
                        if (index != -1) {
                            selectIndex = index
                            val picked = beans[selectIndex].apply {
                                currentTouchBean = this
                            }
                            picked.isSelected = true
                            requestRedraw()
                            touchMode = -1
                            stickerSettingListener?.onStickerSelected(picked)
                            return true
                        }
                        touchMode = -1
                        showControls = false
                        return fullTouchable
                    }
                    // Inside the bean the corners win over the edge handles: bottom-right turns
                    // and scales (mode 6), top-left arms delete, bottom-left arms the setting
                    // action, then the middle edge handles resize (7 to 10). Only a press on the
                    // body starts a drag, sets dragStarted and calls onItemSelected.
                    if (bounds.contains(rotated[0], rotated[1])) {
                        if (toBottomRight <= hitRange) {
                            touchMode = 6
                        } else if (toTopLeft <= hitRange) {
                            deleteHovered = true
                        } else if (hasSetting && toBottomLeft <= hitRange) {
                            settingHovered = true
                        } else if (leftHandle.contains(rotated[0], rotated[1])) {
                            touchMode = 7
                        } else if (rightHandle.contains(rotated[0], rotated[1])) {
                            touchMode = 8
                        } else if (topHandle.contains(rotated[0], rotated[1])) {
                            touchMode = 9
                        } else if (bottomHandle.contains(rotated[0], rotated[1])) {
                            touchMode = 10
                        } else {
                            touchMode = 2
                            touchPressed = true
                            dragStarted = true
                            itemSelectedListener?.onItemSelected()
                        }
                        requestRedraw()
                        bean.isSelected = true
                        touchStartRect.set(bean.cropRect)
                        containerListener?.onBeanSelected(bean)
                        return true
                    }
                    // Outside the bean the same handles are tried in a different order (rotate,
                    // setting, delete, then edges), and touchStartRect and onBeanSelected are not
                    // updated.
                    if (toBottomRight <= hitRange) {
                        bean.isSelected = true
                        requestRedraw()
                        touchMode = 6
                        return true
                    }
                    if (hasSetting && toBottomLeft <= hitRange) {
                        bean.isSelected = true
                        requestRedraw()
                        settingHovered = true
                        return true
                    }
                    if (toTopLeft <= hitRange) {
                        bean.isSelected = true
                        requestRedraw()
                        deleteHovered = true
                        return true
                    }
                    if (leftHandle.contains(rotated[0], rotated[1])) {
                        bean.isSelected = true
                        requestRedraw()
                        touchMode = 7
                        return true
                    }
                    if (rightHandle.contains(rotated[0], rotated[1])) {
                        bean.isSelected = true
                        requestRedraw()
                        touchMode = 8
                        return true
                    }
                    if (topHandle.contains(rotated[0], rotated[1])) {
                        bean.isSelected = true
                        requestRedraw()
                        touchMode = 9
                        return true
                    }
                    if (bottomHandle.contains(rotated[0], rotated[1])) {
                        bean.isSelected = true
                        requestRedraw()
                        touchMode = 10
                        return true
                    }
                }
                // No handle of the selection was hit: the topmost bean under the press becomes the
                // selection and starts a drag.
                val index = findBeanAt(downX, downY, false)
                if (index != -1) {
                    touchPressed = true
                    touchMode = 2
                    selectIndex = index
                    val picked = beans[selectIndex].apply {
                        currentTouchBean = this
                    }
                    picked.isSelected = true
                    touchStartRect.set(picked.cropRect)
                    requestRedraw()
                    itemSelectedListener?.onItemSelected()
                    containerListener?.onBeanSelected(picked)
                    return true
                }
                // Empty space: the selection stays but its controls are hidden, and the press
                // becomes a tap candidate.
                touchMode = -1
                showControls = false
                longPressCandidate = true
                containerListener?.onEmptyAreaTouched()
                return fullTouchable
            }

            // A second finger starts a pinch only if the first finger is over a bean. getX and
            // getY are view-local, so adding viewRect's corner puts them in the same space as the
            // bean rects.
            MotionEvent.ACTION_POINTER_DOWN -> {
                pinchDistance = getPointerDistance(event)
                previousAngle = getPointerAngle(event)
                val index = findBeanAt(event.getX(0) + viewRect.left, event.getY(0) + viewRect.top, false)
                if (index != -1) {
                    touchMode = 3
                    touchPressed = true
                    selectIndex = index
                    currentTouchBean = beans[selectIndex].apply {
                        isSelected = true
                    }
                    touchStartRect.set(currentTouchBean!!.cropRect)
                    requestRedraw()
                    return true
                }
                touchMode = -1
                showControls = false
                requestRedraw()
                return fullTouchable
            }

            // Also runs when one finger of a pinch lifts, so a pinch ends as soon as either finger
            // is raised. handled is true only for the manipulation modes, and only then is
            // onTouchEnd sent.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                var handled = fullTouchable
                if (touchMode == 2
                        || touchMode == 6
                        || touchMode == 7
                        || touchMode == 8
                        || touchMode == 9
                        || touchMode == 10
                        || touchMode == 3) {
                    handled = true
                }

                // Clears only the bean's pressed look; selectIndex is kept, so the frame and
                // handles stay drawn.
                currentTouchBean?.isSelected = false
                // Reached only if no move past the slop cleared the flag, so the delete fires on a
                // tap of the handle.
                if (deleteHovered) {
                    deleteHovered = false
                    removeBean(selectIndex)
                }
                // Only an emoji bean enters paint mode from the setting handle; for other beans
                // the flag is just cleared.
                if (settingHovered) {
                    settingHovered = false
                    if (currentTouchBean?.type == 1) {
                        paintMode = true
                        stickerEditListener?.onEditStart()
                    }
                }
                // A tap that never turned into a drag. In text edit mode, tapping anything other
                // than a default text strips the default texts. touchMode 4 survives only in paint
                // mode, since it is reset to -1 below otherwise.
                if (event.pointerCount == 1 && touchPressed) {
                    if (textEditMode) {
                        if (getCurrentBean() != null && getCurrentBean() is TextBean) {
                            val defaultStr = resources.getString(R.string.default_string)
                            if (defaultStr != (currentTouchBean as TextBean).content) {
                                removeDefaultTexts()
                            }
                        } else {
                            removeDefaultTexts()
                        }
                    }
                    containerListener?.onBeanTouchUp(currentTouchBean, dragStarted)
                    touchMode = 4
                }

                // In text edit mode a tap on empty space inside boundRect moves the default text
                // there: if the selection is a default text it is dropped from beans and a new one
                // is added at the press; otherwise all default texts are stripped and a new one
                // added.
                if (textEditMode && event.pointerCount == 1 && longPressCandidate) {
                    val contain = boundRect?.contains(downX, downY) ?: true
                    if (contain) {
                        var defaultTextReplaced = false
                        if (getCurrentBean() != null && getCurrentBean() is TextBean) {
                            val defaultStr = resources.getString(R.string.default_string)
                            if (defaultStr == (currentTouchBean as TextBean).content) {
                                beans.removeAt(selectIndex)
                                addTextBean(
                                        TextBean(
                                                resources.getString(R.string.default_string),
                                                downX, downY, defaultTextColor
                                        )
                                )
                                defaultTextReplaced = true
                            }
                        }
                        if (!defaultTextReplaced) {
                            removeDefaultTexts()
                            addTextBean(
                                    TextBean(
                                            resources.getString(R.string.default_string),
                                            downX,
                                            downY,
                                            defaultTextColor
                                    )
                            )
                        }
                    }
                }

                if (handled) {
                    containerListener?.onTouchEnd()
                }

                // A drag that left the bounds entirely snaps the bean back to where the press
                // began.
                if (!drawBitmapOnly && outOfBounds) {
                    currentTouchBean?.let { animateBackTo(it.cropRect) }
                }

                outOfBounds = false
                moved = false
                touchPressed = false
                longPressCandidate = false

                // Outside paint mode the gesture state resets. In paint mode a stroke that
                // actually moved is committed and stickerSettingListener is told; a tap without
                // movement commits nothing.
                if (!paintMode) {
                    touchMode = -1
                } else if (pendingEdit && editDragged) {
                    showTouchCircle = false
                    val commitBean = currentTouchBean
                    if (commitBean is EditEmojiBean) {
                        commitBean.commit()
                    } else if (commitBean is ImageBean) {
                        commitBean.commitEdit()
                    }
                    stickerSettingListener?.onEditFinished()
                }

                pendingEdit = false
                requestRedraw()

                return handled
            }

            MotionEvent.ACTION_MOVE -> {
                // A pinch step is skipped until the finger distance changes by more than the
                // system touch slop, e.g. from 200 with a slop of 8, 205 is ignored while 212
                // scales by 1.06. Once applied, touchPressed is cleared, so smaller later steps
                // pass, and each step rotates and scales by the change since the previous one.
                if (!paintMode && event.pointerCount > 1 && touchMode == 3) {

                    val distance = getPointerDistance(event)
                    if (touchPressed && abs(distance - pinchDistance) <= ViewConfiguration.getTouchSlop()) {
                        return true
                    }

                    containerListener?.onDragStart()
                    touchPressed = false
                    val deltaAngle = getPointerAngle(event) - previousAngle
                    val deltaScale = distance / pinchDistance
                    currentTouchBean?.rotateBy(deltaAngle)
                    currentTouchBean?.scaleBy(deltaScale)
                    previousAngle = getPointerAngle(event)
                    pinchDistance = distance
                    requestRedraw()
                    return true
                }

                val rawX = event.rawX
                val rawY = event.rawY - translationY
                val dx = rawX - downX
                val dy = rawY - downY

                // If paint mode, we allow any of the bound to draw
                if (moved || abs(dx) >= TouchConstants.TOUCH_SLOP || abs(dy) >= TouchConstants.TOUCH_SLOP) {
                    moved = true
                    // Paints a segment from the previous point to the current one, both relative
                    // to cropRect's top-left, then advances the previous point. It returns
                    // fullTouchable instead of true.
                    if (paintMode && pendingEdit) {
                        editDragged = true
                        showTouchCircle = true
                        currentTouchBean?.let {
                            val rect = it.cropRect
                            val lastX = (downX - rect.left)
                            val lastY = (downY - rect.top)
                            val currentX = (rawX - rect.left)
                            val currentY = (rawY - rect.top)
                            if (it is EditEmojiBean) {
                                it.paintTo(lastX, lastY, currentX, currentY)
                            } else if (it is ImageBean) {
                                it.paintTo(lastX, lastY, currentX, currentY)
                            }
                        }
                        downX = rawX
                        downY = rawY
                        requestRedraw()
                        return fullTouchable
                    }

                    // Any real move cancels an armed delete or setting action.
                    deleteHovered = false
                    settingHovered = false

                    when (touchMode) {
                        // Moves the bean by this event's delta and rechecks whether it still
                        // overlaps the bounds at all.
                        2 -> {
                            containerListener?.onDragStart()
                            touchPressed = false
                            longPressCandidate = false
                            currentTouchBean?.let {
                                it.moveBy(dx, dy)
                                outOfBounds = isOutOfBounds(it.cropRect)
                            }
                            downX = rawX
                            downY = rawY
                            requestRedraw()
                        }
                        // Hands the previous and current raw points to the bean, which derives the
                        // turn and scale about its own geometry.
                        6 -> {
                            containerListener?.onDragStart()
                            touchPressed = false
                            longPressCandidate = false
                            currentTouchBean?.rotateAndScaleByPoints(downX, downY, rawX, rawY)
                            downX = rawX
                            downY = rawY
                            requestRedraw()
                        }
                        // Edge resizing is not offered for type 5 items. Both points are mapped
                        // into the bean's frame so the delta is measured along its own axis, e.g.
                        // mapped x moving from 300 to 310 passes 10 to resizeFromLeftEdge.
                        7 -> {
                            if (getCurrentBean()?.type == 5) {
                                return fullTouchable
                            }
                            containerListener?.onDragStart()
                            touchPressed = false
                            longPressCandidate = false
                            currentTouchBean?.let {
                                val lastTouch = floatArrayOf(downX, downY)
                                it.rotateMatrix.mapPoints(lastTouch, lastTouch)
                                val currentTouch = floatArrayOf(rawX, rawY)
                                it.rotateMatrix.mapPoints(currentTouch, currentTouch)
                                it.resizeFromLeftEdge(currentTouch[0] - lastTouch[0])
                            }
                            downX = rawX
                            downY = rawY
                            requestRedraw()
                        }
                        // Same as the left handle but the mapped x delta goes to the right edge.
                        8 -> {
                            if (getCurrentBean()?.type == 5) {
                                return fullTouchable
                            }
                            containerListener?.onDragStart()
                            touchPressed = false
                            longPressCandidate = false
                            currentTouchBean?.let {
                                val lastTouch = floatArrayOf(downX, downY)
                                it.rotateMatrix.mapPoints(lastTouch, lastTouch)
                                val currentTouch = floatArrayOf(rawX, rawY)
                                it.rotateMatrix.mapPoints(currentTouch, currentTouch)
                                it.resizeFromRightEdge(currentTouch[0] - lastTouch[0])
                            }
                            downX = rawX
                            downY = rawY
                            requestRedraw()
                        }
                        // Vertical resizing uses the mapped y delta, measured in the bean's frame
                        // like the horizontal handles.
                        9 -> {
                            if (getCurrentBean()?.type == 5) {
                                return fullTouchable
                            }
                            containerListener?.onDragStart()
                            touchPressed = false
                            longPressCandidate = false
                            currentTouchBean?.let {
                                val lastTouch = floatArrayOf(downX, downY)
                                it.rotateMatrix.mapPoints(lastTouch, lastTouch)
                                val currentTouch = floatArrayOf(rawX, rawY)
                                it.rotateMatrix.mapPoints(currentTouch, currentTouch)
                                it.resizeFromTopEdge(currentTouch[1] - lastTouch[1])
                            }
                            downX = rawX
                            downY = rawY
                            requestRedraw()
                        }
                        10 -> {
                            if (getCurrentBean()?.type == 5) {
                                return fullTouchable
                            }
                            containerListener?.onDragStart()
                            touchPressed = false
                            longPressCandidate = false
                            currentTouchBean?.let {
                                val lastTouch = floatArrayOf(downX, downY)
                                it.rotateMatrix.mapPoints(lastTouch, lastTouch)
                                val currentTouch = floatArrayOf(rawX, rawY)
                                it.rotateMatrix.mapPoints(currentTouch, currentTouch)
                                it.resizeFromBottomEdge(currentTouch[1] - lastTouch[1])
                            }
                            downX = rawX
                            downY = rawY
                            requestRedraw()
                        }
                    }
                }
            }
        }

        // Reached by moves and other actions not returned above, including pinch moves that are
        // not in mode 3.
        return fullTouchable
    }

    /**
     * Sets the value returned from touch events that no bean handled.
     */
    fun setFullTouchable(fullTouchable: Boolean) {
        this.fullTouchable = fullTouchable
    }

    fun setTextColor(color: Int) {
        textPaint.color = color
    }

    /**
     * Returns the distance between two touch points.
     */
    private fun getPointerDistance(event: MotionEvent): Float {
        val x = event.getX(0) - event.getX(1)
        val y = event.getY(0) - event.getY(1)
        return sqrt(x * x + y * y)
    }

    /**
     * Returns the angle between two touch points.
     */
    private fun getPointerAngle(event: MotionEvent): Float {
        // Direction in degrees of the vector from pointer 1 to pointer 0, between -180 and 180 as
        // returned by atan2.
        val x = (event.getX(0) - event.getX(1)).toDouble()
        val y = (event.getY(0) - event.getY(1)).toDouble()
        return Math.toDegrees(atan2(y, x)).toFloat()
    }

    /**
     * Detect if the bound is out of the container.
     */
    private fun isOutOfBounds(bounds: RectF): Boolean {
        // Uses boundRect, or viewRect when boundRect is empty. It reports out only when there is
        // no overlap at all, and touching edges counts as out: bounds right 100 and bean left 100
        // give true.
        val rect = if (boundRect != null && !boundRect.isEmpty) boundRect else viewRect
        return (rect.top >= bounds.bottom || rect.bottom <= bounds.top || rect.left >= bounds.right ||
                rect.right <= bounds.left)
    }

    /**
     * Remove all beans that are out of boundary.
     */
    private fun removeOutOfBounds() {
        // Removed beans are released; the selection is cleared even when nothing was removed.
        if (beans.isEmpty()) return
        val iterator = beans.iterator()
        while (iterator.hasNext()) {
            val it = iterator.next()
            val bounds = it.cropRect
            val isOut = isOutOfBounds(bounds)
            if (isOut) {
                iterator.remove()
                it.release()
            }
        }
        selectIndex = -1
    }

    /**
     * Animate back to the position it's last touch event at.
     */
    private fun animateBackTo(destRect: RectF) {
        // dx and dy are the offset from the current center back to the center at the press, e.g.
        // from (500, 300) to (200, 300) gives dx -300. baseRect is shifted by that offset at once,
        // then the animator runs from 1 to 0 over 100 ms, handing positionFrom the offset scaled
        // by the animated value (-150 at 0.5). touchMode 5 keeps the canvas unclipped meanwhile; a
        // cancel hands positionFrom the full offset.
        currentTouchBean?.let {
            val dx = touchStartRect.centerX() - destRect.centerX()
            val dy = touchStartRect.centerY() - destRect.centerY()
            it.baseRect.offset(dx, dy)

            reBackAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
                this.duration = 100
                val innerBean = it
                addUpdateListener {
                    touchMode = 5
                    innerBean.positionFrom(touchStartRect, dx * (it.animatedValue as Float), dy * (it.animatedValue as Float))
                    requestRedraw()
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationCancel(animation: Animator) {
                        touchMode = -1
                        innerBean.positionFrom(touchStartRect, dx, dy)
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        touchMode = -1
                    }
                })
                start()
            }
        }
    }

    /**
     * Draws the entire container with beans on the canvas.
     */
    override fun onDraw(canvas: Canvas) {
        // Two passes: unselected beans first, then the selected one so it draws on top whatever
        // its list position. Locked beans are skipped, and a locked selection also skips its
        // controls. Clipping to clipRect happens only while touchMode is -1, so a bean can be seen
        // outside the bounds while being handled or animated back.
        super.onDraw(canvas)
        val size = beans.size
        if (size == 0) return

        for (i in 0 until size) {
            if (i == selectIndex) continue
            val it = beans[i]
            if (it.isLocked) continue
            val cropRect = it.cropRect

            drawRect.apply {
                left = cropRect.left - viewRect.left
                top = cropRect.top - viewRect.top
                right = cropRect.right - viewRect.left
                bottom = cropRect.bottom - viewRect.top
            }

            val bitmapRestore = canvas.save()
            if (touchMode == -1) {
                canvas.clipRect(clipRect)
            }
            // Turns the canvas about the bean's center so the unrotated drawRect lands at the
            // bean's angle.
            canvas.rotate(it.rotation, drawRect.centerX(), drawRect.centerY())
            // Emoji beans get their color adjustment filter
            if (it.type == 1) {
                bitmapPaint.colorFilter = buildColorFilter(it as EditEmojiBean)
            } else {
                bitmapPaint.colorFilter = null
            }
            val bitmap = it.bitmap
            if (bitmap != null && !bitmap.isRecycled) {
                // The bitmap is stretched to the bean rect through the shader's local matrix, e.g.
                // a 100 x 50 bitmap in a 200 x 100 drawRect is scaled by 2 on both axes and then
                // moved to drawRect's top-left; CLAMP repeats edge pixels at the rim.
                val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                val matrix = Matrix().apply {
                    postScale(
                            drawRect.width() / bitmap.width,
                            drawRect.height() / bitmap.height
                    )
                    postTranslate(drawRect.left, drawRect.top)
                }
                shader.setLocalMatrix(matrix)
                bitmapPaint.shader = shader
                canvas.drawRect(drawRect, bitmapPaint)
            }
            // Restoring drops the rotation and clip before the next bean.
            canvas.restoreToCount(bitmapRestore)
        }

        // The selected bean, drawn on top with its frame and handles.
        if (selectIndex >= 0 && size > selectIndex) {
            val it = beans[selectIndex]
            if (it.isLocked) return
            val bounds = it.cropRect
            val dragHandle = it.bottomRightHandle
            val settingHandle = it.bottomLeftHandle
            val deleteHandle = it.topLeftHandle

            val leftHandle = it.leftMiddleHandle
            val rightHandle = it.rightMiddleHandle
            val topHandle = it.topMiddleHandle
            val bottomHandle = it.bottomMiddleHandle

            drawRect.apply {
                left = bounds.left - viewRect.left
                top = bounds.top - viewRect.top
                right = bounds.right - viewRect.left
                bottom = bounds.bottom - viewRect.top
            }

            var restoreCount = canvas.save()
            if (touchMode == -1) {
                canvas.clipRect(clipRect)
            }

            if (drawBitmapOnly) {
                // Drawn without rotation or color filter into fullRect.
                it.bitmap?.let { if (!it.isRecycled) canvas.drawBitmap(it, null, fullRect, bitmapPaint) }
            } else {
                canvas.rotate(it.rotation, drawRect.centerX(), drawRect.centerY())
                // Emoji beans get their color adjustment filter
                if (it.type == 1) {
                    bitmapPaint.colorFilter = buildColorFilter(it as EditEmojiBean)
                } else {
                    bitmapPaint.colorFilter = null
                }
                val bitmap = it.bitmap
                if (bitmap != null && !bitmap.isRecycled) {
                    val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                    val matrix = Matrix().apply {
                        postScale(
                                drawRect.width() / bitmap.width,
                                drawRect.height() / bitmap.height
                        )
                        postTranslate(drawRect.left, drawRect.top)
                    }
                    shader.setLocalMatrix(matrix)
                    bitmapPaint.shader = shader
                    canvas.drawRect(drawRect, bitmapPaint)
                }
            }
            canvas.restoreToCount(restoreCount)

            // While painting, only emoji beans get a frame, drawn with the finer dash and no
            // handles.
            if (paintMode) {
                if (it.type == 1) {
                    restoreCount = canvas.save()
                    canvas.rotate(it.rotation, drawRect.centerX(), drawRect.centerY())
                    val frameEffect = boundPaint.pathEffect
                    boundPaint.pathEffect = dashEffect
                    canvas.drawRect(drawRect, boundPaint)
                    boundPaint.pathEffect = frameEffect
                    canvas.restoreToCount(restoreCount)
                }
            } else if (showControls && touchMode != 3) {
                restoreCount = canvas.save()
                canvas.rotate(it.rotation, drawRect.centerX(), drawRect.centerY())
                if (showBorder) {
                    canvas.drawRect(drawRect, accentPaint)
                }
                if (!showBorder) {
                    canvas.drawRect(drawRect, boundPaint)
                    // During a gesture only the handles in use are drawn; modes 8 and 10 on a type
                    // 5 item fall through to the full set. Handles are placed from unrotated rects
                    // on the turned canvas, so they turn with the bean. Adding 0.5 before toInt
                    // rounds non-negative coordinates to the nearest pixel, e.g. 10.6 gives 11.
                    if (touchMode == 6) {
                        operationDrawable.setBounds((dragHandle.left - viewRect.left + 0.5f).toInt(),
                                (dragHandle.top - viewRect.top + 0.5f).toInt(),
                                (dragHandle.right - viewRect.left + 0.5f).toInt(),
                                (dragHandle.bottom - viewRect.top + 0.5f).toInt())
                        operationDrawable.draw(canvas)
                    } else if (touchMode == 7 || (touchMode == 8 && getCurrentBean()?.type != 5)) {
                        touchLeftDrawable.setBounds((leftHandle.left - viewRect.left + 0.5f).toInt(),
                                (leftHandle.top - viewRect.top + 0.5f).toInt(),
                                (leftHandle.right - viewRect.left + 0.5f).toInt(),
                                (leftHandle.bottom - viewRect.top + 0.5f).toInt())
                        touchLeftDrawable.draw(canvas)
                        touchRightDrawable.setBounds((rightHandle.left - viewRect.left + 0.5f).toInt(),
                                (rightHandle.top - viewRect.top + 0.5f).toInt(),
                                (rightHandle.right - viewRect.left + 0.5f).toInt(),
                                (rightHandle.bottom - viewRect.top + 0.5f).toInt())
                        touchRightDrawable.draw(canvas)
                    } else if (touchMode == 9 || (touchMode == 10 && getCurrentBean()?.type != 5)) {
                        touchTopDrawable.setBounds((topHandle.left - viewRect.left + 0.5f).toInt(),
                                (topHandle.top - viewRect.top + 0.5f).toInt(),
                                (topHandle.right - viewRect.left + 0.5f).toInt(),
                                (topHandle.bottom - viewRect.top + 0.5f).toInt())
                        touchTopDrawable.draw(canvas)
                        touchBottomDrawable.setBounds((bottomHandle.left - viewRect.left + 0.5f).toInt(),
                                (bottomHandle.top - viewRect.top + 0.5f).toInt(),
                                (bottomHandle.right - viewRect.left + 0.5f).toInt(),
                                (bottomHandle.bottom - viewRect.top + 0.5f).toInt())
                        touchBottomDrawable.draw(canvas)
                    } else {
                        operationDrawable.setBounds((dragHandle.left - viewRect.left + 0.5f).toInt(),
                                (dragHandle.top - viewRect.top + 0.5f).toInt(),
                                (dragHandle.right - viewRect.left + 0.5f).toInt(),
                                (dragHandle.bottom - viewRect.top + 0.5f).toInt())
                        operationDrawable.draw(canvas)

                        // The setting handle appears only for emoji beans and only while settings
                        // are enabled.
                        settingDrawable?.let { drawable ->
                            if (hasSetting && it.type == 1) {
                                drawable.setBounds((settingHandle.left - viewRect.left + 0.5f).toInt(),
                                        (settingHandle.top - viewRect.top + 0.5f).toInt(),
                                        (settingHandle.right - viewRect.left + 0.5f).toInt(),
                                        (settingHandle.bottom - viewRect.top + 0.5f).toInt())
                                drawable.draw(canvas)
                            }
                        }
                        deleteDrawable.setBounds((deleteHandle.left - viewRect.left + 0.5f).toInt(),
                                (deleteHandle.top - viewRect.top + 0.5f).toInt(),
                                (deleteHandle.right - viewRect.left + 0.5f).toInt(),
                                (deleteHandle.bottom - viewRect.top + 0.5f).toInt())
                        deleteDrawable.draw(canvas)
                        // getCurrentBean() is this same bean here, so edge handles are shown for
                        // all but types 2 and 5.
                        if (it.type != 2 && getCurrentBean()?.type != 5) {
                            touchLeftDrawable.setBounds((leftHandle.left - viewRect.left + 0.5f).toInt(),
                                    (leftHandle.top - viewRect.top + 0.5f).toInt(),
                                    (leftHandle.right - viewRect.left + 0.5f).toInt(),
                                    (leftHandle.bottom - viewRect.top + 0.5f).toInt())
                            touchLeftDrawable.draw(canvas)

                            touchRightDrawable.setBounds((rightHandle.left - viewRect.left + 0.5f).toInt(),
                                    (rightHandle.top - viewRect.top + 0.5f).toInt(),
                                    (rightHandle.right - viewRect.left + 0.5f).toInt(),
                                    (rightHandle.bottom - viewRect.top + 0.5f).toInt())
                            touchRightDrawable.draw(canvas)

                            touchTopDrawable.setBounds((topHandle.left - viewRect.left + 0.5f).toInt(),
                                    (topHandle.top - viewRect.top + 0.5f).toInt(),
                                    (topHandle.right - viewRect.left + 0.5f).toInt(),
                                    (topHandle.bottom - viewRect.top + 0.5f).toInt())
                            touchTopDrawable.draw(canvas)

                            touchBottomDrawable.setBounds((bottomHandle.left - viewRect.left + 0.5f).toInt(),
                                    (bottomHandle.top - viewRect.top + 0.5f).toInt(),
                                    (bottomHandle.right - viewRect.left + 0.5f).toInt(),
                                    (bottomHandle.bottom - viewRect.top + 0.5f).toInt())
                            touchBottomDrawable.draw(canvas)
                        }
                    }
                }
                canvas.restoreToCount(restoreCount)
            }
            // Both circles use the bean's paint width as radius: one at the center of boundRect
            // when the width preview is on, one at the last touch point during a paint drag.
            if (it is EditEmojiBean) {
                drawWidthCircle(canvas, it.paintWidth)
                drawTouchCircle(canvas, it.paintWidth)
            } else if (it is ImageBean) {
                drawWidthCircle(canvas, it.paintWidth)
                drawTouchCircle(canvas, it.paintWidth)
            }
        }

        // Left on the canvas with no restore, so children drawn after onDraw, such as the GPU
        // image view, are limited to clipRect while no gesture is active.
        if (childCount > 0 && touchMode == -1) {
            canvas.clipRect(clipRect)
        }
    }

    /**
     * Draws the selected bean's frame in the accent color instead of the dashed frame with handles.
     */
    fun setShowBorder(showBorder: Boolean) {
        // Takes effect on the next redraw; this does not request one.
        this.showBorder = showBorder
    }


    /**
     * Builds the color filter for the bean's hue, saturation, scale and transparency.
     */
    fun buildColorFilter(bean: EditEmojiBean): ColorMatrixColorFilter {
        // A reset filter yields the identity matrix (0 degree turns, saturation 1, scale 1).
        // Otherwise hue is applied first, then saturation, then the RGB scale, with alpha
        // multiplied by 1 minus transparency, e.g. transparency 0.25 keeps 75 percent alpha.
        // postConcat applies each matrix after those already added.
        if (bean.isFilterReset) {
            bean.colorAdjust()
            val hue = ColorMatrix()
            hue.setRotate(0, 0f)
            hue.setRotate(1, 0f)
            hue.setRotate(2, 0f)

            val saturation = ColorMatrix().apply {
                setSaturation(1F)
            }

            val lum = ColorMatrix().apply {
                setScale(1F, 1F, 1F, 1F)
            }

            val imageMatrix = ColorMatrix().apply {
                postConcat(hue)
                postConcat(saturation)
                postConcat(lum)
            }

            return ColorMatrixColorFilter(imageMatrix)
        } else {
            val it = bean.colorAdjust()
            val hue = hueMatrix(it.hue)

            val saturation = ColorMatrix().apply {
                setSaturation(it.saturation)
            }

            val lum = ColorMatrix().apply {
                val alpha = it.transparency
                setScale(it.scale, it.scale, it.scale, 1 - alpha)
            }

            val imageMatrix = ColorMatrix().apply {
                postConcat(hue)
                postConcat(saturation)
                postConcat(lum)
            }

            return ColorMatrixColorFilter(imageMatrix)
        }
    }

    /** Turns the hue by the degrees, keeping luminance (the W3C hue-rotate matrix). */
    private fun hueMatrix(degrees: Float): ColorMatrix {
        // At 0 degrees c is 1 and s is 0, so each row reduces to the identity, e.g. the first
        // gives 0.213 + 0.787 = 1, 0.715 - 0.715 = 0 and 0.072 - 0.072 = 0. Alpha and offsets are
        // untouched.
        val c = Math.cos(Math.toRadians(degrees.toDouble())).toFloat()
        val s = Math.sin(Math.toRadians(degrees.toDouble())).toFloat()
        return ColorMatrix(floatArrayOf(
                0.213f + c * 0.787f - s * 0.213f, 0.715f - c * 0.715f - s * 0.715f, 0.072f - c * 0.072f + s * 0.928f, 0f, 0f,
                0.213f - c * 0.213f + s * 0.143f, 0.715f + c * 0.285f + s * 0.140f, 0.072f - c * 0.072f - s * 0.283f, 0f, 0f,
                0.213f - c * 0.213f - s * 0.787f, 0.715f - c * 0.715f + s * 0.715f, 0.072f + c * 0.928f + s * 0.072f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f))
    }

    private fun drawWidthCircle(canvas: Canvas, radius: Float) {
        if (drawPaintWidthCircle) {
            val rect = boundRect ?: viewRect
            canvas.drawCircle(rect.centerX() - viewRect.left, rect.centerY() - viewRect.top, radius, circleFillPaint)
            canvas.drawCircle(rect.centerX() - viewRect.left, rect.centerY() - viewRect.top, radius, circlePaint)
        }
    }

    private fun drawTouchCircle(canvas: Canvas, radius: Float) {
        if (showTouchCircle) {
            val x = downX - viewRect.left
            val y = downY - viewRect.top
            canvas.drawCircle(x, y, radius, circlePaint)
        }
    }

    /**
     * Schedules a redraw through the handler unless one is already pending.
     */
    fun requestRedraw() {
        // Many calls in one turn of the looper post a single message; the handler then calls
        // postInvalidate, so this can be called from bean callbacks and animators without queuing
        // duplicate redraws.
        if (!handler.hasMessages(257)) {
            handler.sendEmptyMessage(257)
        }
    }

    /**
     * Rotates the current bean by the given angle.
     */
    fun rotateCurrentBy(deltaAngle: Float) {
        // Acts on currentTouchBean, which may still be set after the selection was cleared.
        currentTouchBean?.let {
            it.rotateBy(deltaAngle)
            requestRedraw()
        }
    }

    /**
     * Puts the current bean's scale along one axis back to 1.
     */
    fun resetCurrentAxisScale(horizontal: Boolean) {
        currentTouchBean?.let {
            // The other axis keeps its scale.
            it.setScaleForAxis(horizontal, 1.0f)
            requestRedraw()
        }
    }

    /**
     * Replaces the bitmap of the current image bean.
     */
    fun setCurrentBitmap(bitmap: Bitmap, keepOriginal: Boolean) {
        (currentTouchBean as? ImageBean)?.setBitmap(bitmap, keepOriginal)
    }

    /**
     * replace current bitmap.
     */
    fun replaceCurrentBitmap(bitmap: Bitmap): Int {
        // Returns the bean's index in insertion order, or -1 when the current bean is not an image
        // bean.
        return ((currentTouchBean as? ImageBean)?.let {
            it.setBitmap(bitmap)
            requestRedraw()
            currentSelectSrcIndex
        }) ?: -1
    }

    fun setHaveSetting(haveSetting: Boolean) {
        hasSetting = haveSetting
    }

    /**
     * Adds an image bean for the bitmap in the given rect.
     */
    fun addImageBean(bitmap: Bitmap,
                     rect: RectF,
                     horizontalScale: Float = 0f,
                     verticalScale: Float = 1.0f,
                     mode: Int = 6) {
        // The new bean is appended to both lists and selected, with its controls shown, before
        // listeners hear of it.
        val bean = ImageBean(rect, bitmap, horizontalScale, verticalScale)
        bean.setMode(mode)
        beans.addLast(bean)
        sourceBeans.addLast(bean)
        showControls = true
        selectIndex = beans.size - 1
        requestRedraw()
        containerListener?.onBeanAdded(bean)
    }


    /**
     * Add a emoji bean we gonna draw later.
     */
    fun addEmojiBean(emoji: EmojiBean) {
        // The sticker starts sized from boundRect.
        val bean = EditEmojiBean(boundRect ?: viewRect, emoji)
        beans.addLast(bean)
        sourceBeans.addLast(bean)
        showControls = true
        selectIndex = beans.size - 1
        requestRedraw()
        containerListener?.onBeanAdded(bean)
    }

    /**
     * remove bean by index.
     */
    fun removeBean(index: Int) {
        // The listener is notified even for an out-of-range index, then with a null bean. In text
        // edit mode, removing the last text puts a default text back, which also requests the
        // redraw.
        var bean: EditBean? = null
        if (index < beans.size && index >= 0) {
            bean = beans.removeAt(index)
            sourceBeans.remove(bean)
            bean.release()
            selectIndex = -1
            if (textEditMode) {
                var hasText = false
                for (m in beans) {
                    if (m.type == 2) {
                        hasText = true
                        break
                    }
                }
                if (!hasText) {
                    addDefaultText()
                }
            } else {
                requestRedraw()
            }
        }
        containerListener?.onBeanRemoved(index, bean)
    }


    /**
     * remove bean by object.
     */
    fun removeBean(bean: EditBean) {
        // Unlike removeBean(Int), no listener is notified.
        if (beans.contains(bean)) {
            bean.release()
            beans.remove(bean)
            selectIndex = -1
            requestRedraw()
        }
    }


    private fun removeDefaultTexts() {
        // A default text is any TextBean whose content equals the default string. Selection is
        // cleared only if one was removed; a redraw is requested whenever beans is non-empty.
        if (beans.size > 0) {
            val iterator = beans.iterator()
            while (iterator.hasNext()) {
                val it = iterator.next()
                if (it is TextBean) {
                    val defaultStr = resources.getString(R.string.default_string)
                    if (defaultStr == it.content) {
                        iterator.remove()
                        it.release()
                        selectIndex = -1
                    }
                }
            }
            requestRedraw()
        }
    }

    /**
     * Removes all the beans from view.
     */
    fun clearBeans() {
        // Releases every bean and empties both lists; listeners are not notified.
        if (beans.size > 0) {
            beans.forEach {
                it.release()
            }
            beans.clear()
            sourceBeans.clear()
            selectIndex = -1
            requestRedraw()
        }
    }

    /**
     * Clear current selection info.
     */
    fun clearSelection() {
        if (selectIndex != -1) {
            selectIndex = -1
            requestRedraw()
        }
    }

    /**
     * Removes all emoji stickers with specific package name from view.
     *
     * @param pkgName the package name of the emoji stickers.
     */
    fun removeEmojisByPackage(pkgName: String) {
        // size is decremented on removal and i only advances on a keep, so adjacent matches are
        // not skipped: [A, B, C] with A and B matching removes A at 0, then B at 0, then keeps C.
        // The last bean is then selected, or -1 when none remain.
        var size: Int = beans.size
        var i = 0
        while (i < size) {
            val bean: EditBean = beans[i]
            if (bean is EditEmojiBean && bean.emojiBean != null
                    && bean.emojiBean?.packageName != null
                    && bean.emojiBean?.packageName!! == pkgName) {
                beans.removeAt(i)
                size -= 1
            } else {
                i++
            }
        }
        selectIndex = beans.size - 1
        requestRedraw()
    }

    /**
     * add a gif bean to the container view.
     */
    fun addGifBean(filepath: String) {
        // The item registers this view as its change listener so new gif frames trigger redraws,
        // and becomes gifBean.
        gifBean = ImageEditItem(boundRect ?: viewRect, filepath).apply {
            gifBitmapList.add(this)
            setListener(this@MediaContainerView)
            beans.addLast(this)
            sourceBeans.addLast(this)
            showControls = true
            selectIndex = beans.size - 1
            requestRedraw()
            containerListener?.onBeanAdded(this)
        }
    }

    fun getGifBitmap(): GifFrame
        = gifBean.mediaSource

    /**
     * add a text sticker to the container view.
     */
    fun addTextBean(textBean: TextBean)
            = addBean(
            textBean)


    /**
     * Shared add path: append to both lists, select the new last bean, show its controls, redraw,
     * then notify.
     */
    fun addBean(bean: EditBean) {
        beans.addLast(bean)
        sourceBeans.addLast(bean)
        selectIndex = beans.size - 1
        showControls = true
        requestRedraw()
        containerListener?.onBeanAdded(bean)
    }


    /**
     * Sets the roundness of all image beans.
     */
    fun setRoundProgress(progress: Int) {
        // Affects every image bean, selected or not.
        beans.forEach {
            if (it is ImageBean) {
                it.setRoundness(progress)
            }
        }
    }

    /**
     * Sets the distance of all image beans.
     */
    fun setDistanceProgress(progress: Int) {
        beans.forEach {
            if (it is ImageBean) {
                it.setDistance(progress)
            }
        }
    }

    /**
     * Draws all beans scaled onto the canvas, gif beans at the given frame.
     */
    fun drawBeansWithScale(canvas: Canvas, scale: Float, frameIndex: Int, drawGif: Boolean) {
        // Draws every bean, locked ones included, for output at another scale: the canvas is
        // scaled, then shifted so boundRect's top-left is the origin, so a point maps to scale
        // times its offset from that corner, e.g. scale 2 and left 100 put a bean left of 150 at
        // 100. Type 5 items show frameIndex modulo their frame count and are skipped when drawGif
        // is false. A failure on one bean is logged and the rest still draw.
        if (beans.size > 0) {
            val paintTemp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.isAntiAlias = true
                this.isFilterBitmap = true
            }
            val tempRect = RectF()
            beans.forEach {
                val cropRect = it.cropRect
                tempRect.apply {
                    left = cropRect.left
                    top = cropRect.top
                    right = cropRect.right
                    bottom = cropRect.bottom
                }

                canvas.save()
                canvas.scale(scale, scale)
                if (boundRect != null) {
                    canvas.translate(-boundRect.left, -boundRect.top)
                }
                canvas.rotate(it.rotation, tempRect.centerX(), tempRect.centerY())

                try {
                    val type = it.type
                    if (type == 5 && drawGif) {
                        val bean = it as ImageEditItem
                        val source = bean.getFrame(frameIndex % bean.frameCount)
                        canvas.drawBitmap(source, null, tempRect, paintTemp)
                    } else if (type == 6) {
                        val bitmap = it.bitmap
                        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                        val matrix = Matrix().apply {
                            postScale(
                                    tempRect.width() / bitmap.width,
                                    tempRect.height() / bitmap.height
                            )
                            postTranslate(tempRect.left, tempRect.top)
                        }
                        shader.setLocalMatrix(matrix)
                        paintTemp.shader = shader
                        canvas.drawRect(tempRect, paintTemp)
                    } else if (drawGif || type != 5) {
                        canvas.drawBitmap(it.bitmap, null, tempRect, paintTemp)
                    }
                } catch (e: Exception) {
                    LogHelper.logException(e)
                }

                // Runs after the try, so a bean that throws still has its save undone.
                canvas.restore()

            }
        }
    }

    /**
     * The emoji actions below apply only when the selected bean is an emoji (type 1) and ignore
     * other selections.
     */
    override fun setShowSrc(showSrc: Boolean) {
        getCurrentBean()?.let {
            if (it.type == 1) {
                (it as EditEmojiBean).setShowSrc(showSrc)
                requestRedraw()
            }
        }
    }

    override fun resetEffect() {
        getCurrentBean()?.let {
            if (it.type == 1) {
                (it as EditEmojiBean).resetEffect()
                requestRedraw()
            }
        }
    }

    override fun applyEmojiAction() {
        getCurrentBean()?.let {
            if (it.type == 1) {
                (it as EditEmojiBean).applyAction()
                requestRedraw()
            }
        }
    }

    override fun setEmojiAlpha(alpha: Float) {
        getCurrentBean()?.let {
            if (it.type == 1) {
                (it as EditEmojiBean).setAlpha(alpha)
            }
        }
        // Requested even when no emoji is selected.
        requestRedraw()
    }


    override fun setEmojiSize(size: Float) {
        getCurrentBean()?.let {
            if (it.type == 1) {
                (it as EditEmojiBean).setSize(size)
                requestRedraw()
            }
        }
    }


    /**
     * Change the paint mode to the given mode.
     */
    override fun setPaintMode(mode: Int) {
        // Stored on the emoji with no redraw; it affects later strokes.
        getCurrentBean()?.let {
            if (it.type == 1) {
                (it as EditEmojiBean).setMode(mode)
            }
        }
    }

    /**
     * Change the paint style to the given style.
     */
    override fun setPaintStyle(style: Int) {
        getCurrentBean()?.let {
            if (it.type == 1) {
                (it as EditEmojiBean).setStyle(style)
            }
        }
    }

    override fun undoEmojiPaint() {
        getCurrentBean()?.let {
            if (it.type == 1) {
                (it as EditEmojiBean).undo()
                requestRedraw()
            }
        }
    }

    override fun redoEmojiPaint() {
        getCurrentBean()?.let {
            if (it.type == 1) {
                (it as EditEmojiBean).redo()
                requestRedraw()
            }
        }
    }

    override fun resetEmojiPaint() {
        getCurrentBean()?.let {
            if (it.type == 1) {
                (it as EditEmojiBean).reset()
                requestRedraw()
            }
        }
    }

    fun setTextContent(text: String?) {
        getCurrentBean()?.let {
            // Leaves the text's edit mode; a null text keeps the old content but still redraws.
            if (it.type == 2) {
                val textBean = it as TextBean
                textBean.isEditMode = false
                text?.let { it1 -> textBean.setContent(it1) }
                requestRedraw()
            }
        }
    }

    fun setTextStyle(shadowDx: Int, shadowDy: Int, opacity: Int, color: Int) {
        getCurrentBean()?.let {
            if (it.type == 2) {
                val text = it as TextBean
                text.setShadowOffset(shadowDx, shadowDy)
                text.setTextColor(color)
                text.setOpacity(opacity)
                requestRedraw()
            }
        }
    }

    fun setTextTypeface(typeface: Typeface, fontKey: String) {
        getCurrentBean()?.let {
            if (it.type == 2) {
                val text = it as TextBean
                text.setTypeface(typeface, fontKey)
                requestRedraw()
            }
        }
    }

    /**
     * Returns the selected bean.
     */
    override fun getCurrentBean(): EditBean? = if (selectIndex != -1 && selectIndex < beans.size) {
        // Resolved through selectIndex, unlike currentTouchBean.
        beans[selectIndex]
    } else {
        null
    }

    override fun setCanPaint(canPaint: Boolean) {
        this.canPaint = canPaint
    }

    override fun confirmPaint() {
        // Confirms every emoji bean, not just the selected one, and leaves paint mode.
        paintMode = false
        beans.forEach {
            if (it is EditEmojiBean) {
                it.confirm()
            }
        }
        requestRedraw()
    }

    override fun cancelPaint() {
        // Cancels on every emoji bean and leaves paint mode.
        paintMode = false
        beans.forEach {
            if (it is EditEmojiBean) {
                it.cancel()
            }
        }
        requestRedraw()
    }

    fun setStickerEditListener(listener: EmojiStickerUi.EmojiEditListener?) {
        stickerEditListener = listener
    }

    override fun setStickerEditSettingListener(listener: EmojiStickerUi.EmojiSettingListener?) {
        stickerSettingListener = listener
    }

    override fun setPaintWidth(width: Int) {
        // Clamps selectIndex into range and so may change the selection, e.g. with three beans -1
        // becomes 0 and 5 becomes 2.
        val size = beans.size
        if (size == 0) return
        selectIndex = min(size - 1, max(selectIndex, 0))
        val bean = beans[selectIndex]
        if (bean.type == 1) {
            (bean as EditEmojiBean).setWidth(width)
            requestRedraw()
        }
    }

    /**
     * Set by the first paint move past the slop; a release commits the stroke only when it is set.
     */
    private var editDragged = false

    override fun setDrawPaintWidthCircle(draw: Boolean) {
        drawPaintWidthCircle = draw
    }

    private var bottomDeleteHeight = 0F

    fun setBottomDeleteHeight(height: Int) {
        bottomDeleteHeight = height.toFloat()
    }

    /**
     * Returns the original bitmap hash codes of all beans.
     */
    val originalBitmapHashCode: List<Int>
        get() {
            // Listed in current draw order, which touches reorder, not in insertion order.
            return beans.map { it.originalBitmapHashCode }
        }

    /**
     * Returns the original bitmap hash code of the current bean, or -1.
     */
    val currentOriginalBitmapHashCode: Int
        get() = run {
            // Picks the first bean as current when none is set; -1 when beans is empty.
            currentTouchBean = if (currentTouchBean == null && beans.size > 0) beans[0] else currentTouchBean
            (currentTouchBean?.originalBitmapHashCode)
        } ?: -1

    /**
     * Release the resources.
     */
    fun release() {
        // Animators are cancelled before the beans go; cancelling the snap-back runs its cancel
        // listener, which places the bean at its press position. Pending redraws are dropped so
        // none reach the view after release.
        if (cancelAnimator != null && cancelAnimator!!.isRunning) {
            cancelAnimator!!.cancel()
        }
        cancelAnimator = null

        if (touchAnimator != null && touchAnimator!!.isRunning) {
            touchAnimator!!.cancel()
        }
        touchAnimator = null

        if (reBackAnimator != null && reBackAnimator!!.isRunning) {
            reBackAnimator!!.cancel()
        }
        reBackAnimator = null

        handler.removeCallbacksAndMessages(null)
        currentTouchBean = null
        containerListener = null
        clearBeans()
    }

    fun reportTexts() {
        // Each text bean's content is reported with two empty string arguments.
        beans.forEach {
            if (it is TextBean) {
                TextReporter.report("", "", it.content)
            }
        }
    }

    fun setDefaultTextColor(black: Boolean) {
        defaultTextColor = if (black) Color.BLACK else Color.WHITE
    }

    fun removeSourceBeans() {
        // Removes from beans every bean still listed as a source; beans placed through the beans
        // setter are not in that list and stay.
        sourceBeans.forEach {
            removeBean(it)
        }
        sourceBeans.clear()
    }

    fun clearSourceList() {
        // Forgets insertion order without removing beans; currentSelectSrcIndex then returns -1.
        sourceBeans.clear()
    }

    private var gpuImageView: GPUImageView? = null
    private var filterAdjuster: GPUImageFilterTools.FilterHolder? = null

    fun updateGpuView(show: Boolean) {
        // Falls back to the first bean when none is current. The overlay's size and position come
        // from drawRect as left by the latest onDraw.
        currentTouchBean = if (currentTouchBean == null && beans.size > 0) beans[0] else currentTouchBean
        val bean = currentTouchBean ?: return

        val width = drawRect.width().toInt()
        val height = drawRect.height().toInt()
        bean.bitmap
        if (show) {
            var imageView = gpuImageView
            // The view is created once, after removing every other child, and loaded with the
            // thumbnail only for an image bean; later calls just resize, move and turn it.
            if (imageView == null) {
                removeAllViews()
                imageView = GPUImageView(context, null)
                gpuImageView = imageView
                addView(imageView)
                val source = (bean as? ImageBean)?.getThumbnail(false, true)
                if (source != null && !source.isRecycled) {
                    imageView.setImage(source)
                }
            }
            var params = imageView.layoutParams
            if (params == null) {
                params = FrameLayout.LayoutParams(width, height)
            }
            params.width = width
            params.height = height
            imageView.layoutParams = params
            imageView.translationX = drawRect.left
            imageView.translationY = drawRect.top
            imageView.rotation = bean.rotation
        } else if (gpuImageView != null) {
            // Hiding removes every child, not only the GPU view.
            try {
                removeAllViews()
                gpuImageView = null
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    fun captureGpuImage() {
        // Posted to the GPU view's queue; a captured bitmap replaces the current image bean's
        // bitmap while keeping the original, then the GPU view is removed.
        gpuImageView?.let { iv ->
            iv.post {
                try {
                    val bitmap = iv.capture()
                    bitmap?.let {
                        setCurrentBitmap(it, true)
                        removeAllViews()
                        gpuImageView = null
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun applyAdjust(filters: List<FilterAdjustItem>, currentAdjustItem: FilterAdjustItem) {
        // The new filter is installed only when the GPU view has none yet; otherwise this only
        // requests a render.
        setFilter(GPUImageFilterTools.createFilter(filters, currentAdjustItem))
        gpuImageView?.requestRender()
    }

    fun setFilter(filter: GPUImageFilter) {
        // Installs the filter and its holder only on a GPU view without a filter, so
        // setFilterValue then adjusts that first filter.
        gpuImageView?.run {
            if (this.filter == null) {
                filterAdjuster = GPUImageFilterTools.FilterHolder(filter)
                filterAdjuster?.init()
                setFilter(filter)
            }
        }
    }

    fun setFilterValue(value: Int) {
        // Has no effect on the filter until setFilter has stored a holder.
        filterAdjuster?.adjust(value)
        gpuImageView?.requestRender()
    }

    fun refreshBeanTextures() {
        // Calls each bean's onStop, then invalidates directly rather than through requestRedraw.
        beans.forEach {
            it.onStop()
        }
        invalidate()
    }

    /**
     * Callbacks for bean and touch events of the container.
     */
    interface ContainerListener {

        /**
         * When the bean are added to the container, this attach the bean to listener.
         */
        fun onBeanAdded(bean: EditBean)

        /**
         * When the bean are removed from the container, this detach the bean to listener.
         */
        fun onBeanRemoved(position: Int, bean: EditBean?)

        /**
         * When the bean are touched, let the listener known which position are choose.
         */
        fun onBeanSelected(bean: EditBean?)

        /**
         * When the touch event are drop, let the listener known which position are choose.
         */
        fun onBeanTouchUp(bean: EditBean?, dragged: Boolean)

        /**
         * Called when a bean starts being moved, resized, rotated or pinched.
         */
        fun onDragStart()

        /**
         * Called when a touch down hits no bean.
         */
        fun onEmptyAreaTouched()

        /**
         * As same as [MotionEvent.ACTION_DOWN].
         */
        fun onTouchStart()

        /**
         * Called when a handled touch is released.
         */
        fun onTouchEnd()

    }

    /**
     * Notified when a bean is picked by touch.
     */
    interface ItemSelectedListener {

        /**
         * If we have selected some bitmap, call the listener.
         */
        fun onItemSelected()

    }

    /**
     * Holds the view weakly so a queued message does not keep a detached view alive. The
     * no-argument Handler binds to the looper of the thread that creates it, here the thread that
     * built the view. Message 257 is the redraw request posted by requestRedraw.
     */
    private class MessageHandler constructor(view: View) : Handler() {

        private val viewRef: WeakReference<View>

        init {
            viewRef = WeakReference(view)
        }

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                257 -> {
                    viewRef.get()?.postInvalidate()
                }
            }
        }
    }

    companion object {
        private val dragToDeleteText =
                ResourceUtils.getString(R.string.drag_to_delete)

    }

}
