/*
 * Checks the colour filter list and the adjustment menus that feed GPUImage filters. FilterManager
 * turns the bundled lookup images and plugin package names into FilterBeans and builds one filter
 * per bean. Lookup filters are cached, so the same bean returns the same instance.
 * FilterAdjustManager keeps, per key, a list of adjustment items with a lookup slot at the end.
 * GPUImageFilterTools merges one key's items and the item being edited into a single filter group.
 */
package com.syneno.function.adjust

import com.syneno.R
import com.syneno.db.bean.FilterBean
import com.syneno.function.camera.filter.GPUImageFilterTools
import com.syneno.privateField
import jp.co.cyberagent.android.gpuimage.filter.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdjustTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun colourFiltersComeFromTheLookupImages() {
        val beans = FilterManager.loadFilterBeans(context)
        // The first bean is the unfiltered ORIGINAL entry. It sits ahead of the package list,
        // hence the size of packageNames plus one below.
        assertEquals(listOf("ORIGINAL", 4, 1), beans[0].let { listOf(it.name, it.type, it.unLock) })
        assertEquals(FilterManager.packageNames.size + 1, beans.size)
        val art = beans.single { it.packageName == "com.syneno.plugins.filter.art" }
        // Art is among the first 25 packets, yet stays locked; packets from the 26th on are locked too.
        assertEquals(listOf(7, 0), listOf(art.type, art.unLock))
        assertEquals(listOf(1, 1, 0), listOf(beans[1].type, beans[25].unLock, beans[26].unLock))
        assertTrue(FilterManager.getFilter(context, art) is GPUImageToonFilter)
        val lookups = beans.filter { it.type == 1 }.map { FilterManager.getFilter(context, it) as GPUImageLookupFilter }
        assertEquals(FilterManager.filterIcons.size, lookups.size)
        lookups.forEach { assertNotNull(it.bitmap) }
        // Asking again for the first lookup bean returns the very same object, so lookup filters
        // are built once and reused.
        assertSame(lookups[0], FilterManager.getFilter(context, beans[1]))
        assertEquals(GPUImageFilter::class.java, FilterManager.getFilter(context, beans[0]).javaClass)
        // 50 percent of the range -100 to 100 gives 0: the slider's midpoint maps to the middle of
        // the range.
        assertEquals(0f, FilterManager.interpolate(50, -100f, 100f), 0f)

        // Drawing n times from n yields every index from 0 to n-1, so each run of draws is a
        // permutation. With n = 1 the only answer is 0.
        val shuffler = RandomShuffler()
        assertEquals((0..6).toSet(), List(7) { shuffler.nextIndex(7) }.toSet())
        assertEquals((0..2).toSet(), List(3) { shuffler.nextIndex(3) }.toSet())
        assertEquals(0, shuffler.nextIndex(1))
    }

    @Test
    fun menusAndKeyedAdjustmentsCombineIntoOneGroup() {
        val basic = AdjustmentProvider.INSTANCE.basicAdjustments
        val full = AdjustmentProvider.INSTANCE.fullAdjustments
        assertEquals(listOf(10, 12), listOf(basic.size, full.size))
        // Vibrance builds the vibrance filter, and the full menu's hue the hue filter.
        assertTrue(basic.single { it.nameResId == R.string.collage_adjust_vibrance }.createFilter() is GPUImageVibranceFilter)
        assertTrue(full.single { it.nameResId == R.string.collage_adjust_hue }.createFilter() is GPUImageHueFilter)

        val manager = FilterAdjustManager()
        // Keys 1 and 2 are set up before any getItems call. Key 3 is never put, and asking for it
        // gives an empty list.
        manager.putKeys(listOf(1, 2))
        val contrast = full[2]
        manager.getItems(1, contrast)
        manager.setItemValue(1, 80, contrast)
        // savePrevValue records 80 for key 1. The later value of 10 is then dropped by
        // restoreValue, leaving contrast at 80.
        manager.savePrevValue(1, contrast)
        manager.setItemValue(1, 10, contrast)
        manager.restoreValue(1, contrast)
        assertEquals(80, contrast.value)
        assertEquals(listOf(R.string.collage_adjust_brightness), manager.getItems(2).map { it!!.nameResId })
        assertEquals(listOf<Any>(), manager.getItems(3))

        // A lookup item's strength is a percent: 60 here becomes intensity 0.6 on the lookup
        // filter checked further down.
        manager.putLookupItem(1, FilterBean().apply { packageName = "com.syneno.plugins.filter.tokyo" }, 60)
        manager.putLookupItem(2, FilterBean().apply { packageName = "com.syneno.plugins.filter.art" }, 30)
        assertTrue(manager.getItems(2).last()!!.createFilter() is GPUImageToonFilter)
        // An unknown package leaves a null in key 2's lookup slot, replacing the art filter.
        manager.putLookupItem(2, FilterBean().apply { packageName = "com.syneno.plugins.filter.unknown" }, 30)
        assertNull(manager.getItems(2).last())

        val items = manager.getItems(1).filterNotNull()
        // Passing contrast as the item being edited puts its filter last, after the key's
        // brightness and lookup entries. Its stored 80 percent gives a contrast of 1.6.
        val group = GPUImageFilterTools.createFilter(items, contrast) as GPUImageFilterGroup
        assertEquals(listOf(GPUImageBrightnessFilter::class.java, GPUImageLookupFilter::class.java, GPUImageContrastFilter::class.java),
                group.filters.map { it.javaClass })
        assertEquals(0.6f, group.filters[1].privateField("intensity"))
        assertEquals(1.6f, group.filters[2].privateField("contrast") as Float, 0.001f)
        // FilterHolder.adjust on the group moves its last filter, the contrast. 50 percent sets it
        // to the neutral value of 1.
        GPUImageFilterTools.FilterHolder(group).adjust(50)
        assertEquals(1f, group.filters[2].privateField("contrast"))

        // Clearing the lookup items empties the slot but keeps it, so key 1's list still ends in a
        // null.
        manager.clearLookupItems()
        assertNull(manager.getItems(1).last())
    }
}
