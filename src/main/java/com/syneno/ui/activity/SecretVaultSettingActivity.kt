/*
 * Settings screen for the secret vault, offering a passcode change, a switch that hides the vault
 * and a guide image that opens the gallery. Clicks on all of these views go through onClick. The
 * passcode editor is a PasscodeView whose content view is added to the container on first use and
 * removed again when the editor is dismissed or Back is pressed. passcodeInputView also serves as
 * the flag for whether that content view is attached, so every path that clears the container also
 * sets it to null.
 */
package com.syneno.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import com.syneno.R
import com.syneno.app.AppSettings
import com.syneno.app.Base2Activity
import com.syneno.function.gallery.ui.GalleryActivity
import com.syneno.ui.view.SettingItem
import com.syneno.utils.PasscodeView

class SecretVaultSettingActivity : Base2Activity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private var passcodeView: PasscodeView? = null
    private var backButton: ImageView? = null
    private var changePasscodeItem: SettingItem? = null
    private var hideVaultItem: SettingItem? = null
    private var guideImage: ImageView? = null
    private var container: LinearLayout? = null
    /**
     * Non-null only while the passcode content view sits in the container; onClick and
     * onBackPressed both test it.
     */
    private var passcodeInputView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_secret_vault_setting)
        // On dismiss, the attached view is forgotten and the container is emptied, so the next
        // change-passcode click adds the content view again.
        passcodeView = PasscodeView(getRootView(), object : PasscodeView.Listener {
            override fun onDismiss() {
                super.onDismiss()
                passcodeInputView = null
                passcodeView?.dismiss()
                container?.removeAllViews()
            }

        })
        initViews()
    }

    private fun initViews() {
        backButton = findViewById<ImageView>(R.id.setting_back)
        changePasscodeItem = findViewById<SettingItem>(R.id.setting_change_passcode)
        hideVaultItem = findViewById<SettingItem>(R.id.setting_switch_hide_secret_vault)
        container = findViewById<LinearLayout>(R.id.id_setting_secret_vault_pwd_container)
        guideImage = findViewById(R.id.setting_iv_guide)
        // Tints the back arrow with the shared button filter colour.
        val color = resources.getColor(R.color.default_btn_color_filter);
        backButton?.setColorFilter(color)
        backButton?.setOnClickListener(this)
        changePasscodeItem?.setOnClickListener(this)
        hideVaultItem?.setOnClickListener(this)
        // The switch shows the stored hidden state when the screen opens.
        hideVaultItem?.setCheck(AppSettings.isSecretVaultHidden())
        guideImage?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.getId()) {
            R.id.setting_back -> finish()
            R.id.setting_change_passcode -> {
                passcodeView?.reset()
                // Adds the content view only once, so repeated clicks don't put it into the
                // container twice.
                if (passcodeInputView == null) {
                    passcodeInputView = passcodeView?.getContentView()
                    container?.addView(passcodeInputView)
                }
                passcodeView?.setMode(2)
                passcodeView?.setViewVisibility(View.VISIBLE)
            }
            R.id.setting_switch_hide_secret_vault -> {
                // only the first time this is switched, go on to the gallery page
                if (AppSettings.isFirstHideSwitch()) {
                    AppSettings.setFirstHideSwitch(false)
                    getRootView().postDelayed({
                        GalleryActivity.startSelectImageToCollage(this@SecretVaultSettingActivity, "main", true)
                        finish()
                    }, 300)
                }
                hideVaultItem?.let {
                    // Flips the displayed state and stores the new value, so the stored setting
                    // follows the switch.
                    it.setCheck(!it.isCheck())
                    AppSettings.setSecretVaultHidden(it.isCheck())
                }
                // mark the vault mode as changed
                AppSettings.setVaultModeChanged(true)
            }
            // Opens the gallery in the same way as the first hide toggle, but without a delay.
            R.id.setting_iv_guide -> {
                GalleryActivity.startSelectImageToCollage(this, "main", true)
                finish()
            }
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
    }

    override fun onBackPressed() {
        // Back first closes an open passcode editor, and only a later press leaves the screen.
        if (passcodeInputView != null) {
            passcodeInputView = null
            container?.removeAllViews()
            passcodeView?.dismiss()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        fun start(context: Context) {
            // Starts the screen from any context and passes no extras.
            return context.startActivity(Intent(context, SecretVaultSettingActivity::class.java))
        }

    }
}
