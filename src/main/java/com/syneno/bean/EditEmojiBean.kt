/*
 * Wraps one emoji sticker for the edit layer. The constructor sizes and centres it with fit, and
 * the setters feed the base class's paint settings and the colour adjustment that colorAdjust
 * hands out. The shown bitmap is picture, which confirm replaces with the result of bakeStrokes.
 * While showSrc is set, source returns the emoji's own bitmap instead, and isFilterReset reports
 * true.
 */
package com.syneno.bean

import android.graphics.Bitmap
import android.graphics.RectF
import com.syneno.function.edit.BaseEditBean
import kotlin.math.min

/**
 * An emoji sticker on the layer (type 1): a third of the bounds' shorter side, centred in them.
 * It takes colour adjustments (drawn by the layer as a colour filter) and paint strokes.
 */
class EditEmojiBean(bounds: RectF, val emojiBean: EmojiBean?) : BaseEditBean(fit(bounds, emojiBean!!.bitmap)) {
    /** Hue in degrees, saturation and brightness scale as factors, transparency 0 (opaque) to 1. */
    class ColorAdjust(var hue: Float = 0f, var saturation: Float = 1f, var scale: Float = 1f, var transparency: Float = 0f)

    private var picture: Bitmap = emojiBean!!.bitmap
    private var adjust = ColorAdjust()
    /**
     * True from construction and again after resetEffect; setAlpha sets it to false.
     */
    private var filterReset = true
    private var showSrc = false
    /**
     * Fixed at construction, so setSize always scales against the first size. For example, added
     * 120 wide and now 180 wide, setSize(2f) passes 120 × 2 / 180 ≈ 1.33 to scaleBy.
     */
    private val baseWidth = rect.width()

    override fun source(): Bitmap = if (showSrc) emojiBean!!.bitmap else picture

    override fun getType() = 1

    /** The paint (edit) handle, at the bottom-left corner. */
    override fun getBottomLeftHandle(): RectF = handleAt(rect.left, rect.bottom)

    /**
     * Reads emojiBean's bitmap rather than picture, so it stays the same after strokes are baked.
     */
    override fun getOriginalBitmapHashCode() = emojiBean!!.bitmap.hashCode()

    val isFilterReset: Boolean
        get() = filterReset || showSrc

    fun colorAdjust() = adjust

    /** Shows the emoji as it came, without strokes or colour adjustments, while true. */
    fun setShowSrc(show: Boolean) {
        showSrc = show
        changed()
    }

    fun resetEffect() {
        adjust = ColorAdjust()
        filterReset = true
    }

    /** The strokes so far become part of the picture; undo stops there. */
    fun applyAction() = confirm()

    /** Opacity from 0 (invisible) to 1. */
    fun setAlpha(alpha: Float) {
        // Stored inverted: setAlpha(0.25f) keeps a transparency of 0.75.
        adjust.transparency = 1 - alpha
        filterReset = false
    }

    /** The size as a factor of the size it was added at. */
    fun setSize(size: Float) {
        scaleBy(baseWidth * size / rect.width())
    }

    fun setMode(mode: Int) {
        paintMode = mode
    }

    /** The colour strokes are painted in. */
    fun setStyle(style: Int) {
        paintColor = style
    }

    fun setWidth(width: Int) {
        paintWidth = width.toFloat()
    }

    fun commit() = commitStroke()

    /** Drops every stroke. */
    fun reset() = cancel()

    /** Painting ends with the strokes kept. */
    fun confirm() {
        picture = bakeStrokes()
        changed()
    }

    companion object {
        /** How far from a corner a touch takes its handle, in pixels. */
        @JvmField
        val HANDLE_RADIUS = ImageEditItem.buttonSize.toFloat()

        private fun fit(bounds: RectF, bitmap: Bitmap): RectF {
            // The longer side of the bitmap is fitted to a third of the bounds' shorter side.
            // Bounds of 900×600 give 200, so a 400×200 bitmap scales by 0.5 to 200×100 and is
            // centred on the bounds' centre.
            val side = min(bounds.width(), bounds.height()) / 3
            val scale = side / maxOf(bitmap.width, bitmap.height)
            val w = bitmap.width * scale
            val h = bitmap.height * scale
            return RectF(bounds.centerX() - w / 2, bounds.centerY() - h / 2, bounds.centerX() + w / 2, bounds.centerY() + h / 2)
        }
    }
}
