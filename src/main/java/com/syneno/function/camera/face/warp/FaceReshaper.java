/*
 * Turns one photo into a warped and tinted face image saved to the cache, using face keypoints
 * from the FaceManager singleton. warpPhoto loads the image and builds a MeshWarper grid, and
 * setupMeshWarping adds chin, eye, mouth and cheek warps to it; warpPhoto then reorders the mesh
 * rows and converts the vertices to pixels. createMaskedBitmap samples skin colour and brightness
 * and blends face masks into the texture that drawBitmapMesh stretches over the grid.
 * drawFaceFeatures then multiplies eight tinted overlays onto the canvas and adjusts opacity and
 * brightness before saveToCache writes the file. The steps share static fields, so
 * setupMeshWarping must run before drawFaceFeatures (points and rotation), and sampleEyeRegions
 * must run before drawFeature (colours and brightness).
 */
package com.syneno.function.camera.face.warp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Pair;

import com.android.absbase.helper.log.LogHelper;
import com.syneno.R;
import com.syneno.app.AppApplication;
import com.syneno.function.camera.feature.FaceManager;
import com.syneno.function.camera.face.model.ColorSample;
import com.syneno.function.camera.face.model.FaceMaskBuilder;
import com.syneno.function.camera.feature.model.FacePoints;
import com.syneno.function.camera.face.model.ImageSize;
import com.syneno.function.camera.face.model.MeshWarper;
import com.syneno.function.camera.face.model.Region;
import com.syneno.function.camera.face.model.Vec2;
import com.syneno.media.ImageSaver;
import com.syneno.utils.BitmapUtils;

import java.io.File;
import java.util.UUID;

/**
 * All working state lives in static fields, so each run overwrites the points, samples and
 * rotation left by the previous run, and calls made at the same time share them.
 */
public class FaceReshaper {

    private static String TAG = "FaceReshaper";

    /**
     * Set by sampleEyeRegions: true only when the cheek samples replaced the eye samples outright,
     * false when the two were averaged. createMaskedBitmap hands it to the mask builder.
     */
    static boolean samplesReplaced = false;

    /**
     * Sampling boxes in raw (unflipped) image coordinates, built by sampleEyeRegions around points
     * offset from each eye. The *SampleRegion boxes feed the brightness averages and the others
     * feed the colour averages.
     */
    private static Region leftEyeRegion;
    private static Region leftCheekRegion;
    private static Region rightEyeRegion;
    private static Region rightCheekRegion;
    private static Region leftEyeSampleRegion;
    private static Region leftCheekSampleRegion;
    private static Region rightEyeSampleRegion;
    private static Region rightCheekSampleRegion;


    /**
     * Blend strength passed to applyEyeColors for every overlay tinted in drawFeature.
     */
    private static float blendStrength = 0.6f;

    /**
     * Side selectors for drawFeature: MODE_LEFT and MODE_RIGHT make both halves use one side's
     * colour and level, while MODE_BOTH keeps each side's own.
     */
    private static int MODE_LEFT = 1;
    private static int MODE_RIGHT = 2;
    private static int MODE_BOTH = 3;

    /**
     * Skin colour samples from sampleEyeRegions, read by the mask builder and by drawFeature. In
     * the averaging branch their channels are changed in place.
     */
    private static ColorSample leftEyeColor;
    private static ColorSample rightEyeColor;
    /**
     * Face points with y flipped (image height minus detected y), set by setupMeshWarping.
     * drawFaceFeatures turns them back into canvas y by subtracting them from the canvas height.
     */
    private static Vec2 leftEyePoint;
    private static Vec2 rightEyePoint;
    private static Vec2 mouthPoint;
    private static Vec2 chinPoint;
    /**
     * Rotation the overlays are drawn with: the negated eye-line angle in degrees.
     */
    private static float rotationDegrees;
    /**
     * Set by sampleEyeRegions. drawFeature offsets its targets by the two eye levels, and
     * drawFaceFeatures uses imageLuminance, the whole-image average, in its final brightness step.
     */
    private static int leftEyeBrightness;
    private static int rightEyeBrightness;
    private static int imageLuminance;

    /**
     * Fractions of an overlay's drawn width and height that land on the translated origin in
     * drawFeatureBitmap. Values outside 0..1 put the overlay wholly to one side: an x of 1.21 puts
     * its right edge 0.21 widths left of the origin.
     */
    private static final Vec2 LEFT_EYE_ANCHOR = Vec2.point(0.57f, 0.09f);
    private static final Vec2 RIGHT_EYE_ANCHOR = Vec2.point(0.42f, 0.08f);
    private static final Vec2 FOREHEAD_ANCHOR = Vec2.point(0.52f, 1.33f);
    private static final Vec2 BROW_ANCHOR = Vec2.point(0.55f, 1.35f);
    private static final Vec2 LEFT_CHEEK_ANCHOR = Vec2.point(1.21f, 0.71f);
    private static final Vec2 RIGHT_CHEEK_ANCHOR = Vec2.point(-0.23f, 0.70f);
    private static final Vec2 MOUTH_ANCHOR = Vec2.point(0.51f, 0.56f);
    private static final Vec2 DOT_ANCHOR = Vec2.point(0.5f, 0.42f);


    /**
     * Runs the whole pipeline for one image and returns (cache path, "success") or (null, error
     * message). A face of 70 picks the _70 drawables, and any other value picks the _50 ones. Any
     * exception from loading through saving is logged and turned into the null pair.
     */
    public static Pair<String, String> warpPhoto(Context context, String path, int face) {
        try {
            Bitmap bitmap = BitmapUtils.loadBitmap(path);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap retBmp = Bitmap.createBitmap(width, height, bitmap.getConfig());
            // 将bitmap进行网格化处理
            int meshWidth = width / 30;
            // Both cell sides come from width / 30, so a 900 px wide photo gets 30 x 30 px cells.
            int meshHeight = width / 30;
            MeshWarper meshWarping = new MeshWarper(width, height);
            ImageSize deformation = new ImageSize(meshWidth, meshHeight);
            meshWarping.setCellSize(deformation);
            // createMesh must come before setupMeshWarping, which adds its warps to this mesh.
            meshWarping.createMesh();
            setupMeshWarping(context, meshWarping, width, height);
            // 绘制处理过的bitmap
            Canvas canvas = new Canvas(retBmp);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            // This is the mesh's own array, not a copy, so the loops below rewrite the mesh
            // vertices in place. They index (columns + 1) * (rows + 1) points stored as x, y pairs
            // in row order.
            float verts[] = meshWarping.mesh.vertices;
            // 行倒序镜像（x 坐标同时左右镜像）
            float verts_mirror[] = verts.clone();
            // Each pass reads from a cloned snapshot so values written earlier in the loop are not
            // read back. Here point (j, i) takes its x from row rows - j, column columns - i, and
            // its y from row rows - j, column i.
            for (int j = 0; j < meshWarping.rows + 1; j++)
                for (int i = 0; i < meshWarping.columns + 1; i++) {
                    int pos = ((meshWarping.columns + 1) * (j) + i) * 2;
                    int pos_mirr = ((meshWarping.rows - j) * (meshWarping.columns + 1) + i) * 2;
                    verts[pos] = verts_mirror[((meshWarping.rows - j) * (meshWarping.columns + 1) + (meshWarping.columns - i)) * 2];
                    verts[pos + 1] = verts_mirror[pos_mirr + 1];
                }
            // x 坐标水平方向镜像
            verts_mirror = verts.clone();
            for (int j = 0; j < meshWarping.rows + 1; j++)
                for (int i = 0; i < meshWarping.columns + 1; i++) {
                    int pos = ((meshWarping.columns + 1) * (j) + i) * 2;
                    verts[pos] = verts_mirror[((meshWarping.columns + 1) * (j) + (meshWarping.columns - i)) * 2];
                }

            // 归一化坐标转换为像素坐标
            for (int j = 0; j < meshWarping.rows + 1; j++)
                for (int i = 0; i < meshWarping.columns + 1; i++) {
                    int pos = ((meshWarping.columns + 1) * (j) + i) * 2;
                    // Maps -1..1 onto pixels and flips y to the downward canvas axis: an x of -1
                    // becomes 0 and 1 becomes width, while a y of 1 becomes 0 and -1 becomes
                    // height. For a 1000 x 800 image, (0, 0.5) lands at (500, 200).
                    verts[pos] = verts[pos] / 2 + 0.5f;
                    verts[pos + 1] = verts[pos + 1] / 2 + 0.5f;
                    verts[pos] = verts[pos] * width;
                    verts[pos + 1] = height - verts[pos + 1] * height;
                }

            // Builds the texture drawn through the mesh. This call also runs sampleEyeRegions,
            // which fills the colour and brightness fields that drawFaceFeatures needs next.
            Bitmap mesh_bitmap = createMaskedBitmap(context, width, height, bitmap, face == 70 ? R.drawable.face_cloud_70 : R.drawable.face_cloud_50);

            // Stretches mesh_bitmap over the columns x rows grid at the rewritten vertices,
            // drawing the warped face into retBmp.
            canvas.drawBitmapMesh(mesh_bitmap, meshWarping.columns, meshWarping.rows, verts, 0, null, 0, paint);

            // retBmp is recycled inside drawFaceFeatures, so only bitmap1 is valid after this.
            Bitmap bitmap1 = drawFaceFeatures(context, width, height, canvas, retBmp, face);
            return saveToCache(context, bitmap1);
        } catch (Exception e) {
            LogHelper.logException(e);
            return new Pair<>(null, e.getMessage());
        }
    }


    /**
     * Reads the four keypoints, flips their y, and stores them and the eye-line rotation in static
     * fields before adding warps to meshWarping. Offsets and radii scale with eyeDistance,
     * eyeToMouthDistance and mouthToChinDistance, so the warp follows the face's size.
     */
    public static void setupMeshWarping(Context context, MeshWarper meshWarping, int width, int height) {

        ImageSize imageSize = new ImageSize(width, height);
        LogHelper.debug(TAG, "Detection points " + FaceManager.getInstance(context).getFacePoints());
        //The coordinates of the key points of the face
        Vec2 leftEye = Vec2.point(FaceManager.getInstance(context).getFacePoints().getLeftEye().x, FaceManager.getInstance(context).getFacePoints().getLeftEye().y);
        Vec2 rightEye = Vec2.point(FaceManager.getInstance(context).getFacePoints().getRightEye().x, FaceManager.getInstance(context).getFacePoints().getRightEye().y);
        Vec2 mouth = Vec2.point(FaceManager.getInstance(context).getFacePoints().getMouth().x, FaceManager.getInstance(context).getFacePoints().getMouth().y);
        Vec2 chin = Vec2.point(FaceManager.getInstance(context).getFacePoints().getChin().x, FaceManager.getInstance(context).getFacePoints().getChin().y);
        LogHelper.debug(TAG, "imageSize width = " + imageSize.width + " height = " + imageSize.height);
        //Converted face keypoint coordinates (y axis flipped)
        //Eye left
        leftEyePoint = Vec2.point(leftEye.x, imageSize.height - leftEye.y);
        //Right eye
        rightEyePoint = Vec2.point(rightEye.x, imageSize.height - rightEye.y);
        //mouth
        mouthPoint = Vec2.point(mouth.x, imageSize.height - mouth.y);
        //chin
        chinPoint = Vec2.point(chin.x, imageSize.height - chin.y);
        //Vector from the left eye to the right eye
        Vec2 eyesVector = Vec2.subtract(rightEyePoint, leftEyePoint);
        //Calculate the distance of the eyes
        float eyeDistance = Vec2.distance(leftEyePoint, rightEyePoint);
        //The angle to rotate the eye to a horizontal position
        rotationDegrees = -(float) Math.toDegrees(Vec2.angle(eyesVector));
        //Midpoint between the eyes
        Vec2 eyesMidpoint = Vec2.midpoint(rightEyePoint, leftEyePoint);
        //Vector from the eyes midpoint to the mouth
        Vec2 eyeToMouthVec = Vec2.subtract(mouthPoint, eyesMidpoint);
        //Distance from eye to mouth
        float eyeToMouthDistance = Vec2.distance(eyesMidpoint, mouthPoint);
        //The distance from the mouth to the chin
        float mouthToChinDistance = Vec2.distance(mouthPoint, chinPoint);
        LogHelper.debug(TAG, "scene = " + meshWarping);
        // Strength 0.7 holds for the chin and eye warps; the mouth and cheek warps later raise it
        // to 1.0, so the order of these blocks matters.
        meshWarping.setStrength(0.7f);

        //Chin line warp, left side
        meshWarping.setMode(3);
        // Example with eyes 120 px apart and 50 px from mouth to chin: the start is 96 px from the
        // chin against the left-to-right eye vector and 40 px back along the eye-to-mouth
        // direction. The end is 10 px further along that direction and 6 px further against the
        // eye vector.
        Vec2 chinStart = Vec2.add(chinPoint, Vec2.scale(eyesVector, -0.8f));
        Vec2 mouthDirection = Vec2.normalize(eyeToMouthVec);
        float chinShift = -0.8f * mouthToChinDistance;
        Vec2 leftChinStart = Vec2.add(chinStart, Vec2.scale(mouthDirection, chinShift));
        Vec2 mouthDirection2 = Vec2.normalize(eyeToMouthVec);
        float chinLength = mouthToChinDistance * 0.2f;
        Vec2 leftChinEnd = Vec2.add(Vec2.add(leftChinStart, Vec2.scale(mouthDirection2, chinLength)), Vec2.scale(eyesVector, -0.05f));
        float chinRadius = 0.38f * eyeToMouthDistance;
        meshWarping.addLineWarp(leftChinStart, leftChinEnd, chinRadius);

        //Left eye warp
        meshWarping.setMode(2);
        Vec2.add(Vec2.add(Vec2.add(Vec2.add(leftEyePoint, Vec2.scale(eyeToMouthVec, 0.6f)), Vec2.scale(eyesVector, -0.25f)), Vec2.scale(eyesVector, -0.06f)), Vec2.scale(eyeToMouthVec, 0.09f));
        float eyeRadius = eyeDistance * 0.4f;
        // The eye warp is centred on the eye itself with a radius of 0.4 of eyeDistance, 48 px for
        // eyes 120 px apart. apply() follows each eye's warps.
        meshWarping.addPointWarp(leftEyePoint, eyeRadius);
        meshWarping.apply();

        //Chin line warp, right side
        meshWarping.setMode(3);
        // Mirrors the left chin line, with the shift along the mouth direction unchanged and the
        // eye-vector terms sign-flipped so it sits on the right-eye side.
        Vec2 rightChinStart = Vec2.add(Vec2.add(chinPoint, Vec2.scale(eyesVector, 0.8f)), Vec2.scale(Vec2.normalize(eyeToMouthVec), chinShift));
        meshWarping.addLineWarp(rightChinStart, Vec2.add(Vec2.add(rightChinStart, Vec2.scale(Vec2.normalize(eyeToMouthVec), chinLength)), Vec2.scale(eyesVector, 0.05f)), chinRadius);

        //Right eye warp
        meshWarping.setMode(2);
        Vec2.add(Vec2.add(Vec2.add(Vec2.add(rightEyePoint, Vec2.scale(eyeToMouthVec, 0.6f)), Vec2.scale(eyesVector, 0.25f)), Vec2.scale(eyesVector, 0.06f)), Vec2.scale(eyeToMouthVec, 0.09f));
        meshWarping.addPointWarp(rightEyePoint, eyeRadius);
        meshWarping.apply();

        //Mouth reshaping
        meshWarping.setMode(1);
        meshWarping.setStrength(1.0f);
        // Ten positions along the eye direction, centred on the mouth and stepping by
        // eyeDistance / 12. With 120 px between the eyes they run from -45 px to +45 px.
        for (int i = 0; i < 10; i++) {
            Vec2 pointStart = Vec2.add(mouthPoint, Vec2.scale(Vec2.normalize(eyesVector), -eyeDistance * 3 / 8));
            pointStart = Vec2.add(pointStart, Vec2.scale(Vec2.normalize(eyesVector), eyeDistance / 12 * i));
            // Moves the row a fifth of eye-to-mouth away from the mouth, 20 px when eye to mouth
            // is 100 px. Each line is then 2.5 px long, pointing toward the chin, with a 15 px
            // radius.
            pointStart = Vec2.add(pointStart, Vec2.scale(eyeToMouthVec, -0.2f));

            Vec2 pointEnd = Vec2.add(pointStart, Vec2.scale(eyeToMouthVec, 0.025f));
            meshWarping.addLineWarp(pointStart, pointEnd, eyeToMouthDistance * 0.15f);

            // Adding 0.4 to the upper start puts the second row 0.2 of eye-to-mouth past the mouth
            // (20 px on the same face). Its 4 px line points back toward the eyes, so the two rows
            // point in opposite directions.
            pointStart = Vec2.add(pointStart, Vec2.scale(eyeToMouthVec, 0.4f));
            pointEnd = Vec2.add(pointStart, Vec2.scale(eyeToMouthVec, -0.04f));
            meshWarping.addLineWarp(pointStart, pointEnd, eyeToMouthDistance * 0.15f);
        }


        //Cheek scaling
        meshWarping.setMode(1);
        meshWarping.setStrength(1.0f);
        Vec2 pointStart;
        Vec2 pointEnd;
        // One line per side, 0.3 of the eye vector outward and 0.1 of eye-to-mouth away from the
        // mouth from each eye, 4% of eye-to-mouth long, with a radius of 0.24 of it.
        pointStart = Vec2.add(leftEyePoint, Vec2.scale(eyesVector, -0.3f));
        pointStart = Vec2.add(pointStart, Vec2.scale(eyeToMouthVec, -0.1f));
        pointEnd = Vec2.add(pointStart, Vec2.scale(eyeToMouthVec, 0.04f));
        meshWarping.addLineWarp(pointStart, pointEnd, eyeToMouthDistance * 0.24f);
        pointStart = Vec2.add(rightEyePoint, Vec2.scale(eyesVector, 0.3f));
        pointStart = Vec2.add(pointStart, Vec2.scale(eyeToMouthVec, -0.1f));
        pointEnd = Vec2.add(pointStart, Vec2.scale(eyeToMouthVec, 0.04f));
        meshWarping.addLineWarp(pointStart, pointEnd, eyeToMouthDistance * 0.24f);
        //Jaws a bit
        pointStart = Vec2.add(leftEyePoint, Vec2.scale(eyeToMouthVec, -0.3f));
        pointStart = Vec2.add(pointStart, Vec2.scale(eyesVector, -0.42f));
        pointEnd = Vec2.add(pointStart, Vec2.scale(eyeToMouthVec, 0.06f));
        meshWarping.addLineWarp(pointStart, pointEnd, eyeToMouthDistance * 0.3f);
        pointStart = Vec2.add(rightEyePoint, Vec2.scale(eyeToMouthVec, -0.3f));
        pointStart = Vec2.add(pointStart, Vec2.scale(eyesVector, 0.42f));
        pointEnd = Vec2.add(pointStart, Vec2.scale(eyeToMouthVec, 0.06f));
        meshWarping.addLineWarp(pointStart, pointEnd, eyeToMouthDistance * 0.3f);

        // Both offset scales are zero, so start and end coincide. Each call adds a zero-length
        // line warp 0.15 of eye-to-mouth from each eye, away from the mouth.
        pointStart = Vec2.add(leftEyePoint, Vec2.scale(eyeToMouthVec, -0.15f));
        pointStart = Vec2.add(pointStart, Vec2.scale(eyesVector, 0.00f));
        pointEnd = Vec2.add(pointStart, Vec2.scale(eyeToMouthVec, 0.00f));
        meshWarping.addLineWarp(pointStart, pointEnd, eyeToMouthDistance * 0.15f);
        pointStart = Vec2.add(rightEyePoint, Vec2.scale(eyeToMouthVec, -0.15f));
        pointStart = Vec2.add(pointStart, Vec2.scale(eyesVector, 0.00f));
        pointEnd = Vec2.add(pointStart, Vec2.scale(eyeToMouthVec, 0.00f));
        meshWarping.addLineWarp(pointStart, pointEnd, eyeToMouthDistance * 0.15f);
    }

    //Samples colour and brightness of the regions below the eyes and on the cheeks
    public static void sampleEyeRegions(Context context, final int rawWidth, final int rawHeight, Bitmap bitmap) {
        // Cleared first so a true value from an earlier run does not survive when the averaging
        // branch returns early.
        samplesReplaced = false;
        Vec2 leftEye = Vec2.point(FaceManager.getInstance(context).getFacePoints().getLeftEye().x, FaceManager.getInstance(context).getFacePoints().getLeftEye().y);
        Vec2 rightEye = Vec2.point(FaceManager.getInstance(context).getFacePoints().getRightEye().x, FaceManager.getInstance(context).getFacePoints().getRightEye().y);
        // eyesDelta is perpendicular to the eye line. eyeUp and eyeDown have opposite signs along
        // it, so the eye boxes and cheek boxes sit on opposite sides of that line.
        Vec2 eyesDelta = Vec2.perpendicular(Vec2.subtract(rightEye, leftEye));
        ImageSize imageSize = new ImageSize(rawWidth, rawHeight);

        // Raw coordinates like the points it shifts below.
        Vec2 eyesVector = Vec2.subtract(rightEye, leftEye);
        float eyeDistance = Vec2.length(eyesVector);
        ImageProcessor sampler = new ImageProcessor(bitmap, 0.5f);
        // Box size follows eye spacing: with eyes 100 px apart each box is 60 x 24 px. The eye
        // boxes are moved 50 px off the eye line and the cheek boxes 40 px to the other side.
        float wide = 0.6f * eyeDistance;
        float high = 0.24f * eyeDistance;
        float eyeDown = 0.4f * eyeDistance;
        Vec2 eyesDeltaNormal = Vec2.normalize(eyesDelta);
        float eyeUp = -(0.5f * eyeDistance);
        Vec2 selLeftEyeCenterPoint = Vec2.add(leftEye, Vec2.scale(eyesDeltaNormal, eyeUp));
        float halfWide = wide / 2;
        float halfHigh = high / 2;
        int regionWidth = (int) wide;
        int regionHeight = (int) high;
        // The first two arguments are the shifted point minus half the box size, so the box is
        // centred on that point. The int casts truncate toward zero.
        leftEyeRegion = new Region((int) (selLeftEyeCenterPoint.x - halfWide), (int) (selLeftEyeCenterPoint.y - halfHigh), regionWidth, regionHeight);

        Vec2 leftCheekBase = Vec2.add(leftEye, Vec2.scale(Vec2.normalize(eyesDelta), eyeDown));
        Vec2 eyesVectorNormal = Vec2.normalize(eyesVector);
        // The cheek box also moves 5% of eyeDistance along the eye line away from the other eye;
        // the shift is negative here and positive for the right cheek.
        float leftCheekShift = -eyeDistance * 0.05f;
        Vec2 start_left_cheek_point = Vec2.add(leftCheekBase, Vec2.scale(eyesVectorNormal, leftCheekShift));
        leftCheekRegion = new Region((int) (start_left_cheek_point.x - halfWide), (int) (start_left_cheek_point.y - halfHigh), regionWidth, regionHeight);

        Vec2 selRightEyeCenterPoint = Vec2.add(rightEye, Vec2.scale(Vec2.normalize(eyesDelta), eyeUp));
        rightEyeRegion = new Region((int) (selRightEyeCenterPoint.x - halfWide), (int) (selRightEyeCenterPoint.y - halfHigh), regionWidth, regionHeight);

        Vec2 rightCheekBase = Vec2.add(rightEye, Vec2.scale(Vec2.normalize(eyesDelta), eyeDown));
        Vec2 eyesVectorNormal2 = Vec2.normalize(eyesVector);
        float rightCheekShift = eyeDistance * 0.05f;
        Vec2 start_right_cheek_point = Vec2.add(rightCheekBase, Vec2.scale(eyesVectorNormal2, rightCheekShift));
        rightCheekRegion = new Region((int) (start_right_cheek_point.x - halfWide), (int) (start_right_cheek_point.y - halfHigh), regionWidth, regionHeight);

        // The cheek colours stay in locals, because they only become the stored samples if the
        // brightness check below rejects averaging.
        leftEyeColor = sampler.averageColor(leftEyeRegion);
        rightEyeColor = sampler.averageColor(rightEyeRegion);
        ColorSample leftCheekColor = sampler.averageColor(leftCheekRegion);
        ColorSample rightCheekColor = sampler.averageColor(rightCheekRegion);

        // These boxes are built from the same points and offsets as the colour boxes above, so
        // they cover the same pixels. They are the ones read for brightness and kept in the
        // *SampleRegion fields.
        Vec2 leftEyeSamplePoint = Vec2.add(leftEye, Vec2.scale(Vec2.normalize(eyesDelta), eyeUp));
        leftEyeSampleRegion = new Region((int) (leftEyeSamplePoint.x - halfWide), (int) (leftEyeSamplePoint.y - halfHigh), regionWidth, regionHeight);
        Vec2 leftCheekSamplePoint = Vec2.add(Vec2.add(leftEye, Vec2.scale(Vec2.normalize(eyesDelta), eyeDown)), Vec2.scale(Vec2.normalize(eyesVector), leftCheekShift));
        int leftCheekSampleX = (int) (leftCheekSamplePoint.x - halfWide);
        leftCheekSampleRegion = new Region(leftCheekSampleX, (int) (leftCheekSamplePoint.y - halfHigh), regionWidth, regionHeight);
        Vec2 rightEyeSamplePoint = Vec2.add(rightEye, Vec2.scale(Vec2.normalize(eyesDelta), eyeUp));
        int rightEyeSampleX = (int) (rightEyeSamplePoint.x - halfWide);
        rightEyeSampleRegion = new Region(rightEyeSampleX, (int) (rightEyeSamplePoint.y - halfHigh), regionWidth, regionHeight);
        Vec2 rightCheekSamplePoint = Vec2.add(Vec2.add(rightEye, Vec2.scale(Vec2.normalize(eyesDelta), eyeDown)), Vec2.scale(Vec2.normalize(eyesVector), rightCheekShift));
        rightCheekSampleRegion = new Region((int) (rightCheekSamplePoint.x - halfWide), (int) (rightCheekSamplePoint.y - halfHigh), regionWidth, regionHeight);

        leftEyeBrightness = sampler.averageBrightness(leftEyeSampleRegion);
        rightEyeBrightness = sampler.averageBrightness(rightEyeSampleRegion);
        // Average over the sampler's full width and height, kept for the brightness step at the
        // end of drawFaceFeatures.
        imageLuminance = sampler.averageLuminance(new Region(0, 0, sampler.width, sampler.height));
        int leftCheekBrightness = sampler.averageBrightness(leftCheekSampleRegion);
        int rightCheekBrightness = sampler.averageBrightness(rightCheekSampleRegion);
        // Released after its last read; everything below uses only the stored numbers and
        // ColorSample objects.
        sampler.release();
        // Positive when the cheek box is brighter than the eye box.
        int leftDiff = leftCheekBrightness - leftEyeBrightness;
        int rightDiff = rightCheekBrightness - rightEyeBrightness;
        // cheeks close enough in brightness: average eye and cheek samples
        if (leftDiff <= 27 && rightDiff <= 27 && leftDiff >= -200 && rightDiff >= -200) {
            // Example: eye 150 and cheek 170 give a diff of 20, within -200..27, so brightness
            // becomes 160; integer division truncates odd sums. Both sides must pass before either
            // side is averaged.
            leftEyeBrightness = (leftCheekBrightness + leftEyeBrightness) / 2;
            rightEyeBrightness = (rightEyeBrightness + rightCheekBrightness) / 2;
            leftEyeColor.red = (leftEyeColor.red + leftCheekColor.red) / 2;
            leftEyeColor.green = (leftEyeColor.green + leftCheekColor.green) / 2;
            leftEyeColor.blue = (leftEyeColor.blue + leftCheekColor.blue) / 2;
            rightEyeColor.red = (rightEyeColor.red + rightCheekColor.red) / 2;
            rightEyeColor.green = (rightEyeColor.green + rightCheekColor.green) / 2;
            rightEyeColor.blue = (rightEyeColor.blue + rightCheekColor.blue) / 2;
            return;
        }
        // Reached when either cheek is more than 27 brighter or more than 200 darker than its eye
        // box. For example, eye 150 and cheek 190 give 40, and both sides then take the cheek
        // brightness and colour objects.
        leftEyeBrightness = leftCheekBrightness;
        rightEyeBrightness = rightCheekBrightness;
        leftEyeColor = leftCheekColor;
        rightEyeColor = rightCheekColor;
        // Set back to false at the start of each call.
        samplesReplaced = true;
    }

    /**
     * Returns the tinted texture for the mesh. It builds the mask and shadow mask from maskRes
     * using the raw, unflipped face points, then blends them into bitmap.
     */
    public static Bitmap createMaskedBitmap(Context context, int width, int height, Bitmap bitmap, int maskRes) {
        // This must run first. It fills leftEyeColor, rightEyeColor and samplesReplaced, which are
        // read just below, and the brightness fields that drawFeature uses later.
        sampleEyeRegions(context, width, height, bitmap);
        FaceMaskBuilder maskBuilder = new FaceMaskBuilder();
        maskBuilder.sourceBitmap = bitmap;
        maskBuilder.leftEye = Vec2.point(FaceManager.getInstance(context).getFacePoints().getLeftEye().x, FaceManager.getInstance(context).getFacePoints().getLeftEye().y);
        maskBuilder.rightEye = Vec2.point(FaceManager.getInstance(context).getFacePoints().getRightEye().x, FaceManager.getInstance(context).getFacePoints().getRightEye().y);
        maskBuilder.chin = Vec2.point(FaceManager.getInstance(context).getFacePoints().getChin().x, FaceManager.getInstance(context).getFacePoints().getChin().y);
        maskBuilder.leftEyeSample = leftEyeColor;
        maskBuilder.rightEyeSample = rightEyeColor;
        maskBuilder.samplesReplaced = samplesReplaced;
        Bitmap mask = maskBuilder.buildMask(context, maskRes);
        Bitmap shadowMask = maskBuilder.buildShadowMask(context, maskRes);
        Bitmap result = blendMasks(bitmap, mask, shadowMask, context);
        // Both masks are recycled here, so blendMasks may not return or keep either one; it
        // returns bitmap itself or a new processor result.
        mask.recycle();
        shadowMask.recycle();
        System.gc();
        return result;
    }

    /**
     * Tints one overlay with the sampled skin colour at a level for each side, then draws it at
     * the caller's current canvas transform. It recycles the bitmap it is given, so callers must
     * not draw from that bitmap afterwards.
     */
    public static void drawFeature(Bitmap bitmap, int side, float scale, Vec2 anchor, Canvas canvas, boolean capBrightness, boolean floorBrightness, int leftTarget, int rightTarget,
            Context context) {
        ImageProcessor processor = new ImageProcessor(bitmap);
        // A sampled brightness of 190 gives exactly the target, and each step above or below moves
        // the level by one step. Example: target 227 with eye brightness 170 gives 207, which
        // floorBrightness raises to 227; a brightness of 200 gives 237, which stays.
        int leftLevel = leftTarget - 190 + leftEyeBrightness;
        int rightLevel = rightEyeBrightness + (rightTarget - 190);
        if (floorBrightness) {
            if (leftLevel < leftTarget) {
                leftLevel = leftTarget;
            }
            if (rightLevel < rightTarget) {
                rightLevel = rightTarget;
            }
        }
        // With both flags set, the level ends up equal to the target. Every call in
        // drawFaceFeatures floors and none caps.
        if (capBrightness) {
            if (leftLevel > leftTarget) {
                leftLevel = leftTarget;
            }
            if (rightLevel > rightTarget) {
                rightLevel = rightTarget;
            }
        }
        ColorSample leftColor = leftEyeColor;
        ColorSample rightColor = rightEyeColor;
        // single-sided features use the colour of their own side only
        if (side == MODE_LEFT) {
            rightColor = leftColor;
            rightLevel = leftLevel;
        } else if (side == MODE_RIGHT) {
            leftLevel = rightLevel;
            leftColor = rightColor;
        }
        processor.useTargets = true;
        processor.leftTarget = leftTarget;
        processor.rightTarget = rightTarget;
        processor.applyEyeColors(leftColor, rightColor, blendStrength, leftLevel, rightLevel);
        Bitmap tinted = processor.getBitmap();
        processor.release();
        // The input overlay is recycled here, so it must not be used after drawFeature returns.
        bitmap.recycle();
        drawFeatureBitmap(tinted, scale, anchor, canvas, context);
    }

    /**
     * Draws bitmap with MULTIPLY, so it can only darken what is beneath it. It is sized from the
     * face and placed so the anchor fraction sits at the canvas origin set by the caller.
     */
    public static void drawFeatureBitmap(Bitmap bitmap, float scale, Vec2 anchor, Canvas canvas, Context context) {
        FacePoints facePoints = FaceManager.getInstance(context).getFacePoints();
        Vec2 leftEye = Vec2.point(facePoints.getLeftEye().x, facePoints.getLeftEye().y);
        Vec2 rightEye = Vec2.point(facePoints.getRightEye().x, facePoints.getRightEye().y);
        Vec2 mouth = Vec2.point(facePoints.getMouth().x, facePoints.getMouth().y);
        // Flipping against the canvas height changes no distance, so these lengths equal those in
        // raw coordinates.
        Vec2 leftEyeOnCanvas = Vec2.point(leftEye.x, canvas.getHeight() - leftEye.y);
        Vec2 rightEyeOnCanvas = Vec2.point(rightEye.x, canvas.getHeight() - rightEye.y);
        Vec2 mouthOnCanvas = Vec2.point(mouth.x, canvas.getHeight() - mouth.y);
        float eyeDistance = Vec2.distance(leftEyeOnCanvas, rightEyeOnCanvas);
        float eyeToMouthDistance = Vec2.distance(Vec2.midpoint(rightEyeOnCanvas, leftEyeOnCanvas), mouthOnCanvas);
        float aspect = (float) bitmap.getHeight() / bitmap.getWidth();
        Paint paint = new Paint();
        paint.setFilterBitmap(false);
        paint.setAntiAlias(true);
        PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;
        paint.setXfermode(new PorterDuffXfermode(mode));
        int drawWidth = (int) Math.abs(eyeDistance * scale);
        // eyeDistance cancels, leaving eyeToMouthDistance * aspect * scale, and abs keeps both
        // sizes non-negative. Example: eyes 120 px apart, eye-to-mouth 100 px, scale 0.93 and a
        // 200 x 100 overlay give 111 x 46 px after truncation.
        int drawHeight = (int) Math.abs(eyeToMouthDistance / eyeDistance * aspect * eyeDistance * scale);
        ImageSize drawSize = new ImageSize(drawWidth, drawHeight);
        // Placing left at -width * anchor.x and top at -height * anchor.y puts the anchor point at
        // (0, 0). With DOT_ANCHOR (0.5, 0.42) and a 100 x 50 size, the rect spans -50..50 by
        // -21..29.
        int left = (int) (-drawSize.width * anchor.x);
        int top = (int) (-drawSize.height * anchor.y);
        int right = (int) (-drawSize.width * anchor.x + drawSize.width);
        int bottom = (int) (drawSize.height + -drawSize.height * anchor.y);
        canvas.drawBitmap(bitmap, null, new Rect(left, top, right, bottom), paint);
    }

    /**
     * Draws eight overlays onto canvas, each inside its own save/restore with the origin at a face
     * point, rotated by rotationDegrees. It then returns an opacity- and brightness-adjusted copy
     * of bitmap and recycles bitmap itself.
     */
    public static Bitmap drawFaceFeatures(Context context, int width, int height, Canvas canvas, Bitmap bitmap, int face) {
        Vec2 eyesMidpoint = Vec2.midpoint(rightEyePoint, leftEyePoint);
        int dotRes = face == 70 ? R.drawable.face_dot_dark_70 : R.drawable.face_dot_dark_50;
        Bitmap dotBitmap = BitmapFactory.decodeResource(context.getResources(), dotRes);
        canvas.save();
        // Canvas height minus the flipped y gives back the detected y when the canvas is as tall
        // as the image. Translating before rotating makes the rotation turn about that point.
        canvas.translate(eyesMidpoint.x, canvas.getHeight() - eyesMidpoint.y);
        canvas.rotate(rotationDegrees);
        drawFeature(dotBitmap, MODE_BOTH, 2.5f, DOT_ANCHOR, canvas, false, true, 246, 246, context);
        dotBitmap.recycle();
        // restore undoes this overlay's translate and rotate, so the next overlay starts from the
        // unrotated canvas.
        canvas.restore();
        canvas.save();
        canvas.translate(leftEyePoint.x, canvas.getHeight() - leftEyePoint.y);
        canvas.rotate(rotationDegrees);
        int leftEyeRes = face == 70 ? R.drawable.face_left_eye_dark_70 : R.drawable.face_left_eye_dark_50;
        Bitmap leftEyeBitmap = BitmapFactory.decodeResource(context.getResources(), leftEyeRes);
        drawFeature(leftEyeBitmap, MODE_LEFT, 0.93f, LEFT_EYE_ANCHOR, canvas, false, true, 227, 227, context);
        leftEyeBitmap.recycle();
        canvas.restore();
        canvas.save();
        canvas.translate(rightEyePoint.x, canvas.getHeight() - rightEyePoint.y);
        canvas.rotate(rotationDegrees);
        int rightEyeRes = face == 70 ? R.drawable.face_right_eye_dark_70 : R.drawable.face_right_eye_dark_50;
        Bitmap rightEyeBitmap = BitmapFactory.decodeResource(context.getResources(), rightEyeRes);
        drawFeature(rightEyeBitmap, MODE_RIGHT, 0.93f, RIGHT_EYE_ANCHOR, canvas, false, true, 222, 222, context);
        rightEyeBitmap.recycle();
        canvas.restore();
        canvas.save();
        canvas.translate(eyesMidpoint.x, canvas.getHeight() - eyesMidpoint.y);
        canvas.rotate(rotationDegrees);
        int foreheadRes = face == 70 ? R.drawable.face_forehead_dark_70 : R.drawable.face_forehead_dark_50;
        Bitmap foreheadBitmap = BitmapFactory.decodeResource(context.getResources(), foreheadRes);
        // Forehead and mouth pass different left and right targets, so their two halves can get
        // different levels.
        drawFeature(foreheadBitmap, MODE_BOTH, 1.85f, FOREHEAD_ANCHOR, canvas, false, true, 247, 248, context);
        foreheadBitmap.recycle();
        canvas.restore();
        canvas.save();
        canvas.translate(eyesMidpoint.x, canvas.getHeight() - eyesMidpoint.y);
        canvas.rotate(rotationDegrees);
        int browRes = face == 70 ? R.drawable.face_brow_furrow_dark_70 : R.drawable.face_brow_furrow_dark_50;
        Bitmap browBitmap = BitmapFactory.decodeResource(context.getResources(), browRes);
        drawFeature(browBitmap, MODE_BOTH, 0.28f, BROW_ANCHOR, canvas, false, true, 231, 231, context);
        browBitmap.recycle();
        canvas.restore();
        canvas.save();
        // Cheeks and mouth share the mouth point as origin. In the rotated frame, the cheek
        // anchors' x values outside 0..1 put the left-cheek overlay wholly left of that point and
        // the right-cheek overlay wholly right of it.
        canvas.translate(mouthPoint.x, canvas.getHeight() - mouthPoint.y);
        canvas.rotate(rotationDegrees);
        int leftCheekRes = face == 70 ? R.drawable.face_left_cheek_dark_70 : R.drawable.face_left_cheek_dark_50;
        Bitmap leftCheekBitmap = BitmapFactory.decodeResource(context.getResources(), leftCheekRes);
        drawFeature(leftCheekBitmap, MODE_LEFT, 0.68f, LEFT_CHEEK_ANCHOR, canvas, false, true, 233, 233, context);
        leftCheekBitmap.recycle();
        canvas.restore();
        canvas.save();
        canvas.translate(mouthPoint.x, canvas.getHeight() - mouthPoint.y);
        canvas.rotate(rotationDegrees);
        int rightCheekRes = face == 70 ? R.drawable.face_right_cheek_dark_70 : R.drawable.face_right_cheek_dark_50;
        Bitmap rightCheekBitmap = BitmapFactory.decodeResource(context.getResources(), rightCheekRes);
        drawFeature(rightCheekBitmap, MODE_RIGHT, 0.67f, RIGHT_CHEEK_ANCHOR, canvas, false, true, 230, 230, context);
        rightCheekBitmap.recycle();
        canvas.restore();
        canvas.save();
        canvas.translate(mouthPoint.x, canvas.getHeight() - mouthPoint.y);
        canvas.rotate(rotationDegrees);
        int mouthRes = face == 70 ? R.drawable.face_mouth_dark_70 : R.drawable.face_mouth_dark_50;
        Bitmap mouthBitmap = BitmapFactory.decodeResource(context.getResources(), mouthRes);
        drawFeature(mouthBitmap, MODE_BOTH, 1.35f, MOUTH_ANCHOR, canvas, false, true, 248, 246, context);
        mouthBitmap.recycle();
        canvas.restore();
        ImageProcessor processor = new ImageProcessor(bitmap);
        // bitmap is recycled right after the processor is built from it, so the rest of this
        // method works only through processor.
        bitmap.recycle();
        // 153 of 255 is 60% opacity.
        processor.setOpacity(153);
        processor.adjustBrightness(-0.1f, imageLuminance);
        Bitmap result = processor.getBitmap();
        processor.release();
        return result;
    }

    /**
     * Writes to a random UUID name in the app cache directory, with no extension, at quality 100.
     * bitmap is recycled only after a successful save; on failure the method returns (null,
     * message) and leaves bitmap unrecycled.
     */
    public static Pair<String, String> saveToCache(Context context, Bitmap bitmap) {
        try {
            String path = AppApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator
                    + UUID.randomUUID().toString();
            ImageSaver.saveBitmap(bitmap, path, 100);
            bitmap.recycle();
            return new Pair<>(path, "success");
        } catch (Exception e) {
            return new Pair<>(null, e.getMessage());
        }
    }

    /**
     * Tints bitmap inside the face mask. The masked average sets brightness, contrast and amount;
     * both masks are blurred in proportion to face width; brightness is adjusted under the blurred
     * mask and skin tone under the blurred shadow mask.
     */
    public static Bitmap blendMasks(Bitmap bitmap, Bitmap mask, Bitmap shadowMask, Context context) {
        float faceSize = FaceManager.getInstance(context).getFaceParams().getFaceWidth();
        ImageProcessor maskProcessor = new ImageProcessor(bitmap, 0.5f);
        maskProcessor.setMask(mask);
        int maskLevel = maskProcessor.maskedAverage(maskProcessor.region(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        // A masked average of 0 returns the input bitmap unchanged. This also keeps 76.5 /
        // maskValue below from dividing by zero, and the shadow mask is then never blurred.
        if (maskLevel == 0) {
            maskProcessor.release();
            return bitmap;
        }
        ImageProcessor shadowProcessor = new ImageProcessor(shadowMask, 0.5f);
        float size = faceSize / 1.0f;
        // The blur radius is 0.035 of face width, truncated: 14 for a 400 px face.
        shadowProcessor.blur((int) (0.14f * size * 0.5f * 0.5f), 5);
        int luminance = maskProcessor.averageLuminance(maskProcessor.region(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        Bitmap blurredShadow = shadowProcessor.getBitmap();
        shadowProcessor.release();
        maskProcessor.release();
        ImageProcessor resultProcessor = new ImageProcessor(bitmap);
        ImageProcessor edgeProcessor = new ImageProcessor(mask, 0.5f);
        float maskValue = maskLevel;
        // Example with a masked average of 153: darkness 0.4, amount 80, brightness 0.5, contrast
        // 0.912. Since 76.5 is 0.3 of 255, an average of 255 gives brightness 0.3; as the average
        // falls toward 0, amount nears 50 and contrast nears 0.48.
        float darkness = (255.0f - maskValue) / 255.0f;
        int amount = (int) (100.0f - darkness * 0.5f * 100.0f);
        float brightness = 76.5f / maskValue;
        float contrast = 1.2f - darkness * 1.2f * 0.6f;
        // The edge blur radius is 0.0015 of face width, truncated: 0 for a 400 px face and 1 for
        // 1000 px.
        edgeProcessor.blur((int) (size * 0.006f * 0.5f * 0.5f), 7);
        Bitmap blurredMask = edgeProcessor.getBitmap();
        edgeProcessor.release();
        // Each blurred mask is scaled to the result processor's size before use. The blurred face
        // mask is set for the brightness change, then the shadow mask replaces it for the
        // skin-tone step, so these calls must stay in this order.
        resultProcessor.setMask(BitmapUtils.scaleBitmap(blurredMask, resultProcessor.width, resultProcessor.height));
        resultProcessor.adjustBrightness(brightness, luminance);
        resultProcessor.setMask(BitmapUtils.scaleBitmap(blurredShadow, resultProcessor.width, resultProcessor.height));
        // weaken the effect on bright images
        if (luminance > 100) {
            float amountValue = amount;
            // A linear cut that reaches zero at luminance 255: with amount 80 and luminance 177.5,
            // amount becomes 40.
            amount = (int) (amountValue - (luminance - 100) / 155.0f * amountValue);
        }
        resultProcessor.applySkinTone(amount, brightness, contrast, luminance);
        Bitmap result = resultProcessor.getBitmap();
        resultProcessor.release();
        return result;
    }

    // Maps value from the range [inMin, inMax] to [outMin, outMax]
    public static float mapRange(float value, float inMin, float inMax, float outMin, float outMax) {
        // Returns outMin directly when value equals inMin; otherwise it interpolates linearly and
        // extrapolates outside the input range. Example: 5 in 0..10 mapped to 100..200 gives 150.
        return value != inMin ? outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin) : outMin;
    }
}
