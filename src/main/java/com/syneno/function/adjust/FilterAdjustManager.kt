/*
 * Keeps one ordered map of adjustment items per integer key, each keyed by the item's nameResId,
 * so every key has its own slider values. Keys are registered with putKeys, ensureKey or
 * ensureKeys, and each new map starts with a copy of entry 1 of AdjustmentProvider's full list; on
 * a key never registered, the other methods return an empty list or do nothing. The lookup slot
 * under R.string.edit_bottom_loopup is filled by putLookupItem and nulled by clearLookupItems.
 * setItemValue, savePrevValue and restoreValue form an edit, commit and revert cycle on value and
 * prevValue.
 */
package com.syneno.function.adjust

import com.syneno.R
import com.syneno.db.bean.FilterBean
import com.syneno.function.camera.filter.GPUImageFilterTools

class FilterAdjustManager {
    /**
     * Each key's map gets its own copy of this item, so each key keeps its own value and
     * prevValue.
     */
    private val defaultItem = AdjustmentProvider.INSTANCE.fullAdjustments[1]

    private var filterMap = HashMap<Int, LinkedHashMap<Int, FilterAdjustItem?>>()

    /**
     * Replaces any map already stored for a key, dropping its items and values; ensureKey leaves
     * existing maps untouched.
     */
    fun putKeys(keySets: List<Int>) {
        keySets.forEach {
            filterMap[it] = LinkedHashMap<Int, FilterAdjustItem?>().apply { this[defaultItem.nameResId] = defaultItem.copy() }
        }
    }

    fun ensureKey(key: Int) {
        if (!filterMap.contains(key)) {
            filterMap[key] = LinkedHashMap<Int, FilterAdjustItem?>().apply { this[defaultItem.nameResId] = defaultItem.copy() }
        }
    }

    fun ensureKeys(keys: List<Int>) {
        keys.forEach { ensureKey(it) }
    }

    /**
     * A passed item is stored as that same instance, replacing any entry with its nameResId;
     * LinkedHashMap keeps a replaced key in its first position, so list order stays stable. Null
     * lookup entries are included in the result.
     */
    fun getItems(key: Int, item: FilterAdjustItem? = null): List<FilterAdjustItem?> {
        val map = filterMap[key] ?: return ArrayList()
        if (item != null) {
            map[item.nameResId] = item
        }
        return map.values.toList()
    }

    fun putLookupItem(key: Int, bean: FilterBean?, value: Int) {
        val map = filterMap[key] ?: return

        // Null when there is no bean or when FilterManager.filterIcons has no entry for its
        // package.
        val lookupResId = if (bean != null) FilterManager.filterIcons[bean.packageName] else null

        // The art plugin package always gets a TOON item, even without a lookup resource; any
        // other bean with a lookup resource gets LOOKUP_AMATORKA; otherwise null is stored,
        // emptying the slot while keeping its key and position.
        val item = when {
            bean?.packageName == "com.syneno.plugins.filter.art" ->
                FilterAdjustItem(R.string.edit_bottom_loopup,
                        R.drawable.gird_icon_back, GPUImageFilterTools.FilterType.TOON, 0f, 100.0f, value, value, null, lookupResId)
            lookupResId == null -> null
            else -> FilterAdjustItem(R.string.edit_bottom_loopup,
                    R.drawable.gird_icon_back, GPUImageFilterTools.FilterType.LOOKUP_AMATORKA, 0f, 100.0f, value, value, null, lookupResId)
        }

        map[R.string.edit_bottom_loopup] = item
    }

    fun clearLookupItems() {
        filterMap.values.forEach { it[R.string.edit_bottom_loopup] = null }
    }

    /**
     * Finds the stored item by nameResId, so the map's item changes, not necessarily the passed
     * instance; value is not checked against minValue or maxValue.
     */
    fun setItemValue(key: Int, value: Int, item: FilterAdjustItem) {
        val map = filterMap[key] ?: return
        map[item.nameResId]?.value = value
    }

    fun restoreValue(key: Int, item: FilterAdjustItem) {
        val map = filterMap[key] ?: return
        // Reverts value to the last saved prevValue; does nothing when the key or the item is
        // missing.
        map[item.nameResId]?.value = map[item.nameResId]?.prevValue ?: 0
    }

    fun savePrevValue(key: Int, item: FilterAdjustItem) {
        val map = filterMap[key] ?: return
        // Makes the current value the new revert point, e.g. value 40 saved, later set to 70,
        // restore gives 40.
        map[item.nameResId]?.prevValue = map[item.nameResId]?.value ?: 0
    }
}
