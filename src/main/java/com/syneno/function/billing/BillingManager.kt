/*
 * Keeps one store client and one cached purchase flag for the whole app. init records the debug
 * switch and connects. checkPurchases refreshes the flag from the store, and purchase refreshes it
 * after a successful buy. Every store call goes through ensureConnected first, so a lost
 * connection is retried on demand. isVip, isPurchased and BillingState only read the flag, which
 * stays false until a check succeeds.
 */
package com.syneno.function.billing

import android.app.Activity
import com.android.absbase.helper.log.LogHelper
import com.android.billingclient.StoreClient
import com.syneno.app.AppConfig

/**
 * Purchases: connects to the store and tells whether the user has bought premium. VIP, purchased
 * and premium are one thing here: the store reports a premium product as owned.
 */
object BillingManager {
    const val PRODUCT_YEARLY = "premium_yearly"
    const val PRODUCT_LIFETIME = "premium_lifetime"
    /**
     * Only these ids count as premium when purchases are checked, and only these are asked for
     * when products are listed.
     */
    private val PRODUCTS = listOf(PRODUCT_YEARLY, PRODUCT_LIFETIME)

    private val client = StoreClient()
    private var debug = false
    private var purchased = false

    fun init(activity: Activity, debug: Boolean) {
        this.debug = debug
        ensureConnected()
    }

    fun release() {
        client.disconnect()
    }

    /** Connects when not connected yet; true when the store can be used. */
    fun ensureConnected(): Boolean = client.isReady || client.connect()

    fun isConnected(): Boolean = client.isReady

    /** Asks the store what the user owns and keeps whether a premium product is among it. */
    fun checkPurchases() {
        if (ensureConnected()) {
            // Recomputed from scratch, so a premium product no longer owned clears the flag. When
            // the store cannot connect, the old value stays.
            purchased = client.queryPurchases().any { it in PRODUCTS }
            if (debug) LogHelper.debug("Billing", "purchased: $purchased")
        }
    }

    /** The premium products the store sells. */
    fun getProducts(): List<String> = if (ensureConnected()) client.queryProducts(PRODUCTS) else emptyList()

    /** Buys [productId]; true when it was bought, false when the user did not pay. */
    fun purchase(productId: String): Boolean {
        if (!ensureConnected()) return false
        val bought = client.purchase(productId)
        // A successful buy triggers a fresh query, so isVip reflects it before purchase returns.
        if (bought) checkPurchases()
        return bought
    }

    /** Billing is turned on in the app's configuration (billing mode 1). */
    @JvmStatic
    fun isEnabled(): Boolean = AppConfig.getBillingMode() == 1

    @JvmStatic
    fun isVip(): Boolean = purchased

    @JvmStatic
    fun isPurchased(): Boolean = purchased

    object BillingState {
        @JvmStatic
        fun isVip(): Boolean = BillingManager.isVip()

        @JvmStatic
        fun isBillingEnabled(): Boolean = isEnabled()
    }
}
