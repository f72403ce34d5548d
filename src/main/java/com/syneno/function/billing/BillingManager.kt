package com.syneno.function.billing

import android.app.Activity

/** Purchases: connects to the store, and tells whether the user has bought premium. */
object BillingManager {
    private var connected = false

    fun init(activity: Activity, debug: Boolean) {
        connected = true
    }

    fun release() {
        connected = false
    }

    fun ensureConnected(): Boolean = connected

    fun isConnected(): Boolean = connected

    fun checkPurchases() {}

    @JvmStatic
    fun isEnabled(): Boolean = true

    @JvmStatic
    fun isVip(): Boolean = false

    @JvmStatic
    fun isPurchased(): Boolean = false

    object BillingState {
        @JvmStatic
        fun isVip(): Boolean = BillingManager.isVip()

        @JvmStatic
        fun isBillingEnabled(): Boolean = isEnabled()
    }
}
