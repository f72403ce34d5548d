/*
 * onCreate reads whether this is the age camera. onCreateView builds one shape button per
 * AspectRatio, plus the age toggle. The camera is opened in onResume with the frame analyzer and
 * closed in onPause, so it is held only while the screen is in front. takePhoto captures a
 * picture, crops it with shaped and saves it on a posted task, then runs the next step. In the age
 * camera, startFaceDetect stores the photo in faceDetectBean before FaceFileTask reports back to
 * onSuccess or onError, and both of those read that bean.
 */
package com.syneno.ui.fragment

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.android.absbase.utils.DensityUtils
import com.android.absbase.utils.ThreadTask
import com.android.absbase.utils.ToastUtils
import com.syneno.R
import com.syneno.function.camera.CameraHelper
import com.syneno.function.camera.FrameAnalyzer
import com.syneno.function.camera.face.FaceFileTask
import com.syneno.function.camera.face.FaceResultListener
import com.syneno.function.camera.face.warp.FaceReshaper
import com.syneno.function.camera.feature.model.FacePoints
import com.syneno.media.ImageSaver
import com.syneno.stub.camera.PhoneCamera
import com.syneno.ui.activity.CameraActivity
import com.syneno.stats.SaveCounter
import com.syneno.ui.view.CameraCollageItemView
import com.syneno.ui.view.camera.AspectRatio
import java.io.File

/**
 * The camera: shows the phone camera's picture, offers the photo's shape, and takes the photo with
 * the shutter or a volume key. The photo goes to CameraHelper's path and the screen closes with
 * RESULT_OK. The age camera first finds the face and ages it (70 or 50); a photo without a face is
 * reported and not kept.
 */
class CameraFragment : Fragment(), CameraActivity.KeyHandler, FaceResultListener {
    /**
     * Set once in onCreate. With no arguments, or no "enter_age_camera" key, the age camera stays
     * off.
     */
    private var enterAgeCamera = false
    /**
     * Only ever 70 or 50, because the toggle flips between the two.
     */
    private var age = 70
    private var ratio = AspectRatio.FULL
    /**
     * Stays null until startFaceDetect runs, and onSuccess ignores results while it is null.
     */
    private var faceDetectBean: FaceDetectBean? = null
    private val analyzer = FrameAnalyzer().apply { addListener(LuminosityLogger(this)) }
    private lateinit var preview: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterAgeCamera = arguments?.getBoolean("enter_age_camera") ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_camera, container, false)
        preview = view.findViewById(R.id.iv_camera_preview)
        view.findViewById<View>(R.id.btn_take_photo).setOnClickListener { takePhoto() }
        val ratios = view.findViewById<LinearLayout>(R.id.ll_ratios)
        // Each shape button is a 48dp square.
        val size = DensityUtils.dpToPx(48f)
        AspectRatio.values().forEach { shape ->
            ratios.addView(CameraCollageItemView(view.context).apply {
                setRatio(shape)
                // The button for the shape already chosen starts selected, which is FULL on a new
                // fragment.
                selectedState = shape == ratio
                setOnClickListener {
                    // The tap changes the shape used by the next takePhoto, then marks only the
                    // tapped button as selected.
                    ratio = shape
                    (0 until ratios.childCount).forEach { (ratios.getChildAt(it) as CameraCollageItemView).selectedState = ratios.getChildAt(it) == this }
                }
            }, LinearLayout.LayoutParams(size, size))
        }
        val ageView = view.findViewById<TextView>(R.id.tv_camera_age)
        // The age label is shown only in the age camera.
        ageView.visibility = if (enterAgeCamera) View.VISIBLE else View.GONE
        ageView.text = getString(R.string.camera_age, age)
        ageView.setOnClickListener {
            age = if (age == 70) 50 else 70
            ageView.text = getString(R.string.camera_age, age)
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // open gives the picture, or null when there is no camera. On null only a toast is shown
        // and the preview stays empty.
        val picture = PhoneCamera.open(analyzer)
        if (picture == null) ToastUtils.show(R.string.camera_unavailable) else preview.setImageBitmap(picture)
    }

    override fun onPause() {
        super.onPause()
        releaseCamera()
    }

    fun releaseCamera() {
        PhoneCamera.close()
    }

    /** The volume keys and the camera key take the photo. */
    override fun handleKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Other keys return false, so the activity handles them as usual. Returning true consumes
        // the volume and camera keys.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_CAMERA) return false
        takePhoto()
        return true
    }

    /** Saves the picture, cut to the chosen shape, then ages it or hands it back. */
    private fun takePhoto() {
        // Without a photo path nothing is captured or counted.
        val path = CameraHelper.getPhotoPath() ?: return
        // A failed capture stops here, before the count goes up.
        val photo = PhoneCamera.capture()?.let { shaped(it) } ?: return
        // Counted once per captured photo, before it is saved.
        SaveCounter.takeCount++
        val next = if (enterAgeCamera) FaceDetectStarter(path, this) else RunnableAction(Runnable { finishWithPhoto() })
        // The next step is posted from inside the saving task, so it runs only after saveBitmap
        // has returned. Face detection and the result therefore read a file that has already been
        // written.
        ThreadTask.post(Runnable {
            // The photo is saved with quality 95.
            ImageSaver.saveBitmap(photo, path, 95)
            ThreadTask.post(Runnable { next() }, 0, 1)
        }, 0, 0)
    }

    /** The middle of the picture at the chosen width / height. */
    private fun shaped(picture: Bitmap): Bitmap {
        // The shape is read when the photo is taken, not when it was tapped.
        val r = ratio.getRatioValue()
        // FULL (-1) keeps the whole picture.
        if (r == -1f) return picture
        // For a 1080x1920 picture and 3:4 (0.75), width = min(1080, 1440) = 1080 and height =
        // min(1920, 1440) = 1440. The crop starts at (0, 240), so top and bottom lose 240 each.
        val width = minOf(picture.width, (picture.height * r).toInt())
        val height = minOf(picture.height, (picture.width / r).toInt())
        // For a 1920x1080 picture and 9:16, the crop is 607x1080, starting at x = (1920-607)/2 =
        // 656.
        return Bitmap.createBitmap(picture, (picture.width - width) / 2, (picture.height - height) / 2, width, height)
    }

    fun startFaceDetect(path: String) {
        // Only the path is known at this point. The face points are filled in by onSuccess and the
        // temporary path after warping.
        faceDetectBean = FaceDetectBean(path, null, 1f, null)
        FaceFileTask(this).execute(path)
    }

    /** Ages the face away from the main thread, then puts the aged photo in the photo's place. */
    override fun onSuccess(points: FacePoints) {
        val bean = faceDetectBean ?: return
        bean.facePoints = points
        val context = requireContext().applicationContext
        // Age is captured now, so a toggle during the warp does not change this photo.
        val face = age
        ThreadTask.post(Runnable {
            // result.first is the aged photo's path, or null when warping gave nothing.
            val result = FaceReshaper.warpPhoto(context, bean.originalPath, face)
            ThreadTask.post(Runnable {
                bean.tempPath = result.first
                if (result.first == null) {
                    ToastUtils.show(R.string.camera_age_failed)
                } else {
                    // Overwrites the saved photo, so the caller finds the aged picture at the same
                    // CameraHelper path.
                    File(result.first!!).copyTo(File(bean.originalPath!!), true)
                    finishWithPhoto()
                }
            }, 0, 1)
        }, 0, 0)
    }

    override fun onError(status: Int) {
        // The saved photo is deleted on any error, so a photo without a face is not kept. Status 3
        // reports that no face was found; any other status reports a failed aging.
        faceDetectBean?.originalPath?.let { File(it).delete() }
        ToastUtils.show(if (status == 3) R.string.camera_no_face else R.string.camera_age_failed)
    }

    private fun finishWithPhoto() {
        // When the fragment is no longer attached, activity is null and nothing happens.
        activity?.apply {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    companion object {
        const val TAG = "CameraFragment"
    }
}
