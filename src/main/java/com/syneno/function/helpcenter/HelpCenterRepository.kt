/*
 * Reads the help entries on a worker task and hands the outcome to the callback through a second
 * ThreadTask post. A locale-specific resources context picks the language's raw file. Any failure
 * while reading or parsing leaves the item list null.
 */
package com.syneno.function.helpcenter

import android.content.res.Configuration
import com.android.absbase.App
import com.android.absbase.utils.ThreadTask
import com.syneno.R
import com.syneno.bean.HelpCenterItem
import org.json.JSONObject
import java.util.Locale

/**
 * The help entries that ship with the app: res/raw/help_center.json for the language (raw-<lang>),
 * English by default. Read on a background thread; the callback runs on the main thread.
 */
object HelpCenterRepository {
    interface HelpCenterRepositoryCallback {
        fun onResult(maxItem: Int?, data: List<HelpCenterItem>?)
    }

    fun load(language: String, callback: HelpCenterRepositoryCallback) {
        ThreadTask.post({
            var maxItem: Int? = null
            val items = try {
                val config = Configuration(App.context.resources.configuration).apply { setLocale(Locale(language)) }
                val json = App.context.createConfigurationContext(config).resources
                    .openRawResource(R.raw.help_center).bufferedReader().use { JSONObject(it.readText()) }
                // Gives 0 when the key is missing. It is set before the items are parsed, so the
                // callback can get a maxItem with null data; showSolve defaults to false.
                maxItem = json.optInt("maxItem")
                val entries = json.getJSONArray("items")
                (0 until entries.length()).map { entries.getJSONObject(it) }
                    .map { HelpCenterItem(it.getString("title"), it.getString("details"), it.optBoolean("showSolve")) }
            } catch (e: Exception) {
                null
            }
            ThreadTask.post({ callback.onResult(maxItem, items) }, 0L, 1)
        }, 0L, 0)
    }
}
