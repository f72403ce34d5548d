/*
 * Builds GPUImage filters from a FilterType or from a list of adjustment items, and sets a
 * filter's main parameter from a 0..100 value. showFilterPicker and the type-based createFilter
 * return filters at library defaults. The item-based createFilter builds each item's filter, sets
 * it through its own FilterHolder, and wraps them all in one group with the current item last. A
 * FilterHolder picks its setter once, when it is built or when init runs, and adjust then stores
 * the item-scaled amount before calling that setter.
 */
package com.syneno.function.camera.filter

import android.content.Context
import android.graphics.BitmapFactory
import androidx.appcompat.app.AlertDialog
import com.android.absbase.App
import com.syneno.R
import com.syneno.function.adjust.FilterAdjustItem
import com.syneno.function.adjust.FilterManager
import jp.co.cyberagent.android.gpuimage.filter.*

/** Builds the app's GPUImage filters by type, combines adjustments, and moves a filter by a 0..100 slider. */
object GPUImageFilterTools {

    // createFilter indexes FilterTypeSwitchMap.filterTypeOrdinals by a constant's ordinal, so that
    // table's entries follow this declaration order, and the picker shows the names in the same
    // order.
    enum class FilterType {
        VIDEO_BRIGHTNESS, VIDEO_CONTRAST, VIDEO_EXPOSURE, VIDEO_SATURATION, VIDEO_VIGNETTE, VIDEO_TEMP,
        VIDEO_TINT, VIDEO_HUE, VIDEO_VIBRANCE, CONTRAST, GAMMA, INVERT, PIXELATION, HUE, BRIGHTNESS,
        GRAYSCALE, SEPIA, SHARPEN, SOBEL_EDGE_DETECTION, THRESHOLD_EDGE_DETECTION,
        THREE_X_THREE_CONVOLUTION, EMBOSS, POSTERIZE, FILTER_GROUP, SATURATION, EXPOSURE,
        HIGHLIGHT_SHADOW, MONOCHROME, OPACITY, RGB, WHITE_BALANCE, VIGNETTE, TONE_CURVE, LUMINANCE,
        LUMINANCE_THRESHSOLD, BLEND_DIFFERENCE, BLEND_SOURCE_OVER, BLEND_COLOR_BURN, BLEND_COLOR_DODGE,
        BLEND_DARKEN, BLEND_DISSOLVE, BLEND_EXCLUSION, BLEND_HARD_LIGHT, BLEND_LIGHTEN, BLEND_ADD,
        BLEND_DIVIDE, BLEND_MULTIPLY, BLEND_OVERLAY, BLEND_SCREEN, BLEND_ALPHA, BLEND_COLOR, BLEND_HUE,
        BLEND_SATURATION, BLEND_LUMINOSITY, BLEND_LINEAR_BURN, BLEND_SOFT_LIGHT, BLEND_SUBTRACT,
        BLEND_CHROMA_KEY, BLEND_NORMAL, LOOKUP_AMATORKA, GAUSSIAN_BLUR, CROSSHATCH, BOX_BLUR,
        CGA_COLORSPACE, DILATION, KUWAHARA, RGB_DILATION, SKETCH, TOON, SMOOTH_TOON, BULGE_DISTORTION,
        GLASS_SPHERE, HAZE, LAPLACIAN, NON_MAXIMUM_SUPPRESSION, SPHERE_REFRACTION, SWIRL,
        WEAK_PIXEL_INCLUSION, FALSE_COLOR, COLOR_BALANCE, LEVELS_FILTER_MIN, HALFTONE, BILATERAL_BLUR,
        ZOOM_BLUR, TRANSFORM2D, SOLARIZE, VIBRANCE
    }

    /** Lists every filter type by name; the picked one is built and handed to [listener]. */
    @JvmStatic
    fun showFilterPicker(context: Context, listener: (GPUImageFilter) -> Unit) {
        // Kept in one array so that the tapped row index maps back to the same constant the row
        // was named after.
        val types = FilterType.values()
        AlertDialog.Builder(context)
                .setTitle(R.string.filter_picker_title)
                .setItems(types.map { it.name }.toTypedArray()) { _, which -> listener(createFilter(types[which], null)) }
                .show()
    }

    /**
     * A new filter of [type] at the library's defaults. Two-image filters (lookup, blends) take
     * [resId]'s bitmap as their second image, or the placeholder lookup image without one. The
     * cases are FilterTypeSwitchMap's indices; a type without one (0) leaves the picture as it is.
     */
    @JvmStatic
    fun createFilter(type: FilterType, resId: Int?): GPUImageFilter = when (FilterTypeSwitchMap.filterTypeOrdinals[type.ordinal]) {
        // Each case returns a new filter at library defaults; its value is set afterwards through
        // a FilterHolder.
        1, 15 -> GPUImageBrightnessFilter()
        2, 10 -> GPUImageContrastFilter()
        3, 26 -> GPUImageExposureFilter()
        4, 25 -> GPUImageSaturationFilter()
        5, 32 -> GPUImageVignetteFilter()
        // One white balance filter serves these cases; a FilterHolder then moves its tint or its
        // temperature depending on the adjustment item, not on the type.
        6, 7, 31 -> GPUImageWhiteBalanceFilter()
        8, 14 -> GPUImageHueFilter()
        9, 87 -> GPUImageVibranceFilter()
        11 -> GPUImageGammaFilter()
        12 -> GPUImageColorInvertFilter()
        13 -> GPUImagePixelationFilter()
        16 -> GPUImageGrayscaleFilter()
        17 -> GPUImageSepiaToneFilter()
        18 -> GPUImageSharpenFilter()
        19 -> GPUImageSobelEdgeDetectionFilter()
        20 -> GPUImageThresholdEdgeDetectionFilter()
        21 -> GPUImage3x3ConvolutionFilter()
        22 -> GPUImageEmbossFilter()
        23 -> GPUImagePosterizeFilter()
        // The group runs contrast and then grayscale. A FilterHolder on it looks only at the
        // grayscale filter, which has no setter, so the group reports not adjustable.
        24 -> GPUImageFilterGroup(listOf(GPUImageContrastFilter(), GPUImageGrayscaleFilter()))
        27 -> GPUImageHighlightShadowFilter()
        28 -> GPUImageMonochromeFilter()
        29 -> GPUImageOpacityFilter()
        30 -> GPUImageRGBFilter()
        33 -> GPUImageToneCurveFilter()
        34 -> GPUImageLuminanceFilter()
        35 -> GPUImageLuminanceThresholdFilter()
        // From the picker resId is null, so every blend built there takes the default lookup
        // drawable as its second image.
        36 -> withImage(GPUImageDifferenceBlendFilter(), resId)
        37 -> withImage(GPUImageSourceOverBlendFilter(), resId)
        38 -> withImage(GPUImageColorBurnBlendFilter(), resId)
        39 -> withImage(GPUImageColorDodgeBlendFilter(), resId)
        40 -> withImage(GPUImageDarkenBlendFilter(), resId)
        41 -> withImage(GPUImageDissolveBlendFilter(), resId)
        42 -> withImage(GPUImageExclusionBlendFilter(), resId)
        43 -> withImage(GPUImageHardLightBlendFilter(), resId)
        44 -> withImage(GPUImageLightenBlendFilter(), resId)
        45 -> withImage(GPUImageAddBlendFilter(), resId)
        46 -> withImage(GPUImageDivideBlendFilter(), resId)
        47 -> withImage(GPUImageMultiplyBlendFilter(), resId)
        48 -> withImage(GPUImageOverlayBlendFilter(), resId)
        49 -> withImage(GPUImageScreenBlendFilter(), resId)
        50 -> withImage(GPUImageAlphaBlendFilter(), resId)
        51 -> withImage(GPUImageColorBlendFilter(), resId)
        52 -> withImage(GPUImageHueBlendFilter(), resId)
        53 -> withImage(GPUImageSaturationBlendFilter(), resId)
        54 -> withImage(GPUImageLuminosityBlendFilter(), resId)
        55 -> withImage(GPUImageLinearBurnBlendFilter(), resId)
        56 -> withImage(GPUImageSoftLightBlendFilter(), resId)
        57 -> withImage(GPUImageSubtractBlendFilter(), resId)
        58 -> withImage(GPUImageChromaKeyBlendFilter(), resId)
        59 -> withImage(GPUImageNormalBlendFilter(), resId)
        // The lookup filter's slider sets its intensity from 0 to 1, so 30 gives 0.3.
        60 -> withImage(GPUImageLookupFilter(), resId)
        61 -> GPUImageGaussianBlurFilter()
        62 -> GPUImageCrosshatchFilter()
        63 -> GPUImageBoxBlurFilter()
        64 -> GPUImageCGAColorspaceFilter()
        65 -> GPUImageDilationFilter()
        66 -> GPUImageKuwaharaFilter()
        67 -> GPUImageRGBDilationFilter()
        68 -> GPUImageSketchFilter()
        69 -> GPUImageToonFilter()
        70 -> GPUImageSmoothToonFilter()
        71 -> GPUImageBulgeDistortionFilter()
        72 -> GPUImageGlassSphereFilter()
        73 -> GPUImageHazeFilter()
        74 -> GPUImageLaplacianFilter()
        75 -> GPUImageNonMaximumSuppressionFilter()
        76 -> GPUImageSphereRefractionFilter()
        77 -> GPUImageSwirlFilter()
        78 -> GPUImageWeakPixelInclusionFilter()
        79 -> GPUImageFalseColorFilter()
        80 -> GPUImageColorBalanceFilter()
        // No setter in adjusterOf matches the levels filter, so a FilterHolder on it stays not
        // adjustable and adjust changes nothing.
        81 -> GPUImageLevelsFilter()
        82 -> GPUImageHalftoneFilter()
        83 -> GPUImageBilateralBlurFilter()
        84 -> GPUImageZoomBlurFilter()
        85 -> GPUImageTransformFilter()
        86 -> GPUImageSolarizeFilter()
        else -> GPUImageFilter()
    }

    // Decodes a new bitmap on every call from the resources of App.context, so callers need not
    // pass a Context.
    private fun withImage(filter: GPUImageTwoInputFilter, resId: Int?): GPUImageFilter = filter.apply {
        setBitmap(BitmapFactory.decodeResource(App.context.resources, resId ?: R.drawable.filter_lookup))
    }

    /**
     * One group of every item's filter at its value, [current] last so that a [FilterHolder] on
     * the group moves it. An item with current's label is replaced by current.
     */
    @JvmStatic
    fun createFilter(items: List<FilterAdjustItem>, current: FilterAdjustItem): GPUImageFilter =
            GPUImageFilterGroup((items.filter { it.nameResId != current.nameResId } + current).map { item ->
                item.createFilter().also { FilterHolder(it, item).adjust(item.value) }
            })

    /**
     * Moves one filter's main setting by a 0..100 percentage; a group moves its last filter. For an
     * adjustment [item] the percentage is read on the item's range (as FilterManager.interpolate
     * does), so that a setting which changes nothing at zero does so at the item's default, and a
     * filter shared by two items (shadow and highlight, temperature and tint) moves the item's own.
     */
    class FilterHolder @JvmOverloads constructor(private val filter: GPUImageFilter, private val item: FilterAdjustItem? = null) {
        // Null when adjusterOf finds no setter for the filter; adjust then only updates amount.
        private var adjuster: ((Float) -> Unit)? = null
        /** The item's amount from zero over its reach (-1..1 on a two-sided range); the fraction without an item. */
        private var amount = 0f

        // False for filters with no known setter, including an empty group or a group whose last
        // filter has none.
        val isAdjustable: Boolean
            get() = adjuster != null

        // Resolves the setter at construction, so adjust works straight away; a group's setter is
        // fixed to whichever filter was last at that moment.
        init {
            init()
        }

        /** Picks the setting to move from the filter, again after filters were added to a group. */
        fun init() {
            adjuster = adjusterOf(filter)
        }

        // Without an item, the percentage gives the fraction used for both amount and the setter:
        // 75 gives 0.75, brightness 0.5 and contrast 1.5.
        fun adjust(percentage: Int) {
            // Must run before the setter, because the hue, vignette and highlight/shadow setters
            // read amount instead of their argument. The divisor is the wider side of the item's
            // range: -100..100 gives 100, and 0..50 gives 50.
            amount = item?.let { FilterManager.interpolate(percentage, it.minValue, it.maxValue) / maxOf(-it.minValue, it.maxValue) } ?: percentage / 100f
            // The percentage is not clamped, so range extrapolates past the ends: 150 gives
            // brightness 2.
            adjuster?.invoke(percentage / 100f)
        }

        // Branches are tried in order, so a filter class that is also a GPUImageFilterGroup gets
        // its own setting only while its branch stays above the group branch, which descends to
        // the last inner filter, nested groups included. Hue: amount 0.5 gives 90. Vignette:
        // amount 0 gives start 0.75 and end 1.5, amount 1 gives 0 and 0.75. The highlight item at
        // amount 0.3 sets highlights 0.7, any other item sets shadows 0.3, and negative amounts
        // count as 0. White balance at 0.5 gives temperature 5000 or tint 0. Posterize truncates:
        // 0.5 gives 25 levels.
        private fun adjusterOf(f: GPUImageFilter): ((Float) -> Unit)? = when (f) {
            is GPUImageBrightnessFilter -> { p -> f.setBrightness(range(p, -1f, 1f)) }
            is GPUImageContrastFilter -> { p -> f.setContrast(range(p, 0f, 2f)) }
            is GPUImageExposureFilter -> { p -> f.setExposure(range(p, -1f, 1f)) }
            is GPUImageSaturationFilter -> { p -> f.setSaturation(range(p, 0f, 2f)) }
            is GPUImageGammaFilter -> { p -> f.setGamma(range(p, 0f, 2f)) }
            is GPUImageHueFilter -> { _ -> f.setHue(amount * 180f) }
            is GPUImageVibranceFilter -> { p -> f.setVibrance(range(p, 0f, 1.2f)) }
            is GPUImageSharpenFilter -> { p -> f.setSharpness(range(p, 0f, 4f)) }
            is GPUImageVignetteFilter -> { _ -> range(maxOf(amount, 0f), 0.75f, 0f).let { f.setVignetteStart(it); f.setVignetteEnd(it + 0.75f) } }
            is GPUImageWhiteBalanceFilter -> { p ->
                if (item?.nameResId == R.string.collage_adjust_tint) f.setTint(range(p, -100f, 100f)) else f.setTemperature(range(p, 2000f, 8000f))
            }
            is GPUImageHighlightShadowFilter -> { _ ->
                if (item?.nameResId == R.string.collage_adjust_hightlight) f.setHighlights(1f - maxOf(amount, 0f)) else f.setShadows(maxOf(amount, 0f))
            }
            is GPUImageLookupFilter -> { p -> f.setIntensity(range(p, 0f, 1f)) }
            is GPUImageToonFilter -> { p -> f.setThreshold(range(p, 0f, 1f)) }
            is GPUImageSmoothToonFilter -> { p -> f.setThreshold(range(p, 0f, 1f)) }
            is GPUImagePixelationFilter -> { p -> f.setPixel(range(p, 1f, 100f)) }
            is GPUImagePosterizeFilter -> { p -> f.setColorLevels(range(p, 1f, 50f).toInt()) }
            is GPUImageOpacityFilter -> { p -> f.setOpacity(range(p, 0f, 1f)) }
            is GPUImageRGBFilter -> { p -> f.setRed(range(p, 0f, 1f)) }
            is GPUImageMonochromeFilter -> { p -> f.setIntensity(range(p, 0f, 1f)) }
            is GPUImageEmbossFilter -> { p -> f.setIntensity(range(p, 0f, 4f)) }
            is GPUImageSobelEdgeDetectionFilter -> { p -> f.setLineSize(range(p, 0f, 5f)) }
            is GPUImageThresholdEdgeDetectionFilter -> { p -> f.setLineSize(range(p, 0f, 5f)) }
            is GPUImageLuminanceThresholdFilter -> { p -> f.setThreshold(range(p, 0f, 1f)) }
            is GPUImageMixBlendFilter -> { p -> f.setMix(range(p, 0f, 1f)) }
            is GPUImageGaussianBlurFilter -> { p -> f.setBlurSize(range(p, 0f, 1f)) }
            is GPUImageBoxBlurFilter -> { p -> f.setBlurSize(range(p, 0f, 1f)) }
            is GPUImageCrosshatchFilter -> { p -> f.setCrossHatchSpacing(range(p, 0f, 0.06f)) }
            is GPUImageKuwaharaFilter -> { p -> f.setRadius(range(p, 0f, 10f).toInt()) }
            is GPUImageBulgeDistortionFilter -> { p -> f.setScale(range(p, -1f, 1f)) }
            is GPUImageGlassSphereFilter -> { p -> f.setRadius(range(p, 0f, 1f)) }
            is GPUImageSphereRefractionFilter -> { p -> f.setRadius(range(p, 0f, 1f)) }
            is GPUImageHazeFilter -> { p -> f.setDistance(range(p, -0.3f, 0.3f)) }
            is GPUImageSwirlFilter -> { p -> f.setAngle(range(p, 0f, 2f)) }
            is GPUImageHalftoneFilter -> { p -> f.setFractionalWidthOfAPixel(range(p, 0f, 0.05f)) }
            is GPUImageBilateralBlurFilter -> { p -> f.setDistanceNormalizationFactor(range(p, 0f, 15f)) }
            is GPUImageZoomBlurFilter -> { p -> f.setBlurSize(range(p, 0f, 1f)) }
            is GPUImageSolarizeFilter -> { p -> f.setThreshold(range(p, 0f, 1f)) }
            is GPUImageFilterGroup -> f.filters.lastOrNull()?.let { adjusterOf(it) }
            else -> null
        }

        // Linear from start at 0 to end at 1, and start may exceed end: 0.25 on 2000..8000 gives
        // 3500, and 0.4 on 0.75..0 gives 0.45.
        private fun range(fraction: Float, start: Float, end: Float): Float = start + (end - start) * fraction
    }
}
