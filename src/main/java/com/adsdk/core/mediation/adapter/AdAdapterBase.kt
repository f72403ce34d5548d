/*
 * Holds one ad-network ad through its life. load destroys any earlier ad and marks loading, then
 * the subclass's loadAd asks the network. The subclass answers through handleLoaded or
 * reportError, which set state and call listener. Click, display and dismiss events pass straight
 * to listener, and are dropped while it is null. Adapters that are also a BannerAdapter put their
 * adView into a caller's container and take it out again.
 */
package com.adsdk.core.mediation.adapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup

/**
 * Base of the ad-network adapters: keeps the unit id and the loaded ad object, tracks the load
 * state and tells [listener] what the network reported.
 */
abstract class AdAdapterBase {
    interface Listener {
        fun onLoaded(adapter: AdAdapterBase)
        fun onError(adapter: AdAdapterBase, message: String)
        fun onClicked(adapter: AdAdapterBase)
        fun onDisplayed(adapter: AdAdapterBase)
        fun onDismissed(adapter: AdAdapterBase)
    }

    var listener: Listener? = null
    abstract val adType: Int
    var placementId: String = ""
        private set
    var adObject: Any? = null
        private set
    /** 0 idle, 1 loading, 2 failed, 3 loaded. */
    var state = 0
        private set

    open fun initialize(unitId: String) {
        placementId = unitId
    }

    /**
     * Order is loadAd last: the subclass starts from a cleared ad in state 1, and an answer it
     * gives at once through handleLoaded or reportError leaves state 3 or 2.
     */
    fun load() {
        resetAd()
        state = 1
        loadAd()
    }

    protected abstract fun loadAd()

    protected abstract fun destroyAd(obj: Any?)

    open fun isReady(): Boolean = state == 3 && adObject != null

    protected fun handleLoaded(ad: Any) {
        adObject = ad
        state = 3
        listener?.onLoaded(this)
    }

    protected fun reportError(message: String) {
        state = 2
        logError(placementId, message)
        listener?.onError(this, message)
    }

    protected fun handleClicked() {
        listener?.onClicked(this)
    }

    protected fun handleDisplayed() {
        listener?.onDisplayed(this)
    }

    protected fun handleDismissed() {
        listener?.onDismissed(this)
    }

    /** A banner's view goes into [parentView]; the other arguments are for native layouts. */
    open fun registerView(parentView: View, clickArea: View?, clickableViews: List<View>?, options: NativeViewOptions?) {
        // Only a BannerAdapter with a view does anything here. The view leaves its old parent
        // first, since a view that has a parent cannot be added to another. If parentView is not a
        // ViewGroup, the view ends up detached.
        val view = (this as? BannerAdapter)?.adView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        (parentView as? ViewGroup)?.addView(view)
    }

    open fun detach() {
        val view = (this as? BannerAdapter)?.adView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
    }

    protected fun resetAd() {
        // The network's object is destroyed before the reference goes; with nothing loaded,
        // nothing is destroyed.
        adObject?.let { destroyAd(it) }
        adObject = null
        state = 0
    }

    protected fun runOnMainThread(task: Runnable) {
        // On the main thread the task runs at once, before this returns; from any other thread it
        // is queued to run later.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else Handler(Looper.getMainLooper()).post(task)
    }

    /**
     * An Exception from the task is logged with the app's package name and not rethrown, while an
     * Error still escapes.
     */
    protected fun runWithContext(context: Context, task: Runnable) {
        try {
            task.run()
        } catch (e: Exception) {
            logError(placementId, "${context.packageName}: ${e.message}")
        }
    }

    protected fun logEvent(placementId: String, event: String) {
        Log.d("AdAdapter", "$adType $placementId $event")
    }

    protected fun logError(placementId: String, message: String) {
        Log.w("AdAdapter", "$adType $placementId $message")
    }
}
