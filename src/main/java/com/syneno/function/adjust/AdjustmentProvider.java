/*
 * Builds the adjustment entries offered as lists, each entry pairing a label string, an icon
 * drawable, a GPUImage filter type, two float bounds and an int. getBasicAdjustments gives a
 * shorter list whose bounds are all 0 to 100, while getFullAdjustments gives a longer list where
 * most bounds run from -100 to 100. Both lists start with the same back entry at position 0. The
 * class keeps no state, so callers reach both methods through INSTANCE and get the same content
 * each time.
 */
package com.syneno.function.adjust;

import com.syneno.R;
import com.syneno.function.camera.filter.GPUImageFilterTools.FilterType;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

/**
 * Final with a private constructor, so INSTANCE is the only object of this class; it has no
 * fields, so nothing carries over between calls.
 */
public final class AdjustmentProvider {

    public static final AdjustmentProvider INSTANCE = new AdjustmentProvider();

    private AdjustmentProvider() {
        // Nothing to do
    }

    /**
     * Returns ten entries, all with floats 0 and 100. The int is 50 for brightness, contrast,
     * exposure, saturation, temperature and tint, and 0 for back, vignette, hue and vibrance. Read
     * as FilterManager.interpolate(percent, min, max), an int of 50 on 0..100 gives 100 * 50 / 100
     * + 0 = 50.
     */
    public final ArrayList<FilterAdjustItem> getBasicAdjustments() {
        // arrayListOf builds a new ArrayList on each call, so a caller may reorder or edit its
        // list without changing later results. FilterType alone does not identify an entry here:
        // temperature and tint share WHITE_BALANCE, so code that tells them apart must use the
        // label resource or the position. Brightness uses VIDEO_BRIGHTNESS here, unlike the
        // BRIGHTNESS of the back entry and of the full list.
        return CollectionsKt.arrayListOf(
                new FilterAdjustItem(
                        R.string.edit_bottom_back,
                        R.drawable.gird_icon_back,
                        FilterType.BRIGHTNESS,
                        0f,
                        100f,
                        0
                ),
                new FilterAdjustItem(
                        R.string.collage_adjust_brightness,
                        R.drawable.gird_icon_brightness,
                        FilterType.VIDEO_BRIGHTNESS,
                        0f,
                        100f,
                        50
                ),
                new FilterAdjustItem(
                        R.string.collage_adjust_contrast,
                        R.drawable.gird_icon_contrast,
                        FilterType.CONTRAST,
                        0f,
                        100f,
                        50
                ),
                new FilterAdjustItem(
                        R.string.collage_adjust_exposure,
                        R.drawable.gird_icon_exposure,
                        FilterType.EXPOSURE,
                        0f,
                        100f,
                        50
                ),
                new FilterAdjustItem(
                        R.string.collage_adjust_saturation,
                        R.drawable.gird_icon_saturation,
                        FilterType.SATURATION,
                        0f,
                        100f,
                        50
                ),
                new FilterAdjustItem(
                        R.string.collage_adjust_vignette,
                        R.drawable.gird_icon_vignette,
                        FilterType.VIGNETTE,
                        0f,
                        100f,
                        0
                ),
                new FilterAdjustItem(
                        R.string.collage_adjust_temp,
                        R.drawable.gird_icon_temp,
                        FilterType.WHITE_BALANCE,
                        0f,
                        100f,
                        50
                ),
                new FilterAdjustItem(
                        R.string.collage_adjust_tint,
                        R.drawable.gird_icon_tint,
                        FilterType.WHITE_BALANCE,
                        0f,
                        100f,
                        50
                ),
                new FilterAdjustItem(
                        R.string.collage_adjust_hue,
                        R.drawable.gird_icon_hue,
                        FilterType.HUE,
                        0f,
                        100f,
                        0
                ),
                new FilterAdjustItem(
                        R.string.collage_adjust_vibrance,
                        R.drawable.gird_icon_vibrance,
                        FilterType.VIBRANCE,
                        0f,
                        100f,
                        0
                )
        );
    }

    /**
     * Returns twelve entries: compared with the basic list it adds sharpen, ambiance (mapped to
     * GAMMA), shadow and highlight, and drops tint and vibrance. Apart from back and sharpen,
     * which keep 0 to 100 with an int of 0, every entry spans -100 to 100 with 50; interpolate(50,
     * -100, 100) is 200 * 50 / 100 - 100 = 0, so the starting point sits at the middle of the
     * range.
     */
    public final ArrayList<FilterAdjustItem> getFullAdjustments() {
        // Back and brightness both use BRIGHTNESS, and shadow and highlight both use
        // HIGHLIGHT_SHADOW, so within this list the filter type cannot separate those pairs; the
        // label resource or the index has to.
        return CollectionsKt.arrayListOf(
                new FilterAdjustItem(
                        R.string.edit_bottom_back,
                        R.drawable.gird_icon_back,
                        FilterType.BRIGHTNESS,
                        0f,
                        100f,
                        0
                ),
                new FilterAdjustItem(
                        R.string.collage_adjust_brightness,
                        R.drawable.gird_icon_brightness,
                        FilterType.BRIGHTNESS,
                        -100f,
                        100f,
                        50
                ),
                new FilterAdjustItem(
                        R.string.collage_adjust_contrast,
                        R.drawable.gird_icon_contrast,
                        FilterType.CONTRAST,
                        -100f,
                        100f,
                        50
                ),
                new FilterAdjustItem(
                        R.string.collage_adjust_exposure,
                        R.drawable.gird_icon_exposure,
                        FilterType.EXPOSURE,
                        -100f,
                        100f,
                        50
                ),
                new FilterAdjustItem(
                        R.string.collage_adjust_sharpen,
                        R.drawable.gird_icon_sharpen,
                        FilterType.SHARPEN,
                        0f,
                        100f,
                        0
                ),
                new FilterAdjustItem(
                        R.string.collage_adjust_saturation,
                        R.drawable.gird_icon_saturation,
                        FilterType.SATURATION,
                        -100f,
                        100f,
                        50
                ),
                new FilterAdjustItem(
                        R.string.collage_adjust_vignette,
                        R.drawable.gird_icon_vignette,
                        FilterType.VIGNETTE,
                        -100f,
                        100f,
                        50
                ),
                new FilterAdjustItem(
                        R.string.collage_adjust_ambiance,
                        R.drawable.gird_icon_ambiance,
                        FilterType.GAMMA,
                        -100f,
                        100f,
                        50
                ),
                new FilterAdjustItem(
                        R.string.collage_adjust_shadow,
                        R.drawable.gird_icon_shadow,
                        FilterType.HIGHLIGHT_SHADOW,
                        -100f,
                        100f,
                        50
                ),
                new FilterAdjustItem(
                        R.string.collage_adjust_hightlight,
                        R.drawable.gird_icon_highlight,
                        FilterType.HIGHLIGHT_SHADOW,
                        -100f,
                        100f,
                        50
                ),
                new FilterAdjustItem(
                        R.string.collage_adjust_temp,
                        R.drawable.gird_icon_temp,
                        FilterType.WHITE_BALANCE,
                        -100f,
                        100f,
                        50
                ),
                new FilterAdjustItem(
                        R.string.collage_adjust_hue,
                        R.drawable.gird_icon_hue,
                        FilterType.HUE,
                        -100f,
                        100f,
                        50
                )
        );
    }

}
