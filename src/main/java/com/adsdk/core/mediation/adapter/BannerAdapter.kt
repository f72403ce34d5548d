/*
 * What a banner adapter exposes: its view, and putting that view into a container and taking it
 * out.
 */
package com.adsdk.core.mediation.adapter

import android.view.View

interface BannerAdapter {
    val adView: View?
    fun registerView(parentView: View, clickArea: View?, clickableViews: List<View>?, options: NativeViewOptions?)
    fun detach()
}
