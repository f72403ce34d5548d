/*
 * Wraps one interstitial adapter. load initializes a placement and loads it. showAd shows the ad
 * only when that same placement is ready, and parks the caller's task until then. The adapter's
 * dismiss callback runs the parked task on its own thread and clears it. destroy detaches the
 * listener, so a parked task then never runs.
 */
package com.syneno.ad

import android.content.Context
import com.adsdk.core.mediation.adapter.AdAdapterBase
import com.adsdk.core.mediation.adapter.facebook.FacebookInterstitialAd
import com.android.absbase.utils.ThreadTask

/**
 * Shows a full-screen ad before a task: [load] a placement, then [showAd] runs the task when the
 * ad is closed. Without a loaded ad showAd declines and the caller runs the task at once.
 */
class InterstitialAdHelper(context: Context) {
    private val ad = FacebookInterstitialAd(context)
    private var pendingTask: ThreadTask? = null

    init {
        ad.listener = object : AdAdapterBase.Listener {
            override fun onLoaded(adapter: AdAdapterBase) {}
            override fun onError(adapter: AdAdapterBase, message: String) {}
            override fun onClicked(adapter: AdAdapterBase) {}
            override fun onDisplayed(adapter: AdAdapterBase) {}
            override fun onDismissed(adapter: AdAdapterBase) {
                pendingTask?.execute()
                pendingTask = null
            }
        }
    }

    fun load(placement: String) {
        ad.initialize(placement)
        ad.load()
    }

    fun showAd(task: ThreadTask, placement: String): Boolean {
        if (ad.placementId != placement || !ad.isReady()) {
            return false
        }
        // The task is parked before show, so a dismiss reported straight away still finds it; a
        // second showAd replaces a task parked earlier.
        pendingTask = task
        ad.show()
        return true
    }

    fun destroy() {
        ad.listener = null
        pendingTask = null
    }
}
