/*
 * Returns fixed values for features such as the cutout guide, billing and premium banners. Only
 * setGalleryHint writes: it stores its flag in the default preferences under gallery_hint.
 */
package com.syneno.app

import com.android.absbase.utils.PrefHelper

/** The configuration the app ships with, and the flags it keeps in preferences. */
object AppConfig {
    fun isCutoutGuideEnabled(): Boolean = true

    /** 1: purchases are checked at start. */
    fun getBillingMode(): Int = 1

    /** How long after start the purchases are checked, in ms; negative turns the check off. */
    fun getBillingDelay(): Long = 0L

    /** 1: the small premium banners, 2: the full-page ones. */
    fun getPremiumBannerStyle(): Int = 1

    fun setGalleryHint(show: Boolean) {
        PrefHelper.default.putBooleanAsync("gallery_hint", show)
    }

    fun shouldShowAlbumNewTag(): Boolean = true

    /** Whether the gallery's select panel stays put while the pages are swiped. */
    fun isSelectPanelFixed(): Boolean = false
}
