/*
 * Picks which prompt, if any, to show and opens the rate prompt through PackageChecker. A
 * RateRequest, made by showRate or directly, carries a forced flag and an optional caller
 * callback; show resolves a state, then acts on it. resolveState checks in order the rate prompt,
 * then share and follow prompts once a prompt has been shown, then a subpackage rate check, else
 * STATE_NONE. Only STATE_FEEDBACK leads to anything here; showFeedback returns false for every
 * other state. Timestamps and flags are read from PrefHelper, SaveCounter and PackageChecker.
 */
package com.syneno.ui

import android.content.Context
import android.net.ConnectivityManager
import android.text.TextUtils
import android.widget.Toast
import com.android.absbase.App
import com.android.absbase.helper.log.LogHelper
import com.android.absbase.utils.DebugFlags
import com.android.absbase.utils.PrefHelper
import com.feedback.rate.ChannelFlags
import com.feedback.rate.MarketLauncher
import com.feedback.rate.PackageChecker
import com.syneno.R
import com.syneno.stats.SaveCounter
import com.syneno.ui.activity.FeedbackActivity
import com.syneno.utils.FeedbackInfo

class RateHelper : PackageChecker() {

    class RateRequest {
        /**
         * Setter is private, so the name stays the main package; shouldShowSubpackageRate returns
         * false for that name.
         */
        var packageName: String = App.getMainPackageName()
            private set
        var forced: Boolean = false
        var callback: PackageChecker.Callback? = null
            private set

        fun withCallback(callback: PackageChecker.Callback?): RateRequest {
            this.callback = callback
            return this
        }

        fun withForced(forced: Boolean): RateRequest {
            this.forced = forced
            return this
        }

        /**
         * Returns true only when the rate prompt was opened.
         */
        fun show(context: Context): Boolean {
            val state = resolveState(context, this)
            return showFeedback(context, state, this)
        }
    }

    companion object RateLogic {
        @JvmStatic
        val STATE_NONE: Int = 0
        @JvmStatic
        val STATE_FEEDBACK: Int = 1
        @JvmStatic
        val STATE_FOLLOW: Int = 2
        @JvmStatic
        val STATE_SHARE: Int = 3
        @JvmStatic
        val STATE_RATE: Int = 4

        /**
         * A null context, a missing ConnectivityManager or no active network all count as offline.
         */
        private fun isNetworkConnected(context: Context?): Boolean {
            if (context != null) {
                val service = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                val mConnectivityManager = service as? ConnectivityManager
                if (mConnectivityManager != null) {
                    val mNetworkInfo = mConnectivityManager.activeNetworkInfo
                    if (mNetworkInfo != null && mNetworkInfo.isConnected) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * forced bypasses every other check. Otherwise all must hold: network up (checked on
         * App.context), user has not clicked yes for this package, over 86,400,000 ms since
         * lastShownTime, and usage of opens >= 2, or takes plus edits plus shares >= 2, or more
         * than 3 launches. Example: take 1, edit 1, share 0 sums to 2 and passes.
         */
        private fun shouldShowRate(context: Context, forced: Boolean): Boolean {
            val lastShownTime = PackageChecker.instance.lastShownTime
            val isClickYes = PackageChecker.instance.isClickYes(context.packageName)

            val open = SaveCounter.openCount
            val take = SaveCounter.takeCount + SaveCounter.editCount + SaveCounter.shareCount
            val launchCount = SaveCounter.launchCount
            LogHelper.info("RATE", "isClickYes:" + isClickYes + "   open:" + SaveCounter.openCount + "    take:" + SaveCounter.takeCount + "    edit:" + SaveCounter.editCount + "   share:" + SaveCounter.shareCount)
            return (isNetworkConnected(App.context) && !isClickYes
                    && (System.currentTimeMillis()- lastShownTime) > 24 * 60 * 60 * 1000L
                    && (open >= 2 || take >= 2 || launchCount > 3)) || forced
        }

        @JvmOverloads
        fun showRate(context: Context, forced: Boolean = false, callback: PackageChecker.Callback? = null): Boolean {
            return RateRequest().withForced(forced).withCallback(callback).show(context)
        }

        /**
         * Rules in order: an empty or main package never shows; at most one check passes per day
         * across all subpackages; a store click on the current version blocks it; a click on an
         * older version resets the shown count and shows; with no click it shows while the shown
         * count is under 3.
         */
        fun shouldShowSubpackageRate(packageName: String): Boolean {
            val debugOrBeta = DebugFlags.DEBUG || ChannelFlags.isEnabled()
            if (TextUtils.isEmpty(packageName) || TextUtils.equals(App.getMainPackageName(), packageName)) {
                if (debugOrBeta) {
                    LogHelper.debug("RATE", "check subpackage: package is null or package is main package...")
                }
                return false
            }
            val context = App.context

            val shownTimesKey = packageName + "_SHOWN_TIMES"
            val adClickVersionKey = packageName + "_CLICK_TO_GP_VERSION"

            val subpackageLastShownTime = PrefHelper.default.getLong("RATE_SUBPACKAGE_LAST_SHOWN_TIMES", 0)
            if ((System.currentTimeMillis() - subpackageLastShownTime) > 24 * 60 * 60 * 1000L) {
                val adClickVersion = PrefHelper.default.getString(adClickVersionKey, null)
                // An empty version becomes "1.00" so it can still be compared with the stored
                // click version.
                var currVersion = PackageChecker.instance.getLatestVersion(context, packageName)
                if (TextUtils.isEmpty(currVersion)) {
                    currVersion = "1.00"
                }
                if (adClickVersion != null) {
                    if (TextUtils.equals(adClickVersion, currVersion)) {
                        if (debugOrBeta) {
                            LogHelper.debug("RATE", "check subpackage: $packageName has been clicked")
                        }
                        return false
                    } else {  // reset persistent
                        // The app has a new version since the click, so the shown count restarts
                        // at zero.
                        PrefHelper.default.putIntSync(shownTimesKey, 0)
                        return true
                    }
                } else {
                    val shownTimes = PrefHelper.default.getInt(shownTimesKey, 0)
                    // Example: 2 shows the prompt, 3 falls through to the final false.
                    if (shownTimes < 3) {
                        if (debugOrBeta) {
                            LogHelper.debug("RATE", "check subpackage: $packageName shown times: < 3")
                        }
                        return true
                    } else if (debugOrBeta) {
                        LogHelper.debug("RATE", "check subpackage: $packageName shown times: >= 3")
                    }
                }
            } else if (debugOrBeta) {
                LogHelper.debug("RATE", "check subpackage: in same day...")
            }
            return false
        }

        /**
         * A checkState that is present but disabled skips the rate step; with no checkState the
         * usage rules decide alone.
         */
        private fun resolveState(context: Context, request: RateRequest): Int {
            val state = PackageChecker.instance.checkState
            if (state != null) {
                if (state.isEnabled) {
                    if (shouldShowRate(context, request.forced)) {
                        return STATE_FEEDBACK
                    }
                }
            } else {
                if (shouldShowRate(context, request.forced)) {
                    return STATE_FEEDBACK
                }
            }
            // Needs at least one earlier rate prompt and over a day since
            // RATE_DIALOG_LAST_SHOWN_TIME; share comes first, and follow only after share is
            // confirmed.
            if (PackageChecker.instance.shownTimes > 0) {
                val lastShowTime = PrefHelper.default.getLong("RATE_DIALOG_LAST_SHOWN_TIME", 0)
                if (System.currentTimeMillis() - lastShowTime > 24 * 60 * 60 * 1000L) {
                    if (!PrefHelper.default.getBoolean("SHARE_DIALOG_CONFIRM", false)) {
                        return STATE_SHARE
                    }
                    if (!PrefHelper.default.getBoolean("FOLLOW_INS_DIALOG_CONFIRM", false)) {
                        return STATE_FOLLOW
                    }
                }
            }
            return if (shouldShowSubpackageRate(request.packageName)) STATE_RATE else STATE_NONE
        }

        /**
         * Product name and feedback type are set before the state check, so they change even when
         * nothing is shown.
         */
        private fun showFeedback(context: Context, state: Int, request: RateRequest): Boolean {
            MarketLauncher.setProductName(FeedbackInfo.getProductName())
            MarketLauncher.setFeedbackType(FeedbackInfo.getProductType())
            if (state == STATE_FEEDBACK) {
                PackageChecker.instance.openRate(context, App.getMainPackageName(), object : PackageChecker.Callback {

                    override fun onRateClick(): Boolean {
                        // True both when accepted and when there is no checkState.
                        if (PackageChecker.instance.checkState?.isAccepted != false) {
                            // The caller callback runs first; returning true from it means it
                            // handled the click and FeedbackActivity is not launched.
                            if (request.callback == null || !request.callback!!.onRateClick()) {
                                FeedbackActivity.launch(context)
                            }
                            return true
                        }

                        return false
                    }

                    override fun onDismiss(): Boolean {
                        // The caller's return value is ignored and false is always returned.
                        request.callback?.onDismiss()
                        return false
                    }

                    // If accepted or with no check state (no stars), a toast and feedback follow
                    // unless the caller handles it; otherwise the market opens. Both return true.
                    override fun onStarSelected(stars: Int): Boolean {
                        if (PackageChecker.instance.checkState?.isAccepted != false) {
                            if (request.callback == null || !request.callback!!.onStarSelected(stars)) {
                                Toast.makeText(App.context, PackageChecker.instance.getText(R.string.rate_toast_not_go_gp), Toast.LENGTH_SHORT).show()
                                FeedbackActivity.launch(context)
                            }
                        } else {
                            // With a checkState that is not accepted, the market opens without
                            // consulting the caller callback.
                            MarketLauncher.openMarket(context)
                            return true
                        }
                        return true
                    }
                })
                // Runs right after openRate, before any user response, so the prompt counts as
                // shown once opened.
                PackageChecker.instance.markShown()
                return true
            }
            return false
        }
    }
}
