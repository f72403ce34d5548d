/*
 * What a full-screen ad adapter exposes: one call that shows its ad.
 */
package com.adsdk.core.mediation.adapter

interface InterstitialAdapter {
    fun show()
}
