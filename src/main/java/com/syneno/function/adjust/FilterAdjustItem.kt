/*
 * Describes one adjustment slider for the GPU image editor: its label and icon resources, slider
 * range, current and previous values, and a GPUImageFilter built from its filter type and optional
 * lookup resource.
 */
package com.syneno.function.adjust

import com.syneno.function.camera.filter.GPUImageFilterTools
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

data class FilterAdjustItem @JvmOverloads constructor(val nameResId: Int,
                            val iconResId: Int,
                            private var filterType: GPUImageFilterTools.FilterType,
                            val minValue: Float = 0f,
                            val maxValue: Float = 100.0f,
                            var value: Int = 0,
                            var prevValue: Int = value,
                            private var filter: GPUImageFilter? = null,
                            private var lookupResId: Int? = null,
) {
    /**
     * Built once at construction from filterType and lookupResId.
     */
    private var imageFilter: GPUImageFilter = createFilter()

    /**
     * Asks GPUImageFilterTools for a new filter from filterType and lookupResId and stores it;
     * each call replaces the stored filter, and the initializer above runs it on every
     * construction, copy() included.
     */
    fun createFilter(): GPUImageFilter {
        imageFilter = GPUImageFilterTools.createFilter(filterType, lookupResId)
        return imageFilter
    }
}
