/*
 * Sends all values as strings under one event; a null becomes the text null.
 */
package com.syneno.report

import com.analytics.EventTracker

/** Reports what the editors produced: the texts a user typed, whether a save worked. */
object TextReporter {
    @JvmStatic
    fun report(vararg values: Any?) {
        EventTracker.track("text_report", Array(values.size) { values[it].toString() })
    }
}
