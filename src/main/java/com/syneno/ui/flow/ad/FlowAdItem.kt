/*
 * Pairs an ad slot's position with where the slot sits; isStandalone is just the negation of
 * isInline.
 */
package com.syneno.ui.flow.ad

import com.syneno.ad.flow.AdPosition

/** A feed ad in the gallery grid: inline among a section's items, or standalone between sections. */
class FlowAdItem(val position: AdPosition, val isInline: Boolean) {
    fun isStandalone(): Boolean = !isInline
}
