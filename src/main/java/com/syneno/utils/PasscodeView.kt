/*
 * Drives a four-digit passcode pad whose current step is kept in the title view's tag. Digits from
 * either keypad fill a buffer shown as dots. At four digits the buffer clears and the code goes to
 * onEntered, which checks it against AppSettings or moves to the next step. setMode must come
 * first: it picks the visible keypad, the title colour and the first step. The listener hears
 * onUnlock and onDismiss.
 */
package com.syneno.utils

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.absbase.utils.ToastUtils
import com.syneno.R
import com.syneno.app.AppSettings
import com.syneno.function.gallery.common.KeyboardView
import com.syneno.function.gallery.common.NumberKeyboard

/**
 * The vault's passcode entry: four digits typed on the keypad. Mode 1 asks for the stored passcode
 * and reports [Listener.onUnlock]; mode 2 changes it: the current one first when one is set, then
 * the new one twice. The unlock fills the screen it covers with the drawn keypad; the change is typed
 * on the laid-out one.
 */
class PasscodeView(root: View, private val listener: Listener) : KeyboardView.OnKeyboardClickListener,
    NumberKeyboard.OnNumberClickListener {
    interface Listener {
        fun onDismiss() {}

        fun onUnlock() {}
    }

    private val contentView: View = LayoutInflater.from(root.context).inflate(R.layout.view_passcode, root as? ViewGroup, false)
    private val titleView: TextView = contentView.findViewById(R.id.passcode_title)
    private val dotsView: TextView = contentView.findViewById(R.id.passcode_dots)
    private val keyboard: View = contentView.findViewById(R.id.passcode_keyboard)
    private val numberKeyboard: NumberKeyboard = contentView.findViewById(R.id.passcode_number_keyboard)
    private val typed = StringBuilder()
    /**
     * 1 unlocks and 2 changes the passcode; any other value acts like 2 for the keypads and like 1
     * after a correct code.
     */
    private var mode = 1
    /**
     * Holds the first typing of a new passcode until the confirm step compares it.
     */
    private var newPasscode: String? = null

    init {
        (keyboard as KeyboardView).onKeyboardClick = this
        numberKeyboard.setOnNumberClick(this)
        contentView.findViewById<View>(R.id.passcode_cancel).setOnClickListener { dismiss() }
    }

    fun getContentView(): View = contentView

    fun setMode(mode: Int) {
        this.mode = mode
        keyboard.visibility = if (mode == 1) View.GONE else View.VISIBLE
        numberKeyboard.visibility = if (mode == 1) View.VISIBLE else View.GONE
        titleView.setTextColor(if (mode == 1) Color.WHITE else contentView.resources.getColor(R.color.setting_text, null))
        // Changing the passcode when none is stored skips straight to choosing a new one.
        showStep(if (mode == 2 && AppSettings.getSecretVaultPasscode() == null) R.string.passcode_new else R.string.passcode_enter)
    }

    fun setViewVisibility(visibility: Int) {
        contentView.visibility = visibility
    }

    fun reset() {
        typed.setLength(0)
        newPasscode = null
        showDots()
    }

    /** Hides the entry and tells the listener once; a second call does nothing. */
    fun dismiss() {
        // If the view was already hidden through setViewVisibility(View.GONE), this returns
        // without telling the listener.
        if (contentView.visibility == View.GONE) return
        contentView.visibility = View.GONE
        listener.onDismiss()
    }

    override fun onNumber(number: Int) {
        typed.append(number)
        showDots()
        if (typed.length == LENGTH) {
            val code = typed.toString()
            // The buffer is emptied before onEntered, so the next step starts with four empty
            // dots, also after a wrong code.
            typed.setLength(0)
            showDots()
            onEntered(code)
        }
    }

    override fun onDelete() {
        if (typed.isNotEmpty()) typed.setLength(typed.length - 1)
        showDots()
    }

    /** The drawn keypad's X starts the code over. */
    override fun onClear() {
        reset()
    }

    override fun onPress() {}

    override fun onRelease() {}

    /** The title's text is the step: the current passcode, the new one, or the new one again. */
    private fun onEntered(code: String) {
        when (titleView.tag) {
            R.string.passcode_enter -> when {
                // A wrong code leaves the step unchanged, so the user just types again.
                code != AppSettings.getSecretVaultPasscode() -> ToastUtils.show(R.string.passcode_wrong)
                mode == 2 -> showStep(R.string.passcode_new)
                else -> {
                    // The listener hears the unlock before dismiss runs, so onUnlock comes before
                    // onDismiss.
                    listener.onUnlock()
                    dismiss()
                }
            }
            R.string.passcode_new -> {
                newPasscode = code
                showStep(R.string.passcode_confirm)
            }
            else -> if (code == newPasscode) {
                // This is the confirm step, and a matching code becomes the stored passcode.
                AppSettings.setSecretVaultPasscode(code)
                ToastUtils.show(R.string.passcode_changed)
                dismiss()
            } else {
                // A mismatch goes back to the new step, and the next code typed there replaces
                // newPasscode.
                ToastUtils.show(R.string.passcode_mismatch)
                showStep(R.string.passcode_new)
            }
        }
    }

    private fun showStep(step: Int) {
        // onEntered switches on the tag, not the shown text, so both must be set together.
        titleView.tag = step
        titleView.setText(step)
    }

    private fun showDots() {
        // Filled dots for typed digits and hollow dots for the rest: two typed digits show ●●○○.
        dotsView.text = "●".repeat(typed.length) + "○".repeat(LENGTH - typed.length)
    }

    private companion object {
        const val LENGTH = 4
    }
}
