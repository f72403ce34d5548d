/*
 * Shows a bundled image in a GPUImageView and lets the user try filters on it. On Android 6 and
 * later, storage permission is requested first, and the views are wired only once it is granted.
 * Tapping the image opens a filter picker, and applyFilter installs the chosen filter.
 * filterController keeps that filter's adjuster so the slider can tune it, and tapping the test
 * ImageView copies the current rendered result into it.
 */
package com.syneno.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import com.syneno.R
import com.syneno.function.camera.filter.GPUImageFilterTools
import jp.co.cyberagent.android.gpuimage.GPUImageView
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

class TestActivity : AppCompatActivity() {
    private lateinit var gpuImageView: GPUImageView
    /**
     * Stays null until a filter is picked, so slider moves before then only trigger a re-render.
     */
    private var filterController: GPUImageFilterTools.FilterHolder? = null
    private lateinit var seekBar: SeekBar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        // Runtime permission checks exist only from API 23; older versions go straight to setting
        // up the views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val PERMISSIONS_STORAGE = arrayOf<String>(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            for (permission in PERMISSIONS_STORAGE) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    // 申请权限
                    requestPermissions(PERMISSIONS_STORAGE, 0x00000065)
                    // Returns before any view is bound, so the image, filter picker and slider are
                    // set up once storage permission is granted, which recreates the screen.
                    return
                }
            }
        }
        gpuImageView = findViewById(R.id.gpu_image_view)
        // The bundled bitmap is decoded from resources and handed to the view as its source image.
        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.premium_banner_other)
        gpuImageView.setImage(bitmap)
        gpuImageView.setOnClickListener {
            GPUImageFilterTools.showFilterPicker(this@TestActivity) { filter: GPUImageFilter ->
                applyFilter(
                    filter
                )
                // A render is requested so the new filter shows right away.
                gpuImageView.requestRender()
            }
        }
        seekBar = findViewById<SeekBar>(R.id.seek_bar)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Each slider step, whether from the user or from code, is passed to the current
            // filter's adjuster, and then the view is redrawn.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                filterController?.adjust(progress)
                gpuImageView.requestRender()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        val ivTest = findViewById<ImageView>(R.id.iv_test)
        ivTest.setOnClickListener {
            // capture() returns the image as currently rendered, with the active filter applied.
            ivTest.setImageBitmap(gpuImageView.capture())
        }
    }

    /**
     * Picking a filter of the same class as the active one is ignored, so its current adjustment
     * is kept; the check compares classes, not instances.
     */
    private fun applyFilter(filter: GPUImageFilter) {
        if (gpuImageView.getFilter() != null) {
            if (gpuImageView.getFilter().javaClass == filter.javaClass) {
                return
            }
        }
        gpuImageView.setFilter(filter)
        filterController = GPUImageFilterTools.FilterHolder(filter)
        // The slider is shown only for adjustable filters, and a new filter starts at the slider's
        // current position rather than at a default.
        if (filterController!!.isAdjustable) {
            seekBar.setVisibility(View.VISIBLE)
            filterController!!.adjust(seekBar.progress)
        } else {
            seekBar.setVisibility(View.GONE)
        }
    }

    // A grant builds the screen again, which now binds its views.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked because only one permission is requested, and the code
        // must match the one passed in onCreate.
        if (requestCode == 0x00000065 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            recreate()
        }
    }

    /**
     * Only defers to the superclass; nothing is released here.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}
