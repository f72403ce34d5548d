package com.syneno.billing

import android.content.Context
import android.content.Intent
import com.syneno.app.Base2Activity

/** The purchase screen. */
class BillingActivity : Base2Activity() {
    interface PermissionCheckListener {
        fun onPermissionCheck()
    }

    companion object {
        @JvmStatic
        fun start(context: Context, source: String) {
            context.startActivity(Intent(context, BillingActivity::class.java).putExtra("source", source))
        }
    }
}
