/*
 * Reads and writes the vault's flags and passcode in the default preferences. Each getter and
 * setter pair repeats one key string, so renaming a key in only one of the two splits the value.
 */
package com.syneno.app

import com.android.absbase.utils.PrefHelper

/** The secret vault's settings, kept in the default preferences. */
object AppSettings {
    /**
     * Defaults to false, so the vault is not hidden until this is set.
     */
    fun isSecretVaultHidden(): Boolean = PrefHelper.default.getBoolean("secret_vault_hidden", false)

    fun setSecretVaultHidden(hidden: Boolean) {
        PrefHelper.default.putBooleanAsync("secret_vault_hidden", hidden)
    }

    /** True until the hide switch has been used once. */
    fun isFirstHideSwitch(): Boolean = PrefHelper.default.getBoolean("first_hide_switch", true)

    /**
     * Passing false records that the switch has been used, and isFirstHideSwitch then reads false.
     */
    fun setFirstHideSwitch(first: Boolean) {
        PrefHelper.default.putBooleanAsync("first_hide_switch", first)
    }

    /** Set when the vault's visibility changed, so the gallery reloads its folders once. */
    fun isVaultModeChanged(): Boolean = PrefHelper.default.getBoolean("vault_mode_changed", false)

    fun setVaultModeChanged(changed: Boolean) {
        PrefHelper.default.putBooleanAsync("vault_mode_changed", changed)
    }

    /** The vault's passcode; null until one is set. */
    fun getSecretVaultPasscode(): String? = PrefHelper.default.getString("secret_vault_passcode", null)

    fun setSecretVaultPasscode(passcode: String) {
        PrefHelper.default.putStringAsync("secret_vault_passcode", passcode)
    }
}
