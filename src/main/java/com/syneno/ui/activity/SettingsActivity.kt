/*
 * Wires five views to one click handler that maps each id to an action. Back finishes; the others
 * open the vault settings, the help center, the feedback screen or a forced rating prompt.
 */
package com.syneno.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.syneno.R
import com.syneno.app.Base2Activity
import com.syneno.ui.RateHelper

/** The settings screen: the secret vault's settings, the help center, feedback and rating the app. */
class SettingsActivity : Base2Activity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Every id must exist in activity_settings, because the result of findViewById is used
        // without a null check.
        for (id in intArrayOf(R.id.settings_back, R.id.settings_secret_vault, R.id.settings_help_center, R.id.settings_feedback, R.id.settings_rate)) {
            findViewById<View>(id).setOnClickListener(this)
        }
    }

    override fun onClick(v: View?) {
        // A null view or an id not listed does nothing.
        when (v?.id) {
            R.id.settings_back -> finish()
            R.id.settings_secret_vault -> SecretVaultSettingActivity.start(this)
            R.id.settings_help_center -> HelpCenterActivity.start(this)
            R.id.settings_feedback -> FeedbackActivity.launch(this)
            R.id.settings_rate -> RateHelper.RateRequest().withForced(true).show(this)
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsActivity::class.java))
        }
    }
}
