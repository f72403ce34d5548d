/*
 * Builds a lookup table once, when the class is initialized, that turns a
 * GPUImageFilterTools.FilterType constant into a fixed small integer, so that a switch on that
 * integer can pick the code for each filter. A caller indexes the table with the constant's
 * ordinal() and switches on the value it gets back. The table is filled by calling ordinal() at
 * run time rather than by storing ordinal numbers as literals, so the case numbers stay the same
 * if the constants in FilterType are reordered. The only shared state is the single static array,
 * and the JVM's class initialization fills it completely before any code can read it.
 */
package com.syneno.function.camera.filter;

/** Maps each FilterType ordinal to the case index used when switching over filter types. */
public final class FilterTypeSwitchMap {

    /**
     * The length comes from FilterType.values().length, so there is one slot per constant and any
     * ordinal is a valid index. Slots that the static block never assigns keep Java's default int
     * value of 0, which none of the entries use, since the assigned values run from 1 to 87. The
     * final modifier fixes only the array reference; the elements themselves remain writable by
     * any code that can reach this public field.
     */
    public static final int[] filterTypeOrdinals = new int[GPUImageFilterTools.FilterType.values().length];

    static {
        // Values start at 1 and rise by one on each line, so each listed constant gets its own
        // case number. For example, filterTypeOrdinals[VIDEO_BRIGHTNESS.ordinal()] returns 1,
        // whatever that ordinal happens to be, and the same lookup with CONTRAST returns 10.
        filterTypeOrdinals[GPUImageFilterTools.FilterType.VIDEO_BRIGHTNESS.ordinal()] = 1;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.VIDEO_CONTRAST.ordinal()] = 2;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.VIDEO_EXPOSURE.ordinal()] = 3;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.VIDEO_SATURATION.ordinal()] = 4;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.VIDEO_VIGNETTE.ordinal()] = 5;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.VIDEO_TEMP.ordinal()] = 6;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.VIDEO_TINT.ordinal()] = 7;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.VIDEO_HUE.ordinal()] = 8;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.VIDEO_VIBRANCE.ordinal()] = 9;
        // CONTRAST gets its own number, 10, which is separate from VIDEO_CONTRAST's 2. A switch on
        // the result therefore handles the two constants as different cases even though their
        // names share a word, and the same holds for the other pairs such as BRIGHTNESS (15) and
        // VIDEO_BRIGHTNESS (1).
        filterTypeOrdinals[GPUImageFilterTools.FilterType.CONTRAST.ordinal()] = 10;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.GAMMA.ordinal()] = 11;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.INVERT.ordinal()] = 12;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.PIXELATION.ordinal()] = 13;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.HUE.ordinal()] = 14;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BRIGHTNESS.ordinal()] = 15;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.GRAYSCALE.ordinal()] = 16;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.SEPIA.ordinal()] = 17;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.SHARPEN.ordinal()] = 18;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.SOBEL_EDGE_DETECTION.ordinal()] = 19;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.THRESHOLD_EDGE_DETECTION.ordinal()] = 20;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.THREE_X_THREE_CONVOLUTION.ordinal()] = 21;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.EMBOSS.ordinal()] = 22;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.POSTERIZE.ordinal()] = 23;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.FILTER_GROUP.ordinal()] = 24;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.SATURATION.ordinal()] = 25;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.EXPOSURE.ordinal()] = 26;
        // The blend entries from here through BLEND_NORMAL take the unbroken run 36 to 59. Any
        // switch that reads these values depends on each number staying put, so renumbering a line
        // shifts which case a constant reaches. An added entry keeps the existing mapping intact
        // only if it takes a number that no other line uses.
        filterTypeOrdinals[GPUImageFilterTools.FilterType.HIGHLIGHT_SHADOW.ordinal()] = 27;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.MONOCHROME.ordinal()] = 28;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.OPACITY.ordinal()] = 29;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.RGB.ordinal()] = 30;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.WHITE_BALANCE.ordinal()] = 31;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.VIGNETTE.ordinal()] = 32;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.TONE_CURVE.ordinal()] = 33;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.LUMINANCE.ordinal()] = 34;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.LUMINANCE_THRESHSOLD.ordinal()] = 35;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_DIFFERENCE.ordinal()] = 36;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_SOURCE_OVER.ordinal()] = 37;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_COLOR_BURN.ordinal()] = 38;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_COLOR_DODGE.ordinal()] = 39;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_DARKEN.ordinal()] = 40;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_DISSOLVE.ordinal()] = 41;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_EXCLUSION.ordinal()] = 42;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_HARD_LIGHT.ordinal()] = 43;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_LIGHTEN.ordinal()] = 44;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_ADD.ordinal()] = 45;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_DIVIDE.ordinal()] = 46;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_MULTIPLY.ordinal()] = 47;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_OVERLAY.ordinal()] = 48;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_SCREEN.ordinal()] = 49;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_ALPHA.ordinal()] = 50;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_COLOR.ordinal()] = 51;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_HUE.ordinal()] = 52;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_SATURATION.ordinal()] = 53;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_LUMINOSITY.ordinal()] = 54;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_LINEAR_BURN.ordinal()] = 55;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_SOFT_LIGHT.ordinal()] = 56;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_SUBTRACT.ordinal()] = 57;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_CHROMA_KEY.ordinal()] = 58;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BLEND_NORMAL.ordinal()] = 59;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.LOOKUP_AMATORKA.ordinal()] = 60;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.GAUSSIAN_BLUR.ordinal()] = 61;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.CROSSHATCH.ordinal()] = 62;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BOX_BLUR.ordinal()] = 63;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.CGA_COLORSPACE.ordinal()] = 64;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.DILATION.ordinal()] = 65;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.KUWAHARA.ordinal()] = 66;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.RGB_DILATION.ordinal()] = 67;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.SKETCH.ordinal()] = 68;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.TOON.ordinal()] = 69;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.SMOOTH_TOON.ordinal()] = 70;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BULGE_DISTORTION.ordinal()] = 71;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.GLASS_SPHERE.ordinal()] = 72;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.HAZE.ordinal()] = 73;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.LAPLACIAN.ordinal()] = 74;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.NON_MAXIMUM_SUPPRESSION.ordinal()] = 75;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.SPHERE_REFRACTION.ordinal()] = 76;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.SWIRL.ordinal()] = 77;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.WEAK_PIXEL_INCLUSION.ordinal()] = 78;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.FALSE_COLOR.ordinal()] = 79;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.COLOR_BALANCE.ordinal()] = 80;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.LEVELS_FILTER_MIN.ordinal()] = 81;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.HALFTONE.ordinal()] = 82;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.BILATERAL_BLUR.ordinal()] = 83;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.ZOOM_BLUR.ordinal()] = 84;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.TRANSFORM2D.ordinal()] = 85;
        filterTypeOrdinals[GPUImageFilterTools.FilterType.SOLARIZE.ordinal()] = 86;
        // VIBRANCE holds the highest value, 87, so the table covers 1 to 87 with no gaps or
        // repeats. A constant added to FilterType but not listed here gets a slot through
        // values().length and maps to 0. Giving it a case of its own takes another assignment in
        // this block with an unused value such as 88.
        filterTypeOrdinals[GPUImageFilterTools.FilterType.VIBRANCE.ordinal()] = 87;
    }
}
