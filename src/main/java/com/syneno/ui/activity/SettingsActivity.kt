package com.syneno.ui.activity

import android.content.Context
import android.content.Intent
import com.syneno.app.Base2Activity

/** The settings screen. */
class SettingsActivity : Base2Activity() {
    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsActivity::class.java))
        }
    }
}
