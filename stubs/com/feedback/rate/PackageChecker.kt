// Stand-in for com.feedback.rate's PackageChecker (the rate library, not served): shows the rate
// dialog and remembers in the default preferences when it was shown and what the user answered.
package com.feedback.rate

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import android.widget.RatingBar
import com.android.absbase.App
import com.syneno.R

open class PackageChecker {
    interface Callback {
        fun onRateClick(): Boolean

        fun onDismiss(): Boolean

        fun onStarSelected(stars: Int): Boolean
    }

    /**
     * The user's last rating: 1-3 stars are taken in the app as feedback ([isAccepted]) and the
     * dialog may come back ([isEnabled]); 4-5 stars send the user to the store and end the asking.
     */
    class CheckState(val isEnabled: Boolean, val isAccepted: Boolean)

    private val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(App.context)

    val lastShownTime: Long
        get() = prefs.getLong("RATE_DIALOG_LAST_SHOWN_TIME", 0)

    val shownTimes: Int
        get() = prefs.getInt("RATE_DIALOG_SHOWN_TIMES", 0)

    /** Null until the user has rated. */
    val checkState: CheckState?
        get() {
            val stars = prefs.getInt("RATE_STARS", 0)
            return if (stars == 0) null else CheckState(stars <= 3, stars <= 3)
        }

    /** True once the user went to the store to rate [packageName]. */
    fun isClickYes(packageName: String): Boolean = prefs.getString(packageName + "_CLICK_TO_GP_VERSION", null) != null

    /** The installed version of [packageName], null when it is not installed. */
    fun getLatestVersion(context: Context, packageName: String): String? = try {
        context.packageManager.getPackageInfo(packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    fun markShown() {
        prefs.edit().putLong("RATE_DIALOG_LAST_SHOWN_TIME", System.currentTimeMillis())
                .putInt("RATE_DIALOG_SHOWN_TIMES", shownTimes + 1).apply()
    }

    fun getText(id: Int): CharSequence = App.context.getText(id)

    /**
     * Asks for stars. The rating is remembered, and with 4-5 stars so is the store visit for
     * [packageName]; [callback] then handles it, the dialog closing when it returns true. Rate
     * (enabled once rated) opens the store unless [callback] handles it.
     */
    fun openRate(context: Context, packageName: String, callback: Callback) {
        val stars = RatingBar(context).apply {
            numStars = 5
            stepSize = 1F
        }
        val dialog = AlertDialog.Builder(context).setTitle(R.string.rate_dialog_title).setView(stars)
                .setPositiveButton(R.string.rate_dialog_rate) { _, _ ->
                    if (!callback.onRateClick()) {
                        clickYes(context, packageName)
                        MarketLauncher.openMarket(context)
                    }
                }
                .setOnDismissListener { callback.onDismiss() }
                .show()
        val rate = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        rate.isEnabled = false
        stars.setOnRatingBarChangeListener { _, rating, _ ->
            prefs.edit().putInt("RATE_STARS", rating.toInt()).apply()
            if (rating > 3) clickYes(context, packageName)
            rate.isEnabled = true
            if (callback.onStarSelected(rating.toInt())) dialog.dismiss()
        }
    }

    private fun clickYes(context: Context, packageName: String) {
        prefs.edit().putString(packageName + "_CLICK_TO_GP_VERSION", getLatestVersion(context, packageName) ?: "1.00").apply()
    }

    companion object {
        @JvmStatic
        val instance = PackageChecker()
    }
}
