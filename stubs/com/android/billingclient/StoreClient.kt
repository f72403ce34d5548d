// Stand-in for the Google Play billing service (com.android.billingclient, which needs the Play
// Store app): connects, lists the products asked for, and answers every purchase as not bought
// (cancelled). Only a test's own call to setPaid(true) makes purchases go through.
package com.android.billingclient

class StoreClient {
    var isReady = false
        private set

    fun connect(): Boolean {
        isReady = true
        return isReady
    }

    fun disconnect() {
        isReady = false
    }

    /** The products of [ids] that the store sells. */
    fun queryProducts(ids: List<String>): List<String> = if (isReady) ids else emptyList()

    /** The ids of the products the user owns. */
    fun queryPurchases(): List<String> = if (isReady) owned.toList() else emptyList()

    /** Answers true when [productId] was bought; without setPaid(true) the user cancels. */
    fun purchase(productId: String): Boolean {
        if (!isReady || !paid) return false
        owned.add(productId)
        return true
    }

    companion object {
        private val owned = LinkedHashSet<String>()
        private var paid = false

        /** For tests only: true lets purchases succeed; false also forgets what was bought. */
        @JvmStatic
        fun setPaid(paid: Boolean) {
            this.paid = paid
            if (!paid) owned.clear()
        }
    }
}
