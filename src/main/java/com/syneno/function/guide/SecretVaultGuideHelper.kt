/*
 * Keeps at most one SecretVaultGuideView from showGuide in the layout: showing first dismisses any
 * present, then adds a new one that fills the layout.
 */
package com.syneno.function.guide

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.syneno.ui.view.SecretVaultGuideView

/** Puts the secret vault hint into a screen's guide layout, and takes it out again. */
object SecretVaultGuideHelper {
    @JvmStatic
    fun showGuide(activity: Activity, guideLayout: RelativeLayout): SecretVaultGuideView {
        hideGuide(activity, guideLayout)
        val view = SecretVaultGuideView(activity)
        guideLayout.addView(view, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return view
    }

    @JvmStatic
    fun hideGuide(activity: Activity, guideLayout: RelativeLayout) {
        // Walks from the last child down, so indices still to visit stay valid even if a dismissed
        // view leaves the layout.
        for (i in guideLayout.childCount - 1 downTo 0) {
            (guideLayout.getChildAt(i) as? SecretVaultGuideView)?.dismiss()
        }
    }
}
