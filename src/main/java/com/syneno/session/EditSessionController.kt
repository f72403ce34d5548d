/*
 * Times a session with the monotonic elapsedRealtime clock and sends its events through
 * EventTracker. start must come before finish, or the time since boot is reported.
 */
package com.syneno.session

import android.os.SystemClock
import com.analytics.EventTracker
import com.android.absbase.utils.ThreadTask

/**
 * One editing session: from [start] to [finish] it keeps how the user left (2 shared, 8 left
 * through the exit dialog) and reports it with the time spent.
 */
class EditSessionController {
    private var startTime = 0L
    private var exitType = 0

    fun start() {
        startTime = SystemClock.elapsedRealtime()
    }

    fun record(exitType: Int) {
        // The last call wins; without any call, finish reports 0.
        this.exitType = exitType
    }

    /** Runs the step that leads on to [target] (the share screen). */
    fun submit(task: ThreadTask?, target: String) {
        // Tracked even when task is null.
        EventTracker.track("edit_session_next", arrayOf(target))
        task?.execute()
    }

    fun finish() {
        EventTracker.track("edit_session_end", arrayOf(exitType.toString(), (SystemClock.elapsedRealtime() - startTime).toString()))
    }
}
