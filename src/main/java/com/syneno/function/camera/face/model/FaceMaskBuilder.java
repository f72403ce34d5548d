/*
 * Builds face masks from fields the caller sets first: sourceBitmap, both eyes and the chin, plus
 * both eye samples for the shadow mask. buildMask draws a texture resource, placed and turned from
 * the landmarks, over a black canvas the size of the photo. buildShadowMask starts from that mask
 * and weights each pixel by how far it falls below the skin luminance of its side.
 */
package com.syneno.function.camera.face.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Masks of a photo's face from its eyes and chin (the photo's pixels, y down): white where the
 * face is, black elsewhere.
 */
public class FaceMaskBuilder {
    public Bitmap sourceBitmap;
    public Vec2 leftEye;
    public Vec2 rightEye;
    public Vec2 chin;
    public ColorSample leftEyeSample;
    public ColorSample rightEyeSample;
    /** The samples come from the cheeks instead of under the eyes: one average serves both sides. */
    public boolean samplesReplaced;

    /**
     * The mask texture stretched over the face, two eye distances wide, from above the brows to the
     * chin, turned with the eye line.
     */
    public Bitmap buildMask(Context context, int drawableRes) {
        Bitmap texture = BitmapFactory.decodeResource(context.getResources(), drawableRes);
        Bitmap mask = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        canvas.drawColor(Color.BLACK);
        Vec2 eyes = Vec2.midpoint(leftEye, rightEye);
        // The centre sits a fifth of the way from the eyes' midpoint to the chin: eyes at y 100
        // and the chin at y 300 put it at y 140.
        Vec2 centre = Vec2.add(eyes, Vec2.scale(Vec2.subtract(chin, eyes), 0.2f));
        // Half the width is the whole eye distance, so eyes 80 apart give a box 160 wide. Half the
        // height is 0.8 of the eyes-to-chin distance, so in the example above 200 gives 160, and
        // the box runs from y -20 to exactly the chin at 300.
        float halfWidth = Vec2.distance(leftEye, rightEye);
        float halfHeight = Vec2.distance(eyes, chin) * 0.8f;
        // Rotating the canvas around the centre before drawing turns the box with the eye line; a
        // level eye line gives an angle of 0.
        canvas.rotate((float) Math.toDegrees(Vec2.angle(Vec2.subtract(rightEye, leftEye))), centre.x, centre.y);
        canvas.drawBitmap(texture, null, new RectF(centre.x - halfWidth, centre.y - halfHeight,
                centre.x + halfWidth, centre.y + halfHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        // The texture is needed only for this one draw, so it is recycled at once.
        texture.recycle();
        return mask;
    }

    /** Within the face mask, how much darker each pixel is than the skin sample of its side. */
    public Bitmap buildShadowMask(Context context, int drawableRes) {
        Bitmap mask = buildMask(context, drawableRes);
        int w = mask.getWidth(), h = mask.getHeight();
        int[] face = new int[w * h];
        int[] photo = new int[w * h];
        mask.getPixels(face, 0, w, 0, 0, w, h);
        // Reading with the mask's width and height works because buildMask creates the mask at
        // sourceBitmap's size.
        sourceBitmap.getPixels(photo, 0, w, 0, 0, w, h);
        int left = luminance(leftEyeSample.red, leftEyeSample.green, leftEyeSample.blue);
        int right = luminance(rightEyeSample.red, rightEyeSample.green, rightEyeSample.blue);
        if (samplesReplaced) {
            // Replaced samples are averaged: luminances of 120 and 140 both become 130.
            left = right = (left + right) / 2;
        }
        float middle = (leftEye.x + rightEye.x) / 2;
        for (int i = 0; i < face.length; i++) {
            // Pixels left of the eyes' middle x take the left sample, and all others take the
            // right one.
            int skin = i % w < middle ? left : right;
            int p = photo[i];
            // Twice the drop below the skin, clamped to 0–255. Skin at 150 and a pixel at 100 give
            // 100, and a pixel lighter than the skin gives 0.
            int dark = Math.max(0, Math.min(255, 2 * (skin - luminance((p >> 16) & 0xff, (p >> 8) & 0xff, p & 0xff))));
            // Scaled by the mask's low byte (its blue channel), so black outside the face gives 0
            // and full white keeps the value.
            int value = dark * (face[i] & 0xff) / 255;
            face[i] = Color.rgb(value, value, value);
        }
        mask.setPixels(face, 0, w, 0, 0, w, h);
        return mask;
    }

    private static int luminance(int r, int g, int b) {
        // The usual luma weights scaled by 1000, in integers; white gives 255 and black gives 0.
        return (299 * r + 587 * g + 114 * b) / 1000;
    }
}
