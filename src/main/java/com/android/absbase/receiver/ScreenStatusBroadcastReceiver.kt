/*
 * Fans screen broadcasts out to listeners through one shared receiver. The first addListener
 * registers it on the application context, and removing the last listener unregisters it, so it is
 * registered exactly while the list is non-empty. Each broadcast's action picks the callback that
 * every listener gets. isScreenLocked asks the KeyguardManager directly.
 */
package com.android.absbase.receiver

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * One receiver for screen off, screen on and user present, registered on the application context
 * while any listener is added; it hands each broadcast on to the listeners.
 */
class ScreenStatusBroadcastReceiver private constructor() : BroadcastReceiver() {
    interface ScreenStatusListener {
        /**
         * Empty defaults let a listener override only the events it needs.
         */
        fun onScreenOff(context: Context, intent: Intent) {}
        fun onScreenOn(context: Context, intent: Intent) {}
        fun onUserPresent(context: Context, intent: Intent) {}
    }

    private val listeners = ArrayList<ScreenStatusListener>()

    fun addListener(listener: ScreenStatusListener) {
        if (listeners.isEmpty()) {
            val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
            filter.addAction(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_USER_PRESENT)
            com.android.absbase.App.context.registerReceiver(this, filter)
        }
        // A listener added twice is kept once, so a single removeListener takes it out.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: ScreenStatusListener) {
        // Removing a listener that was never added leaves the registration as it is.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            com.android.absbase.App.context.unregisterReceiver(this)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Iterates over a copy, so a listener may add or remove listeners from inside its own
        // callback.
        for (listener in ArrayList(listeners)) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> listener.onScreenOff(context, intent)
                Intent.ACTION_SCREEN_ON -> listener.onScreenOn(context, intent)
                Intent.ACTION_USER_PRESENT -> listener.onUserPresent(context, intent)
            }
        }
    }

    companion object {
        private val instance = ScreenStatusBroadcastReceiver()

        @JvmStatic
        fun getInstance(): ScreenStatusBroadcastReceiver = instance

        @JvmStatic
        fun isScreenLocked(context: Context): Boolean {
            val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            return keyguard.isKeyguardLocked
        }

        /** The action that tells the screen went off. */
        @JvmStatic
        fun getScreenStatusAction(): String = Intent.ACTION_SCREEN_OFF
    }
}
