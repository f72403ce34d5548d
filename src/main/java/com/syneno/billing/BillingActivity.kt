/*
 * Runs the purchase screen. onCreate logs the visit with its source, starts the banner's carousel,
 * asks BillingManager which premium products it sells and binds the yearly and lifetime buttons to
 * them. A click buys the product named in the button's tag. When the screen is destroyed, the
 * static listener is told, whether or not anything was bought.
 */
package com.syneno.billing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.analytics.EventTracker
import com.android.absbase.utils.ToastUtils
import com.syneno.R
import com.syneno.app.Base2Activity
import com.syneno.function.billing.BillingManager
import com.syneno.ui.view.CarouselView

/** The purchase screen: the premium banner and one buy button per premium product. */
class BillingActivity : Base2Activity(), View.OnClickListener {
    interface PermissionCheckListener {
        fun onPermissionCheck()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing)
        // A start without the source extra logs an empty string instead of null.
        EventTracker.track("billing", arrayOf("show", intent.getStringExtra("source") ?: ""))
        findViewById<CarouselView>(R.id.carousel).startAutoPlay()
        // Fetched once, when the screen is created. If the store cannot connect, the list is empty
        // and both buttons stay disabled.
        val products = BillingManager.getProducts()
        bindBuyButton(R.id.btn_buy_yearly, BillingManager.PRODUCT_YEARLY, products)
        bindBuyButton(R.id.btn_buy_lifetime, BillingManager.PRODUCT_LIFETIME, products)
        findViewById<View>(R.id.btn_close).setOnClickListener { finish() }
    }

    private fun bindBuyButton(id: Int, productId: String, products: List<String>) {
        findViewById<View>(id).apply {
            // The tag carries the product id to onClick, which casts it back to a String.
            tag = productId
            isEnabled = productId in products
            setOnClickListener(this@BillingActivity)
        }
    }

    /** A bought product closes the screen; otherwise the screen stays and says nothing was bought. */
    override fun onClick(v: View) {
        if (BillingManager.purchase(v.tag as String)) {
            finish()
        } else {
            ToastUtils.show(R.string.billing_not_bought)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Called on every destruction, bought or not; with no listener set, nothing is called.
        permissionCheckListener?.onPermissionCheck()
    }

    companion object {
        /** The home screen, told when this screen closes so it can check storage access again. */
        @JvmStatic
        var permissionCheckListener: PermissionCheckListener? = null

        @JvmStatic
        fun start(context: Context, source: String) {
            context.startActivity(Intent(context, BillingActivity::class.java).putExtra("source", source))
        }
    }
}
