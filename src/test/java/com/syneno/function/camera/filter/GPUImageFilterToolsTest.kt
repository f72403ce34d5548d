/*
 * Checks how GPUImageFilterTools builds GPUImage filters from FilterType, and how FilterHolder
 * turns a slider percent into each filter's settings. GPUImage filters keep their settings in
 * private fields and queue some changes in runOnDraw until drawing. The tests therefore read those
 * fields by reflection and compare a snapshot taken before and after adjust. The last test builds
 * each adjustment menu item at its default value as a group of one filter. It then requires every
 * known setting to hold the value that leaves a photo unchanged.
 */
package com.syneno.function.camera.filter

import com.syneno.function.camera.filter.GPUImageFilterTools.FilterHolder
import com.syneno.function.camera.filter.GPUImageFilterTools.FilterType
import com.syneno.R
import com.syneno.function.adjust.AdjustmentProvider
import com.syneno.function.adjust.FilterAdjustItem
import com.syneno.privateField
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Modifier

@RunWith(RobolectricTestRunner::class)
class GPUImageFilterToolsTest {
    /** A filter's settings: its own fields and its draw queue, where settings wait for the GL thread. */
    private fun state(f: GPUImageFilter): String {
        // Walks from the filter's own class up to GPUImageFilter, not including it, collecting
        // every instance field. Float arrays become lists so that equal contents print equally.
        var c: Class<*> = f.javaClass
        // The snapshot starts with the number of tasks waiting in runOnDraw, so a setting that
        // only queues a GL call still changes it.
        val values = arrayListOf<Any?>((f.privateField("runOnDraw") as List<*>).size)
        while (c != GPUImageFilter::class.java) {
            c.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.forEach { values.add(f.privateField(it.name).let { v -> (v as? FloatArray)?.toList() ?: v }) }
            c = c.superclass
        }
        // A group appends the snapshots of its child filters, so adjusting any child shows up.
        return values.toString() + (f as? GPUImageFilterGroup)?.filters?.map { state(it) }
    }

    @Test
    fun eachMappedTypeBuildsItsFilterAndAdjustableOnesTakeAnIntensity() {
        // A type counts as mapped when the switch map gives its ordinal a non-zero entry. Types
        // with 0 are left out.
        val mapped = FilterType.values().filter { FilterTypeSwitchMap.filterTypeOrdinals[it.ordinal] != 0 }
        assertEquals(87, mapped.size)
        val built = mapped.associateWith { GPUImageFilterTools.createFilter(it, null) }
        // Every plain type has a filter class of its own; the VIDEO_ types reuse the plain ones.
        assertEquals(78, built.filterKeys { !it.name.startsWith("VIDEO_") }.values.map { it.javaClass }.toSet().size)
        // Every two-input filter must come with its second image already set.
        built.values.filterIsInstance<GPUImageTwoInputFilter>().forEach { assertNotNull(it.bitmap) }
        // Only the types FilterHolder calls adjustable are adjusted. 70 percent must change each
        // one's snapshot, and the type name labels a failure.
        val adjustable = built.filter { (_, f) -> FilterHolder(f).isAdjustable }
        adjustable.forEach { (type, f) ->
            val before = state(f)
            FilterHolder(f).adjust(70)
            assertNotEquals(type.name, before, state(f))
        }
        val menuTypes = listOf(FilterType.BRIGHTNESS, FilterType.VIDEO_BRIGHTNESS, FilterType.CONTRAST, FilterType.EXPOSURE,
                FilterType.SATURATION, FilterType.VIGNETTE, FilterType.WHITE_BALANCE, FilterType.HUE, FilterType.VIBRANCE,
                FilterType.SHARPEN, FilterType.GAMMA, FilterType.HIGHLIGHT_SHADOW, FilterType.LOOKUP_AMATORKA, FilterType.TOON)
        assertTrue(adjustable.keys.containsAll(menuTypes))
        // Grayscale has no setting to move, so it is not adjustable.
        assertFalse(FilterType.GRAYSCALE in adjustable.keys)
    }

    @Test
    fun sliderMiddleLeavesTwoSidedSettingsNeutralAndZeroLeavesNoVignette() {
        fun set(type: FilterType, percent: Int) = GPUImageFilterTools.createFilter(type, null).also { FilterHolder(it).adjust(percent) }
        // At 50 percent, two-sided settings sit at their neutral values: brightness 0, contrast
        // and saturation 1, and a white balance temperature of 5000.
        assertEquals(0f, set(FilterType.BRIGHTNESS, 50).privateField("brightness"))
        assertEquals(1f, set(FilterType.CONTRAST, 50).privateField("contrast"))
        assertEquals(1f, set(FilterType.SATURATION, 50).privateField("saturation"))
        assertEquals(5000f, set(FilterType.WHITE_BALANCE, 50).privateField("temperature"))
        // Vignetting starts past the corners (at 0.707 of the width from the centre).
        assertTrue(set(FilterType.VIGNETTE, 0).privateField("vignetteStart") as Float > 0.71f)
        // Hue at 0 percent is 0, the low end of its range.
        assertEquals(0f, set(FilterType.HUE, 0).privateField("hue"))
    }

    @Test
    fun eachAdjustmentLeavesThePhotoAsItIsAtItsDefaultAndMovesItsOwnSetting() {
        // The value at which each GPUImage setting leaves a photo unchanged, keyed by the field's
        // name.
        val neutral = mapOf("brightness" to 0f, "contrast" to 1f, "exposure" to 0f, "saturation" to 1f, "gamma" to 1f, "hue" to 0f,
            "sharpness" to 0f, "shadows" to 0f, "highlights" to 1f, "temperature" to 5000f, "tint" to 0f, "vibrance" to 0f)
        // Only fields named in the neutral map are read, so a filter's other fields are ignored.
        fun settings(f: GPUImageFilter) = f.javaClass.declaredFields.map { it.name }.filter { it in neutral }.associateWith { f.privateField(it) }
        // Builds the item at the given value as a group from one item that is also passed as the
        // edited item. The group still holds a single filter, so the edited item is not added
        // twice.
        fun at(item: FilterAdjustItem, value: Int) = (GPUImageFilterTools.createFilter(listOf(item.copy(value = value)), item.copy(value = value)) as GPUImageFilterGroup).filters.single()
        // Each menu's first entry is dropped from the check.
        val menus = AdjustmentProvider.INSTANCE.fullAdjustments.drop(1) + AdjustmentProvider.INSTANCE.basicAdjustments.drop(1)
        menus.forEach { item ->
            val filter = at(item, item.value)
            settings(filter).forEach { (name, value) -> assertEquals("${filter.javaClass.simpleName}.$name", neutral[name], value) }
            if (filter is GPUImageVignetteFilter) assertTrue(filter.privateField("vignetteStart") as Float > 0.71f)
        }
        // two items on one filter: each moves its own setting and leaves the other neutral
        fun moved(label: Int) = menus.first { it.nameResId == label }.let { settings(at(it, 90)) }.filter { (name, value) -> value != neutral[name] }.keys
        assertEquals(setOf("shadows"), moved(R.string.collage_adjust_shadow))
        assertEquals(setOf("highlights"), moved(R.string.collage_adjust_hightlight))
        assertEquals(setOf("temperature"), moved(R.string.collage_adjust_temp))
        assertEquals(setOf("tint"), moved(R.string.collage_adjust_tint))
    }
}
