/*
 * Implements the native adapter contract with inert members: loadAd hands a fixed message to
 * reportError, every asset getter returns null, and the view, detach, initialize and destroy calls
 * do nothing, so no ad object or listener is ever set up.
 */
package com.adsdk.core.mediation.adapter.applovin

import android.graphics.drawable.Drawable
import android.view.View
import com.adsdk.core.mediation.adapter.AdAdapterBase
import com.adsdk.core.mediation.adapter.NativeAdapter
import com.adsdk.core.mediation.adapter.NativeViewOptions

// AppLovin is not supported: every load request fails right away.
class AppLovinNativeStub : AdAdapterBase(), NativeAdapter {
    override val adType: Int
        get() = 42

    override fun loadAd() {
        reportError("applovin not support...")
    }

    override val coverImage: Drawable?
        get() = null

    override val icon: Drawable?
        get() = null

    override val title: String?
        get() = null

    override val advertiser: String?
        get() = null

    /**
     * Declared as a non-null Float, so the empty value is 0f rather than null.
     */
    override val starRating: Float
        get() = 0f

    override val body: String?
        get() = null

    override val price: String?
        get() = null

    override val callToAction: String?
        get() = null

    override val adChoicesView: View?
        get() = null

    /**
     * Nothing to release, because no view is ever registered and no ad object is ever created.
     */
    override fun detach() {}

    override fun unregisterView(clickView: View?) {}

    override fun registerView(parentView: View, clickArea: View?, clickableViews: List<View>?, options: NativeViewOptions?) {}

    override fun initialize(unitId: String) {}

    override fun destroyAd(obj: Any?) {}
}
