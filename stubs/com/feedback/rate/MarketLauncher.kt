// Stand-in for com.feedback.rate's MarketLauncher (the rate library, not served): opens the app's
// store page, in the market app or else in the browser.
package com.feedback.rate

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object MarketLauncher {
    /** The package whose page opens; the caller's own package when not set. */
    private var productName: String? = null

    /** The kind of product the feedback concerns, kept for the rate dialog's feedback. */
    var feedbackType: String? = null
        private set

    @JvmStatic
    fun setProductName(name: String) {
        productName = name
    }

    @JvmStatic
    fun setFeedbackType(type: String) {
        feedbackType = type
    }

    @JvmStatic
    fun openMarket(context: Context) {
        val id = productName ?: context.packageName
        try {
            context.startActivity(viewIntent("market://details?id=$id"))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(viewIntent("https://play.google.com/store/apps/details?id=$id"))
        }
    }

    private fun viewIntent(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
