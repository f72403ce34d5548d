package com.syneno.function.edit

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.min

/**
 * A still image on the layer (type 6 unless [setMode] says otherwise), drawn in the given rect,
 * with rounded corners ([setRoundness]) and an inner margin ([setDistance]), both in percent.
 */
class ImageBean(rect: RectF, private var bitmap: Bitmap, horizontalScale: Float, verticalScale: Float) : BaseEditBean(rect) {
    private var mode = 6
    private var original = bitmap
    private var roundness = 0
    private var distance = 0

    init {
        setScaleForAxis(true, horizontalScale)
        setScaleForAxis(false, verticalScale)
    }

    override fun getType() = mode

    fun setMode(mode: Int) {
        this.mode = mode
    }

    override fun getOriginalBitmapHashCode() = original.hashCode()

    /** A new picture; the original stays the one given first when [keepOriginal]. */
    fun setBitmap(bitmap: Bitmap, keepOriginal: Boolean) {
        this.bitmap = bitmap
        if (!keepOriginal) original = bitmap
        cancel()
    }

    fun setBitmap(bitmap: Bitmap) = setBitmap(bitmap, false)

    fun setRoundness(progress: Int) {
        roundness = progress
        changed()
    }

    fun setDistance(progress: Int) {
        distance = progress
        changed()
    }

    fun commitEdit() = commitStroke()

    override fun source(): Bitmap {
        if (roundness == 0 && distance == 0) return bitmap
        val out = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val inset = min(bitmap.width, bitmap.height) * distance / 200f
        val box = RectF(inset, inset, bitmap.width - inset, bitmap.height - inset)
        val radius = min(box.width(), box.height()) * roundness / 200f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        Canvas(out).drawRoundRect(box, radius, radius, paint)
        return out
    }
}
