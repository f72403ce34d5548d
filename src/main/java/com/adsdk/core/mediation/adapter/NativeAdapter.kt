/*
 * What a native ad adapter exposes: the ad's texts, images and rating for a caller's own layout,
 * and calls that bind that layout's views and release them.
 */
package com.adsdk.core.mediation.adapter

import android.graphics.drawable.Drawable
import android.view.View

interface NativeAdapter {
    val coverImage: Drawable?
    val icon: Drawable?
    val title: String?
    val advertiser: String?
    val starRating: Float
    val body: String?
    val price: String?
    val callToAction: String?
    val adChoicesView: View?
    fun unregisterView(clickView: View?)
    fun registerView(parentView: View, clickArea: View?, clickableViews: List<View>?, options: NativeViewOptions?)
    fun detach()
}
