/*
 * Keeps one working copy of a bitmap's pixels, scaled by the given factor, as an int array that
 * later calls read and rewrite in place. Measurements map a region given in the photo's pixels
 * onto the copy's indices. The colour changes all end in mix, which weighs each pixel's change by
 * the current opacity, the call's amount and the mask. Mask and opacity apply only to changes made
 * after they are set, and blur ignores both. release drops the arrays, so it must be the last
 * call.
 */
package com.syneno.function.camera.face.warp;

import android.graphics.Bitmap;

import com.syneno.function.camera.face.model.ColorSample;
import com.syneno.function.camera.face.model.Region;

/**
 * Pixel work on a copy of a photo, optionally at a smaller scale. Regions and width/height are in
 * the photo's own pixels whatever the scale; getBitmap gives the copy at its scale. The changes
 * apply where the mask is light (everywhere without a mask) and at the set opacity.
 */
public class ImageProcessor {
    /**
     * The photo's own size, kept even when the copy is smaller.
     */
    public int width;
    public int height;
    /**
     * Off by default, so applyEyeColors treats white (255) as the level that leaves the face
     * unchanged.
     */
    public boolean useTargets;
    public int leftTarget = 255;
    public int rightTarget = 255;

    private final float scale;
    private final int w;
    private final int h;
    private int[] pixels;
    private float[] mask;
    private float opacity = 1f;

    public ImageProcessor(Bitmap bitmap) {
        this(bitmap, 1f);
    }

    public ImageProcessor(Bitmap bitmap, float scale) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        this.scale = scale;
        // At least 1 pixel each way. A 1000×600 photo at scale 0.25 gives a 250×150 copy, and a
        // scale small enough to round to 0 still gives 1.
        w = Math.max(1, Math.round(width * scale));
        h = Math.max(1, Math.round(height * scale));
        pixels = pixelsOf(bitmap, w, h);
    }

    private static int[] pixelsOf(Bitmap bitmap, int w, int h) {
        // Scaling happens only when the size differs. The temporary scaled bitmap is recycled once
        // its pixels are read, while the bitmap passed in is never recycled here.
        Bitmap sized = bitmap.getWidth() == w && bitmap.getHeight() == h ? bitmap : Bitmap.createScaledBitmap(bitmap, w, h, true);
        int[] out = new int[w * h];
        sized.getPixels(out, 0, w, 0, 0, w, h);
        if (sized != bitmap) sized.recycle();
        return out;
    }

    public Region region(int x, int y, int width, int height) {
        return new Region(x, y, width, height);
    }

    /** The copy's pixel indices inside the region. */
    private int[] indices(Region r) {
        // Floor on the start and ceil on the end, so any copy pixel the region touches is
        // included. x 10 with width 5 at scale 0.25 spans 2.5 to 3.75, giving columns 2 and 3.
        // Clamping drops whatever lies outside the copy.
        int x0 = clamp((int) Math.floor(r.x * scale), 0, w), x1 = clamp((int) Math.ceil((r.x + r.width) * scale), 0, w);
        int y0 = clamp((int) Math.floor(r.y * scale), 0, h), y1 = clamp((int) Math.ceil((r.y + r.height) * scale), 0, h);
        // A region wholly outside the copy gives an empty array rather than a negative size.
        int[] out = new int[Math.max(0, x1 - x0) * Math.max(0, y1 - y0)];
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) out[n++] = y * w + x;
        return out;
    }

    public ColorSample averageColor(Region region) {
        long r = 0, g = 0, b = 0;
        int[] at = indices(region);
        for (int i : at) {
            r += (pixels[i] >> 16) & 0xff;
            g += (pixels[i] >> 8) & 0xff;
            b += pixels[i] & 0xff;
        }
        // An empty region divides by 1 and returns black (0, 0, 0) instead of failing.
        int n = Math.max(1, at.length);
        return new ColorSample((int) (r / n), (int) (g / n), (int) (b / n));
    }

    /** The mean of the channels' average, 0 to 255. */
    public int averageBrightness(Region region) {
        ColorSample c = averageColor(region);
        // A plain mean of the channels: (255, 0, 0) gives 85, where its luminance would be 76.
        return (c.red + c.green + c.blue) / 3;
    }

    public int averageLuminance(Region region) {
        long sum = 0;
        int[] at = indices(region);
        for (int i : at) sum += luminance(pixels[i]);
        return (int) (sum / Math.max(1, at.length));
    }

    /** The luminance averaged with the mask's weights; 0 when the mask covers nothing there. */
    public int maskedAverage(Region region) {
        double sum = 0, weights = 0;
        for (int i : indices(region)) {
            // Without a mask, every pixel weighs 1, giving the same result as averageLuminance.
            float weight = mask == null ? 1f : mask[i];
            sum += luminance(pixels[i]) * weight;
            weights += weight;
        }
        return weights == 0 ? 0 : (int) (sum / weights);
    }

    /** The mask's lightness (times its alpha) becomes the weight of later changes. */
    public void setMask(Bitmap bitmap) {
        int[] m = pixelsOf(bitmap, w, h);
        mask = new float[m.length];
        // The mask is scaled to the copy's size, so it lines up pixel for pixel. White and opaque
        // gives a weight of 1, black or fully transparent gives 0, and opaque mid grey (128) gives
        // about 0.5. The unsigned shift keeps alpha positive.
        for (int i = 0; i < m.length; i++) mask[i] = luminance(m[i]) / 255f * (m[i] >>> 24) / 255f;
    }

    /** The strength of later changes, 0 to 255. */
    public void setOpacity(int alpha) {
        // 255 gives full strength, and 128 gives about half.
        opacity = alpha / 255f;
    }

    /** A box blur of the radius (in the copy's pixels), run the given number of times. */
    public void blur(int radius, int passes) {
        if (radius <= 0) return;
        for (int p = 0; p < passes; p++) {
            // A horizontal pass, then a vertical one: lines of length w stepping by 1, then lines
            // of length h stepping by w. Together they make a square box.
            pixels = boxBlur(pixels, w, h, radius, 1, w);
            pixels = boxBlur(pixels, h, w, radius, w, 1);
        }
    }

    /** Blurs lines of the given length; step walks along a line, next goes to the next line. */
    private static int[] boxBlur(int[] src, int length, int lines, int radius, int step, int next) {
        int[] out = new int[src.length];
        for (int line = 0; line < lines; line++) {
            int start = line * next;
            for (int k = 0; k < length; k++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // At the edges, only existing pixels are averaged: radius 2 at k = 0 takes 3
                // pixels, not 5.
                for (int d = Math.max(0, k - radius); d <= Math.min(length - 1, k + radius); d++) {
                    int c = src[start + d * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                // Alpha is averaged like the colours, and each sum divided by n stays within
                // 0..255.
                out[start + k * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }

    /** Scales the pixels by 1 + amount x luminance / 255: the lighter the photo, the stronger. */
    public void adjustBrightness(float amount, int luminance) {
        // An amount of 0.2 with luminance 255 scales by 1.2, so a channel of 200 aims at 240.
        // Targets above 255 are clamped in channel.
        float factor = 1f + amount * luminance / 255f;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            mix(i, ((c >> 16) & 0xff) * factor, ((c >> 8) & 0xff) * factor, (c & 0xff) * factor, 1f);
        }
    }

    /**
     * Shades the skin: the contrast is set around the photo's luminance and the result darkened by
     * half the brightness, mixed in at amount percent.
     */
    public void applySkinTone(int amount, float brightness, float contrast, int luminance) {
        // Brightness 0.4 dims by 0.8. With contrast 1 and luminance 100, a channel of 150 becomes
        // (50 + 100) × 0.8 = 120.
        float dim = 1f - brightness / 2f;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            mix(i, (((c >> 16) & 0xff) - luminance) * contrast * dim + luminance * dim,
                    (((c >> 8) & 0xff) - luminance) * contrast * dim + luminance * dim,
                    ((c & 0xff) - luminance) * contrast * dim + luminance * dim, amount / 100f);
        }
    }

    /**
     * Tints a grey texture that will be multiplied onto the face: its pixels at the target grey
     * (with useTargets; else white) turn white and leave the face as it is, darker ones turn, by
     * strength, towards the skin colour at the side's level. The left half takes the left colour.
     */
    public void applyEyeColors(ColorSample left, ColorSample right, float strength, int leftLevel, int rightLevel) {
        for (int i = 0; i < pixels.length; i++) {
            // The side comes from the column alone: in a 100-wide copy, columns 0 to 49 are left.
            boolean leftSide = i % w < w / 2;
            ColorSample skin = leftSide ? left : right;
            // Levels above 255 count as 255, so level runs from 0 to 1.
            float level = Math.min(255, leftSide ? leftLevel : rightLevel) / 255f;
            float target = useTargets ? (leftSide ? leftTarget : rightTarget) : 255f;
            // depth is 0 for pixels at or above the target and equals strength for black ones. A
            // target of 200 and a luminance of 100 give 0.5 × strength.
            float depth = (1f - Math.min(1f, luminance(pixels[i]) / target)) * strength;
            // A depth of 0 gives white; a depth of 1 with level 1 gives the skin colour itself.
            mix(i, 255 - depth * (255 - skin.red * level), 255 - depth * (255 - skin.green * level),
                    255 - depth * (255 - skin.blue * level), 1f);
        }
    }

    private void mix(int i, float r, float g, float b, float amount) {
        // Full weight replaces the channel with its target, while a weight of 0.25 moves 100
        // towards 200 only as far as 125.
        float weight = opacity * amount * (mask == null ? 1f : mask[i]);
        int c = pixels[i];
        // Alpha is kept; only red, green and blue change.
        pixels[i] = (c & 0xff000000) | channel((c >> 16) & 0xff, r, weight) << 16
                | channel((c >> 8) & 0xff, g, weight) << 8 | channel(c & 0xff, b, weight);
    }

    private static int channel(int from, float to, float weight) {
        // Rounded, then clamped, so a target of 300 ends at 255 and negative targets end at 0.
        return clamp(Math.round(from + (to - from) * weight), 0, 255);
    }

    private static int luminance(int c) {
        return (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    public Bitmap getBitmap() {
        // The new bitmap has the copy's size (w × h), not the photo's width and height.
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    public void release() {
        pixels = null;
        mask = null;
    }
}
